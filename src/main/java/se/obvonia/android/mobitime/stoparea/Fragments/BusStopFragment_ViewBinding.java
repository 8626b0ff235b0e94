/*
 * Binds the fragment's search field and recycler view by id when constructed, after the base class
 * binds its own views, and clears them again in unbind.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.HomeScreenFragment_ViewBinding;

public class BusStopFragment_ViewBinding extends HomeScreenFragment_ViewBinding
{
	private BusStopFragment	target;

	public BusStopFragment_ViewBinding( BusStopFragment target, View source )
	{
		super( target, source );

		this.target = target;

		target.etSearch = Utils.findRequiredViewAsType( source, R.id.etSearch, "field 'etSearch'", EditText.class );
		target.recyclerView = Utils.findRequiredViewAsType( source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class );
	}

	@Override
	public void unbind()
	{
		BusStopFragment target = this.target;
		// A second unbind fails at once instead of clearing twice. This fragment's fields are
		// nulled before the base class clears its own bindings.
		if( target == null )
			throw new IllegalStateException( "Bindings already cleared." );
		this.target = null;

		target.etSearch = null;
		target.recyclerView = null;

		super.unbind();
	}
}
