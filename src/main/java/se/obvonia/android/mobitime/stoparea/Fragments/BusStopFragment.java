/*
 * Shows a list of recent stop points under a search field that cannot be edited and only hands the
 * search off to the host. On resume, the fragment loads regions and layer points from the database
 * on a background thread. A Handler posts the result back, and the recycler adapter is built from
 * it. List actions and search taps go to the host through IOnAction, which is set on attach and
 * cleared on detach.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.OnActivityResultHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.HomeScreenFragment;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Adapters.FindStopAreaRecyclerAdapter;
import se.obvonia.android.mobitime.stoparea.Models.BusStopFragmentDataModel;
import se.obvonia.android.mobitime.util.datamodels.CommandX;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.decorators.DividerItemDecoration;

public class BusStopFragment extends HomeScreenFragment
{
	public static final String		TAG	= "BusStopFragment";

	@BindView(R.id.etSearch)
	protected EditText				etSearch;

	@BindView(R.id.recyclerView)
	protected RecyclerView			recyclerView;

	protected View					rootView;

	private BusStopFragmentDataModel	dataModel;

	private int						region;

	private IOnAction				callback;

	private OnActivityResultHelper	onActivityResultHelper;

	public BusStopFragment()
	{
	}

	public BusStopFragment( int[] arrImages, String headline )
	{
		super( arrImages, headline, 1 );
	}

	@Override
	protected void onHandleFragmentAttatch( Context context )
	{
		super.onHandleFragmentAttatch( context );
		try
		{
			// If the host does not implement IOnAction, the exception is only printed and callback
			// stays null. Every later use of callback is null-checked, so those actions then do
			// nothing.
			callback = (IOnAction) context;
		}
		catch( ClassCastException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.fragment_bus_stop, container, false );
		ButterKnife.bind( this, rootView );
		// Cached once per view creation and used by setAdapter for grouping and for the adapter,
		// while the search click reads getRegionID again.
		region = getRegionID();
		recyclerView.setLayoutManager( new LinearLayoutManager( CompatHelper.getContext( BusStopFragment.this ) ) );
		recyclerView.setItemAnimator( new DefaultItemAnimator() );
		recyclerView.addItemDecoration( new DividerItemDecoration( CompatHelper.getContext( BusStopFragment.this ), 1 ) );
		etSearch.setHint( getString( R.string.tr_16_5 ) );
		// With focus disabled the field becomes a tap target: no keyboard opens here, and the
		// click listener asks the host to start the search instead.
		etSearch.setFocusableInTouchMode( false );
		etSearch.setFocusable( false );
		etSearch.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if( callback != null )
				{
					// The search options go into a Bundle that is handed to the host unchanged,
					// and request code 250 travels among them.
					Bundle c = new Bundle();
					c.putInt( "key_region_id", getRegionID() );
					c.putSerializable( "key_region", getRegion() );
					c.putBoolean( "key_filter_region", true );
					c.putBoolean( "key_show_recent", true );
					c.putBoolean( "key_only_stopareas", true );
					c.putBoolean( "key_strip_regions", true );
					c.putBoolean( "key_remove_corners", false );
					c.putBoolean( "key_no_keyboard", false );
					c.putBoolean( "key_nearest_visible", true );
					c.putInt( "key_request_code", 250 );
					callback.onFindStopAreaForStopSign( c );
				}
			}
		} );

		return rootView;
	}

	public void onEventMainThread( OnLanguageChangeEvent event )
	{
		rootView.invalidate();
	}

	public void onBusStopTaskComplete( BusStopFragmentDataModel model )
	{
		// Stored even when the fragment is not added, so the next onResume can build the adapter
		// from it without fetching again.
		dataModel = model;
		if( isAdded() )
			setAdapter( dataModel.layerPoints );
	}

	private void fetchData()
	{
		// Created on the calling thread, which is the main thread when reached from onResume, so
		// the post below brings the result back to the UI thread.
		Handler h = new Handler();
		startThreadAndWithRunnable( new Runnable()
		{
			@Override
			public void run()
			{
				// This local model shadows the field, so the field is only replaced once loading
				// has finished and onBusStopTaskComplete runs.
				final BusStopFragmentDataModel dataModel = new BusStopFragmentDataModel();
				MobiTimeDBOpenHelper openHelper = MobiTimeDBOpenHelper.getInstance();
				dataModel.regions = Region.getRegions( openHelper );
				dataModel.layerPoints = LayerPoint.getLayerPoints( openHelper, -1 );
				h.post( new Runnable()
				{
					@Override
					public void run()
					{
						// The fragment may have been removed while the database was being read.
						// The result is then dropped and the field stays null, so the next resume
						// fetches again.
						if( isAdded() )
							onBusStopTaskComplete( dataModel );
					}
				} );
			}
		}, false );
	}

	private void setAdapter( List<LayerPoint> recentPoints )
	{
		List<RecyclerRow> rows = new ArrayList<RecyclerRow>();
		// All recent points go into one group of rows under a single translated heading.
		FindStopareaFragment.addGroup( rows, getString( R.string.tr_16_565 ), recentPoints, region, false, false, new String[] { "SAID", "AUTO" } );

		FindStopAreaRecyclerAdapter ad = new FindStopAreaRecyclerAdapter( CompatHelper.getContext( BusStopFragment.this ), rows, dataModel.regions, getColor( 22, XFragment.IXFragmentCallbacks.EColoring.DARKEND ),
			false, region,
			new FindStopAreaRecyclerAdapter.IOnAction()
			{
				@Override
				public void onShowLayerpointOnMap( LayerPoint point )
				{
					if( callback != null )
						callback.onSelectLayerpointFromMap( point );
				}

				@Override
				public void onUseLayerpoint( LayerPoint point )
				{
					PlanTripActivity.addRecentStopPoint( point );
					onLayerPointSelected( point );
				}

				@Override
				public void onRemove( LayerPoint point )
				{
					// Removing the point from both the in-memory list and the recent list kept by
					// PlanTripActivity stops a later rebuild on resume from showing it again.
					dataModel.layerPoints.remove( point );
					PlanTripActivity.removeRecentStopPoint( point );
				}

				@Override
				public void onCommand( CommandX commandX )
				{
				}
			} );
		recyclerView.setAdapter( ad );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// On the first resume fetchData only starts loading, so the second check fails and the
		// adapter is built later by onBusStopTaskComplete. Later resumes reuse the cached model
		// without a new query.
		if( dataModel == null )
			fetchData();
		if( dataModel != null && dataModel.layerPoints != null )
			setAdapter( dataModel.layerPoints );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Once the host reference is dropped, clicks after detach are ignored instead of reaching
		// an activity that is gone.
		this.callback = null;
	}

	public void onLayerPointSelected( LayerPoint layerPoint )
	{
		// Move the selected point to the top of the recent list
		if( dataModel != null && layerPoint != null )
		{
			// Removing and then inserting at index 0 moves an existing point to the front, so
			// [A,B,C] with C selected becomes [C,A,B]. A point that is not found is just inserted
			// at the front, and the adapter is not rebuilt here.
			dataModel.layerPoints.remove( layerPoint );
			dataModel.layerPoints.add( 0, layerPoint );
		}

		if( callback != null )
			callback.onShowStopAreaSign( layerPoint );
	}

	/**
	 * Callbacks the host activity implements so this fragment can pass on sign, search and map
	 * requests.
	 */
	public interface IOnAction
	{
		void onShowStopAreaSign( LayerPoint point );

		void onFindStopAreaForStopSign( Bundle params );

		void onSelectLayerpointFromMap( LayerPoint point );
	}
}
