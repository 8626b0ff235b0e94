/*
 * Hosts a three-tab trip planner with a journey search page, a stop-area page and a timetable
 * page. Each page is a fragment placed in R.id.container and chosen by an index from 0 to 2 held
 * in currentPosition. The activity implements the listener interfaces of those fragments and of
 * several dialogs, so fragments ask it to show pickers, questions or stop searches, and it routes
 * results back, mostly to the fragment tagged "SearchFragment". Database work runs on a background
 * thread, then hops to the UI thread to start the next activity. Results from started activities
 * are held in an OnActivityResultHelper and applied only in onPostResume.
 */
package se.obvonia.android.mobitime.main.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import java.util.Calendar;
import java.util.List;

import se.obvonia.android.dialogfragments.DatePickerDialogFragment;
import se.obvonia.android.dialogfragments.JourneyLineTypeDialogFragment;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.dialogfragments.TimePickerDialogFragment;
import se.obvonia.android.events.ChangePageEvent;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.OnActivityResultHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.Introduction.Activities.IntroductionActivity;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.HomeScreenFragment;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.journey.Activities.JourneyPriceListActivity;
import se.obvonia.android.mobitime.journey.Fragments.SearchFragment;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGPSActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGoogleMapActivity;
import se.obvonia.android.mobitime.stoparea.Fragments.BusStopFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.FindStopareaFragment;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableBrowseActivity;
import se.obvonia.android.mobitime.timetable.Fragments.TimetableFragment;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.util.XAnimationUtils;

