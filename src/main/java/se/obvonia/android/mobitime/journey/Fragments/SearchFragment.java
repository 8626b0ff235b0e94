/*
 * Builds a journey search screen: a header with from/to fields, a date/time summary, a
 * transport-mode panel, and below it a list of earlier searches read from the database on a worker
 * thread. onCreateView restores or initialises the endpoints and transport modes, and onResume
 * refreshes the header and then fills the list (fetchData, then onSearchFragmentTaskComplete, then
 * loadUI). User actions go out through ISearchFragmentListener, and the host hands the answers
 * back through the public result methods such as onLayerpointSelected, onDatePickerResult and
 * onQuestionAnswered. A search is checked by onSearch for endpoints, location permission and how
 * old the location fix is, and is then built by continueSearch, moved to the front of the cached
 * list and passed to the listener with currentJTM.
 */
package se.obvonia.android.mobitime.journey.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.obvonia.android.dialogfragments.JourneyLineTypeDialogFragment;
import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.HomeScreenFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.journey.Adapters.SeekAndBuyRecyclerAdapter;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.journey.Models.SearchFragmentDataModel;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.tasks.FetchTransportationTask;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.customui.animations.EndAnimatorListener;
import se.obvonia.customui.decorators.DividerItemDecoration;

/**
 * Implements the location-permission callback so that a search blocked by a missing permission is
 * run again with searchedJourneyQuery once permission is granted.
 */
public class SearchFragment extends HomeScreenFragment implements PermissionHelper.IOnLocationPermissionGranted
{
	public final static String TAG = "SearchFragment";

	/**
	 * Used for two things: the fragment argument holding an initial query, and the extra in the
	 * REQUEST_USE_OLD_POSITION question bundle that carries the query until the user answers.
	 */
	public static final String KEY_JOURNEY = "key_journey";
	/**
	 * These keys are written in onSaveInstanceState and read back in onCreateView, so each saved
	 * field needs a matching put and get.
	 */
	private static final String KEY_JTM = "key_JTM";
	private static final String KEY_FROM = "key_from";
	private static final String KEY_TO = "key_to";
	private static final String KEY_TIME = "key_time";
	private static final String KEY_DATE = "key_date";
	private static final String KEY_TRANSPORTATIONS = "key_transportaions_text";
	private static final String KEY_DEPARTURE = "key_departure";
	private static final String KEY_ID_FOR = "key_id_for";
	private static final String KEY_SHOW_MORE = "key_showmore";
	private static final String KEY_DATE_INTS = "key_date_ints";
	private static final String KEY_TIME_INTS = "key_time_ints";

	/**
	 * Passed to onAskQuestion when the location fix is old, and checked again in
	 * onQuestionAnswered before the search goes on.
	 */
	private static final int REQUEST_USE_OLD_POSITION = 103;

	/**
	 * onSearch asks the user for confirmation before using a last known location that is older
	 * than this.
	 */
	private static final long GPS_TIME_DELAY = 120000; // Millisekunder = 2 min.

	/**
	 * Saved across recreation; when it is true, loadUI reopens the panel without animation.
	 */
	private boolean isShowingMoreChoises;
	/**
	 * Tells onLayerpointSelected which field the picked point goes to; it is saved in state
	 * because the stop-area picker may return after the fragment was recreated.
	 */
	private boolean findingStopAreaFrom;
	/**
	 * true gives timeType "DEP" in continueSearch and false gives "ARR"; it also picks the first
	 * word of the date/time summary.
	 */
	private boolean departure = true;

	private RecyclerView recyclerView;

	/**
	 * Starts from getRegionID() and is replaced in onChangeRegion when a saved query from another
	 * region is edited or used.
	 */
	private int region;

	/**
	 * Display strings returned by the pickers; null means the default, and setDeviationsText turns
	 * a value that equals the localised default word back into null.
	 */
	private String date;
	private String time;
	private String transportationText;

	/**
	 * Transport-mode value passed to FetchTransportationTask and onSearchJourney;
	 * updateRegionPreferences sets it to 0 whenever the choices are reset.
	 */
	private long currentJTM;

	/**
	 * dateInts holds year, month counted from 1, and day, as etMoreChoisesInfo_click reads them;
	 * timeInts holds hour and minute, as onDatePickerResult reads them.
	 */
	private int[] dateInts;
	private int[] timeInts;

