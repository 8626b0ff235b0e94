/*
 * Runs a ticket purchase wizard for one region. It downloads a compressed protocol-buffer tree of
 * ticket types and decodes it in FetchResourceTask's pre-process step, along with the saved
 * selections for each top-level branch and the saved price choices. It then shows the tree in
 * either a stacked or a default fragment. Picker fragments for choices, counts and prices are
 * pushed onto the back stack and report back through the listener callbacks. Those callbacks
 * update allSelections or regionJourneyTicketCodes, refresh whichever wizard fragment is present,
 * and persist the change on worker threads. Lookup helpers walk the tree from the root, one
 * TicketTypeSelection per level, to derive prices, buy settings and texts; buying checks for a
 * pending region agreement before it launches payment.
 */
package se.obvonia.android.mobitime.TicketWizards.Activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evernote.android.state.Bundler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.SoftCrash;
import se.obvonia.android.SoftCrashExpection;
import se.obvonia.android.dialogfragments.NotificationWithSubtitlesDialogFragment;
import se.obvonia.android.dialogfragments.PickerDialogFragment;
import se.obvonia.android.events.OnResourceUpdatedEvent;
import se.obvonia.android.helpers.ApplicationLifecycleHandler;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.Sorter;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.Introduction.Activities.IntroductionActivity;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Fragments.MultiSelectionFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.SingleChoiseFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.SinglePriceSelectionFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.SpinnerChoiseFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.StackedTicketTypeFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.TicketTypeFragment;
import se.obvonia.android.mobitime.TicketWizards.Interfaces.ITicketWizardListener;
import se.obvonia.android.mobitime.TicketWizards.Models.BuySettings;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketTypeSelection;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.PriceSelectionFragment;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Implements the callback interface of every picker it pushes, so all results arrive here. The
 * shared state is ticketType (the root of the tree), selectedIndex (the chosen top-level branch,
 * -1 for none), selectedLevel (the depth being edited), allSelections (one selection list per
 * top-level child) and regionJourneyTicketCodes (the chosen price types).
 */
public class TicketWizardActivity extends ActivityX implements PriceSelectionFragment.IOnPriceSelectionDone, XFragment.IXFragmentCallbacks, FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess, SingleChoiseFragment.IOnItemSelected, PickerDialogFragment.IOnSpinnerItemSelected, SpinnerChoiseFragment.IOnSpinnerItemSelected, ITicketWizardListener, MultiSelectionFragment.IOnMultiSelectionDoneListener, SinglePriceSelectionFragment.IOnPriceSelected, ApplicationLifecycleHandler.IOnResourceInvalidatedListener

{

	/**
	 * Keys and request code exposed to other classes; KEY_HAS_EVENTS carries hasEvents into the
	 * wizard fragments' arguments.
	 */
	public static final String KEY_SELECTED_LEVEL = "key_selected_lvl";
	public static final String	KEY_HAS_EVENTS	= "key_has_events";
	public static final String URBAN_TICKET_BRANCH	= "ticketwizard";
	public static final int REQUEST_INTRODUCTION_FINISH	= 32;

	private static final String RESOURCE_NAME = "TicketTypes.xml";
	/**
	 * Sentinel meaning "nothing chosen". It is used for selectedIndex and also for the selection
	 * and countIndex values stored in TicketTypeSelection entries.
	 */
	private static final int DEFAULT_SELECTION = -1;
	/**
	 * Request codes handed to the picker fragments and echoed back in onItemSelected, which uses
	 * them to decide what the picked index means.
	 */
	private static final int REQUEST_SELECTION = 5;
	private static final int REQUEST_PRICE_SELECTION = 6;
	private static final int REQUEST_MULTISELECTION = 7;
	private static final int REQUEST_SPINNERSELECTION = 8;
	private static final int	REQUEST_ACCEPT_GDPR				= 53;
	/**
	 * Static because buyTicket is static. It remembers the activation flag while the agreement
	 * screen is open, so onActivityResult can resume the purchase with the same value.
	 */
	private static boolean activateLaterReload;
	/**
	 * Root of the decoded tree. It is null until the first successful download, and several
	 * callbacks read its fields without a null check.
	 */
	public TicketType ticketType;
	/**
	 * Created lazily in getIdentifiers and reset to null in onResume when a resource is invalid,
	 * so that fresh identifiers are built.
	 */
	public ResourceIdentifier ticketTypeRid;
	public ResourceIdentifier eventTicketRid;
	/**
	 * Index into allSelections of the chosen top-level branch, or DEFAULT_SELECTION. It is
	 * persisted to prefs in onPause and restored in process.
	 */
	int selectedIndex;
	private FetchResourceTask resourceTask;
	/**
	 * Entry i holds the per-level selections for top-level child i. It is built only once, in
	 * process, and later refreshes keep the in-memory lists.
	 */
	public List<List<TicketTypeSelection>> allSelections;
	/**
	 * Loaded from the database on the first process call. Price pickers replace its contents, and
	 * the cart helpers read it to find the chosen price.
	 */
	public List<RegionJourneyTicketCode> regionJourneyTicketCodes;

	@BindView(R.id.btnTryAgain)
	protected Button btnTryAgain;
	/**
	 * Set to true in process when the event ticket resource can be loaded. Nothing in this class
	 * sets it back to false.
	 */
	private boolean hasEvents;
	public int	selectedLevel;
	/**
	 * Timer and current task used to debounce resource-update events into a single fetch.
	 */
	private TimerTask timerTask;
	private Timer timer	= new Timer();


	/**
	 * The introduction runs at most once per install: the flag is written before the intro
	 * activity starts, so it stays marked as shown even if the user leaves it early. The tree is
	 * rendered here only if ticketType is already set; otherwise the fetch started from onResume
	 * renders it through onSuccess.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtils.print_trace();
		setContentView(R.layout.fragment_layout_with_retry);
		ButterKnife.bind(this);

		ActivityX.saveToPrefs("key_urban_ticket_branch", URBAN_TICKET_BRANCH);

		SplashActivity.updateStartingPoint(2048);

		toolbar = findViewById(R.id.toolbar);
		setToolbarTitle(R.string.tr_16_418);

		int displayed = readSharedPrefsInt(this, "introduction_store", "introduction_key_show");
		if(displayed < 1)
		{
			saveToPreferences(this, "introduction_store", "introduction_key_show", 1);
			Intent intent = new Intent(this, IntroductionActivity.class);
			intent.putExtra("key_region_id", getRegionID());
			intent.putExtra("key_region", getRegion());

			startActivityForResultOverride(intent, REQUEST_INTRODUCTION_FINISH);
		}
		if(ticketType != null)
		{
			showTicketType();
		}
	}

	/**
	 * Called from onSuccess after an async download, so the fragment swap is skipped when the
	 * activity is finishing or destroyed. The stacked fragment's pull-to-refresh spinner is
	 * stopped before its replacement is committed. viewType 1 selects the stacked layout; any
	 * other value selects the default one.
	 */
	private void showTicketType()
	{
		btnTryAgain.setVisibility(View.GONE);
		Fragment ticketWizardFragment = getSupportFragmentManager().findFragmentByTag("StackedTicketTypeFragment");

		if(ticketWizardFragment instanceof StackedTicketTypeFragment)
		{
			StackedTicketTypeFragment fragment = (StackedTicketTypeFragment) ticketWizardFragment;
			if(fragment.swipeRefreshLayout != null)
				fragment.swipeRefreshLayout.setRefreshing(false);
		}

		if(isActivityDestoyedOrFinishing() == false)
		{
			if (ticketType.viewType == 1)
				showStackedFragment();
			else
				showDefaultFragment();
		}
	}

	@Override public void onStop()
	{
		super.onStop();
	}

	/**
	 * Returns the ticket-type and event-ticket identifiers. Both are created lazily and then
	 * reused, so onEventMainThread can match incoming updates against the same instances with
	 * equals.
	 */
	@Override
	public ResourceIdentifier[] getIdentifiers()
	{
		int regionID = getRegionIDFromIntent();

		if(ticketTypeRid == null)
		{
			ticketTypeRid = ResourceIdentifier.getIdentifier(regionID, 0, RESOURCE_NAME).newInstance();
		}

		if(eventTicketRid == null)
		{
			eventTicketRid = ResourceIdentifier.getIdentifier(regionID, 0, "eventtickets.xml").newInstance();
		}

		return new ResourceIdentifier[] {ticketTypeRid, eventTicketRid};
	}


