/*
 * Connects the view fields of TicketFragment to views in a root view by resource ID and releases
 * them on unbind. The constructor must run before the fragment touches any of these fields. Unbind
 * nulls each of them so the fragment holds no views afterwards, and calling unbind twice throws
 * IllegalStateException.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.TicketView;
import se.obvonia.customui.XViews.XAutoClickImageButton;

public class TicketFragment_ViewBinding implements Unbinder {
	private TicketFragment target;

	public TicketFragment_ViewBinding(TicketFragment target, View source) {
		this.target = target;

		// Each lookup is required: a missing ID fails at bind time with a message naming the
		// field, instead of leaving the field null.
		target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
		target.ticketView = Utils.findRequiredViewAsType(source, R.id.ticketView1, "field 'ticketView'", TicketView.class);
		// Field names do not follow the layout IDs here; for example, textView9 backs
		// historyLogTextView and textView6 backs statusTextView. Renaming IDs in the layout
		// therefore means updating this mapping.
		target.historyLogTextView = Utils.findRequiredViewAsType(source, R.id.textView9, "field 'historyLogTextView'", TextView.class);
		target.statusTextView = Utils.findRequiredViewAsType(source, R.id.textView6, "field 'statusTextView'", TextView.class);
		target.tvPriceDesc = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'tvPriceDesc'", TextView.class);
		target.tvStart = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'tvStart'", TextView.class);
		target.tvEnd = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'tvEnd'", TextView.class);
		target.tvVia = Utils.findRequiredViewAsType(source, R.id.textView4, "field 'tvVia'", TextView.class);
		target.tvValidTo = Utils.findRequiredViewAsType(source, R.id.textView5, "field 'tvValidTo'", TextView.class);
		target.tvID = Utils.findRequiredViewAsType(source, R.id.textView7, "field 'tvID'", TextView.class);
		target.tvRegionName = Utils.findRequiredViewAsType(source, R.id.textView8, "field 'tvRegionName'", TextView.class);
		// cardView and btnActivate are bound as plain View, so the fragment needs a cast to use
		// anything beyond View methods on them.
		target.cardView = Utils.findRequiredView(source, R.id.cardView, "field 'cardView'");
		target.btnActivate = Utils.findRequiredView(source, R.id.btnActivate, "field 'btnActivate'");
		target.tvActivateHelpText = Utils.findRequiredViewAsType(source, R.id.tvActivateHelpText, "field 'tvActivateHelpText'", TextView.class);
		target.tvDetailsInfo = Utils.findRequiredViewAsType(source, R.id.tvDetailsInfo, "field 'tvDetailsInfo'", TextView.class);
		target.tvCountText = Utils.findRequiredViewAsType(source, R.id.tvCountText, "field 'tvCountText'", TextView.class);
		// The count buttons must be XAutoClickImageButton in the layout, because the typed lookup
		// checks the class.
		target.btnIncrease = Utils.findRequiredViewAsType(source, R.id.btnIncrease, "field 'btnIncrease'", XAutoClickImageButton.class);
		target.btnDecrease = Utils.findRequiredViewAsType(source, R.id.btnDecrease, "field 'btnDecrease'", XAutoClickImageButton.class);
	}

	@Override
	public void unbind() {
		TicketFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Every field set in the constructor is cleared here, so a field added there needs a
		// matching line here.
		target.scrollView = null;
		target.ticketView = null;
		target.historyLogTextView = null;
		target.statusTextView = null;
		target.tvPriceDesc = null;
		target.tvStart = null;
		target.tvEnd = null;
		target.tvVia = null;
		target.tvValidTo = null;
		target.tvID = null;
		target.tvRegionName = null;
		target.cardView = null;
		target.btnActivate = null;
		target.tvActivateHelpText = null;
		target.tvDetailsInfo = null;
		target.tvCountText = null;
		target.btnIncrease = null;
		target.btnDecrease = null;
	}
}
