package se.obvonia.android.mobitime.journey.Activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;
import se.obvonia.customui.ProgBar;
import se.obvonia.customui.headerlistview.HeaderListView;

public class JourneyPriceListActivity_ViewBinding extends ActivityX_ViewBinding {
  private JourneyPriceListActivity target;

  private View reverseTripButtonView;

  public JourneyPriceListActivity_ViewBinding(JourneyPriceListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public JourneyPriceListActivity_ViewBinding(final JourneyPriceListActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.from = Utils.findRequiredViewAsType(source, R.id.journey_price_list_TextViewFromName, "field 'from'", TextView.class);
    target.to = Utils.findRequiredViewAsType(source, R.id.journey_price_list_TextViewToName, "field 'to'", TextView.class);
    target.headerListView = Utils.findRequiredViewAsType(source, R.id.headerListViews, "field 'headerListView'", HeaderListView.class);
    target.pBar = Utils.findRequiredViewAsType(source, R.id.progBar1, "field 'pBar'", ProgBar.class);
    target.pBar2 = Utils.findRequiredViewAsType(source, R.id.progBar2, "field 'pBar2'", ProgBar.class);
    target.buttonBuy = Utils.findRequiredViewAsType(source, R.id.purchase_button, "field 'buttonBuy'", Button.class);
    target.buyJourneyView = Utils.findRequiredView(source, R.id.buy_journey, "field 'buyJourneyView'");
    target.priceTableDescription = Utils.findRequiredViewAsType(source, R.id.tvPrice, "field 'priceTableDescription'", TextView.class);
    target.ticketDescription = Utils.findRequiredViewAsType(source, R.id.desc, "field 'ticketDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.reverse_trip_button, "method 'onReverseTripClick'");
    reverseTripButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReverseTripClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    JourneyPriceListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.from = null;
    target.to = null;
    target.headerListView = null;
    target.pBar = null;
    target.pBar2 = null;
    target.buttonBuy = null;
    target.buyJourneyView = null;
    target.priceTableDescription = null;
    target.ticketDescription = null;

    reverseTripButtonView.setOnClickListener(null);
    reverseTripButtonView = null;

    super.unbind();
  }
}