public class PlanTripActivity extends ActivityX implements SearchFragment.ISearchFragmentListener, DatePickerDialogFragment.IOnDatePickerResult, TimePickerDialogFragment.IOnTimePickerResult, FindStopareaFragment.IFindStopAreaFragmentListener, BusStopFragment.IOnAction, TimetableFragment.IOnFindLayerpointTimetable, XFragment.IXFragmentCallbacks, SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered, JourneyLineTypeDialogFragment.IOnJourneyLineTypeResult {
	public static final String INTRODUCTION_KEY_SHOW = "introduction_key_show";
	public static final String INTRODUCTIION_STORE = "introduction_store";
	public static final int INTRODUCTION_SHOW_IF_LOWER_THAN_THIS = 1;
	public static final String KEY_JTM = "key_extra_jtm";
	public static final int REQUEST_STOP_AREA = 250;
	public static final String KEY_SEARCHED_REGION = "key_searched_region";
	public static final String KEY_POSITION = "key_position";
	/**
	 * -1 marks that no page has been chosen yet; getStartPage searches for a preferred page only
	 * while it still holds -1.
	 */
	private int currentPosition = -1;
	/**
	 * Holds the last accepted activity result until onPostResume runs it; a second result arriving
	 * before that replaces the first.
	 */
	private OnActivityResultHelper onActivityResultHelper;
	/**
	 * Saved and restored across recreation together with the page index.
	 */
	private int searchedRegion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout);
		ButterKnife.bind(this);
		// On a fresh start the page is computed and its fragment added. After recreation only the
		// index and region are restored, since the fragment manager brings back the fragments
		// already in the container.
		if (savedInstanceState == null) {
			searchedRegion = getRegionID();
			currentPosition = getStartPage();
			showFragment(currentPosition);
		} else {
			// Missing keys fall back to the current region and to the first page.
			searchedRegion = savedInstanceState.getInt(KEY_SEARCHED_REGION, getRegionID());
			currentPosition = savedInstanceState.getInt(KEY_POSITION, 0);
		}
		// The introduction opens while the stored int is below the threshold. Writing the
		// threshold itself makes the next check 1 < 1, which is false, so it opens only once for
		// that stored value.
		boolean show_introduction = readSharedPrefsInt(this, INTRODUCTIION_STORE, INTRODUCTION_KEY_SHOW) < INTRODUCTION_SHOW_IF_LOWER_THAN_THIS;
		if (show_introduction) {
			saveToPreferences(this, INTRODUCTIION_STORE, INTRODUCTION_KEY_SHOW, INTRODUCTION_SHOW_IF_LOWER_THAN_THIS);
			Intent i = new Intent(this, IntroductionActivity.class);
			i.putExtra("key_region_id", getRegionID());
			i.putExtra("key_region", getRegion());
			startActivityOverride(i);
		}
	}

	@Override
	public void onInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, currentPosition);
		outState.putInt(KEY_SEARCHED_REGION, searchedRegion);
	}

	/**
	 * Maps the page index to its toolbar title; any index outside 0 to 2 gives null.
	 */
	private String getTitleForCurrentPosition() {
		switch (currentPosition) {
			case 0:
				return getString(R.string.tr_16_568);
			case 1:
				return getString(R.string.tr_16_20);
			case 2:
				return getString(R.string.tr_16_19);
			default:
				return null;
		}
	}

	private void showFragment(int position) {
		showFragment(position, null);
	}

	/**
	 * Builds the fragment for a page, merges the region arguments into the fragment's own
	 * arguments, and replaces the container content. The index is stored before the switch, so an
	 * index outside 0 to 2 still updates currentPosition, but no fragment is created and nothing
	 * changes on screen.
	 */
	private void showFragment(int position, String tagArg) {
		if (isActivityDestoyedOrFinishing()) {
			return;
		}
		currentPosition = position;
		HomeScreenFragment fragment = null;
		String tag = null;
		Bundle args = getDefaultArguments();
		int[] features = getTabResources();
		switch (position) {
			case 0:
				// Each page records its own value as the starting point. These are the same values
				// getRegionFeatures checks, in the same order, so getStartPage can reopen this
				// page next time.
				SplashActivity.updateStartingPoint(8196);
				fragment = new SearchFragment(features, getString(R.string.tr_16_568));
				// The journey, if any, comes from the launching intent's "key_journey" extra and
				// is handed to the search page.
				args.putSerializable("key_journey", (JourneyQuery) getIntent().getSerializableExtra("key_journey"));
				Bundle fargs = fragment.getArguments();
				fargs.putAll(args);
				fragment.setArguments(fargs);
				tag = "SearchFragment";
				break;
			case 1:
				SplashActivity.updateStartingPoint(512);
				fragment = new BusStopFragment(features, getString(R.string.tr_16_20));
				// The stop page gets fixed display flags and REQUEST_STOP_AREA as its request
				// code.
				args.putBoolean("key_filter_region", false);
				args.putBoolean("key_show_recent", true);
				args.putBoolean("key_only_stopareas", true);
				args.putBoolean("key_strip_regions", true);
				args.putBoolean("key_remove_corners", true);
				args.putBoolean("key_no_keyboard", true);
				args.putBoolean("key_nearest_visible", true);
				args.putInt("key_request_code", REQUEST_STOP_AREA);
				fargs = fragment.getArguments();
				fargs.putAll(args);
				fragment.setArguments(fargs);
				tag = "BusStopFragment";
				break;
			case 2:
				SplashActivity.updateStartingPoint(1);
				fragment = new TimetableFragment(features, getString(R.string.tr_16_19));
				fargs = fragment.getArguments();
				fargs.putAll(args);
				fragment.setArguments(fargs);
				tag = "TimetableFragment";
				break;
		}
		// A tag given by the caller wins over the page's default tag.
		if (tagArg != null) {
			tag = tagArg;
		}
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			LogUtils.bool(fm.findFragmentByTag(tag) == null);
			// If a fragment with this tag is already present, the transaction is skipped, so
			// showing the current page again does not replace it.
			if (fm.findFragmentByTag(tag) == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.container, fragment, tag);
				TransactionCommitHelper.commit(fm, ft);
			}
		}
	}

	/**
	 * The flag is cleared before recreate, so the recreated activity does not recreate itself
	 * again.
	 */
	public void onLanguageChanged() {
		if (readFromPrefs("key_language_changed", false)) {
			saveToPrefs("key_language_changed", false);
			recreate();
		}
	}

	/**
	 * Holds one drawable per tab in page order, or -1 where the region lacks that feature; every
	 * page fragment receives this array.
	 */
	private int[] getTabResources() {
		Region region = getRegion();
		int tab1 = hasSearch(region) ? R.drawable.ic_journeyplanner : -1;
		int tab2 = hasBusStops(region) ? R.drawable.ic_stoparea : -1;
		int tab3 = hasTimetables(region) ? R.drawable.ic_timetables : -1;
		return new int[]{tab1, tab2, tab3};
	}

	/**
	 * Returns a fresh bundle carrying the current region both as an id and as a serialized object;
	 * callers add their own keys on top.
	 */
	private Bundle getDefaultArguments() {
		Region region = getRegion();
		Bundle bundle = new Bundle();
		bundle.putInt("key_region_id", region.regionId);
		bundle.putSerializable("key_region", region);
		return bundle;
	}

	/**
	 * Uses the same page order as getTabResources. Each entry holds the feature value itself where
	 * the region has it and -1 otherwise, so entries can be masked against a preferred feature.
	 */
	private int[] getRegionFeatures() {
		Region region = getRegion();
		return new int[]{!regionHasFeature(region.features, 8196) ? -1 : 8196,
		                 !regionHasFeature(region.features, 512) ? -1 : 512,
		                 !regionHasFeature(region.features, 1) ? -1 : 1
		};
	}

	/**
	 * Returns the index of the first available feature, or 0 when the region has none, which makes
	 * page 0 the fallback.
	 */
	private int findDefaultStartPage(int[] features) {
		for (int i = 0; i < features.length; i++) {
			if (features[i] != -1) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Picks the first page whose feature shares a bit with the stored preferred starting point,
	 * otherwise the first available page. Example: features {-1, 512, 1} with preferred 1 skip
	 * index 0, give 512 & 1 = 0 at index 1 and 1 & 1 = 1 at index 2, so page 2. With a preferred
	 * value that matches none, defaultstart gives 1.
	 */
	private int getStartPage() {
		Region region = getRegion();
		int[] resources = getTabResources();
		int[] rfeatures = getRegionFeatures();
		int preferred_start = SplashActivity.getStartingPoint(this, SplashActivity.getPlannerStartingFeature(region.features));
		int defaultstart = findDefaultStartPage(rfeatures);
		// When a page is already set it is kept and the search is skipped.
		int page = currentPosition;
		if (page == -1) {
			for (int i = 0; i < resources.length; i++) {
				if (rfeatures[i] != -1) {
					if ((rfeatures[i] & preferred_start) != 0) {
						page = i;
						break;
					}
				}
			}
		}
		page = page == -1 ? defaultstart : page;
		return page;
	}

	/**
	 * Page switches requested through a ChangePageEvent go through the same path as the first
	 * display.
	 */
	public void onEventMainThread(ChangePageEvent event) {
		showFragment(event.position);
	}

	@Override
	public void onBackPressed() {
		// Fragments pushed onto the back stack, such as the stop search, are popped before the
		// activity itself handles back.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Pushes a FindStopareaFragment over the current page with the region arguments, overlaid by
	 * the caller's args. The back-stack entry lets back return to the page. returnResult only
	 * selects the enter animation, and every caller in this class passes false.
	 */
	private void createFindStopAreaFragment(Bundle args, boolean returnResult) {
		final FindStopareaFragment fragment = new FindStopareaFragment();
		Bundle default_args = getDefaultArguments();
		if (args != null) {
			default_args.putAll(args);
		}
		fragment.setArguments(default_args);
		// The navigation button now opens the drawer if it is closed and lets the search fragment
		// react, but only while that fragment is attached.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (drawerLayout != null) {
					if (!drawerLayout.isDrawerOpen(Gravity.START)) {
						drawerLayout.openDrawer(Gravity.START);
					}
					if (fragment.isAdded()) {
						fragment.onShowMenu();
					}
				}
			}
		});
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (returnResult) {
			XAnimationUtils.setEnterRightAnimation(ft);
		} else {
			XAnimationUtils.setEnterRightAnimationNoReturn(ft);
		}
		ft.replace(R.id.container, fragment);
		ft.addToBackStack(null);
		TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
	}

	@Override
	public void onAskQuestion(String question, int requestCode, Bundle extras) {
		// The question dialog carries the caller's request code and extras, so the answer can be
		// matched when it returns through onQuestionAnwered.
		final SimpleMessageDialogFragmentWithQ f = new SimpleMessageDialogFragmentWithQ(null, question, getString(R.string.tr_0_2), getString(R.string.tr_0_3), requestCode);
		Bundle args = f.getArguments();
		args.putAll(extras);
		f.setArguments(args);
		f.show(getSupportFragmentManager(), "question");
	}

	@Override
	public void onQuestionAnwered(int askRequestCode, byte answer, Intent askData) {
		// Answers go to the search page only. instanceof also filters out a missing fragment, so
		// an answer arriving while another page is shown is dropped.
		Fragment f = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if (f instanceof SearchFragment) {
			((SearchFragment) f).onQuestionAnswered(askRequestCode, answer, askData);
		}
	}

	@Override
	public void onSelectDate(Calendar beginDate, boolean first) {
		// Opens the date picker at the given day; first is passed to the dialog unchanged.
		DatePickerDialogFragment f = new DatePickerDialogFragment(beginDate.get(Calendar.YEAR), beginDate.get(Calendar.MONTH), beginDate.get(Calendar.DAY_OF_MONTH), getString(R.string.tr_0_0), getString(R.string.tr_16_210), getString(R.string.tr_0_5), first);
		f.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onDatePickerResult(int requestCode, int resultCode, Intent data) {
		// As with question answers, the date result is routed only to the search page.
		Fragment f = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if (f instanceof SearchFragment) {
			((SearchFragment) f).onDatePickerResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSelectTime(Calendar beginTime, boolean first) {
		// Showing a dialog is skipped when the activity is finishing or destroyed.
		if (isActivityDestoyedOrFinishing()) {
			return;
		}
		TimePickerDialogFragment f = new TimePickerDialogFragment(beginTime.get(Calendar.HOUR_OF_DAY), beginTime.get(Calendar.MINUTE), true, getString(R.string.tr_0_0), getString(R.string.tr_16_211), getString(R.string.tr_0_5), first);
		f.show(getSupportFragmentManager(), "timePicker");
	}

	@Override
	public void onTimePickerResult(int requestCode, int resultCode, Intent data) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if (f instanceof SearchFragment) {
			((SearchFragment) f).onTimePickerResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSelectTransportations(int regionId, RegionPreferences preferences, JourneyLineType types[]) {
		if (isActivityDestoyedOrFinishing()) {
			return;
		}
		// The line-type choice comes back through onJourneyLineTypeResult, which forwards it to
		// the search page.
		JourneyLineTypeDialogFragment f = new JourneyLineTypeDialogFragment(types, regionId, preferences);
		f.show(getSupportFragmentManager(), "jltdialog");
	}

	@Override
	public void onJourneyLineTypeResult(int requestCode, int resultCode, Intent data) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if (f instanceof SearchFragment) {
			((SearchFragment) f).onJourneyLineTypeResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onFindStopArea(Bundle data) {
		// Both stop-search requests open the same fragment with the no-return animation.
		createFindStopAreaFragment(data, false);
	}

	@Override
	public void onFindStopAreaForStopSign(Bundle data) {
		createFindStopAreaFragment(data, false);
	}

	@Override
	public void onSelectLayerpointFromMap(LayerPoint point) {
		// Opens the map picker for a result under REQUEST_STOP_AREA. When the point belongs to
		// another region, the region list is loaded first, so the intent carries that region
		// instead of the current one.
		Intent i = new Intent(this, StopAreaGoogleMapActivity.class);
		i.putExtra("key_stoparea", point);
		Region region = getRegion();
		if (point != null && region.regionId != point.region) {
			loadRegionsAndStartActivity(i, point.region, REQUEST_STOP_AREA);
			return;
		}
		i.putExtra("key_region_id", region.regionId);
		i.putExtra("key_region", region);
		startActivityForResultOverride(i, REQUEST_STOP_AREA);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs the deferred result once and clears it, so a later resume does not replay it.
		if (onActivityResultHelper != null) {
			onActivityResultHelper.onPostResume();
			onActivityResultHelper = null;
		}
	}

	/**
	 * Request code for the price list. It differs from REQUEST_STOP_AREA (250), so
	 * onActivityResult can tell the two apart.
	 */
	private static final int REQUEST_PRICE_LIST = 255;

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == REQUEST_STOP_AREA) {
			if (data != null && resultCode == RESULT_OK) {
				// The chosen stop is stored here rather than applied. onPostResume later runs the
				// callback, which records the stop as recent and hands it to the current page.
				onActivityResultHelper = new OnActivityResultHelper(requestCode, resultCode, data, new OnActivityResultHelper.IOnActivityResult() {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						LayerPoint result = (LayerPoint) data.getSerializableExtra("key_stoparea");
						if (result != null) {
							addRecentStopPoint(result);
							onLayerPointSelected(result);
						}
					}
				});
			}
		} else if (requestCode == REQUEST_PRICE_LIST) {
			if (resultCode == RESULT_OK && data != null) {
				// A returned journey is handed to onTripReversed of the search page, and only if
				// that page exists.
				onActivityResultHelper = new OnActivityResultHelper(requestCode, resultCode, data, new OnActivityResultHelper.IOnActivityResult() {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						JourneyQuery query = (JourneyQuery) data.getSerializableExtra("key_journey");
						if (query != null) {
							SearchFragment frag = (SearchFragment) getSupportFragmentManager().findFragmentByTag("SearchFragment");
							if (frag != null) {
								frag.onTripReversed(query);
							}
						}
					}
				});
			}
		} else {
			// Other request codes go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onShowStopAreaSign(LayerPoint point) {
		// With no point, key_find_nearest is true, so the stop sign screen is asked to find the
		// nearest stop itself.
		Intent intent = new Intent(PlanTripActivity.this, StopAreaActivity.class);
		intent.putExtra("key_stoparea", point);
		intent.putExtra("key_find_nearest", point == null);
		Region region = getRegion();
		if (point != null && region.regionId != point.region) {
			loadRegionsAndStartActivity(intent, point.region);
			return;
		}
		intent.putExtra("key_region_id", region.regionId);
		intent.putExtra("key_region", region);
		startActivityOverride(intent);
	}

	@Override
	public void onFindLayerPointTimetable(Bundle extras) {
		createFindStopAreaFragment(extras, false);
	}

	@Override
	public void onLayerPointSelected(LayerPoint point) {
		// Hands a chosen stop to the fragment of the current page, then pops the stop-search
		// fragment off the back stack. The stop page is the exception: popback stays false there,
		// so the back stack is left as it is.
		FragmentManager fm = getSupportFragmentManager();
		boolean popback = true;
		switch (currentPosition) {
			case 0: {
				SearchFragment f = (SearchFragment) fm.findFragmentByTag("SearchFragment");
				f.onLayerpointSelected(point);
				break;
			}
			case 1: {
				BusStopFragment f = (BusStopFragment) fm.findFragmentByTag("BusStopFragment");
				f.onLayerPointSelected(point);
				popback = false;
				break;
			}
			case 2: {
				TimetableFragment f = (TimetableFragment) fm.findFragmentByTag("TimetableFragment");
				f.onLayerPointSelected(point);
				break;
			}
		}
		if (fm.getBackStackEntryCount() > 0 && popback) {
			fm.popBackStack();
		}
	}

	private void loadRegionsAndStartActivity(final Intent i, final int region_id) {
		// Without a request code the activity is started plainly; the three-argument form starts
		// it for a result.
		loadRegionsAndStartActivity(i, region_id, false, 0);
	}

	private void loadRegionsAndStartActivity(final Intent i, final int region_id, final int result_code) {
		loadRegionsAndStartActivity(i, region_id, true, result_code);
	}

	/**
	 * Loads all regions off the UI thread and attaches the one whose id is region_id. Then, on the
	 * UI thread, it stops the loading animation and starts the intent, for a result when request
	 * is true.
	 */
	private void loadRegionsAndStartActivity(final Intent intentToStart, final int region_id, final boolean request, final int result_code) {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
				final List<Region> regions = Region.getRegions(helper);
				intentToStart.putExtra("key_region_id", region_id);
				intentToStart.putExtra("key_region", findRegion(regions, region_id));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoadingAnimation();
						if (request) {
							startActivityForResultOverride(intentToStart, result_code);
						} else {
							startActivityOverride(intentToStart);
						}
					}
				});
			}
		}, true);
	}

	@Override
	public void onSelectLayerPointNearMe(boolean onlyStopareas) {
		// The GPS picker reports back under REQUEST_STOP_AREA, so its choice is handled like a map
		// selection.
		Intent intent = new Intent(this, StopAreaGPSActivity.class);
		intent.putExtra("key_only_stopareas", onlyStopareas);
		intent.putExtra("key_region_id", getRegionID());
		intent.putExtra("key_region", getRegion());
		startActivityForResultOverride(intent, REQUEST_STOP_AREA);
	}

	@Override
	public void onChangeRegion(Region region) {
		changeRegion(region);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentStack.add(getIntent(), this);
		checkLanguageChanged();
	}

	/**
	 * Wraps a single stop for addRecentStopPoints.
	 */
	public static void addRecentStopPoint(LayerPoint stypp) {
		addRecentStopPoints(new LayerPoint[]{stypp});
	}

	/**
	 * Writes stops to the recent table on a new thread per call; a null array does nothing. The
	 * GPS placeholder point is skipped, and stops of type "SAID" or "AUTO" have their distance
	 * zeroed before storing, which also changes the passed object.
	 */
	public static void addRecentStopPoints(final LayerPoint stys[]) {
		if (stys != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
					for (LayerPoint stop : stys) {
						if (!LayerPoint.GPS.equals(stop)) {
							if ("SAID".equals(stop.type) || "AUTO".equals(stop.type)) {
								stop.distance = 0;
							}
							helper.CreateSingleTable(stop);
						}
					}
				}
			}).start();
		}
	}

	public static void removeRecentStopPoint(final LayerPoint stypp) {
		// Null and the GPS placeholder are ignored; otherwise the row is deleted on a new thread.
		if (stypp != null && !LayerPoint.GPS.equals(stypp)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
					helper.DeleteSingleTable(stypp);
				}
			}).start();
		}
	}

	@Override
	public void onChangeTitle(String title) {
		setToolbarTitle(getTitleForCurrentPosition());
	}

	@Override
	public void onShowMessage(String msg, boolean isError) {
		showDialog(this, msg);
	}

	@Override
	public void onBrowseTimetables(LayerPoint point) {
		Intent intent = new Intent(this, TimeTableBrowseActivity.class);
		// Uses the same region handling as onShowStopAreaSign: a point from another region
		// triggers a region lookup before starting.
		intent.putExtra("EXTRA_LAYER_POINT", point);
		Region region = getRegion();
		if (point != null && region.regionId != point.region) {
			loadRegionsAndStartActivity(intent, point.region);
			return;
		}
		intent.putExtra("key_region_id", region.regionId);
		intent.putExtra("key_region", region);
		startActivityOverride(intent);
	}

	@Override
	public void onShowTimeTable(final TimetableReference reference) {
		Region region = getRegion();
		// A timetable from another region needs that region loaded from the database first;
		// showTimeTable then runs on the UI thread.
		if (reference.region != region.regionId) {
			startThreadWithRunnable(new Runnable() {
				@Override
				public void run() {
					MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
					final List<Region> regions = Region.getRegions(helper);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopLoadingAnimation();
							try {
								// An IllegalArgumentException from showTimeTable is shown as a
								// dialog with its message instead of propagating.
								TimeTableBrowseActivity.showTimeTable(PlanTripActivity.this, reference, findRegion(regions, reference.region));
							} catch (IllegalArgumentException ex) {
								showDialog(PlanTripActivity.this, getString(R.string.tr_16_3), ex.getMessage());
							}
						}
					});
				}
			}, true);
			return;
		}
		try {
			TimeTableBrowseActivity.showTimeTable(PlanTripActivity.this, reference, region);
		} catch (IllegalArgumentException ex) {
			showDialog(this, getString(R.string.tr_16_3), ex.getMessage());
		}
	}

	@Override
	public void onSearchJourney(final JourneyQuery query, final long jtm) {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
				helper.Create(query);
				addRecentStopPoints(new LayerPoint[]{query.from, query.to});
				Region search_region = getRegion();
				if (query.regionId != search_region.regionId) {
					List<Region> regions = Region.getRegions(helper);
					search_region = findRegion(regions, query.regionId);
				}
				final Region jptrip_region = search_region;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Intent i = new Intent(PlanTripActivity.this, JourneyPriceListActivity.class);
						i.putExtra("key_journey", query);
						i.putExtra("key_region_id", query.regionId);
						i.putExtra("key_region", jptrip_region);
						i.putExtra(KEY_JTM, jtm);
						PlanTripActivity.this.startActivityForResultOverride(i, REQUEST_PRICE_LIST);
					}
				});
			}
		}, true);
	}
}