	/**
	 * Any update whose identifier does not equal ticketTypeRid is treated as the event resource.
	 * Each event cancels the pending task and schedules a new fetch 500 ms later. For example,
	 * updates for both resources arriving 100 ms apart lead to one fetch, 500 ms after the second
	 * update.
	 */
	@Override
	public void onEventMainThread(OnResourceUpdatedEvent event)
	{
		LogUtils.d("TWA", "Resource updated: " + event.rid.toString());

		if(event.rid.equals(ticketTypeRid))
		{
			ticketTypeRid = event.rid;
		}else
			eventTicketRid = event.rid;


		if(timerTask != null)
			timerTask.cancel();

		// TimerTask runs on the Timer's own thread, so fetchData, which touches views, is posted
		// to the UI thread.
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				LogUtils.d("TWA", "Feting data");
				Async.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						fetchData();
					}
				});
			}
		};

		timer.schedule(timerTask, 500);
	}


	@Override
	public void onInvalidateOptionsMenu()
	{
		invalidateOptionsMenu();
	}


	/**
	 * When both resources are valid, a fetch happens only if nothing has loaded yet. Otherwise
	 * both identifiers are dropped, so getIdentifiers builds new ones, and the data is downloaded
	 * again.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		//if tickets or events has invalid checksum fetch data again
		if(ResourceRequests.isResourceValid(ticketTypeRid) && ResourceRequests.isResourceValid(eventTicketRid))
		{
			LogUtils.d("Resource is valid dont reload");
			if (ticketType == null)
			{
				LogUtils.d("ticketType is null fetching data");
				fetchData();
			}
		}
		else
		{
			ticketTypeRid = null;
			eventTicketRid = null;
			LogUtils.d("Resource is not valid need reload");
			fetchData();
		}

		IntentStack.add(getIntent(), this);

		checkLanguageChanged();
	}


	/**
	 * Persists the branch choice so that process can restore it. It also cancels any in-flight
	 * download, and because ticketType then stays null, the next onResume fetches again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		ActivityX.saveToPrefs("key_current_urban_ticket_selection", selectedIndex);
		if(resourceTask != null)
		{
			resourceTask.cancel(true);
			resourceTask = null;
		}
	}

	@OnClick(R.id.btnTryAgain)
	protected void onClickTryAgain()
	{
		fetchData();
	}


	/**
	 * The order matters. First an open picker is popped. Then, when a branch is chosen and there
	 * is more than one top-level child, the stacked fragment handles back itself. Only otherwise
	 * does the activity close. With a single child, back leaves the activity directly.
	 */
	@Override
	public void onBackPressed()
	{
		if(removeBackStack())
			return;

		if(selectedIndex >= 0 && ticketType != null && ticketType.childs != null && ticketType.childs.length > 1)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("StackedTicketTypeFragment");
			if(fragment instanceof StackedTicketTypeFragment)
			{
				((StackedTicketTypeFragment)fragment).onBackPressed();
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * Returns true when a back-stack pop was queued, which tells onBackPressed that the press has
	 * been consumed.
	 */
	private boolean removeBackStack()
	{
		boolean back_pressed = false;

		FragmentManager fm = getSupportFragmentManager();

		if(fm.getBackStackEntryCount() > 0)
		{
			fm.popBackStack();
			back_pressed = true;
		}

		return back_pressed;
	}

	/**
	 * Pull-to-refresh clears the branch choice in memory and in prefs before downloading, so
	 * process restores -1. Unlike fetchData it does not start the loading animation;
	 * showTicketType later stops the fragment's own spinner.
	 */
	@Override
	public void onRefresh()
	{
		selectedIndex = DEFAULT_SELECTION;
		ActivityX.saveToPrefs("key_current_urban_ticket_selection", DEFAULT_SELECTION);
		resourceTask = new FetchResourceTask(getRegionID(), this, this);
		resourceTask.execute(RESOURCE_NAME);
	}

	/**
	 * Shared by onResume, the retry button and the debounced update timer. The result arrives
	 * through process and then onSuccess or onError.
	 */
	private void fetchData()
	{
		LogUtils.d("Fetching data");
		startLoadingAnimation();
		btnTryAgain.setVisibility(View.GONE);
		resourceTask = new FetchResourceTask(getRegionID(), this, this);
		resourceTask.execute(RESOURCE_NAME);
	}

	/**
	 * Called by FetchResourceTask with the downloaded bytes, and its return value is what
	 * onSuccess receives. The steps run in order: detect event tickets, load and reduce the saved
	 * price codes, decompress and decode the tree, restore and clamp selectedIndex, then build
	 * allSelections. Decoding must come before the clamping, because the clamp depends on the
	 * child count.
	 */
	@Override
	public Object process(byte[] data) throws Exception
	{
		try
		{
			// A failure to load the event resource is swallowed and simply leaves hasEvents
			// unchanged.
			Object resource = ResourceIdentifier.getIdentifier(getRegionID(), 0, "eventtickets.xml").getResource();
			if(resource != null)
				hasEvents = true;
		}
		catch (Exception e)
		{

		}

		MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
		int regionID = getRegionID();

		if(regionJourneyTicketCodes == null)
		{
			regionJourneyTicketCodes = RegionJourneyTicketCode.getTicketCodes(dbHelper, regionID, 1);

		}

		int jptSize = regionJourneyTicketCodes.size();
		// With two or more codes, the list goes through Sorter.toSingleItemListFromReverse using a
		// comparator that reports 0 only for XUtils-equal codes. If the list shrinks, the reduced
		// list is written back so that the stored rows match memory.
		if (jptSize > 1)
		{
			List<RegionJourneyTicketCode> tempList = Sorter.toSingleItemListFromReverse(regionJourneyTicketCodes, new Comparator<Object>()
			{
				@Override
				public int compare(Object lhs, Object rhs)
				{
					if (XUtils.equals(lhs, rhs))
					{
						return 0;
					}
					return 1;
				}
			});

			regionJourneyTicketCodes = tempList;
			if (tempList.size() != jptSize)
			{
				savePriceSelectionsToDB(regionID, regionJourneyTicketCodes);
			}
		}

		byte[] uncompressedData = IOUtils.uncompress(data);

		ProtocolBufferInput protocolBufferInput = new ProtocolBufferInput(uncompressedData);

		// Restores the saved branch and resets it if it no longer fits the tree. For example, a
		// saved index of 3 with two children becomes -1, both in memory and in prefs.
		selectedIndex = ActivityX.readFromPrefs("key_current_urban_ticket_selection", DEFAULT_SELECTION);
		TicketType object = new TicketType(protocolBufferInput);

		if (selectedIndex >= object.childs.length)
		{
			selectedIndex = DEFAULT_SELECTION;
			ActivityX.saveToPrefs("key_current_urban_ticket_selection", DEFAULT_SELECTION);
		}

		// With exactly one child there is no top-level choice to make, so that child is always the
		// active branch.
		if (object.childs.length == 1) //Cant be DEFAULT_SELECTION
		{
			selectedIndex = 0;
		}

		// A branch with no stored rows gets one level-0 entry whose selection equals the branch
		// index, with no count chosen. For example, three children and an empty database give
		// [[sel 0], [sel 1], [sel 2]], so each list's first entry picks its own child from the
		// root.
		if(allSelections == null)
		{
			allSelections = new ArrayList<>();
			for(int i = 0, length = object.childs.length; i < length; i++)
			{
				List<TicketTypeSelection> lst = TicketTypeSelection.findSelectionsForRegion(dbHelper, getRegionID(), i);
				if (lst.isEmpty())
				{
					lst.add(new TicketTypeSelection(getRegionID(), i, 0, i, DEFAULT_SELECTION));
				}
				allSelections.add(lst);
			}
		}
		return object;
	}


	@Override
	public void onSuccess(Object object)
	{
		ticketType = (TicketType) object;
		showTicketType();
		stopLoadingAnimation();
	}

	/**
	 * A missing resource is treated as meaning the region has no wizard. The region's urban-ticket
	 * screen is opened as the new root and this activity finishes. Any other error shows a dialog
	 * and the retry button.
	 */
	@Override

	public void onError(Exception exception)
	{
		if(exception instanceof Resources.NotFoundException)
		{
			Intent intent = new Intent(this, BuyUrbanTicketActivity.class);
			intent.putExtra("key_is_root", true);

			intent.putExtra("key_region", getRegion());
			intent.putExtra("key_region_id", getRegionID());

			startActivity(intent);
			finish();
			return;
		}

		onShowMessage(DialogMessages.getErrorMessage(exception));
		stopLoadingAnimation();
		btnTryAgain.setVisibility(View.VISIBLE);
	}

	private Bundle getDefaultArguments()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("key_region_id", getRegionID());
		bundle.putSerializable("key_region", getRegion());
		bundle.putBoolean(KEY_HAS_EVENTS, hasEvents);
		bundle.putInt("key_index", selectedIndex);

		return bundle;
	}

	/**
	 * For a valid branch it returns the live list from allSelections, so the caller's edits change
	 * the stored state. When nothing is chosen, or the index is past the end, it returns a new
	 * one-element list with an unchosen entry that is not kept anywhere. A negative index other
	 * than -1 makes get throw, and that is rethrown as ArrayIndexOutOfBoundsException.
	 */
	private List<TicketTypeSelection> getCurrentSelections()
	{
		if(selectedIndex < allSelections.size() && selectedIndex != DEFAULT_SELECTION)
		{
			try
			{
				return allSelections.get(selectedIndex);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LogUtils.e("Array out of bounds = selectedindex on forbidden value > sizeofarray or != -1");
				throw new ArrayIndexOutOfBoundsException("Array out of bounds = selectedindex on forbidden value > sizeofarray or != -1");
			}
		}else
		{
			TicketTypeSelection ticketTypeSelection = new TicketTypeSelection(getRegionID(), 0, 0, DEFAULT_SELECTION, DEFAULT_SELECTION);
			ArrayList<TicketTypeSelection> array = new ArrayList<>();
			array.add(ticketTypeSelection);
			return array;
		}
	}

	/**
	 * Uses commitAllowingStateLoss because it runs from an async callback, possibly after state
	 * has been saved. The data is handed to the fragment instance directly rather than through its
	 * arguments. The stacked view receives every branch's selections.
	 */
	private void showStackedFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		StackedTicketTypeFragment fragment = new StackedTicketTypeFragment();
		fragment.setArguments(getDefaultArguments());

		transaction.replace(R.id.container, fragment, "StackedTicketTypeFragment");
		transaction.commitAllowingStateLoss();
		fragment.setTicketType(ticketType, allSelections);
	}

	/**
	 * Same as the stacked path, except that the default view receives only the current branch's
	 * selection list.
	 */
	private void showDefaultFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		TicketTypeFragment fragment = new TicketTypeFragment();
		fragment.setArguments(getDefaultArguments());

		transaction.replace(R.id.container, fragment, "TicketTypeFragment.tag");
		transaction.commitAllowingStateLoss();
		fragment.setTicketType(ticketType, getCurrentSelections());
	}

	/**
	 * The caller's bundle is merged last, so its keys override the defaults set above. The picker
	 * is added to the back stack, which lets back or removeFromBackstack return to the wizard
	 * fragment. The selectedIndex parameter here shadows the field.
	 */
	public void showSingleChoiseSelection(String title, SingleChoiseItem[] singleChoiseItems, int selectedIndex, int requestCode, Bundle bundle)
	{
		SingleChoiseFragment singleChoiseFragment = new SingleChoiseFragment();
		Bundle args = new Bundle();
		args.putParcelableArray("key_tickets", singleChoiseItems);
		args.putString("key_title", title);
		args.putBoolean("key_cancel_button_visible", true);
		args.putInt("key_index", selectedIndex);
		args.putInt("key_request_id", requestCode);
		args.putInt("key_viewtype", ticketType.viewType == 1 ? 1 : 0);

		if(bundle != null)
		{
			args.putAll(bundle);
		}

		singleChoiseFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		XAnimationUtils.setFlipLeftAnimation(transaction);
		transaction.replace(R.id.container, singleChoiseFragment);
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}

	/**
	 * Mirrors showSingleChoiseSelection, but passes plain strings to the spinner picker and sets
	 * the buttons-visible flag.
	 */
	public void showSpinnerChoiseSelection(String title, String[] strings, int selectedIndex, int requestCode, Bundle bundle)
	{
		SpinnerChoiseFragment singleChoiseFragment = new SpinnerChoiseFragment();
		Bundle args = new Bundle();
		args.putStringArray("key_tickets", strings);
		args.putString("key_title", title);
		args.putBoolean("key_buttons_visible", true);
		args.putInt("key_index", selectedIndex);
		args.putInt("key_request_id", requestCode);
		args.putInt("key_viewtype", ticketType.viewType == 1 ? 1 : 0);

		if(bundle != null)
		{
			args.putAll(bundle);
		}

		singleChoiseFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		XAnimationUtils.setFlipLeftAnimation(transaction);
		transaction.replace(R.id.container, singleChoiseFragment);
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}

	/**
	 * Applies a picker result according to its request code. A price pick replaces all price codes
	 * with a single code of count 1, and if the price cannot be resolved the code is stored with a
	 * null type. Afterwards whichever wizard fragment is present gets the updated data. The picker
	 * is popped on cancel too, but not for -2, because that path finishes the activity.
	 */
	@Override
	public void onItemSelected(int requestCode, int selectedIndex)
	{

		String[] tags = new String[]{"TicketTypeFragment.tag", "StackedTicketTypeFragment"};

		// -2: change to relation, -1: selection canceled
		if(selectedIndex == -2)
		{
			onChangeToRelation();
		}
		else
		{
			if(selectedIndex != -1)
			{
				if(requestCode == REQUEST_SELECTION)
				{
					onNewSelection(selectedIndex);
				}
				else if(requestCode == REQUEST_SPINNERSELECTION)
				{
					onNewCountSelection(selectedIndex);
				}
				else if(requestCode == REQUEST_PRICE_SELECTION)
				{
					regionJourneyTicketCodes.clear();

					JourneyPrice price = getPrice(selectedIndex);

					RegionJourneyTicketCode jpt;
					if (price != null)
					{
						jpt = new RegionJourneyTicketCode(getRegionID(), 1, selectedIndex, price.type, 1);
					} else
					{
						jpt = new RegionJourneyTicketCode(getRegionID(), 1, selectedIndex, null, 1);
					}
					regionJourneyTicketCodes.add(jpt);

					onNewPriceSelection();
				}

				for (String tag : tags)
				{
					Fragment ticketWizardFragment = getSupportFragmentManager().findFragmentByTag(tag);
					if (ticketWizardFragment instanceof TicketTypeFragment)
					{
						((TicketTypeFragment) ticketWizardFragment).setTicketType(ticketType, getCurrentSelections());
					}
					else if (ticketWizardFragment instanceof StackedTicketTypeFragment)
					{
						((StackedTicketTypeFragment) ticketWizardFragment).setTicketType(ticketType, allSelections);
					}
				}
			}

			removeFromBackstack();
		}
	}
	/**
	 * Only pops the multi-selection picker.
	 */
	@Override
	public void onSelectionsDone(int requestCode, List<Integer> selectedIndexes)
	{
		removeFromBackstack();
	}

	/**
	 * The current selections are read before the cart writes its entries into the cleared shared
	 * list. The wizard fragment is refreshed and the picker popped before the price codes are
	 * written to the database off the UI thread.
	 */
	@Override
	public void onPriceSelectionDone(JourneyPriceCart cart)
	{
		regionJourneyTicketCodes.clear();
		List<TicketTypeSelection> selections = getCurrentSelections();
		cart.addToList(getRegionID(), 1, regionJourneyTicketCodes);

		String[] tags = new String[]{"TicketTypeFragment.tag", "StackedTicketTypeFragment"};
		for (String tag : tags)
		{
			Fragment ticketWizardFragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (ticketWizardFragment instanceof TicketTypeFragment)
			{
				((TicketTypeFragment) ticketWizardFragment).setTicketType(ticketType, selections);
			}
			else if (ticketWizardFragment instanceof StackedTicketTypeFragment)
			{
				((StackedTicketTypeFragment) ticketWizardFragment).setTicketType(ticketType, allSelections);
			}
		}
		removeFromBackstack();

		onNewPrice();
	}

	/**
	 * Region id and list reference are taken on the UI thread. The database write then runs on a
	 * new thread under the database lock held by savePriceSelectionsToDB.
	 */
	private void onNewPrice()
	{
		int regionId = getRegionID();
		List<RegionJourneyTicketCode> ticketCodes = regionJourneyTicketCodes;

		new Thread(new Runnable()
		{
			@Override public void run()
			{
				TicketWizardActivity.savePriceSelectionsToDB(regionId, ticketCodes);
			}
		}).start();
	}

	/**
	 * Pops at most one entry, which is the picker most recently pushed by one of the show methods.
	 */
	private void removeFromBackstack()
	{
		FragmentManager fm = getSupportFragmentManager();

		if (fm.getBackStackEntryCount() > 0)
		{
			fm.popBackStack();
		}
	}

	/**
	 * Called by the single-price picker. It is ignored when nothing was picked; otherwise it
	 * stores exactly one code with count 1. Only memory changes here, and the codes are persisted
	 * by the next saveSelectionsToDB call, for example from onBuy.
	 */
	@Override
	public void onPriceSelected(JourneyPrice selectedPrice, int selectedIndex)
	{
		if(selectedPrice != null && selectedIndex != -1)
		{
			regionJourneyTicketCodes.clear();

			RegionJourneyTicketCode jpt = new RegionJourneyTicketCode(getRegionID(), 1, selectedIndex, selectedPrice.type, 1);
			regionJourneyTicketCodes.add(jpt);
		}

		removeFromBackstack();
	}

	@Override
	public void onShowEvent()
	{
		Intent newintent = new Intent(this, BuyEventTicketActivity.class);
		newintent.putExtra("key_region", getRegion());
		newintent.putExtra("key_region_id", getRegionID());

		startActivityOverride(newintent);
	}

	/**
	 * Switches to trip planning as the new root. CLEAR_TOP removes activities above an existing
	 * instance, and this activity finishes.
	 */
	@Override
	public void onChangeToRelation()
	{
		Intent newintent = new Intent(this, PlanTripActivity.class);
		SplashActivity.updateStartingPoint(8196);

		newintent.putExtra("key_region_id", getRegionID());
		newintent.putExtra("key_region", getRegion());

		newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newintent.putExtra("key_is_root", true);

		startActivityOverride(newintent);
		finish();
	}

	@Override
	public void onShowMessage(String message)
	{
		showDialog(this, message);
	}


	/**
	 * An agreement is needed only when a checksum for the region's agreement resource was
	 * obtained, no stored agreement matches it, and isRequired(true) holds. If fetching the
	 * checksum fails, the checksum stays empty and the result is false.
	 */
	private static boolean isGDPRNeeded(final ActivityX activity)
	{
		GDPRResourceAgreement gdprRA = GDPRResourceAgreement.instanceAndLoadAgreements();

		ResourceIdentifier gdprRssId = new ResourceIdentifier(activity.getRegion().regionId, 0, "gdpr.txt");
		byte[] checksum = new byte[] {};
		try
		{
			checksum = ResourceRequests.getChecksum(gdprRssId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ResourceAgreement gdprAgreementRss = new ResourceAgreement(gdprRssId, checksum, activity.getRegion().name);

		gdprRA.agreementNeeded(true);

		return gdprAgreementRss.checksum.length > 0 &&
			   gdprRA.resourceAgreementExists(gdprAgreementRss) == false &&
			   gdprRA.isRequired(true);
	}

	/**
	 * Gathers the pending agreements plus the region's own agreement when it is needed. On the UI
	 * thread it opens the personal-information screen only if the list is not empty and the region
	 * id is not -1. The result comes back to onActivityResult under REQUEST_ACCEPT_GDPR.
	 */
	private static void showGDPRIfNeeded(final Intent finishIntent, final ActivityX activity)
	{
		final Vector<ResourceAgreement> gdprAgreements = new Vector<ResourceAgreement>();

		GDPRResourceAgreement gdprRA = GDPRResourceAgreement.instanceAndLoadAgreements();

		ResourceIdentifier gdprRssId = new ResourceIdentifier(activity.getRegion().regionId, 0, "gdpr.txt");
		byte[] checksum = new byte[] {};
		try
		{
			checksum = ResourceRequests.getChecksum(gdprRssId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ResourceAgreement gdprAgreementRss = new ResourceAgreement(gdprRssId, checksum, activity.getRegion().name);

		Vector<ResourceAgreement> neededAgreements = gdprRA.agreementNeeded(true);
		if (neededAgreements != null)
			gdprAgreements.addAll(neededAgreements);

		if( isGDPRNeeded( activity ) )
			gdprAgreements.add(gdprAgreementRss);

		Async.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				if (gdprAgreements.size() > 0 && activity.region.id != -1L)
				{
					Intent intent = PersonalInformationActivity.getIntent(activity.getBaseContext(), gdprRA, gdprAgreements, activity.getRegion(), REQUEST_ACCEPT_GDPR, finishIntent, PersonalInformationActivity.PI_STATE.BECOME_KNOWN, true);
					activity.startActivityForResultOverride(intent, REQUEST_ACCEPT_GDPR);
				}
			}
		});
	}

	/**
	 * Static so that any ActivityX can start a purchase. When an agreement is pending, it only
	 * records the flag and shows the agreement, and the purchase resumes in onActivityResult.
	 * Otherwise it derives the area id, prices and count from the selected path, writes them into
	 * a payment request and starts PaymentActivity. Any exception, including the missing area or
	 * prices thrown below, ends in an error dialog.
	 */
	public static void buyTicket(ActivityX activity, int regionId, TicketType ticketCode, List<TicketTypeSelection> selections, List<RegionJourneyTicketCode> selectedPrices, boolean active_directly)
	{
		if (isGDPRNeeded(activity))
		{
			showGDPRIfNeeded(activity.getIntent(), activity);
			activateLaterReload = active_directly;
		} else
		{

			try
			{
				Intent intent = new Intent(activity, PaymentActivity.class);


				ProtocolBufferOutput request = new ProtocolBufferOutput();
				String areaId = null;
				JourneyPrice[] prices = null;
				TicketType.Count count = null;

				int selectedCount = 1;

				Bundle extraData = new Bundle();
				extraData.putInt("key_ticket_type", 1);


				int index = 0;
				// Walks from the root, following the selections in order. The first non-null area
				// id, prices and count found, counting from the root, are kept. The walk stops at
				// a level without children, at a -1 selection (getLevel returns null), or when the
				// selections run out (get throws, which sets ticketType to null).
				for(TicketType ticketType = ticketCode; ticketType != null;)
				{
					if(areaId == null)
						areaId = ticketType.ticketTypeId;

					if(prices == null)
						prices = ticketType.prices;

					if(count == null)
					{
						count = ticketType.count;
					}

					if(ticketType.childs != null && ticketType.childs.length > 0)
					{
						try
						{
							TicketTypeSelection ttSelection = selections.get(index++);
							ticketType = getLevel(ticketType.childs, ttSelection.selection);
						}
						catch (Exception e)
						{
							ticketType = null;						}
					}else
						ticketType = null;
				}

				// The last entry's countIndex picks the quantity. For example, with count.list {1,
				// 2, 5} and countIndex 2 the quantity is 5; with countIndex -1 or out of range it
				// stays 1.
				if(selections.size() > 0)
				{
					TicketTypeSelection ttSelection = selections.get(selections.size() - 1);

					if(ttSelection.countIndex >= 0 && count != null && count.list != null && count.list.length > ttSelection.countIndex)
					{
						selectedCount = count.list[ttSelection.countIndex];
					}
				}

				SoftCrash.sharedInstance().expect((areaId == null), new SoftCrashExpection("AreaId not to be null"));
				SoftCrash.sharedInstance().expect((prices == null), new SoftCrashExpection("Prices not to be null"));


				if(areaId == null)
					throw new Exception("Area not given!");

				if(prices == null)
					throw new Exception("Prices not available!");

				request.write(35, areaId);
				request.write(49, selectedCount);
				request.write(5, regionId);
				request.write(22, 4L);
				request.write(43, active_directly);

				// The same UUID, read from the calling activity's intent, goes into the request
				// and into the extras.
				String UUID = AbstractPaymentActivity.getUUID(activity.getIntent());
				request.write(3, UUID);

				extraData.putString("key_uuid", UUID);

				extraData.putSerializable("key_request", request);
				extraData.putString("key_intent_class_name", activity.getClass().getName());
				extraData.putInt("key_region_id", regionId);
				extraData.putSerializable("key_region", activity.getRegion());
				extraData.putSerializable("key_price_selections", (Serializable) selectedPrices);

				intent.putExtras(extraData);

				activity.startActivityForResultOverride(intent, 5);
			}
			catch (Exception e)
			{
				ActivityX.showDialog(activity, DialogMessages.getErrorMessage(e));
			}
		}
	}

	/**
	 * After an agreement is accepted, the price choice is capped again and the purchase is retried
	 * with the remembered activation flag; this time isGDPRNeeded should find the stored
	 * agreement. The second branch relaunches payment with the bundle returned under
	 * key_extra_data.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_ACCEPT_GDPR)
		{
			if (resultCode == ActivityX.RESULT_OK)
			{
				List<RegionJourneyTicketCode> validPriceSelections = validateTicketCount(getBuySettings(getCurrentSelections()), getPrices(getCurrentSelections()));
				buyTicket(this, region_id, ticketType, getCurrentSelections(), validPriceSelections, activateLaterReload);
			}
		}
		else if(requestCode == 55)
		{
			if(resultCode == 12)
			{
				if(data != null)
				{
					Intent intent = new Intent(this, PaymentActivity.class);

					intent.putExtras(data.getBundleExtra("key_extra_data"));
					startActivityForResultOverride(intent, REQUEST_SELECTION);
				}
			}
		}
	}

	/**
	 * Long info found along the path wins over everything else. Otherwise the cart's selected
	 * price is used, falling back to the first price. Vehicle activation, buying versus not
	 * buying, and an empty validity text each pick a different string, and null is returned when
	 * there is no price or no validity text.
	 */
	@Override
	public String getActivateText(List<TicketTypeSelection> selections, boolean buying)
	{
		String summaryText = null;

		JourneyPrice[] prices = getPrices(selections);
		JourneyPriceCart priceSelectionCart = new JourneyPriceCart(prices);
		BuySettings settings = getBuySettings(selections);
		priceSelectionCart.init(regionJourneyTicketCodes);
		JourneyPrice price = priceSelectionCart.getSelectedPrice();
		if (price == null && prices != null && prices.length > 0)
		{
			price = prices[0];
		}
		String longInfo = getLongInfoRaw(selections);
		if (longInfo != null)
		{
			return longInfo;
		} else
		{
			summaryText = price != null ? price.getValidTimeOnlyTextWithAnd(this) : null;
			if (summaryText != null)
			{
				if (summaryText.length() > 0)
				{
					if (settings != null && settings.activate_in_vehicle)
					{
						return String.format("%s %s.", getString(R.string.tr_16_910), getString(R.string.tr_16_917, summaryText));
					} else
					{
						if (!buying)
						{
							return String.format(getString(R.string.tr_16_731), summaryText);
						} else
						{
							return String.format(getString(R.string.tr_16_729), summaryText);
						}
					}
				} else if (!buying)
				{
					return getString(R.string.tr_16_762);
				} else
				{
					return getString(R.string.tr_16_761);
				}
			}
			return null;
		}

	}

	/**
	 * Prefers the type's name, then the given text, then a fixed string.
	 */
	@Override
	public String getNameForType(TicketType type, String left)
	{
		if (type != null)
		{
			return type.name;
		} else if (left == null)
		{
			return getString(R.string.tr_16_152);
		} else
		{
			return left;
		}
	}


	/**
	 * Descends one level per selection, starting from the root's children. At each level reached,
	 * its prices are taken when it has no count, or when it has a count and the last selection has
	 * a chosen countIndex; deeper matches overwrite shallower ones. For example, child A with
	 * prices P1 and no count, then child B with a count and prices P2: countIndex -1 gives P1,
	 * countIndex 1 gives P2. Returns null when a level cannot be resolved.
	 */
	private JourneyPrice[] getPrices(List<TicketTypeSelection> selections)
	{
		JourneyPrice[] prices = null;
		try
		{

			TicketType ticketType = this.ticketType;

			for(int i = 0; i < selections.size(); i++)
			{
				TicketTypeSelection selection = selections.get(i);

				if (ticketType.childs != null)
				{
					ticketType = TicketWizardActivity.getLevel(ticketType.childs, selection.selection);
				}

				if (ticketType == null)
					return null;

				if (ticketType.prices != null && ticketType.count == null)
					prices = ticketType.prices;
				else if (ticketType.count != null && selections.get(selections.size() - 1).countIndex >= 0)
					prices = ticketType.prices;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return prices;
	}

	/**
	 * Descends while the current level has children. At the first childless level with prices, it
	 * returns the entry at index, but only while another selection entry remains to drive one more
	 * loop step. An out-of-range index is caught and gives null.
	 */
	private JourneyPrice getPrice(int index)
	{

		try
		{
			TicketType ticketType = this.ticketType;

			List<TicketTypeSelection> selections = getCurrentSelections();
			for(int i = 0; i < selections.size(); i++)
			{
				TicketTypeSelection selection = selections.get(i);

				if(ticketType.childs != null)
					ticketType = TicketWizardActivity.getLevel(ticketType.childs, selection.selection);
				else if(ticketType.prices != null)
					return ticketType.prices[index];
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static void printSelections(List<TicketTypeSelection> selections)
	{
		for(TicketTypeSelection selection : selections)
		{
			selection.print();
		}
	}

	/**
	 * The deepest buySettings found along the path wins: each level is checked before descending,
	 * and the final level is checked after the loop. It never returns null; with no settings
	 * anywhere, a new BuySettings is returned. If a level resolves to null mid-walk, the next
	 * field access throws, is caught, and the final check is skipped.
	 */
	@Override
	public BuySettings getBuySettings(List<TicketTypeSelection> selections)
	{
		BuySettings buySettings = null;

		TicketType ticketType = this.ticketType;
		int i = 0;
		try
		{
			for(; i < selections.size(); i++)
			{
				TicketTypeSelection selection = selections.get(i);

				if (ticketType.buySettings != null)
					buySettings = ticketType.buySettings;

				if (ticketType.childs != null)
					ticketType = TicketWizardActivity.getLevel(ticketType.childs, selection.selection);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(ticketType != null)
		{
			if (ticketType.buySettings != null)
				buySettings = ticketType.buySettings;
		}

		if(buySettings == null)
			buySettings = new BuySettings();

		return buySettings;
	}

	/**
	 * A negative index means the level is unchosen and gives null, and an out-of-range index is
	 * logged and also gives null. A null childs array is not caught here and propagates to the
	 * caller.
	 */
	public static TicketType getLevel(TicketType[] childs, int index) throws Exception
	{
		if (index < 0)
			return null;

		TicketType obj = null;
		try
		{
			obj = childs[index];
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			LogUtils.e("Out of boundary tickettypes.");
		}

		return obj;
	}


	/**
	 * Builds parallel header and body lists for the information dialog. A validity section comes
	 * first, when long info exists or the selected price has a positive valid time, followed by a
	 * description section that is always present.
	 */
	private List<List<String>> getText(List<TicketTypeSelection> selections, boolean buying)
	{
		StringBuilder sb = new StringBuilder();
		JourneyPrice[] prices = getPrices(selections);
		JourneyPriceCart priceSelectionCart = new JourneyPriceCart(prices);
		priceSelectionCart.init(regionJourneyTicketCodes);
		JourneyPrice price = priceSelectionCart.getSelectedPrice();
		String l = getLongInfo(selections);

		List<String> header = new ArrayList<>();
		List<String> body = new ArrayList<>();
		if((price != null && price.getValidTimeSeconds() > 0) || l != null)
		{
			BuySettings settings = getBuySettings(selections);

			if (l != null)
			{
				sb.append(l);
			}
			else if(buying == false && settings.buy_before_valid_time > 0)
			{
				sb.append(String.format(getString(R.string.tr_16_753), price.getValidTimeOnlyTextWithAnd(this),
						PatternTicketPreview.getValidTextDuration(this, settings.buy_before_valid_time * 1000)));
			}
			else
				sb.append(price.getValidTimeText(this));

			sb.append('\n');
			header.add(getString(R.string.tr_16_751));
			body.add(sb.toString());
			sb.setLength(0);
		}

		List<String> descList = new ArrayList<>();
		try
		{
			TicketType ticketType = this.ticketType;
			TicketTypeSelection selection = null;
			// The loop runs one step past the last selection, so the root and the level reached by
			// the final selection are all visited. A level's description and note count only when
			// it has no count, or when the selection used to reach it has a chosen countIndex. The
			// descriptions are joined with blank lines.
			for (int i = 0; i <= selections.size(); i++)
			{
				sb.setLength(0);
				if (ticketType.count == null || (selection != null && selection.countIndex >= 0))
				{
					if (ticketType.desc != null)
					{
						sb.append(ticketType.desc);
					}
					if (ticketType.note != null)
					{
						if (sb.length() > 0)
						{
							sb.append("\n\n");
						}
						sb.append(ticketType.note);
					}
					if (sb.length() > 0)
					{
						descList.add(sb.toString());
					}
				}
				if (ticketType.childs != null && i < selections.size())
				{
					selection = selections.get(i);
					ticketType = TicketWizardActivity.getLevel(ticketType.childs, selection.selection);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sb.setLength(0);
		for (int i = 0; i < descList.size(); i++)
		{
			String desc = descList.get(i);
			sb.append(desc);
			if ((i + 1) < descList.size())
			{
				sb.append("\n\n");
			}
		}
		header.add(getString(R.string.tr_16_752));
		body.add(sb.toString());

		List<List<String>> result = new ArrayList<>();
		result.add(header);
		result.add(body);
		return result;
	}

	/**
	 * Returns the deepest shortInfo along the path. getTicketType tolerates null childs, so the
	 * walk simply ends at a leaf.
	 */
	@Override
	public String getProductInformation(List<TicketTypeSelection> selections)
	{
		String fallback = null;

		int length = selections.size();
		TicketType ticketType = this.ticketType;

		int index = 0;
		while (index < length && ticketType != null)
		{
			if (ticketType.shortInfo != null)
			{
				fallback = ticketType.shortInfo;
			}

			ticketType = TicketWizardActivity.getTicketType(ticketType.childs, selections.get(index++).selection);
		}

		if (ticketType != null)
		{
			if (ticketType.shortInfo != null)
			{
				fallback = ticketType.shortInfo;
			}
		}

		return fallback;
	}

	/**
	 * Like getLongInfoRaw, except that the final level's longInfo is used only when that level has
	 * no count or the last selection has a chosen countIndex.
	 */
	public String getLongInfo(List<TicketTypeSelection> selections)
	{
		String fallback = null;

		int length = selections.size();
		TicketType ticketType = this.ticketType;
		TicketTypeSelection selection = null;


		int index = 0;
		while (index < length && ticketType != null)
		{
			if (ticketType.longInfo != null)
			{
				fallback = ticketType.longInfo;
			}

			selection = selections.get(index++);
			ticketType = TicketWizardActivity.getTicketType(ticketType.childs, selection.selection);
		}

		if (ticketType != null)
		{
			if (ticketType.count == null || (selection != null && selection.countIndex >= 0))
			{
				if (ticketType.longInfo != null)
				{
					fallback = ticketType.longInfo;
				}
			}
		}

		return fallback;
	}

	/**
	 * Returns the deepest longInfo along the path regardless of count state. getActivateText uses
	 * it to give long info precedence.
	 */
	public String getLongInfoRaw(List<TicketTypeSelection> selections)
	{

		String fallback = null;

		int length = selections.size();
		TicketType ticketType = this.ticketType;

		int index = 0;
		while (index < length && ticketType != null)
		{
			if (ticketType.longInfo != null)
			{
				fallback = ticketType.longInfo;
			}

			ticketType = TicketWizardActivity.getTicketType(ticketType.childs, selections.get(index++).selection);
		}

		if (ticketType != null)
		{
			if (ticketType.longInfo != null)
			{
				fallback = ticketType.longInfo;
			}
		}

		return fallback;
	}

	/**
	 * Formats the chosen quantity with count.format. For example, format "%d x" with list {1, 2,
	 * 5} and countIndex 1 gives "2 x". The fallback is returned when nothing valid is chosen.
	 */
	@Override
	public String getCountText(TicketType.Count count, List<TicketTypeSelection> selections, String fallback)
	{
		if (selections != null && selections.size() > 0)
		{
			TicketTypeSelection selection = selections.get(selections.size() - 1);
			if (count != null && count.list != null && count.list.length > selection.countIndex && selection.countIndex >= 0)
			{
				fallback = String.format(count.format, count.list[selection.countIndex]);
			}
		}
		return fallback;
	}

	@Override
	public String getPriceText(JourneyPrice[] prices, List<TicketTypeSelection> selections, boolean amountOnly, TicketType.Count count)
	{
		return getPriceText(prices, selections, amountOnly, count, false);
	}

	/**
	 * Returns null when amountOnly is set and "" otherwise if there are no prices. The cart is
	 * built with the chosen quantity and the stored codes. When only one ticket may be bought, or
	 * forceNormalize is set, a total above 1 is normalized before the total is counted again. A
	 * resulting total of exactly 1 prints the single price; any other total prints the cart's
	 * combined price.
	 */
	@Override
	public String getPriceText(JourneyPrice[] prices, List<TicketTypeSelection> selections, boolean amountOnly, TicketType.Count count, boolean forceNormalize)
	{
		String priceText = amountOnly ? null : "";
		if (prices != null && prices.length > 0)
		{
			int selectedCount = 1;

			if (count != null && count.list != null && selections.size() > 0)
			{
				TicketTypeSelection selection = selections.get(selections.size() - 1);
				selectedCount = count.list.length > selection.countIndex && selection.countIndex >= 0 ? count.list[selection.countIndex] : 1;
			}

			BuySettings bs = getBuySettings(selections);

			JourneyPriceCart priceSelectionCart = new JourneyPriceCart(prices, selectedCount);

			priceSelectionCart.init(regionJourneyTicketCodes);
			int totalCount = priceSelectionCart.getTotalCount();
			if ((bs.buy_count_max == 1 || forceNormalize) && totalCount > 1)
			{
				priceSelectionCart.normalize();
			}

			int resultingCount = priceSelectionCart.getTotalCount();
			if (resultingCount == 1)
			{
				JourneyPrice price = priceSelectionCart.getSelectedPrice();
				if (price != null)
				{
					if (amountOnly == false)
					{
						priceText = price.toStringInverse(selectedCount, forceNormalize);
					} else
					{
						priceText = price.toPriceAmount(selectedCount, forceNormalize);
					}
				}
			} else
			{
				if (amountOnly == false)
				{
					priceText = priceSelectionCart.toFullPrice(forceNormalize);
				} else
				{
					priceText = priceSelectionCart.toPriceAmount(forceNormalize);
				}
			}
		}

		return priceText;
	}


	/**
	 * Null-safe lookup: a null childs array or any out-of-range index, including a negative one,
	 * gives null instead of throwing.
	 */
	public static TicketType getTicketType(TicketType[] childs, int selection)
	{
		TicketType tt = null;
		if (childs != null)
		{
			try
			{
				tt = childs[selection];
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{

			}
		}
		return tt;
	}

	/**
	 * Reads entry 23 of the region's colour table and returns a fixed fallback when the table or
	 * the entry is missing.
	 */
	public static int getHeaderTextColor(Region region)
	{
		try
		{
			return region.colors[23];
		}
		catch (Exception e)
		{
		}
		return 0xFFFFFFFF;
	}

	public static boolean hasMoreLevels(TicketType ticketType)
	{
		return (ticketType != null && ticketType.childs != null && ticketType.childs.length > 0);
	}

	/**
	 * The request code carries the level being edited, which onNewSelection then updates.
	 */
	@Override public void setSelection(int requestCode, int index)
	{
		selectedLevel = requestCode;
		onNewSelection(index);
	}

	/**
	 * Saves the old branch before switching, because saveSelectionsToDB reads selectedIndex at
	 * call time. Moving this after the assignment would write the old branch's rows under the new
	 * index. The editing level goes back to 0, and an unchosen index stores nothing.
	 */
	@Override public void setSelections(int index, List<TicketTypeSelection> selections)
	{
		if (index != selectedIndex && selectedIndex != DEFAULT_SELECTION)
		{
			saveSelectionsToDB();
		}
		selectedIndex = index;
		selectedLevel = 0;
		if (selectedIndex >= 0 && selections != null)
		{
			allSelections.set(selectedIndex, selections);
		}
	}

	/**
	 * Checked maps to the direct activation state and unchecked to the manual state. The
	 * preferences are then saved on a worker thread.
	 */
	@Override public void onActivateLaterChanged(boolean checked)
	{
		Region region = getRegion();

		LogUtils.d("TWA", "Activate change: " + Boolean.toString(checked));

		region.preferences.manually_activate_ticket_state = checked ? RegionPreferences.ACTIVATION_STATE_DIRECTLY : RegionPreferences.ACTIVATION_STATE_MANUALLY;
		saveRegionPreferencesToDB(region);
	}

	/**
	 * At level 0 the index also switches the active branch. When the value at selectedLevel
	 * changes, all deeper levels are discarded. For example, with levels 0 to 3 and selectedLevel
	 * 1, entries 3 and then 2 are removed, leaving two entries. The selection list must already
	 * reach selectedLevel, which addLevelToSelectionIfNeeded ensures.
	 */
	private void onNewSelection(int index)
	{
		if (selectedLevel == 0)
		{
			this.selectedIndex = index;
		}
		List<TicketTypeSelection> selections = getCurrentSelections();

		TicketTypeSelection selection = selections.get(selectedLevel);

		if (index != selection.selection)
		{
			selection.selection = index;

			for (int i = selections.size() - 1; i > selectedLevel; i--)
			{
				selections.remove(i);
			}
			saveSelectionsToDB();
		}
	}

	/**
	 * The count always belongs to the last level in the list.
	 */
	private void onNewCountSelection(int index)
	{
		List<TicketTypeSelection> selections = getCurrentSelections();
		if (selections.size() > 0)
		{
			TicketTypeSelection selection = selections.get(selections.size() - 1);
			selection.countIndex = index;
			saveSelectionsToDB();
		}
	}


	private void onNewPriceSelection()
	{
		saveSelectionsToDB();
	}


	/**
	 * Pads with entries that select child 0 up to the requested level, then appends an unchosen
	 * entry at that level. For example, a size of 1 with level 3 adds levels 1 and 2 with
	 * selection 0 and level 3 with -1, giving size 4.
	 */
	private void addLevelToSelectionIfNeeded(int requestCode)
	{
		selectedLevel = requestCode;
		int regionId = getRegionID();

		List<TicketTypeSelection> selections = getCurrentSelections();

		while (requestCode > selections.size())
		{
			int level = selections.size();
			selections.add(new TicketTypeSelection(regionId, selectedIndex, level, 0, DEFAULT_SELECTION));
		}
		if (requestCode == selections.size())
		{
			int level = requestCode;
			selections.add(new TicketTypeSelection(regionId, selectedIndex, level, DEFAULT_SELECTION, DEFAULT_SELECTION));
		}
	}

	/**
	 * In compact mode only the level bookkeeping runs and no picker is shown.
	 */
	@Override public void showSelection(String title, SingleChoiseItem[] choises, int index, Bundle extra, boolean compact)
	{
		addLevelToSelectionIfNeeded(index);

		TicketTypeSelection selection = getCurrentSelections().get(index);
		if (!compact)
		{
			showSingleChoiseSelection(title, choises, selection.selection, REQUEST_SELECTION, extra);
		}
	}

	/**
	 * Uses the first list from getText as the dialog headers and the second as the bodies, in
	 * matching order.
	 */
	@Override public void showInformation(List<TicketTypeSelection> selections, boolean buyActivate)
	{
		List<List<String>> texts = getText(selections, buyActivate);
		List<String> header = texts.get(0);
		List<String> body = texts.get(1);

		String[] heads = header.toArray(new String[header.size()]);
		String[] bodies = body.toArray(new String[body.size()]);

		NotificationWithSubtitlesDialogFragment dialogFragment = new NotificationWithSubtitlesDialogFragment(heads, bodies);
		getSupportFragmentManager().beginTransaction().add(dialogFragment, null).commitAllowingStateLoss();
	}


	/**
	 * Persists the selections first. The price choice is then capped by validateTicketCount before
	 * the purchase starts.
	 */
	@Override public void onBuy(List<TicketTypeSelection> selections, boolean activateDirectly)
	{
		saveSelectionsToDB();
		List<RegionJourneyTicketCode> validPriceSelections = validateTicketCount(getBuySettings(selections), getPrices(selections));
		buyTicket(this, getRegionID(), ticketType, selections, validPriceSelections, !activateDirectly);
	}

	/**
	 * Saves and restores the price-code list through a Bundle. put casts the value, so it expects
	 * an ArrayList.
	 */
	public static final class RegionJourneyTicketCodeListBundler implements Bundler<List<RegionJourneyTicketCode>>

	{
		@Override public void put(String key, List<RegionJourneyTicketCode> value, Bundle bundle)
		{
			bundle.putParcelableArrayList(key, (ArrayList<RegionJourneyTicketCode>) value);
		}
		@Override
		public List<RegionJourneyTicketCode> get(String key, Bundle bundle)
		{
			return bundle.getParcelableArrayList(key);
		}
	}
	/**
	 * Stores the nested selection lists as a Gson JSON string; the TypeToken keeps the generic
	 * element type when reading back.
	 */
	public static final class TicketTypeSelectionBundler implements Bundler<List<List<TicketTypeSelection>>>

	{
		@Override public void put(String key, List<List<TicketTypeSelection>> value, Bundle bundle)
		{
			bundle.putString(key, new Gson().toJson(value));
		}
		@Override
		public List<List<TicketTypeSelection>> get(String key, Bundle bundle)
		{
			String array = bundle.getString(key);
			List<List<TicketTypeSelection>> typeSelections = new Gson().fromJson(array, new TypeToken<List<List<TicketTypeSelection>>>()
			{
			}.getType());
			return typeSelections;
		}
	}

	/**
	 * A preferences id of -1 means the row has not been stored yet, so it is created; otherwise it
	 * is updated. Both run on a new thread.
	 */
	public static void saveRegionPreferencesToDB(Region region)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override public void run()
			{
				MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
				if (region.preferences.id != -1L)
				{
					LogUtils.d("TWA", "Update prefs");
					dbHelper.Update(region.preferences);
				}
				else
				{
					LogUtils.d("TWA", "Create prefs");
					dbHelper.Create(region.preferences);
				}
			}
		});
		t.start();
	}


	/**
	 * Starts the cart without a default entry, so only the stored codes count. Above
	 * buy_count_max, the cart is capped and a new list is built; for example, a maximum of 2 and a
	 * total of 3 give a capped list. A total of zero is rebuilt from a cleared cart. Otherwise the
	 * shared list itself is returned.
	 */
	private List<RegionJourneyTicketCode> validateTicketCount(BuySettings bs, JourneyPrice[] prices)
	{
		JourneyPriceCart priceSelectionCart = new JourneyPriceCart(prices);
		priceSelectionCart.initWithoutAddDefault(regionJourneyTicketCodes);
		int totalCount = priceSelectionCart.getTotalCount();
		if (totalCount > bs.buy_count_max)
		{
			priceSelectionCart.cap(bs.buy_count_max);
			List<RegionJourneyTicketCode> validRJTCs = new ArrayList<>();
			priceSelectionCart.addToList(getRegionID(), 1, validRJTCs);
			return validRJTCs;
		}
		else
		{
			if (totalCount == 0)
			{
				priceSelectionCart.clear();
				List<RegionJourneyTicketCode> validRJTCs = new ArrayList<>();
				priceSelectionCart.addToList(getRegionID(), 1, validRJTCs);
				return validRJTCs;
			}
			else
			{
				return regionJourneyTicketCodes;
			}
		}
	}

	/**
	 * Chooses the multi-ticket picker, which reports to onPriceSelectionDone, when more than one
	 * ticket may be bought. Otherwise it uses the single picker, which reports to onPriceSelected.
	 * The path walk matches buyTicket and yields the count used for the quantity. Uses a plain
	 * commit, which throws IllegalStateException if called after state is saved.
	 */
	@Override public void showPriceSelection(JourneyPrice[] prices, int index, String title, String message)
	{
		List<TicketTypeSelection> selections = getCurrentSelections();
		BuySettings bs = getBuySettings(selections);


		TicketType ticketType = TicketWizardActivity.this.ticketType;

		int index2 = 0;
		JourneyPrice[] tempPrices = null;
		String ticketTypeId = null;
		TicketType.Count count = null;

		while(ticketType != null)
		{
			if(ticketTypeId == null)
				ticketTypeId = ticketType.ticketTypeId;

			if(tempPrices == null)
				tempPrices = ticketType.prices;

			if(count == null)
				count = ticketType.count;


			if(ticketType.childs != null && ticketType.childs.length > 0)
			{
				try
				{
					TicketTypeSelection ttSelection = selections.get(index2++);
					ticketType = TicketWizardActivity.getLevel(ticketType.childs, ttSelection.selection);
				}
				catch (Exception e)
				{
					ticketType = null;
				}
			}else
				ticketType = null;
		}

		int selectedCount = 1;

		if(selections.size() > 0)
		{
			TicketTypeSelection ttSelection = selections.get(selections.size() - 1);

			if(ttSelection.countIndex >= 0 && count != null && count.list != null && count.list.length > ttSelection.countIndex)
			{
				selectedCount = count.list[ttSelection.countIndex];
			}
		}

		Fragment priceSelectionFragment;
		if (bs.buy_count_max > 1)
		{
			priceSelectionFragment = new PriceSelectionFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("key_region_id", getRegionID());
			bundle.putString("key_fragment_title", title == null ? getString(R.string.tr_16_715) : title);
			bundle.putSerializable("key_prices", prices);
			bundle.putSerializable("key_selected", (Serializable) regionJourneyTicketCodes);
			bundle.putInt("key_max_tickets", bs.buy_count_max);
			bundle.putString("key_message", message);

			priceSelectionFragment.setArguments(bundle);

		}
		else
		{
			// Preselects the price whose type matches the first stored code; with no match, or no
			// stored code, it defaults to index 0.
			int index2_2 = 0;
			if (regionJourneyTicketCodes.size() > 0)
			{
				RegionJourneyTicketCode selectedJourneyTicketCode = regionJourneyTicketCodes.get(0);
				if (prices != null)
				{
					for (int i = 0, length = prices.length; i < length; i++)
					{
						if (XUtils.equals(prices[i].type, selectedJourneyTicketCode.ticketcode))
						{
							index2_2 = i;
							break;
						}
					}
				}
			}

			priceSelectionFragment = new SinglePriceSelectionFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("key_region_id", getRegionID());
			bundle.putInt("key_index", index2_2);
			bundle.putInt("key_count", selectedCount);
			bundle.putSerializable("key_tickets", prices);
			bundle.putString("key_fragment_title", title == null ? getString(R.string.tr_16_81) : title);
			bundle.putString("key_message", message);

			priceSelectionFragment.setArguments(bundle);
		}


		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.addToBackStack(null);
		XAnimationUtils.setFlipLeftAnimation(fragmentTransaction);
		fragmentTransaction.replace(R.id.container, priceSelectionFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Lists every quantity as text and preselects the stored count, or the first entry when none
	 * is chosen. The format string travels along for display.
	 */
	@Override public void showCountSelection(TicketType.Count count, int index, String title)
	{
		LogUtils.print_trace();
		List<TicketTypeSelection> selections = getCurrentSelections();
		TicketTypeSelection selection = selections.get(selections.size() - 1);

		int selectedIndex = selection.countIndex < 0 ? 0 : selection.countIndex;

		String[] strings = new String[count.list.length];
		for (int i = 0; i < count.list.length; i++)
		{
			strings[i] = String.format("%d", count.list[i]);
		}

		Bundle bundle = new Bundle();
		if (count.format != null)
		{
			bundle.putString("key_format", count.format);
		}

		showSpinnerChoiseSelection(title, strings, selectedIndex, REQUEST_SPINNERSELECTION, bundle);
	}

	/**
	 * Valid when the cart built from the stored codes holds at least one ticket.
	 */
	@Override public boolean hasValidPriceSelection(JourneyPrice[] prices)
	{
		boolean valid = false;
		JourneyPriceCart priceSelectionCart = new JourneyPriceCart(prices);
		priceSelectionCart.init(regionJourneyTicketCodes);
		if (priceSelectionCart.getTotalCount() > 0)
		{
			valid = true;
		}
		return valid;
	}

	/**
	 * A null list is invalid. A non-null list must not be empty, because its last entry is read.
	 */
	@Override public boolean hasValidCountSelection(TicketType.Count count, List<TicketTypeSelection> selections)
	{
		boolean valid = false;
		if (selections == null)
		{
			return valid;
		}
		TicketTypeSelection selection = selections.get(selections.size() - 1);
		if (selection.countIndex >= 0 && count != null && count.list != null && count.list.length > selection.countIndex)
		{
			valid = true;
		}
		return valid;
	}

	/**
	 * Adds at most one unchosen entry, and only when the list does not yet reach childIndex. For
	 * example, size 1 with childIndex 1 adds level 1.
	 */
	@Override public void onAddChildLevelToSelections(int childIndex)
	{
		List<TicketTypeSelection> selections = getCurrentSelections();
		if (selections.size() <= childIndex)
		{
			selections.add(new TicketTypeSelection(getRegionID(), selectedIndex, childIndex, DEFAULT_SELECTION, DEFAULT_SELECTION));
		}
	}


	/**
	 * Index, region and list are captured on the calling thread, so a later branch switch does not
	 * redirect the write. The branch's stored rows are replaced, and then the price codes are
	 * written inside the same lock; Java monitors are reentrant, so the nested lock in
	 * savePriceSelectionsToDB does not block.
	 */
	private void saveSelectionsToDB()
	{
		int index = selectedIndex;
		int regionId = getRegionID();
		List<TicketTypeSelection> selections = getCurrentSelections();

		Thread t = new Thread(new Runnable()
		{
			@Override public void run()
			{
				MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
				synchronized (MobiTimeDBOpenHelper.LOCK)
				{
					try
					{
						TicketTypeSelection.DeleteAll(dbHelper, regionId, index);
						for (TicketTypeSelection selection : selections)
						{
							dbHelper.Create(selection);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					TicketWizardActivity.savePriceSelectionsToDB(regionId, regionJourneyTicketCodes);
				}
			}
		});
		t.start();
	}

	/**
	 * Runs on the caller's thread. It deletes every stored code for the region and then inserts
	 * the given list, holding the shared database lock so that concurrent saves do not interleave.
	 */
	public static void savePriceSelectionsToDB(int regionId, List<RegionJourneyTicketCode> selections)
	{
		MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
		synchronized (MobiTimeDBOpenHelper.LOCK)
		{
			RegionJourneyTicketCode.DeleteAll(dbHelper, regionId, 1);
			for (RegionJourneyTicketCode selection : selections)
			{
				dbHelper.Create(selection);
			}
		}
	}

	/**
	 * The compact flag is ignored, and the message is always shown as a dialog.
	 */
	@Override public void onShowMessage(String title, boolean compact)
	{
		onShowMessage(title);
	}

	@Override public void onChangeTitle(String text)
	{

	}
}
