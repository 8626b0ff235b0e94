/*
 * Shows the details of one journey picked from a result list, and lets the user page between
 * journeys, pick prices, open a full-screen map or Street View, book call-for-traffic links and
 * start a ticket purchase. One container view holds one screen at a time, and currentFragment
 * records which screen it is, so back navigation and the help menu can act on it. Each onResume
 * reads the saved ticket codes on a background thread, then creates or updates the details
 * fragment on the UI thread. A purchase first checks GDPR agreements, prices, call-for-traffic
 * booking and the buy time window. It then encodes a request and starts PaymentActivity. A
 * finished booking is handed back through a temporary PbDB entry that onResume reads.
 */
package se.obvonia.android.mobitime.journey.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.dialogfragments.DescriptorDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.SavedInstanceFragment;
import se.obvonia.android.helpers.ShareHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Fragments.SinglePriceSelectionFragment;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Activities.CallForTransportActivity;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.BuyStatus;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsBaseFragment;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.PriceSelectionFragment;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.ScheduledTime;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.Reversed;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class JourneyDetailsActivity extends ActivityX
		implements JourneyDetailsFragment2.IOnAction,
                   XFragment.IXFragmentCallbacks,
				   PriceSelectionFragment.IOnPriceSelectionDone,
				   PermissionHelper.IOnLocationPermissionGranted,
				   SinglePriceSelectionFragment.IOnPriceSelected,
				   OnStreetViewPanoramaReadyCallback,
				   JourneyDetailsMapFragment.IMapTypeChangeListener,
                   FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess
{
    public static final String          KEY_MAP_JOURNEY_RESULT_LIST_CODE        = "key_map_jrl_code";
    public static final String          KEY_RTM_CHARACTER                       = "key_rtm_character";
    public static final String          KEY_NO_PRICES_MSG                       = "key_no_prices_msg";
    public static final String          KEY_JOURNEY_PRICE                       = "key_journey_price";
	/**
	 * These two keys hold the current page index and the price index in the saved-state bundle
	 * written by onSaveInstanceState and read back in onCreate.
	 */
	public static final String          KEY_SELECTED_JOURNEY                    = "key_selected_journey";
	public static final String          KEY_SELECTED_PRICE_INDEX                = "key_price_index";
	public static final String          KEY_JOURNEY_REALDURATION                = "key_journey_duration";
	public static final String          KEY_MAP_RESULT_KEY                      = "key_map_result_key";
	public static final int             MAP_NO_PRICES_MSG                       = 1;
	public static final int             MAP_JOURNEY_RESULT_LIST_CODE            = 2;
	public static final int             MAP_JOURNEY_RTM_CHARACTER               = 4;
    public static final int             MAP_RESULT_KEY                          = 0;

    /*  Codes used when starting activities  */
    public static final int             REQUEST_BOOK_JOURNEY                    = 53;

    /* URI */
    private static final String         BASEURI                                 = "/cgi/mtc/jpq";

    /* Animations */
    private static final int            INDEX_ANIM_TIME                         = 600;
    /**
     * The selected index blob is drawn 1.3 times larger and fully opaque, and all other blobs are
     * drawn at normal size with 0.8 alpha; onPageChange animates between these two looks over
     * INDEX_ANIM_TIME milliseconds.
     */
    private static final float          SCALE_SELECTED                          = 1.3f;
    private static final float          ALPHA_SELECTED                          = 1.0f;
    private static final float          SCALE_UNSELECTED                        = 1.0f;
    private static final float          ALPHA_UNSELECTED                        = 0.8f;

    /**
     * Holds one numbered blob per journey, bound by ButterKnife in onCreate; child i stands for
     * journey i, and onPageChange relies on that match when it looks up the blob with
     * getChildAt(currentPage).
     */
    @BindView(R.id.journeyIndexLayout)
    protected LinearLayout              indexLayout;
	/**
	 * Current price selection as region ticket codes. loadData assigns it on a background thread
	 * from the database, and price callbacks replace it; it is handed to the details fragment, the
	 * price pickers, booking and payment.
	 */
	private List<RegionJourneyTicketCode> ticketCodes;
	private JourneyQuery currentJourney;
	/**
	 * Index into journeyResultList.journeys of the journey on screen; taken from the intent,
	 * overridden by saved state, and changed through onUpdatePage.
	 */
	private int currentPage;
	/**
	 * Street View opens at this position once the panorama is ready; it is saved so the position
	 * survives recreation.
	 */
	private LatLng streetViewPosition;
	/**
	 * Remembers the highlighted blob so onPageChange can shrink it before enlarging the new one.
	 */
	private View currentPageIndexLayout;
	/**
	 * Tells which screen fills the container; onBackPressed, onCreateOptionsMenu,
	 * onOptionsItemSelected and loadData branch on it.
	 */
	private EPAGE                       currentFragment                         = EPAGE.DETAILS;
	/**
	 * Price index preselected in the single price picker; loadData derives it from the stored
	 * ticket codes, and onPriceSelected overwrites it.
	 */
	private int                         priceSelectionID;
	/**
	 * Details fragment built most recently. showPage forwards page taps to it, so taps on blobs do
	 * nothing until createJourneyFragment has run once.
	 */
	private JourneyDetailsBaseFragment  baseJourneyFragment;
	/**
	 * Set when the booking screen is started; it makes onResume look for a cached booking order to
	 * apply.
	 */
	private boolean							expectingReturnFromBooking;
	private JourneyResultList journeyResultList;
	private static final int REQUEST_ACCEPT_GDPR = 53;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// State is kept in SavedInstanceFragment rather than the system bundle;
		// onSaveInstanceState pushes a copy there and clears outState, so the popped bundle (null
		// on a first start) is what both super and the code below restore from.
		final Bundle saveIstance = SavedInstanceFragment.getInstance(getFragmentManager()).popData();
        super.onCreate(saveIstance);

		setContentView(R.layout.journey_details_layout);
        ButterKnife.bind(this);

		setToolbarTitle(getString(R.string.tr_16_355));
        // The launching intent must carry extras with the result list, the journey query and the
        // selected journey index; getExtras returning null would throw here.
        final Bundle central  = getIntent().getExtras();
		journeyResultList = (JourneyResultList) central.getSerializable("key_result_list");
		currentJourney = (JourneyQuery) central.getSerializable("key_journey");
		currentPage = central.getInt("key_selected_journey_index");
		try {
			// After recreation the fragment manager may already hold a details fragment, which is
			// handed the freshly read list and page; any failure in this update is swallowed.
			final JourneyDetailsBaseFragment baseFragment = (JourneyDetailsBaseFragment) getSupportFragmentManager().findFragmentByTag("JourneyDetailsBaseFragment");
			if (baseFragment != null)
				baseFragment.updateJourneys(journeyResultList, currentPage);
		} catch (Throwable e) {}

		// Saved values take precedence over the intent's index. Coarse location permission is only
		// requested on a fresh start, with a rationale text.
		if (saveIstance != null) {
			currentPage = saveIstance.getInt(KEY_SELECTED_JOURNEY);
			priceSelectionID = saveIstance.getInt(KEY_SELECTED_PRICE_INDEX);
			streetViewPosition = (LatLng) saveIstance.getParcelable("key_streetview_pos");
		} else
    		askForCoarseLocationPermission(this, this.getString(R.string.tr_16_737));

        // journeyResultList and currentPage must be set first, because the blob count and the
        // highlighted blob come from them.
        addJourneyLinkIndexeBlobbs();
    }

	@Override
	public void onSuccess(Object data) {
		// Result of the jdi.txt download started by onShowInformation; process has already turned
		// the bytes into a String, which becomes the region-specific text in the legend dialog.
		stopLoadingAnimation();
		if (data instanceof String)
			onShowIconDescriptions((String) data);
	}

	@Override
	public void onShowMessage(final String message, boolean closeable) {
		showDialog(this, message);
	}

	@Override
	public void onInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	@Override
	public void onError(Exception error) {
		// When the download fails the legend still appears, with only the built-in entries and no
		// region text.
		stopLoadingAnimation();
		onShowIconDescriptions(null);
	}

	@Override
	public Object process(byte[] result) throws Exception {
		// Hook called by FetchResourceTask on the downloaded bytes; the decoded String it returns
		// is what reaches onSuccess.
		return ByteArrayInput.getString(result);
	}

	/**
	 * Fetches the region's jdi.txt help text; the loading animation started here is stopped in
	 * onSuccess or onError.
	 */
	private void onShowInformation() {
		startLoadingAnimation();
		new FetchResourceTask(this.getRegionID(), this, this).execute("jdi.txt");
	}

	@Override
	public void onChangeTitle(final String title) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The help item exists only on the details page, so the DETAILS check matches what
		// onCreateOptionsMenu inflates.
		if (currentFragment.equals(EPAGE.DETAILS) && item.getItemId() == R.id.menu_help) {
			onShowInformation();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Screen switches call invalidateOptionsMenu so this runs again; only the details page
		// gets the branded help item, and other pages fall back to the default menu.
		if (currentFragment.equals(EPAGE.DETAILS)) {
			getMenuInflater().inflate(R.menu.information, menu);
			brandMenuItem(menu.findItem(R.id.menu_help), getRegionColor(23, EColoring.NORMAL));
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLocationPermissionGranted() {
		// Location updates are resumed, then each of the two fragment tags is looked up and
		// whichever fragment is attached under it is told permission was granted.
		LocationHandler.getInstance().onResume(this);
		final FragmentManager fm = getSupportFragmentManager();
		for (String tag : new String[] {"JourneyDetailsFragment2.TAG", "JourneyDetailsMapFragment.tag"}) {
			final Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment instanceof JourneyDetailsFragment2)
				((JourneyDetailsFragment2) fragment).onLocationPermissionGranted();
			else if (fragment instanceof JourneyDetailsMapFragment)
				((JourneyDetailsMapFragment) fragment).onLocationPermissionGranted();
		}
	}

	/**
	 * Runs on every onResume. It reads the stored ticket codes for this region on a new thread,
	 * then on the UI thread derives priceSelectionID and either updates an attached details
	 * fragment or creates the details fragment if the details page is current.
	 */
	private void loadData() {
		startLoadingAnimation();
		// The journey is captured before the thread starts, so priceSelectionID is computed for
		// the page shown when loading began even if the page changes meanwhile.
		final Journey currentJourney = journeyResultList.journeys[currentPage];
		new Thread(new Runnable() {
			@Override
			public void run() {
				final MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
				ticketCodes = RegionJourneyTicketCode.getTicketCodes(db, getRegionID(), 0);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						priceSelectionID = currentJourney.getPriceIndex(ticketCodes);
						stopLoadingAnimation();
						final Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyDetailsFragment2.TAG");
						if (fragment instanceof JourneyDetailsFragment2)
							((JourneyDetailsFragment2) fragment).setTicketListCodes(ticketCodes);
						else if (currentFragment.equals(EPAGE.DETAILS))
							createJourneyFragment(currentJourney, false, XAnimationUtils.getEnterRightAnimation());
					}
				});
			}
		}).start();
	}

	/**
	 * Adds one blob per journey, labelled from 1 and tagged with its index. For three journeys
	 * with currentPage 1, the blobs read 1, 2, 3 and blob 2 starts enlarged. A tap calls showPage;
	 * the highlight itself only moves when the fragment reports back through onUpdatePage.
	 */
	private void addJourneyLinkIndexeBlobbs() {
		final LayoutInflater inflater	= getLayoutInflater();
		final Journey[] journeys		= journeyResultList.journeys;

		for (int i = 0; i < journeys.length; i++) {
			final View blobLayout	= inflater.inflate(R.layout.journey_index_blobb, indexLayout, false);
			final TextView textView	= blobLayout.findViewById(R.id.textView);
			if (i == currentPage) {
				currentPageIndexLayout = blobLayout;
				currentPageIndexLayout.setScaleX(SCALE_SELECTED);
				currentPageIndexLayout.setScaleY(SCALE_SELECTED);
				currentPageIndexLayout.setAlpha(ALPHA_SELECTED);
			} else
				blobLayout.setAlpha(ALPHA_UNSELECTED);
			blobLayout.setTag(i);
			blobLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag is stored as a boxed Integer by setTag(i) and unboxed here to the
					// journey index.
					final int pageNr = (int) blobLayout.getTag();
					showPage(pageNr);
				}
			});
			textView.setText(Integer.toString(i + 1));
			indexLayout.addView(blobLayout);
		}
	}

	/**
	 * Builds the details fragment with the default flip-left animation when addBackStack is true.
	 */
	private void createJourneyFragment(Journey currentJourney, boolean addBackStack)
	{
		createJourneyFragment(currentJourney, addBackStack, null);
	}

	private void createJourneyFragment(Journey currentJourney, boolean addBackStack, int[] resAnimations)
	{
		// A fragment transaction on a finishing or destroyed activity is skipped, which matters
		// because loadData can call this from a late UI-thread callback.
		if (isActivityDestoyedOrFinishing())
			return;
		final JourneyDetailsMapFragment mapFragment = (JourneyDetailsMapFragment) getSupportFragmentManager().findFragmentByTag("JourneyDetailsMapFragment.tag");
		// Any attached full-screen map is blanked before the details fragment replaces it.
		if (mapFragment != null)
			mapFragment.makeMapViewWhite();

		currentFragment = EPAGE.DETAILS;
		// A new details fragment is built every time from the full list, the current ticket codes
		// and the current page.
		baseJourneyFragment = JourneyDetailsBaseFragment.instanceBaseFragment(journeyResultList, ticketCodes, currentPage);

		FragmentManager         fm  = getSupportFragmentManager();
		FragmentTransaction     ft  = fm.beginTransaction();
		// Animations are only set when addBackStack is true; a given array supplies the four
		// animation resources in order, and without one a flip-left animation is used.
		if (addBackStack) {
			if (resAnimations != null)
				XAnimationUtils.setCustomAnimations(ft, resAnimations[0], resAnimations[1], resAnimations[2], resAnimations[3]);
			else
				XAnimationUtils.setFlipLeftAnimation(ft);
		}
		ft.replace(R.id.container, baseJourneyFragment, "JourneyDetailsBaseFragment");
		// Commits even after state has been saved, so a late call does not throw; the transaction
		// may then be lost if the activity is recreated.
		ft.commitAllowingStateLoss();
		// The blob row is shown only with the details page; the price and map screens hide it.
		indexLayout.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	@Override
	public void onPriceSelectionDone(JourneyPriceCart pricecart) {
		// The cart is turned into a fresh list of ticket codes for this region, which replaces the
		// field before the details fragment is updated and the selection is stored.
		LogUtils.d("PriceSelection", pricecart.toString());
		ArrayList<RegionJourneyTicketCode> ticketcodes = new ArrayList<>();
		pricecart.addToList(this.getRegionID(), 0, ticketcodes);
		ticketCodes = ticketcodes;
		updateJourneyFragmentPrice();
		savePriceSelectionToDB();
	}

	/**
	 * If the details fragment is attached it just receives the new codes; otherwise, such as when
	 * coming from a price picker, the details page is rebuilt.
	 */
	private void updateJourneyFragmentPrice() {
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyDetailsBaseFragment");
		if (fragment instanceof JourneyDetailsBaseFragment)
			((JourneyDetailsBaseFragment) fragment).setTicketListCodes(ticketCodes);
		else
			createJourneyFragment(journeyResultList.journeys[currentPage], true);
	}

	/**
	 * Region and list reference are captured on the UI thread so the background save writes the
	 * selection as it was at this call.
	 */
	private void savePriceSelectionToDB() {
		final int region				= getRegionID();
		final List<RegionJourneyTicketCode> codes	= ticketCodes;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JourneyDetailsActivity.savePriceSelectionsToDB(region, codes);
			}
		}).start();
	}

	/**
	 * Under the database lock, every stored code for the region is deleted and each code in the
	 * list is inserted, so afterwards the stored set equals the list. An empty list leaves nothing
	 * stored, and a null list throws inside the loop. Other code synchronising on the same lock
	 * never sees a half-written set.
	 */
	public static void savePriceSelectionsToDB(int regionId, List<RegionJourneyTicketCode> codes) {
		MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
		synchronized (MobiTimeDBOpenHelper.LOCK)
		{
			RegionJourneyTicketCode.DeleteAll(db, regionId, 0);
			for (RegionJourneyTicketCode code : codes) {
				db.Create(code);
			}
		}
	}

	/**
	 * Builds the icon legend dialog. Three entries are text pairs split by
	 * StopAreaActivity.parseString into a symbol and a meaning, one is the info icon, and six
	 * vehicle-map entries follow when the region has featuresVehicleMap above 0. The body text
	 * joins the vehicle-map note and regionSpecificText with a blank line.
	 */
	public void onShowIconDescriptions(final String regionSpecificText) {
		final ArrayList<DescriptorDialogFragment.DescriptorItem> descriptions = new ArrayList<>();
		String[] split = StopAreaActivity.parseString(getString(R.string.tr_16_838));
		descriptions.add(new DescriptorDialogFragment.DescriptorItem(split[0], split[1], ContextCompat.getColor(this, R.color.textColorDefault)));
		split = StopAreaActivity.parseString(getString(R.string.tr_16_427));
		descriptions.add(new DescriptorDialogFragment.DescriptorItem(split[0], split[1], ContextCompat.getColor(this, R.color.textColorDefault), true));
		split = StopAreaActivity.parseString(getString(R.string.tr_16_455));
		descriptions.add(new DescriptorDialogFragment.DescriptorItem(split[0], split[1], ContextCompat.getColor(this, R.color.textColorDefault)));
		descriptions.add(new DescriptorDialogFragment.DescriptorItem(R.drawable.info_2, getString(R.string.tr_16_490)));

		final Region region			= getRegion();
		final StringBuilder builder	= new StringBuilder();
		if (region.featuresVehicleMap > 0) {
			int RTMImageResource1 = R.drawable.rt1;
			descriptions.add(new DescriptorDialogFragment.DescriptorItem(RTMImageResource1, getString(R.string.tr_16_486)));
			descriptions.add(new DescriptorDialogFragment.DescriptorItem(R.drawable.rt0, getString(R.string.tr_16_483)));
			descriptions.add(new DescriptorDialogFragment.DescriptorItem(R.drawable.rt2, getString(R.string.tr_16_484)));
			descriptions.add(new DescriptorDialogFragment.DescriptorItem(R.drawable.rt3, getString(R.string.tr_16_485)));

			int RTMImageResource = R.drawable.ic_vehicle_stoped_info;
			descriptions.add(new DescriptorDialogFragment.DescriptorItem(RTMImageResource, getString(R.string.tr_16_487)));

			int RTMImageResource2 = R.drawable.ic_vehicle_info;
			descriptions.add(new DescriptorDialogFragment.DescriptorItem(RTMImageResource2, getString(R.string.tr_16_488)));
			builder.append(getString(R.string.tr_16_482));
		}
		// With both parts present the text is "vehicle note", two newlines, then "region text";
		// with only one part there is no separator; with neither, text stays null below.
		if (regionSpecificText != null) {
			if (builder.length() > 0)
				builder.append('\n').append('\n');
			builder.append(regionSpecificText);
		}

		final String text = (builder.length() > 0) ? builder.toString() : null;
		// The check comes after the list is built but before a transaction is committed on this
		// activity.
		if (isActivityDestoyedOrFinishing()) return;
		final DescriptorDialogFragment fragment	= new DescriptorDialogFragment(getString(R.string.tr_16_603), descriptions, text, null);
		getSupportFragmentManager().beginTransaction().add(fragment, "icon_desc").commitAllowingStateLoss();
	}

	@Override
	public void onChangePrice()
	{
		// Opens a price picker only if the journey has prices. A client setting of max_tickets
		// above 1 chooses the multi-ticket picker; 1 or less chooses the single picker. Both
		// replace the container, set PRICE_SELECTION and hide the blob row.
		final Journey journey = journeyResultList.journeys[currentPage];
		if (journey.hasPrices()) {
			currentFragment = EPAGE.PRICE_SELECTION;
			if (journeyResultList.clientSettings.max_tickets > 1) {
				final FragmentManager         fm	= getSupportFragmentManager();
				final FragmentTransaction     ft	= fm.beginTransaction();
				XAnimationUtils.setFlipRightAnimation(ft);
				final PriceSelectionFragment  pf	= new PriceSelectionFragment();

				final Bundle                  b	= new Bundle();
				b.putInt("key_region_id",                      getRegionID());
				b.putSerializable("key_prices",                journey.priceList.prices);
				b.putSerializable("key_max_tickets",           journeyResultList.clientSettings.max_tickets);
				// The picker receives the current ticket codes as its initial selection; the list
				// itself goes into the Bundle as the Serializable value.
				b.putSerializable("key_selected",              (Serializable) ticketCodes);
				b.putString("key_fragment_title",                 getString(R.string.tr_16_715));
				b.putBoolean("key_special_button_visible",        false);
				b.putString("key_special_button_label",           "FIXME: Goto Buy ticket/Summmerticket");
				b.putString("key_special_button_help_text",       "FIXME: Buy ticket/Summmerticket");
				pf.setArguments(b);
				ft.replace(R.id.container, pf);
				TransactionCommitHelper.commit(fm, ft);
			} else {
				final JourneyPrice[]            prices      = journey.priceList.prices;
				final Bundle                    b           = new Bundle();
				final SinglePriceSelectionFragment singlePrice = new SinglePriceSelectionFragment();

				b.putInt("key_region_id", getRegionID());
				// The single picker is told which price index to preselect, taken from
				// priceSelectionID.
				b.putInt("key_index", priceSelectionID);
				b.putSerializable("key_tickets", prices);
				b.putBoolean("key_special_button_visible",        false);
				b.putString("key_special_button_label",           "FIXME: Goto Buy ticket/Sommmerticket");
				b.putString("key_special_button_help_text",       "FIXME: Buy ticket/Sommmerticket");
				singlePrice.setArguments(b);

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				XAnimationUtils.setFlipRightAnimation(ft);
				ft.replace(R.id.container, singlePrice);
				TransactionCommitHelper.commit(fm, ft);
			}
			indexLayout.setVisibility(View.GONE);
		} else {
			// Without prices, the list's no-price message is thrown so DialogMessages can format
			// it as an error; when the message is null, no dialog appears.
			try {
				String msg = journeyResultList.getNoPriceMessage();
				if (msg != null)
					throw new Exception(msg);
			} catch (Throwable th) {
				showDialog(this, DialogMessages.getErrorMessage(th));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// super writes into outState first; the activity's values are added, and a clone of the
		// whole bundle, including super's part, is pushed to SavedInstanceFragment. outState is
		// then cleared, so all of it comes back only through popData in onCreate.
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED_JOURNEY, currentPage);
		outState.putInt(KEY_SELECTED_PRICE_INDEX, priceSelectionID);
		outState.putParcelable("key_streetview_pos", streetViewPosition);
		SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
		outState.clear();
	}

	@Override
	public void onBackPressed()
	{
		// From Street View, back returns to the full-screen map. From the map or a price picker it
		// rebuilds the details page. Only from the details page does it leave the activity.
		if (currentFragment.equals(EPAGE.STREET_VIEW)) {
			StreetViewHelper.onBackPressed(this);
			currentFragment = EPAGE.FULL_SCREEN_MAP;
			onReturnFromStreetView();
		}
		else if (currentFragment != EPAGE.DETAILS)
			createJourneyFragment(journeyResultList.journeys[currentPage], true);
		else
			super.onBackPressed();
	}

	@Override
	public void onShowStreetView(LatLng latlng)
	{
		// The loading animation runs until onStreetViewPanoramaReady; the position is stored first
		// because that callback reads it.
		startLoadingAnimation();
		currentFragment = EPAGE.STREET_VIEW;
		streetViewPosition = latlng;
		StreetViewHelper.showStreetView(this, true);
		invalidateOptionsMenu();
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama)
	{
		stopLoadingAnimation();

		streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener()
		{
			@Override
			public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation)
			{
				// A null location or one without links means no panorama exists there, so the user
				// is told and returned to the map just as with the back key.
				if (streetViewPanoramaLocation == null
				|| streetViewPanoramaLocation.links == null)
				{
					currentFragment = EPAGE.FULL_SCREEN_MAP;
					Toast t = Toast.makeText(JourneyDetailsActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT);
					t.show();
					StreetViewHelper.onBackPressed(JourneyDetailsActivity.this);
					onReturnFromStreetView();
				}
			}
		});
		// The listener is attached before setPosition so that the change caused by this position
		// is also checked.
		streetViewPanorama.setPosition(streetViewPosition);
	}

	/**
	 * Lets the map fragment restore its own view after Street View closes; nothing happens if no
	 * map fragment is attached.
	 */
	private void onReturnFromStreetView()
	{
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyDetailsMapFragment.tag");
		if (fragment instanceof JourneyDetailsMapFragment)
			((JourneyDetailsMapFragment) fragment).onReturnFromStreetView();
	}

	@Override
	public void onUpdatePage(int pageNr)
	{
		updatePage(pageNr);
	}

	/**
	 * Moves the highlight to the blob at currentPage; if no such child exists, nothing is animated
	 * and the old highlight stays.
	 */
	private void onPageChange()
	{
		final View pageIndexLayout = indexLayout.getChildAt(currentPage);
		if (pageIndexLayout != null) {
			if (currentPageIndexLayout != null)
				currentPageIndexLayout.animate().scaleX(SCALE_UNSELECTED).scaleY(SCALE_UNSELECTED).alpha(ALPHA_UNSELECTED).setDuration(INDEX_ANIM_TIME).start();
			pageIndexLayout.animate().scaleX(SCALE_SELECTED).scaleY(SCALE_SELECTED).alpha(ALPHA_SELECTED).setDuration(INDEX_ANIM_TIME).start();
			currentPageIndexLayout = pageIndexLayout;
		}
	}

	@Override
	public void onShowMessage(String message) {
		showDialog(this, message);
	}

	@Override
	public void onShowLargeMap(Journey currentJourney)
	{
		// The map fragment gets the journey, the region and the list's result and list codes; its
		// tag must match the lookups in onLocationPermissionGranted, createJourneyFragment and
		// onReturnFromStreetView.
		currentFragment = EPAGE.FULL_SCREEN_MAP;
		final JourneyDetailsMapFragment f = new JourneyDetailsMapFragment();
		Bundle b = new Bundle();
		b.putSerializable("key_journey", currentJourney);
		b.putInt("key_region_id", getRegionID());
		b.putSerializable("key_region", getRegion());
		b.putString("key_jrk", journeyResultList.jrk);
		b.putString("key_journey_list_code", journeyResultList.jlc);
		f.setArguments(b);

		FragmentManager         fm  = getSupportFragmentManager();
		FragmentTransaction     ft  = fm.beginTransaction();
		XAnimationUtils.setFlipRightAnimation(ft);
		ft.replace(R.id.container, f, "JourneyDetailsMapFragment.tag");
		TransactionCommitHelper.commit(fm, ft);
		indexLayout.setVisibility(View.GONE);
		invalidateOptionsMenu();
	}

    /**
     * Called when the details fragment reports a page change; the title becomes the departure date
     * and departure time separated by a space.
     */
    private void updatePage(int pageNr)
    {
    	this.currentPage = pageNr;
		onPageChange();
		final Journey journey = journeyResultList.journeys[pageNr];
		getSupportActionBar().setTitle(journey.depdate + " " + journey.getDepTime());
    }

	private void showPage(int pageNr)
	{
		// Tapping the blob of the page already shown does nothing. Otherwise the fragment is asked
		// to switch, and it reports back through onUpdatePage, which moves the highlight.
		if (currentPage == pageNr) return;
		if (baseJourneyFragment != null)
			baseJourneyFragment.setCurrentPage(pageNr);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentStack.add(this.getIntent(), this.getApplicationContext());
		// After a booking the booking screen leaves the order in the temporary PbDB entry
		// tmp_bookorder; it is applied to the current journey and the database is cleared so it is
		// not applied twice. Read errors are ignored.
		if (expectingReturnFromBooking) {
			try {
				final PbDB db						= new PbDB(this, PbDB.NAME.TMP);
				final ProtocolBufferInput tmptmp	= db.getProtocolBufferInput("tmp_bookorder");
				if (tmptmp != null) {
					final JourneyBookingModel.JourneyBookingCacheModel model	= new JourneyBookingModel.JourneyBookingCacheModel(tmptmp);
					setOrderNumber(model.orderNumber, model.linkIndex);
					db.clear();
				}
			} catch (Exception ex) {}
		}

		// If permission is already granted, the same path as the grant callback runs, resuming
		// location updates and notifying fragments.
		if (PermissionHelper.canAccessLocation(this))
			onLocationPermissionGranted();
		final Journey journey = journeyResultList.journeys[currentPage];
		getSupportActionBar().setTitle(journey.depdate + " " + journey.getDepTime());
		// Ticket codes are reread from the database on each resume, and the details fragment is
		// created here on first start.
		loadData();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try {
			// A SecurityException from stopping location updates is ignored.
			LocationHandler.getInstance().onPause(this);
		} catch (SecurityException e) {}
	}

	@Override
	public void onPriceSelected(JourneyPrice selectedPrice, int priceIndex)
	{
		final Journey journey                       = journeyResultList.journeys[currentPage];
		if (priceIndex != -1) {
			priceSelectionID                        = priceIndex;
			ticketCodes.clear();
			final RegionJourneyTicketCode ticketcode = new RegionJourneyTicketCode(this.getRegionID(), 1, priceIndex, selectedPrice.type, 0);
			ticketCodes.add(ticketcode);

			updateJourneyFragmentPrice();
			savePriceSelectionToDB();
		} else
			createJourneyFragment(journey, true);
	}

	/**
	 * Picks the price's own BuyStatus or else the price list's, and writes ok and reason into that
	 * object, which is also returned. Without a real departure time the result is reason 0, not
	 * ok. Before departure it is reason 1, ok once inside before_real_dep_time; at or after
	 * departure it is reason 2, ok while inside after_real_dep_time.
	 */
	public static BuyStatus getBuyStatus(final Journey journey, final JourneyPrice price)
	{
		final BuyStatus buyStatus = (price.buy_status != null) ? price.buy_status : journey.priceList.buyStatus;
		final ScheduledTime realDuration = journey.realdeptime;

		if (realDuration == null) {
			buyStatus.ok = false;
			buyStatus.reason = 0;
			return buyStatus;
		}

		final long nowS = XUtils.getTime() / 1000L;
		// Worked example with departure at 36000 s, before 3600 and after 300: now 34200 gives
		// reason 1 and ok; now 32000 gives reason 1, not ok; now 36240 gives reason 2 and ok; now
		// 36360 gives reason 2, not ok.
		if (nowS < realDuration.getTimeS()) {
			buyStatus.reason = 1;
			buyStatus.ok = nowS >= (realDuration.getTimeS() - buyStatus.before_real_dep_time);
		} else {
			buyStatus.reason = 2;
			buyStatus.ok = nowS < (realDuration.getTimeS() + buyStatus.after_real_dep_time);
		}
		return buyStatus;
	}

	/**
	 * Builds an agreement for the region's gdpr.txt from its checksum. If fetching the checksum
	 * fails, the checksum stays empty and the result is false. Otherwise an agreement is needed
	 * only when none is stored for this checksum and GDPR is required.
	 */
	private boolean isGDPRNeeded() {
		// Check if the GDPR popup is needed.
		final GDPRResourceAgreement gdpr = GDPRResourceAgreement.instanceAndLoadAgreements();
		final ResourceIdentifier resource = new ResourceIdentifier(getRegion().regionId, 0, "gdpr.txt");
		byte[] checksum = new byte[0];

		try {
			checksum = ResourceRequests.getChecksum(resource);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final ResourceAgreement agreement = new ResourceAgreement(resource, checksum, getRegion().name);
		gdpr.agreementNeeded(true);
		return (agreement.checksum.length > 0 && !gdpr.resourceAgreementExists(agreement) && gdpr.isRequired(true));
	}

	/**
	 * Collects the agreements the GDPR helper still needs, plus this region's agreement when
	 * isGDPRNeeded holds. If any were collected, the personal information screen is started on the
	 * UI thread, with finishIntent so the flow can return afterwards.
	 */
	private void showGDPRIfNeeded(final Intent finishIntent) {
		// Check if GDPR popup is needed and ask user for resource agreement.
		final Vector<ResourceAgreement> agreements = new Vector<>();
		final GDPRResourceAgreement gdpr = GDPRResourceAgreement.instanceAndLoadAgreements();
		final ResourceIdentifier resource = new ResourceIdentifier(getRegion().regionId, 0, "gdpr.txt");
		byte[] checksum = new byte[0];

		try {
			checksum = ResourceRequests.getChecksum(resource);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final ResourceAgreement agreement = new ResourceAgreement(resource, checksum, getRegion().name);
		final Vector<ResourceAgreement> needed = gdpr.agreementNeeded(true);

		if (needed != null)
			agreements.addAll(needed);
		if (isGDPRNeeded())
			agreements.add(agreement);

		Async.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (agreements.size() > 0 && region.id != -1) {
					Intent intent = PersonalInformationActivity.getIntent(JourneyDetailsActivity.this, gdpr, agreements, getRegion(), REQUEST_ACCEPT_GDPR, finishIntent, PersonalInformationActivity.PI_STATE.BECOME_KNOWN, true);
					startActivityForResultOverride(intent, REQUEST_ACCEPT_GDPR);
				}
			}
		});
	}

	@Override
	public void onBuyJourney(final Journey journey)
	{
		// The GDPR screen may be started here, and the purchase only continues when no region
		// agreement is pending, so an agreement must be accepted before a later buy attempt
		// succeeds.
		showGDPRIfNeeded(getIntent());

		if (!isGDPRNeeded()) {
			try {
				if (!journey.hasPrices()) {
					// When the list has no message of its own, a default one is built, with an
					// extra line when bit 0x800 of the region's feature mask is set; the message
					// is thrown into the catch below to be shown as an error dialog.
					String msg = journeyResultList.getNoPriceMessage();
					if (msg == null) {
						final Region region = getRegion();
						final StringBuilder builder = new StringBuilder(getString(R.string.tr_16_104));
						if (region != null && (region.features & 0x800) != 0)
							builder.append('\n').append(getString(R.string.tr_16_217));
						msg = builder.toString();
					}
					throw new Exception(msg);
				}

				// A journey with call-for-traffic links that is not yet booked first asks for
				// confirmation; only the positive button goes on to the purchase.
				if (journey.containsCallForTrafic() && !journey.isJourneyBooked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.tr_16_480));
					builder.setPositiveButton(getString(R.string.tr_0_2), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							continueWithPurchase(journey);
						}
					});
					builder.setNegativeButton(getString(R.string.tr_0_3), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} else
					continueWithPurchase(journey);
			} catch (Throwable th) {
				showDialog(this, DialogMessages.getErrorMessage(th));
			}
		}
	}

	/**
	 * The stored codes are run through a cart built from the journey's prices, which also replaces
	 * ticketCodes, and the selected price decides the buy status. A partly canceled journey, or
	 * one that may have left, shows a confirmation whose positive button buys. A journey outside
	 * its window (not ok, reason 1) only shows the window. Every other combination buys directly.
	 */
	private void continueWithPurchase(final Journey journey) {
		try {
			final JourneyPriceCart pricecart	= new JourneyPriceCart(journey.priceList.prices);
			pricecart.init(ticketCodes);
			ArrayList<RegionJourneyTicketCode> ticketcodes = new ArrayList<>();
			pricecart.addToList(this.getRegionID(), 0, ticketcodes);
			ticketCodes = ticketcodes;
			final BuyStatus buyStatus = getBuyStatus(journey, pricecart.getSelectedPrice());

			if (journey.isPartOfJourneyCanceled()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.tr_16_879);
				builder.setTitle(getString(R.string.tr_16_616));
				builder.setPositiveButton(getString(R.string.tr_0_2), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						buyWithCard(journey);
					}
				});
				builder.setNegativeButton(getString(R.string.tr_0_3), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				// Throwing after show only ends this method; the dialog stays, and buyWithCard
				// runs later if the user confirms. The message is only logged.
				throw new Exception("Part of trip is canceled");
			} else if (buyStatus.ok && buyStatus.reason == 2) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.tr_16_89));
				builder.setTitle(getString(R.string.tr_16_616));
				builder.setPositiveButton(getString(R.string.tr_0_2), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						buyWithCard(journey);
					}
				});
				builder.setNegativeButton(getString(R.string.tr_0_3), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				throw new Exception("Trip might have departed");
			} else if (!buyStatus.ok && buyStatus.reason == 1) {
				final ScheduledTime realDuration = journey.realdeptime;
				// Times are in seconds and multiplied by 1000 for formatting. The message shows
				// the opening and closing of the buy window around the real departure time,
				// falling back to the scheduled time.
				final long        startTimeS   = (realDuration != null) ? realDuration.getTimeS() : journey.deptime.getTimeS();
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(this.getString(R.string.tr_16_719),
										   StringUtils.dateToText((startTimeS - buyStatus.before_real_dep_time) * 1000L, 1422),
										   StringUtils.dateToText((startTimeS + buyStatus.after_real_dep_time) * 1000L, 1422)));

				builder.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				throw new Exception("Trip is not purchasable right now");
			} else
				buyWithCard(journey);
		} catch (Exception ex) {
			LogUtils.d("JDA", ex.getMessage());
		}
	}

	/**
	 * Starts payment for a journey without a booking, with ticket type 0 and completion branch 0,
	 * returning to this class; errors are shown as a dialog.
	 */
	protected void buyWithCard(final Journey journey) {
		try {
			buyWithCard0(this, getRegionID(), journey, journeyResultList.jlc, null, ticketCodes, 0, 0, JourneyDetailsActivity.class);
		} catch (Exception ex) {
			showDialog(this, null, DialogMessages.getErrorMessage(ex));
		}
	}

	/**
	 * Encodes the purchase request as numbered ProtocolBufferOutput fields. A booked journey adds
	 * its session and order number; otherwise the journey sequence number and, if present, the
	 * list code are added. The intent carries the request, region, price selections, a price
	 * preview and a UUID taken from the caller's intent, and is started with request code 5.
	 */
	public static void buyWithCard0(final ActivityX activity,
									final int regionId,
									final Journey journey,
									final String jlc,
									final BookedJourney bookedJourney,
									final List<RegionJourneyTicketCode> ticketsCodes,
									final int ticketType,
									final int purchaseCompleteId,
									final Class aClass) throws Exception {
		final Intent intent = new Intent(activity, PaymentActivity.class);
		ProtocolBufferOutput protocol = new ProtocolBufferOutput();

		protocol.write(18, 7L);
		protocol.write(5, regionId);

		/*  PurchaseActivity will need this  */
		final String UUID = AbstractPaymentActivity.getUUID(activity.getIntent());
		protocol.write(3, UUID);
		// The same UUID goes both into the encoded request and into the intent extras, where the
		// payment screen can read it.
		intent.putExtra("key_uuid", UUID);
        intent.putExtra("key_purchase_complete_branch", purchaseCompleteId);

		protocol.write(22, ticketType);
		String bookOrderNumber = null;
		if (bookedJourney != null) {
			bookOrderNumber         =  bookedJourney.order.order;
			protocol.write(29, bookedJourney.userSession.session);
			protocol.write(30, bookedJourney.order.order);

			intent.putExtra("key_booked_journey", bookedJourney);
			intent.putExtra("key_journey_booking_model", (JourneyBookingModel) activity.getIntent().getSerializableExtra("key_journey_booking_model"));
		} else {
			protocol.write(24, journey.seqno);
			if (jlc != null)
				protocol.write(23, jlc);
		}
		intent.putExtra("key_journey_duration", journey.realduration);

		Region region = activity.getRegion();
		intent.putExtra("key_region_id", regionId);
		intent.putExtra("key_region", region);
		intent.putExtra("key_request", protocol);
		intent.putExtra("key_intent_class_name", aClass.getName());
		intent.putExtra("key_ticket_type", 0);
		intent.putExtra("key_price_selections", (Serializable) ticketsCodes);
		intent.putExtra("key_booking_order_nr", bookOrderNumber);

		String smsCodeNumber = region.smsnumber;
		if (smsCodeNumber != null)
			intent.putExtra("key_code_number", smsCodeNumber);

		final StringBuffer sb = new StringBuffer();
		final JourneyLink[] links = journey.links;

		// The preview route runs from the first link's origin to the last link's destination, for
		// example "Central-Harbour". journey.links must not be empty.
		sb.append(links[0].from.getName()).append('-').append(links[links.length - 1].to.getName());
		intent.putExtra("key_ticket_purchase_preview", new PurchaseTicketPreview((journey.getPrice(ticketsCodes)), sb.toString()));

		activity.startActivityForResultOverride(intent, 5);
	}

	@Override
	public void onCallForTrafic(final Journey journey, final int linkIndex) {
		// Looks at every link index recorded in linksWithRTM. If, besides linkIndex, any link
		// whose flag is false remains, and linkIndex is not negative, an informational dialog is
		// shown before booking; otherwise booking starts at once.
		final int[] linkIndices = journey.linksWithRTM.keys();
		int rtmCount = 0;

		/*  Count the other links whose flag in linksWithRTM is not set  */
		for (int i = linkIndices.length - 1; i >= 0; --i) {
			// Worked example with keys 1, 3 and 4, flags 1 false and 4 true, and linkIndex 3: key
			// 3 is skipped, key 4 is skipped as true, key 1 counts, so rtmCount is 1 and the
			// dialog appears. Each value must be a non-null Boolean for the unboxing cast.
			final int linkIndex2 = linkIndices[i];
			if (linkIndex2 == linkIndex)
				continue;
			if ((Boolean) journey.linksWithRTM.get(linkIndex2))
				continue;
			++rtmCount;
		}

		if (rtmCount > 0 && linkIndex >= 0) {
			final AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setMessage(this.getString(R.string.tr_16_523));

			// Only the positive button continues; dismissing the dialog any other way abandons the
			// booking.
			d.setPositiveButton(this.getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					continueCallForTrafic(journey, linkIndex);
				}
			});
			d.show();
		} else
			continueCallForTrafic(journey, linkIndex);
	}

	/**
	 * Marks the link as handled so later counts in onCallForTrafic skip it, then starts the
	 * booking screen with a title made of the line and the destination stop when linkIndex is not
	 * negative. expectingReturnFromBooking is set so onResume picks up the resulting order.
	 */
	private void continueCallForTrafic(final Journey journey, final int linkIndex) {
		final String journeyListCode = journeyResultList.jlc;
		journey.linksWithRTM.put(linkIndex, true);

		final Bundle b = new Bundle();
		b.putInt("key_region_id", this.getRegionID());
		b.putSerializable("key_region", this.getRegion());
		if (linkIndex >= 0)
			b.putString("key_title", this.getString(R.string.tr_16_465)
					+ " " + journey.links[linkIndex].getLine()
					+ " " + this.getString(R.string.tr_16_215)
					+ " " + journey.links[linkIndex].to.getName()
			);
		JourneyBookingModel journeyBookingModel = new JourneyBookingModel(journey, journeyResultList.clientSettings, ticketCodes, linkIndex, journeyListCode);
		Intent intent = new Intent(this, CallForTransportActivity.class);
		intent.putExtras(b);
		intent.putExtra("key_journey_booking_model", journeyBookingModel);
		expectingReturnFromBooking = true;
		startActivityForResultOverride(intent, REQUEST_BOOK_JOURNEY);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Runs on the UI thread because it is called from onResume's cache read. The order number is
	 * stored on the current journey and on the given link index, and the fragment under
	 * JourneyDetailsFragment2.TAG, if any, is refreshed with that journey.
	 */
	private void setOrderNumber(final String orderNumber, final int rtmLinkIndex) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                final Journey journey = journeyResultList.journeys[currentPage];
				journey.setJourneyOrderNumber(orderNumber);
				journey.setOrderNumberToLinkOrJourney(rtmLinkIndex, orderNumber);
				final Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyDetailsFragment2.TAG");
				if (fragment instanceof JourneyDetailsFragment2)
					((JourneyDetailsFragment2) fragment).setJourney(journeyResultList.journeys[currentPage]);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent extra) {
		// A successful booking goes straight on to the purchase of the current journey, which
		// repeats every check in onBuyJourney.
		if (requestCode == REQUEST_BOOK_JOURNEY && resultCode == RESULT_OK) {
			onBuyJourney(journeyResultList.journeys[currentPage]);
		}
		super.onActivityResult(requestCode, resultCode, extra);
	}

	@Override
	public void onShareToCalendar(final Journey journey) {
		if (journey == null || journey.links.length <= 0) return;

		final JourneyLink firstLegLink		= this.getFirstNonWalkingLink(journey.links);
		final JourneyLink lastLegLink		= this.getLastNonWalkingLink(journey.links);

		String title = "";
		String from = "";
		try {
			from = firstLegLink.from.getName();
		} catch (Exception e) {}
		String to = "";
		try {
			to = lastLegLink.to.getName();
		} catch (Exception e) {}

		// SCHEDULED BEGIN AND END TIMES
		long begins = 0;
		long ends	= 0;

		try {
			begins = firstLegLink.from.time.getTimeMS();
		} catch (Exception e) {}
		try {
			ends = lastLegLink.to.time.getTimeMS();
		} catch (Exception e) {}

		if (!from.equals("") && !to.equals(""))
			title = this.getLineNames(journey.links) + to + " " + this.getText(R.string.tr_16_108).toString().toLowerCase() + " " + from;

		// Only walking links: fall back to the first link
		if (title.equals("") && firstLegLink == null && lastLegLink == null) {
			// The first link stands in for the journey; for each role, the end whose stop area id
			// is not equal to 0 is preferred, and the times come from the link's own departure and
			// arrival.
			JourneyLink link = journey.links[0];
			if (link != null) {
				title = ((!link.to.stop_area.id.equals(Integer.toString(0))) ? link.to : link.from).getName();
				from = ((!link.from.stop_area.id.equals(Integer.toString(0))) ? link.from : link.to).getName();
				begins = link.from.time.getTimeMS();
				ends	= link.to.time.getTimeMS();
			}
		}
		ShareHelper.addToCalendar(this, begins, ends, false, title, from, "");
	}

	private String getLineNames(final JourneyLink[] links) {
		final List<String> lineNames	= new ArrayList<>();
		for (JourneyLink link : links) {
			if (!link.journeyLine.isWalkingLink()) //Skip walking legs
				lineNames.add(link.getLine());
		}

		final StringBuilder builder	= new StringBuilder();
		for (String lineName : lineNames) {
			if (builder.length() == 0)
				builder.append("L ");
			else
				builder.append(",").append(" ");
			builder.append(lineName);
		}
		if (builder.length() != 0)
			builder.append(": ");
		return builder.toString();
	}

	/**
	 * Returns null when every link is a walking link, which onShareToCalendar turns into empty
	 * names and zero times.
	 */
	private JourneyLink getFirstNonWalkingLink(final JourneyLink[] links) {
		for (JourneyLink link : links) {
			if (!link.journeyLine.isWalkingLink())
				return link;
		}
		return null;
	}
	/**
	 * Scans from the end, so for a journey of walk, bus, train, walk it returns the train link; it
	 * returns null when every link is a walking link.
	 */
	private JourneyLink getLastNonWalkingLink(final JourneyLink[] links) {
		for (JourneyLink link : Reversed.reversed(Arrays.asList(links))) {
			if (!link.journeyLine.isWalkingLink())
				return link;
		}
		return null;
	}

	/**
	 * The four screens the container can show; currentFragment holds one of them and decides back
	 * navigation and the menu.
	 */
	private enum EPAGE
	{
		DETAILS,
		FULL_SCREEN_MAP,
		PRICE_SELECTION,
		STREET_VIEW,
	}
}
