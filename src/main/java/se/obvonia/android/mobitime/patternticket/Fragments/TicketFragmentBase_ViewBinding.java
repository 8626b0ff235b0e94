/*
 * Binds the four view lists of TicketFragmentBase from a root view and clears them again. The
 * constructor fills each list with two required views in active-then-inactive order, and unbind
 * nulls every list.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class TicketFragmentBase_ViewBinding implements Unbinder {
	private TicketFragmentBase target;

	public TicketFragmentBase_ViewBinding(TicketFragmentBase target, View source) {
		this.target = target;

		// The order matches PAGE_ACTIVE then PAGE_INACTIVE, which setActiveTab relies on when it
		// indexes by tabIndex.
		target.tabs = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.layout_active_tickets, "field 'tabs'"), Utils.findRequiredView(source, R.id.layout_inactive_tickets, "field 'tabs'"));
		target.tabslines = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.imgIndicatorLineActive, "field 'tabslines'"), Utils.findRequiredView(source, R.id.imgIndicatorLineInactive, "field 'tabslines'"));
		target.texts = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.btnActive, "field 'texts'", TextView.class), Utils.findRequiredViewAsType(source, R.id.btnInActive, "field 'texts'", TextView.class));
		target.indicators = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.imgIndicatorActive, "field 'indicators'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.imgIndicatorInActive, "field 'indicators'", ImageView.class));
	}

	@Override
	public void unbind() {
		TicketFragmentBase target = this.target;
		// A second unbind throws, because the first one clears target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tabs = null;
		target.tabslines = null;
		target.texts = null;
		target.indicators = null;
	}
}