	/**
	 * Remembered by onSearch so that onLocationPermissionGranted can repeat the same search,
	 * whether it came from a saved query or from the current fields (null).
	 */
	private JourneyQuery searchedJourneyQuery;

	private View rootView;
	private View headerView;
	private View moreChoisesLayout;
	private View btnMoreChoises;
	private View moreChoisesVisibilityLayout;
	private EditText etMoreChoisesInfo ;
	private Button transportations ;
	private EditText etSearchTo ;
	private EditText etSearchFrom ;
	/**
	 * LayerPoint.GPS stands for the device's current location; setFromAndTo fills a null endpoint
	 * with it unless the other endpoint already is GPS.
	 */
	private LayerPoint from;
	private LayerPoint to;

	/**
	 * Set from the attaching context and cleared in onDetach; every call is guarded by a null
	 * check, so actions do nothing while it is unset.
	 */
	private ISearchFragmentListener listener;

	/**
	 * At most one task is kept: it is cancelled before a new one replaces it and also in onPause,
	 * so a late callback from an old task is dropped.
	 */
	private FetchTransportationTask transportationTask;
	/**
	 * null until the first fetchData completes; after that onResume reuses it instead of reading
	 * the database again.
	 */
	private SearchFragmentDataModel dataModel;

	/**
	 * The color and title go to HomeScreenFragment.
	 */
	public SearchFragment( int[] color, String title ) {
		super( color, title, 0 );
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public SearchFragment() {
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.recycler_layout, container, false );
		ButterKnife.bind(this, rootView);
		region = getRegionID();
		// Saved state takes priority over the arguments, so a recreated fragment keeps the user's
		// edits instead of reapplying the initial query.
		if(savedInstanceState != null)
		{
			from = (LayerPoint)savedInstanceState.getSerializable(KEY_FROM);
			to = (LayerPoint)savedInstanceState.getSerializable(KEY_TO);
			departure = savedInstanceState.getBoolean(KEY_DEPARTURE);
			time = savedInstanceState.getString(KEY_TIME);
			date = savedInstanceState.getString(KEY_DATE);
			isShowingMoreChoises = savedInstanceState.getBoolean(KEY_SHOW_MORE);
			dateInts = savedInstanceState.getIntArray(KEY_DATE_INTS);
			timeInts = savedInstanceState.getIntArray(KEY_TIME_INTS);
			findingStopAreaFrom = savedInstanceState.getBoolean(KEY_ID_FOR);
			transportationText = savedInstanceState.getString(KEY_TRANSPORTATIONS);
			currentJTM = savedInstanceState.getLong(KEY_JTM);
		}
		else
		{
			Bundle bundle = getArguments();
			JourneyQuery journeyQuery = (JourneyQuery)bundle.getSerializable( KEY_JOURNEY );
			// Clearing the argument applies the passed query only once; a later onCreateView
			// without saved state falls through to the GPS default.
			bundle.putSerializable(KEY_JOURNEY, null);
			if(journeyQuery != null)
			{
				from = journeyQuery.from;
				to = journeyQuery.to;
			}
			else if(from == null && !LayerPoint.GPS.equals(to))
			{
				from = LayerPoint.GPS;
			}

			// When the user has not chosen to keep transport choices, the modes are reset to 0 in
			// memory and in the database; otherwise the stored region value is loaded.
			if(!ActivityX.readFromPrefs("key_save_transportchoises", false))
			{
				updateRegionPreferences(0); // reset
			}
			else
			{
				currentJTM = getRegion().preferences.journeyTransportModes;
			}
		}

		recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
		headerView = inflater.inflate( R.layout.fragment_search_header, (ViewGroup)rootView, false );
		moreChoisesVisibilityLayout = headerView.findViewById( R.id.moreChoises );
		moreChoisesLayout = headerView.findViewById(R.id.moreChoisesFragmentContainer);
		transportations = (Button)headerView.findViewById( R.id.btnTransportations );
		etSearchTo = (EditText)headerView.findViewById( R.id.etSearchTo );
		etSearchFrom = (EditText)headerView.findViewById( R.id.etSearchFrom );
		etMoreChoisesInfo = (EditText)headerView.findViewById( R.id.etMoreChoisesInfo );

		btnMoreChoises = headerView.findViewById( R.id.btnMoreChoices );
		// Stays disabled until loadUI has built the list and enables it.
		btnMoreChoises.setEnabled(false);
		View searchBtn = headerView.findViewById( R.id.btnSearchNow );
		ImageView reverseButton = (ImageView)headerView.findViewById( R.id.reverse_trip );

		reverseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				reverseTrip();
			}
		});

		etSearchTo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				etSearchTo_click(v);
			}
		});

		etSearchFrom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				etSearchFrom_click(v);
			}
		});

		etMoreChoisesInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				etMoreChoisesInfo_click(v);
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				bntSearchNow_click(v);
			}
		});

		btnMoreChoises.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				btnMoreChoices_click(v);
			}
		});

		recyclerView.setLayoutManager( new LinearLayoutManager( rootView.getContext() ) );
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(rootView.getContext(), 1, true));

		// This first adapter has no rows and no action callback, so only the header shows until
		// loadUI replaces it.
		SeekAndBuyRecyclerAdapter adapter = new SeekAndBuyRecyclerAdapter( recyclerView.getContext(), null, headerView, region, null);
		recyclerView.setAdapter(adapter);

		return rootView;
	}

	/**
	 * Runs when a language-change event arrives; it only invalidates the views, so texts already
	 * set are not fetched again here.
	 */
	public void onEventMainThread( OnLanguageChangeEvent event)
	{
		rootView.invalidate();
		headerView.invalidate();
	}

	/**
	 * Reads regions and saved queries off the main thread, then posts the result through a Handler
	 * bound to the thread that called fetchData (the main thread when called from onResume), so
	 * the UI is touched only there.
	 */
	private void fetchData()
	{
		final Handler handler = new Handler();

		startThreadAndWithRunnable( new Runnable()
		{
			@Override
			public void run()
			{
				final MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();

				final SearchFragmentDataModel localDataModel = new SearchFragmentDataModel();
				localDataModel.regions = Region.getRegions( dbHelper );
				localDataModel.queries = JourneyQuery.getQueries( dbHelper );

				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						onSearchFragmentTaskComplete( localDataModel );
					}
				});
			}
		}, false );
	}

	public void onSearchFragmentTaskComplete( SearchFragmentDataModel dataModel )
	{
		// The read may finish after the fragment is detached; in that case the result is dropped
		// and dataModel stays null.
		if(isAdded())
		{
			this.dataModel = dataModel;
			loadUI( dataModel.queries );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putSerializable(KEY_FROM, from);
		outState.putSerializable(KEY_TO, to);
		outState.putString( KEY_TIME, time );
		outState.putString( KEY_DATE, date );
		outState.putBoolean( KEY_DEPARTURE, departure );
		outState.putIntArray( KEY_TIME_INTS, timeInts );
		outState.putIntArray( KEY_DATE_INTS, dateInts );
		outState.putBoolean( KEY_SHOW_MORE, isShowingMoreChoises );
		outState.putBoolean( KEY_ID_FOR, findingStopAreaFrom );
		outState.putString( KEY_TRANSPORTATIONS, transportationText );
		outState.putLong( KEY_JTM, currentJTM );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Order matters: the endpoint, date/time and transport texts are set before loadUI, which
		// may override the destination text based on how many queries exist.
		setFromAndTo();
		setDeviationsText();
		setTransportations();

		if(dataModel != null)
		{
			loadUI( dataModel.queries );
		}
		else
		{
			fetchData();
		}

		// Paired with onPause so location updates run only while the screen is in front.
		LocationHandler.getInstance().onResume( CompatHelper.getContext( this ) );
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(transportationTask != null)
		{
			// Cancelling stops the task's callback from touching views or the listener after the
			// fragment is paused.
			transportationTask.cancel( true );
		}

		LocationHandler.getInstance().onPause( CompatHelper.getContext( this ) );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		listener = null;
	}

	/**
	 * Takes endpoints that were already swapped from the caller, while reverseTrip swaps the
	 * fragment's own fields.
	 */
	public void onTripReversed( JourneyQuery journey )
	{
		from = journey.from;
		to = journey.to;
		setFromAndTo();
	}

	public void reverseTrip()
	{
		// Swaps the endpoints, and setFromAndTo then fills a null side: with from=GPS and to=null
		// the swap gives from=null and to=GPS, so from shows the placeholder text.
		LayerPoint tempPoint = from;
		from = to;
		to = tempPoint;
		setFromAndTo();
	}

	@Override
	protected void onHandleFragmentAttatch( Context context )
	{
		super.onHandleFragmentAttatch( context );

		try
		{
			listener = (ISearchFragmentListener)context;
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Setters do not update the text fields; callers must call setFromAndTo afterwards, as
	 * onLayerpointSelected and onResume do.
	 */
	public void setFromLayerpoint( LayerPoint layerPoint )
	{
		from = layerPoint;
	}

	public void setToLayerpoint( LayerPoint layerPoint )
	{
		to = layerPoint;
	}

	public void onLayerpointSelected( LayerPoint layerPoint )
	{
		// findingStopAreaFrom was set by onSearchStoparea when the picker was opened, which is how
		// the result reaches the field that was tapped.
		if(findingStopAreaFrom)
		{
			setFromLayerpoint(layerPoint);
		}
		else
		{
			setToLayerpoint(layerPoint);
		}

		setFromAndTo();
	}

	private void loadUI( List<JourneyQuery> searched )
	{
		// Stops the loading animation that showMoreChoises may have started, since the list is
		// rebuilt here.
		stopLoadingAnimation();
		
		List<RecyclerRow> list = new ArrayList<>();
		TextView textView = (TextView)headerView.findViewById( R.id.textView );
		Context context = recyclerView.getContext();
		textView.setTextColor( RegionColorExtractor.getColor( getRegion(), 37 ) );

		// With saved queries, a kind-1 row with a caption comes first and the empty-state text is
		// hidden; without any, the text shows and an empty destination shows blank.
		if(searched.size() > 0)
		{
			list.add( new RecyclerRow( 1, context.getString( R.string.tr_16_564 ) ) );
			if(to == null)
			{
				etSearchTo.setText(context.getString(R.string.tr_16_545));
			}
			textView.setVisibility( View.GONE );
		}
		else
		{
			textView.setVisibility( View.VISIBLE );
			if(to == null)
			{
				etSearchTo.setText("");
			}
		}

		// Walks the list until get throws IndexOutOfBoundsException, adding one kind-2 row per
		// query in list order; an empty list throws at once and adds nothing.
		int i = 0;
		while(true)
		{
			try
			{
				JourneyQuery journeyQuery = searched.get( i );
				list.add( new RecyclerRow( 2, journeyQuery ) );
				i++;
			}
			catch(IndexOutOfBoundsException ex)
			{
				break;
			}
		}

		final SeekAndBuyRecyclerAdapter adapter;
		adapter = new SeekAndBuyRecyclerAdapter( context, list, headerView, region, new SeekAndBuyRecyclerAdapter.IOnAction()
		{
			@Override
			public void onActionRemove( JourneyQuery journeyQuery )
			{
				onRemoveQuery(journeyQuery);
			}

			@Override
			public void onActionEdit( JourneyQuery journeyQuery )
			{
				// Switches region first so the arguments and transport settings match the query
				// before its endpoints are shown, then scrolls up to the header for editing.
				checkAndNotifyIfRegionHasChanged(journeyQuery.regionId);

				from = journeyQuery.from;
				to = journeyQuery.to;
				setFromAndTo();
				recyclerView.scrollToPosition(0);
			}

			@Override
			public void onActionUse( JourneyQuery journeyQuery, int position )
			{
				from = journeyQuery.from;
				to = journeyQuery.to;
				checkAndNotifyIfRegionHasChanged(journeyQuery.regionId);
				// Passes the query itself, so continueSearch clones it with its date and time
				// cleared, instead of building a new query from the fields.
				onSearch(journeyQuery);
			}
		});

		recyclerView.setAdapter( adapter );

		btnMoreChoises.setEnabled(true);

		transportations.setText(transportationText );

		// Restores an open panel after recreation or resume; animate=false shows it at once.
		if(isShowingMoreChoises)
		{
			showMoreChoises((Button)headerView.findViewById( R.id.btnMoreChoices ), false);
		}
	}

	private void checkAndNotifyIfRegionHasChanged(int journeyRegionId)
	{
		// If new region, update transportations and notify
		if(region != journeyRegionId)
		{
			// Uses dataModel.regions, which is set whenever loadUI has built the adapter that
			// calls this.
			onChangeRegion(ActivityX.findRegion(dataModel.regions, journeyRegionId));
		}
	}


	/**
	 * Stores the new region in the fragment arguments, resets the transport modes unless the user
	 * keeps them, and then tells the host.
	 */
	private void onChangeRegion(Region newRegion)
	{
		region = newRegion.regionId;
		getArguments().putSerializable("key_region", newRegion);
		getArguments().putInt("key_region_id", newRegion.regionId);

		resetTransportationsIfWanted();

		if(listener != null)
		{
			listener.onChangeRegion( newRegion );
		}
	}

	private void onSearchStoparea( boolean isFromTextView )
	{
		// Options for the host's stop-area search; only the hint text depends on which field was
		// tapped.
		Bundle bundle = new Bundle();
		bundle.putBoolean( "key_show_recent", true );
		bundle.putBoolean( "key_my_location_enabled", true );
		bundle.putBoolean( "key_strip_regions", true );
		bundle.putBoolean( "key_only_stopareas", false );

		if(isFromTextView)
		{
			findingStopAreaFrom = true;
			bundle.putString( "key_hint", getString( R.string.tr_16_108 ) );
		}
		else
		{
			findingStopAreaFrom = false;
			bundle.putString( "key_hint", getString( R.string.tr_16_109 ) );
		}

		if(listener != null)
		{
			listener.onFindStopArea( bundle );
		}
	}

	private void moreOptionsToggle( Button btn, boolean animate )
	{
		if(isShowingMoreChoises)
		{
			hideMoreChoises( btn, animate );
		}
		else
		{
			showMoreChoises( btn, animate );
		}
	}

	/**
	 * Loads the line types for the current region and modes, then gives them to the host together
	 * with the preferences object captured before the task started.
	 */
	private void onChangeTransportationsClick()
	{
		if(transportationTask != null)
		{
			transportationTask.cancel(true);
		}

		final Region region = getRegion();
		final RegionPreferences regionPreferences = region.preferences;

		transportationTask = new FetchTransportationTask(region, currentJTM, new FetchTransportationTask.OnDataLoaded()
		{
			@Override
			public void onDataLoaded( JourneyLineType[] journeyLineTypes )
			{
				if(SearchFragment.this.listener != null)
				{
					SearchFragment.this.listener.onSelectTransportations( region.regionId, regionPreferences, journeyLineTypes );
				}
			}
		});

		transportationTask.execute();
	}

	private void showMoreChoises( final Button btn, boolean animate )
	{
		// Sets up the panel before the line types arrive: the transport button stays disabled and
		// the loading animation runs until the callback.
		startLoadingAnimation();

		isShowingMoreChoises = true;
		btn.setText( R.string.tr_16_327 );
		transportations.setEnabled( false );

		if(transportationTask != null)
		{
			transportationTask.cancel(true);
		}

		// Captured as final so the callback uses this region even if the region changes before the
		// task finishes.
		final Region region = getRegion(); // fetch from this thread

		transportationTask = new FetchTransportationTask( region, currentJTM, new FetchTransportationTask.OnDataLoaded()
		{
			@Override
			public void onDataLoaded( JourneyLineType[] journeyLineTypes )
			{
				// The animation is stopped even when the fragment is detached; the views are
				// touched only while isAdded().
				stopLoadingAnimation();
				if(SearchFragment.this.isAdded())
				{
					if(journeyLineTypes != null)
					{
						// Counts the enabled line types for the summary text; for example 3
						// enabled out of 5 gives getText(context, 3, 5, null). If the result is
						// null, the button stays disabled with no click handler.
						int enabled = 0;

						for(JourneyLineType lineType : journeyLineTypes)
						{
							if(lineType.enabled)
							{
								enabled++;
							}
						}

						String transportationString;
						transportationString = JourneyLineTypeDialogFragment.getText( CompatHelper.getContext( SearchFragment.this ), enabled, journeyLineTypes.length, null );
						transportations.setText( transportationString );
						transportations.setEnabled( true );

						transportations.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								onChangeTransportationsClick();
							}
						});
					}
				}
			}
		});

		transportationTask.execute();

		if(animate)
		{
			Animator animator = AnimatorInflater.loadAnimator( moreChoisesLayout.getContext(), R.animator.fragment_enter_right );
			animator.setTarget(moreChoisesLayout);
			moreChoisesVisibilityLayout.setVisibility( View.VISIBLE );
			animator.start();
		}
		else
		{
			moreChoisesVisibilityLayout.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Updates currentJTM and the region's preferences in memory at once, then writes them to the
	 * database on a separate thread so the UI thread does not wait.
	 */
	private void updateRegionPreferences(long jtm)
	{
		final Region region = getRegion();
		currentJTM = jtm;
		region.preferences.journeyTransportModes = jtm;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MobiTimeDBOpenHelper.getInstance().Update( region.preferences );
			}
		}).start();
	}

	private void resetTransportationsIfWanted()
	{
		if(!ActivityX.readFromPrefs("key_save_transportchoises", false))
		{
			updateRegionPreferences(0);
		}
	}

	private void hideMoreChoises( final Button btn, boolean animate )
	{
		// Clearing the flag before the exit animation lets the end listener check it: if the panel
		// was reopened during the animation, it stays visible.
		isShowingMoreChoises = false;

		resetTransportationsIfWanted();

		btn.setText( R.string.tr_16_326 );

		if(animate)
		{
			Animator animator = AnimatorInflater.loadAnimator( moreChoisesLayout.getContext(), R.animator.fragment_exit_right );
			animator.setTarget( moreChoisesLayout );
			animator.addListener( new EndAnimatorListener( new EndAnimatorListener.IOnEndAnimation()
			{
				@Override
				public void onEndAnimation( Animator animation )
				{
					if(!isShowingMoreChoises)
					{
						moreChoisesVisibilityLayout.setVisibility( View.GONE );
					}
				}
			}));
			animator.start();
		}
		else
		{
			moreChoisesVisibilityLayout.setVisibility( View.GONE );
		}
	}

	public void etMoreChoisesInfo_click( View v )
	{
		if(listener != null)
		{
			// Starts the date picker at the chosen date or, without one, today; the stored month
			// counts from 1 and Calendar's from 0, so a stored 3 becomes 2.
			Calendar calendar = Calendar.getInstance();
			if(dateInts != null)
			{
				calendar.set( dateInts[0], dateInts[1] - 1, dateInts[2] );
			}

			listener.onSelectDate( calendar, departure );
		}
	}

	public void onJourneyLineTypeResult( int requestCode, int resultCode, Intent data )
	{
		if(resultCode == Activity.RESULT_OK)
		{
			// The text comes from "key_result_1" and the mode value from "key_result_3"; an empty
			// or missing text falls back to the default label.
			String transportationResult = data.getStringExtra( "key_result_1" );
			updateRegionPreferences(data.getLongExtra( "key_result_3", 0 ));

			if(transportationResult == null || transportationResult.length() == 0)
			{
				transportationResult = getString( R.string.tr_16_315 );
			}

			transportationText = transportationResult;

			setTransportations();
		}
	}

	public void onTimePickerResult( int requestCode, int resultCode, Intent data )
	{
		if(resultCode == Activity.RESULT_OK)
		{
			time = data.getStringExtra( "key_result" );
			timeInts = data.getIntArrayExtra( "key_result_time_ints" );
			// A missing direction extra keeps the current departure value.
			departure = data.getBooleanExtra( "key_result_departure", departure );
			setDeviationsText();
		}
	}

	public void onDatePickerResult( int requestCode, int resultCode, Intent data )
	{
		if(resultCode == Activity.RESULT_OK)
		{
			date = data.getStringExtra( "result_date" );
			// Unlike the time result, a missing direction extra here means departure.
			departure = data.getBooleanExtra( "result_departure", true );
			dateInts = data.getIntArrayExtra( "result_date_int" );
			// After a date is picked, the host is asked for a time: the calendar holds the current
			// date plus any hour and minute chosen earlier.
			Calendar calendar = Calendar.getInstance();

			if(timeInts != null)
			{
				calendar.set( Calendar.HOUR_OF_DAY, timeInts[0] );
				calendar.set( Calendar.MINUTE, timeInts[1] );
			}
			
			if(listener != null)
			{
				listener.onSelectTime( calendar, departure );
			}

			setDeviationsText();
		}
	}

	private String getTransportationText()
	{
		// Lazily fills in the localised default label, so the button text is never null.
		if(transportationText == null)
		{
			transportationText = getString( R.string.tr_16_315 );
		}

		return transportationText;
	}

	private void setFromAndTo()
	{
		if(isAdded())
		{
			// The placeholder is empty only once the queries are known to be empty; before
			// loading, or when there are queries, it uses the localised string.
			String placeHolderText = dataModel != null && dataModel.queries.size() == 0 ? "" : getString(R.string.tr_16_545);

			if(from != null)
			{
				etSearchFrom.setText( from.toString() );
			}
			else if(!LayerPoint.GPS.equals( to ))
			{
				from = LayerPoint.GPS;
				etSearchFrom.setText( R.string.tr_16_205 );
			}
			else
			{
				etSearchFrom.setText( placeHolderText );
			}

			if(to != null)
			{
				etSearchTo.setText( to.toString() );
			}
			else if(!LayerPoint.GPS.equals( from ))
			{
				to = LayerPoint.GPS;
				etSearchTo.setText(R.string.tr_16_205);
			}
			else
			{
				etSearchTo.setText( placeHolderText );
			}
		}
	}

	private void setTransportations()
	{
		transportations.setText( getTransportationText() );
	}

	private void setDeviationsText()
	{
		StringBuilder sb = new StringBuilder();
		// Case-insensitive comparison turns the localised default words back into null, so the
		// summary can treat them as not chosen.
		if(date != null && getString( R.string.tr_16_210 ).toLowerCase().equals( date.toLowerCase() ))
		{
			date = null;
		}

		if(time != null && getString( R.string.tr_16_211 ).toLowerCase().equals( time.toLowerCase() ))
		{
			time = null;
		}

		if(departure)
		{
			sb.append( getString( R.string.tr_16_549 ) );
		}
		else
		{
			sb.append( getString( R.string.tr_16_209 ) );
		}

		sb.append( ' ' );

		// Builds the direction word plus either one default word, or date, " / ", time, using the
		// default word for whichever part is null.
		if(date == null && time == null)
		{
			sb.append( getString( R.string.tr_16_211 ).toLowerCase() );
		}
		else
		{
			if(date != null)
			{
				sb.append( date );
			}
			else
			{
				sb.append( getString( R.string.tr_16_210 ).toLowerCase() );
			}

			sb.append( " / " );

			if(time != null)
			{
				sb.append( time );
			}
			else
			{
				sb.append( getString( R.string.tr_16_211 ).toLowerCase() );
			}
		}

		etMoreChoisesInfo.setText( sb.toString() );
	}

	public void etSearchTo_click( View v )
	{
		onSearchStoparea( false );
	}

	public void etSearchFrom_click( View v )
	{
		onSearchStoparea( true );
	}

	public void btnMoreChoices_click( View v )
	{
		moreOptionsToggle( ( Button )v, true );
	}

	public void bntSearchNow_click( View v )
	{
		onSearch( null );
	}

	private void showMessage(int messageId)
	{
		showMessage( getString(messageId), false );
	}

	/**
	 * Checks run in order and the first failure shows its message and stops: missing start,
	 * missing destination, same endpoints, then the location checks when either side is GPS.
	 */
	private void onSearch(JourneyQuery journeyQuery)
	{
		searchedJourneyQuery = journeyQuery;

		if(from == null)
		{
			showMessage(R.string.tr_16_552);
			return;
		}

		if(to == null)
		{
			showMessage(R.string.tr_16_551);
			return;
		}

		if(to.equals(from))
		{
			showMessage(R.string.tr_16_121);
			return;
		}

		if(LayerPoint.GPS.equals( from ) || LayerPoint.GPS.equals( to ))
		{
			if(!PermissionHelper.canAccessLocation( CompatHelper.getContext(this) ) )
			{
				// Returns without searching; onLocationPermissionGranted reruns onSearch with the
				// remembered query.
				getActivityX().askForCoarseLocationPermission( this, getString( R.string.tr_16_738 ) );
				return;
			}
			else
			{
				Location location = LocationHandler.getInstance().getLastKnownLocation( CompatHelper.getContext(this) );
				if(location == null)
				{
					showMessage(R.string.tr_16_628);
					return;
				}
				else
				{
					// A fix 180000 ms old is over the 120000 ms limit, so the user is asked with
					// the fix time formatted, and the query travels in the bundle until
					// onQuestionAnswered.
					long diff = System.currentTimeMillis() - location.getTime();
					if(diff > GPS_TIME_DELAY)
					{
						String question = getString( R.string.tr_16_550 );
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm" );
						question += "\n\n" + String.format( getString( R.string.tr_16_629 ), simpleDateFormat.format( new Date( location.getTime() ) ) );
						Bundle bundle = new Bundle();
						bundle.putSerializable( KEY_JOURNEY, journeyQuery );

						if(listener != null)
						{
							listener.onAskQuestion( question, REQUEST_USE_OLD_POSITION, bundle );
						}

						return;
					}
				}
			}
		}

		continueSearch( journeyQuery );
	}

	public void onQuestionAnswered( int requestCode, int resultCode, Intent data )
	{
		if(data != null)
		{
			// Only an OK answer to the old-position question continues, using the query stored
			// under KEY_JOURNEY, which may be null and then means the current fields.
			if(requestCode == REQUEST_USE_OLD_POSITION && resultCode == Activity.RESULT_OK)
			{
				continueSearch( ( JourneyQuery )data.getSerializableExtra( KEY_JOURNEY ) );
			}
		}
	}

	@Override
	public void onLocationPermissionGranted()
	{
		onSearch( searchedJourneyQuery );
	}

	private void continueSearch( JourneyQuery foundJourneyQuery )
	{
		JourneyQuery cloned;
		
		// A saved query is reused for now: its copy has no date or time and departs, and the
		// fragment's own date, time and direction are reset to match.
		if( foundJourneyQuery != null )
		{
			cloned = new JourneyQuery( foundJourneyQuery );
			cloned.date = null;
			cloned.time = null;
			cloned.timeType = "DEP";
			date = time = null;
			departure = true;
		}
		else
		{
			cloned = new JourneyQuery();
			// Copies the endpoints so later edits to from or to do not change the query that was
			// handed over.
			cloned.from = new LayerPoint( from );
			cloned.to = new LayerPoint( to );
			cloned.date = getDate();
			cloned.time = getTime();
			cloned.regionId = getRegionID();
			cloned.timeType = departure ? "DEP" : "ARR";
		}

		if(dataModel != null)
		{
			// List.remove uses JourneyQuery.equals, so an equal earlier entry is dropped and the
			// new one goes to the front; this changes only the cached list.
			dataModel.queries.remove(cloned);
			dataModel.queries.add(0, cloned);
		}

		if(listener != null)
		{
			listener.onSearchJourney(cloned, currentJTM);
		}
	}

	private void onRemoveQuery( final JourneyQuery searchedJourneyQuery )
	{
		// Removed from the cache at once and deleted from the database on a worker thread, so a
		// later loadUI from the cache no longer shows it.
		if(dataModel != null)
		{
			dataModel.queries.remove( searchedJourneyQuery );
		}

		startThreadAndWithRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				MobiTimeDBOpenHelper.getInstance().Delete( searchedJourneyQuery );
			}
		}, false );
	}

	private String getDate()
	{
		// Exact comparison with the default word gives null; setDeviationsText has usually cleared
		// such values already without regard to case.
		return getString( R.string.tr_16_210 ).equals( date ) ? null : date;
	}

	private String getTime()
	{
		return getString( R.string.tr_16_211 ).equals( time ) ? null : time;
	}

	/**
	 * Implemented by the hosting context; each method is a request that the host answers by
	 * calling back into the fragment's public result methods.
	 */
	public interface ISearchFragmentListener
	{
		void onSearchJourney( JourneyQuery journeyQuery, long jtm );
		void onFindStopArea( Bundle bundle );
		void onChangeRegion( Region newRegion );
		void onSelectDate( Calendar calendar, boolean isDepature );
		void onSelectTime( Calendar calendar, boolean isDepature );
		void onSelectTransportations( int regionId, RegionPreferences regionPreferences, JourneyLineType[] result);
		void onAskQuestion( String question, int requestId, Bundle extra );
	}
}
