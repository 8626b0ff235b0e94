/*
 * Connects the fragment's three bound fields to views found by id in the given source view,
 * failing when a view is missing or has the wrong type. unbind sets those fields and the target
 * back to null and throws if it is called a second time.
 */
package se.obvonia.android.mobitime.Deviations.Fragments;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class DeviationsFragment_ViewBinding implements Unbinder
{
	private DeviationsFragment target;

	public DeviationsFragment_ViewBinding(DeviationsFragment target, View source)
	{
		this.target = target;

		target.tvNoDeviations = Utils.findRequiredViewAsType(source, R.id.tvNoDeviations, "field 'tvNoDeviations'", TextView.class);
		target.list = Utils.findRequiredViewAsType(source, R.id.expandableList, "field 'list'", ExpandableListView.class);
		target.cardView = Utils.findRequiredView(source, R.id.cardView, "field 'cardView'");
	}

	@Override
	public void unbind()
	{
		DeviationsFragment target = this.target;
		// A second unbind finds target already null and throws instead of clearing the fields
		// again.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tvNoDeviations = null;
		target.list = null;
		target.cardView = null;
	}
}
