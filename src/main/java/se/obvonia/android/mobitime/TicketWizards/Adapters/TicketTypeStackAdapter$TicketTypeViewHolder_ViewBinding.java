/*
 * Binds the views of a ticket-type card layout to the fields of
 * TicketTypeStackAdapter.TicketTypeViewHolder, and clears them again. The constructor looks up
 * each view in the given source view, stores it on the holder and keeps the holder as target.
 * unbind then nulls each of those fields and the target. Construction must come before unbind, and
 * unbind may run only once per binding.
 */
package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.TriangleShapeView;
import se.obvonia.customui.XViews.XScrollView;

public class TicketTypeStackAdapter$TicketTypeViewHolder_ViewBinding implements Unbinder {
  /**
   * Set only between construction and unbind; null afterwards marks the binding as cleared.
   */
  private TicketTypeStackAdapter.TicketTypeViewHolder target;

  @UiThread
  public TicketTypeStackAdapter$TicketTypeViewHolder_ViewBinding(TicketTypeStackAdapter.TicketTypeViewHolder target,
      View source) {
    this.target = target;

    // Uses a plain findViewById, so topShadow becomes null when the layout has no above_shadow
    // view, while every other lookup here fails instead.
    target.topShadow = source.findViewById(R.id.above_shadow);
    // Each required lookup throws an IllegalStateException naming the field if the id is missing
    // or, for the typed variants, if the view has the wrong class; the string argument only feeds
    // that message.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", XScrollView.class);
    target.containerContent = Utils.findRequiredViewAsType(source, R.id.contentContainer, "field 'containerContent'", ViewGroup.class);
    target.ticketTypeContainer = Utils.findRequiredViewAsType(source, R.id.llTicketTypeContainer, "field 'ticketTypeContainer'", LinearLayout.class);
    target.btnPurchase = Utils.findRequiredViewAsType(source, R.id.urbanBuyButton, "field 'btnPurchase'", Button.class);
    // activateLayout, activateTil, headerInfoView, hiddenOverlay and bottomClickable are fetched
    // as plain View with no class check.
    target.activateLayout = Utils.findRequiredView(source, R.id.activateLayout, "field 'activateLayout'");
    target.activateTil = Utils.findRequiredView(source, R.id.activateTil, "field 'activateTil'");
    target.btnActivate = Utils.findRequiredViewAsType(source, R.id.btnActivate, "field 'btnActivate'", CompoundButton.class);
    target.tvActivateDirectlyHelpMessage = Utils.findRequiredViewAsType(source, R.id.tvActivateDirectlyHelpMessage, "field 'tvActivateDirectlyHelpMessage'", TextView.class);
    target.headerInfoView = Utils.findRequiredView(source, R.id.headerInfoView, "field 'headerInfoView'");
    target.imgBackground = Utils.findRequiredViewAsType(source, R.id.imgBackground, "field 'imgBackground'", FallbackImageView.class);
    target.triangleShapeView = Utils.findRequiredViewAsType(source, R.id.triangleShapeView, "field 'triangleShapeView'", TriangleShapeView.class);
    target.tvRegionHeadline = Utils.findRequiredViewAsType(source, R.id.tvRegionHeadline, "field 'tvRegionHeadline'", TextView.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
    target.hiddenOverlay = Utils.findRequiredView(source, R.id.hiddenOverlay, "field 'hiddenOverlay'");
    target.bottomClickable = Utils.findRequiredView(source, R.id.bottomClickable, "field 'bottomClickable'");
    target.imageContainer = Utils.findRequiredViewAsType(source, R.id.backgroundContainer, "field 'imageContainer'", ViewGroup.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tvPrice, "field 'tvPrice'", TextView.class);
    target.tvProductInfo = Utils.findRequiredViewAsType(source, R.id.tvProductInfo, "field 'tvProductInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TicketTypeStackAdapter.TicketTypeViewHolder target = this.target;
    // A second unbind fails here rather than nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field ends the holder's references into the view hierarchy; any field added to
    // the holder needs a matching line here and in the constructor.
    target.topShadow = null;
    target.scrollView = null;
    target.containerContent = null;
    target.ticketTypeContainer = null;
    target.btnPurchase = null;
    target.activateLayout = null;
    target.activateTil = null;
    target.btnActivate = null;
    target.tvActivateDirectlyHelpMessage = null;
    target.headerInfoView = null;
    target.imgBackground = null;
    target.triangleShapeView = null;
    target.tvRegionHeadline = null;
    target.cardView = null;
    target.hiddenOverlay = null;
    target.bottomClickable = null;
    target.imageContainer = null;
    target.tvPrice = null;
    target.tvProductInfo = null;
  }
}
