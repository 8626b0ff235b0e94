/*
 * Lets the user pick an urban ticket for the current region and hands the purchase to
 * PaymentActivity. The first visit launches IntroductionActivity once; otherwise, and after that
 * activity returns, fetchData() starts a FetchResourceTask whose process() decompresses and parses
 * the ticket data and whose onSuccess() picks the area and ticket matching the region's saved
 * ticket code. It then shows the main fragment. Two picker fragments are pushed on the back stack;
 * their callbacks update selectedAreaIndex and selectedTicketIndex, pass the choice to the main
 * fragment and pop back. currentPage only drives the toolbar title and is kept across recreation.
 */
package se.obvonia.android.mobitime.UrbanTickets.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import java.util.ArrayList;

import se.obvonia.android.events.ResourceValidityUpdatedEvent;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.Introduction.Activities.IntroductionActivity;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.BuyEventTicketActivity;
import se.obvonia.android.mobitime.UrbanTickets.Fragments.Urban_ticket_category_fragment;
import se.obvonia.android.mobitime.UrbanTickets.Fragments.Urban_ticket_fragment;
import se.obvonia.android.mobitime.UrbanTickets.Fragments.Urban_ticket_ticket_type_fragment;
import se.obvonia.android.mobitime.UrbanTickets.Models.SMSTicketType;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

public class BuyUrbanTicketActivity extends ActivityX implements Urban_ticket_fragment.IOnAction, Urban_ticket_ticket_type_fragment.IOnAreaSelected, Urban_ticket_category_fragment.IOnTicketSelected, FetchResourceTask.IOnPreProcess, FetchResourceTask.IOnDownloaded
{
    /**
     * Request code for IntroductionActivity; onActivityResult starts loading whenever this code
     * returns, whatever the result code.
     */
    public static final int REQUEST_INTRODUCTION_FINISH = 32;
    /**
     * Page ids read by setPageTitle to pick the toolbar title; saved under SAVED_PAGE.
     */
    private static final int PAGE_CATEGORY = 0;
    private static final int PAGE_MAIN = 1;
    private static final int PAGE_TICKET = 2;
    public static final String SAVED_PAGE = "saved_page";

    public static final String URBAN_TICKET_BRANCH = "buyurbanticket";

    private SMSTicketType smsTicketType;
    /**
     * Stays -1 while the introduction is showing, until onActivityResult sets it; setPageTitle
     * maps -1 to the main title through its default case.
     */
    private int currentPage = -1;
    /**
     * Area index into smsTicketType.childs and ticket index into that area's childs; set in
     * onSuccess, changed by the picker callbacks, read by handleInformation.
     */
    private int selectedAreaIndex, selectedTicketIndex;

    /**
     * Set only in process() when an event ticket resource exists; never cleared here, and passed
     * to the main fragment as key_has_events.
     */
    private boolean hasEvents;

    private FetchResourceTask task;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogUtils.print_trace();

        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.tr_16_418);

        saveToPrefs("key_urban_ticket_branch", URBAN_TICKET_BRANCH);
        SplashActivity.updateStartingPoint(2048);

        // A stored value below 1 means the introduction has not been shown; writing 1 before
        // launching it makes it appear only once.
        boolean showIntro = readSharedPrefsInt(this, "introduction_store", "introduction_key_show") < 1;
        if (showIntro)
        {
            //Show introduction, and then return
            saveToPreferences(this, "introduction_store", "introduction_key_show", 1);
            Intent intent = new Intent(this, IntroductionActivity.class);
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra("key_region", getRegion());
            // Loading is deferred on this path; onActivityResult sets the page and calls fetchData
            // instead.
            startActivityForResultOverride(intent, REQUEST_INTRODUCTION_FINISH);
        }
        else
        {
            if (savedInstanceState == null)
            {
                currentPage = PAGE_MAIN;
            }
            else
            {
                // The restored page only changes the title; fetchData still rebuilds the main
                // page, and showMainPage resets currentPage to PAGE_MAIN.
                currentPage = savedInstanceState.getInt(SAVED_PAGE);
            }
            setPageTitle();

            fetchData();
        }
    }

    /**
     * Builds help text from value kinds 1 and 2 of the selected ticket, joined by a blank line
     * when both exist, with a fallback message when both are null; does nothing before data has
     * loaded.
     */
    private void handleInformation()
    {
        if (smsTicketType != null)
        {
            StringBuffer buf = new StringBuffer();

            String value;

            value = Urban_ticket_fragment.getValue(smsTicketType, selectedAreaIndex, selectedTicketIndex, 1);
            if (value != null)
            {
                buf.append(value);
            }
            value = Urban_ticket_fragment.getValue(smsTicketType, selectedAreaIndex, selectedTicketIndex, 2);
            if (value != null)
            {
                if (buf.length()>0)
                {
                    buf.append("\n\n");
                }
                buf.append(value);
            }
            if (buf.length() == 0)
            {
                buf.append(getString(R.string.tr_16_135));
            }
            showDialog(this, getString(R.string.tr_16_136), buf.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_help)
        {
            handleInformation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The help item appears only once smsTicketType is set; onSuccess calls
        // invalidateOptionsMenu so the menu is rebuilt at that point.
        if (smsTicketType != null)
        {
            getMenuInflater().inflate(R.menu.information, menu);
            ActivityX.brandMenuItem(menu.findItem(R.id.menu_help), getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
            return true;
        }
        else
        {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        onLanguageChanged();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancelled introduction, goes on to load the main page.
        if (requestCode == REQUEST_INTRODUCTION_FINISH)
        {
            currentPage = PAGE_MAIN;
            setPageTitle();
            fetchData();
        }
    }

    public void onLanguageChanged()
    {
        setToolbarTitle(R.string.tr_16_418);
    }

    /**
     * The first value read must be 1, otherwise IllegalArgumentException is thrown; the remaining
     * bytes are parsed by the SMSTicketType constructor.
     */
    public static SMSTicketType parseData(ByteArrayInput buf)
    {
        if (buf.readUPacked() != 1)
        {
            throw new IllegalArgumentException();
        }
        return new SMSTicketType(buf);
    }

    @Override
    public void onEventMainThread(ResourceValidityUpdatedEvent event)
    {
        super.onEventMainThread(event);

        // Looks up the main fragment by the tag used in showMainPage; the instanceof check also
        // skips the case where no main fragment has been added yet.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Urban_ticket_fragment.tag");
        if (fragment instanceof Urban_ticket_fragment)
        {
            ((Urban_ticket_fragment) fragment).checkForEvents(getRegion());
        }
    }

    /**
     * Replaces the container without adding to the back stack, so the main page is the root that
     * back presses return to; commitAllowingStateLoss lets the commit go through even if a late
     * download result arrives after the state was saved.
     */
    private void showMainPage(SMSTicketType smsTicketType, int indexArea, int indexTicket)
    {
        currentPage = PAGE_MAIN;

        Bundle b = new Bundle();
        b.putInt("key_region_id", getRegionID());
        b.putSerializable("key_region", getRegion());
        b.putBoolean("key_has_events", hasEvents);
        b.putSerializable("tickettype", smsTicketType);
        b.putInt("index_area", indexArea);
        b.putInt("index_ticket", indexTicket);

        Fragment fragment = new Urban_ticket_fragment();
        fragment.setArguments(b);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, "Urban_ticket_fragment.tag");
        ft.commitAllowingStateLoss();
    }

    private void fetchData()
    {
        startLoadingAnimation();

        // The activity serves as both callbacks: process() converts the downloaded bytes and
        // onSuccess/onError receive the outcome.
        task = new FetchResourceTask(getRegionID(), this, this);
        task.execute("smstickets.xml");
    }

    @Override
    public Object process(byte[] data) throws Exception
    {
        try
        {
            // Any failure while checking for event tickets is only printed, so a missing event
            // resource never stops the urban tickets from loading; hasEvents then keeps its prior
            // value.
            if (ResourceIdentifier.getIdentifier(getRegionID(), 0, "eventtickets.xml").getResource() != null)
            {
                //Events exists
                hasEvents = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The downloaded bytes are compressed; uncompress and parse failures propagate out of
        // process() as it declares throws Exception.
        SMSTicketType smsTicketType = parseData(new ByteArrayInput(IOUtils.uncompress(data)));

        return smsTicketType;
    }

    @Override
    public void onSuccess(Object result)
    {
        // Ignores results that arrive after the activity is finishing or destroyed.
        if (!isActivityDestoyedOrFinishing())
        {
            try
            {
                stopLoadingAnimation();

                smsTicketType = (SMSTicketType) result;

                // Saved ticket code of the region; when no ticket matches it, the selection stays
                // at area 0, ticket 0.
                String savedCode = getRegion().preferences.ticketCode;

                int indexArea = 0;
                int indexTicket = 0;
                int indexAreaFound = 0;
                int indexTicketFound = 0;

                String[] areas = new String[smsTicketType.childs.length];

                try
                {
                    // Walk all areas and tickets until the array bounds are passed, remembering the saved ticket code
                    while (true)
                    {
                        // Both loops end only through ArrayIndexOutOfBoundsException. The inner
                        // one stops early with break on a match, and the outer one keeps scanning,
                        // so a later matching area overwrites an earlier one. Example: areas with
                        // 2 and 3 tickets where ticket 2 of area 1 matches give found indices (1,
                        // 2); the outer loop then reads childs[2], throws, and the catch below
                        // shows that selection. With zero areas the first read throws at once and
                        // (0, 0) is used.
                        SMSTicketType smsTicketType2 = smsTicketType.childs[indexArea];
                        areas[indexArea] = smsTicketType2.getValue(5);
                        try
                        {
                            indexTicket = 0;
                            while (true)
                            {
                                if (smsTicketType2.childs[indexTicket].getValue(3).equals(savedCode))
                                {
                                    indexAreaFound = indexArea;
                                    indexTicketFound = indexTicket;
                                    break;
                                }
                                indexTicket++;
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                            //We shouldnt do anything here
                        }
                        indexArea++;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    //We are done
                    selectedAreaIndex = indexAreaFound;
                    selectedTicketIndex = indexTicketFound;
                    showMainPage(smsTicketType, selectedAreaIndex, selectedTicketIndex);
                    // Rebuilds the menu now that smsTicketType is set, so the help item appears.
                    invalidateOptionsMenu();
                }
            }
            catch (Exception e)
            {
                // A parse result of the wrong type or any failure while showing the page ends in
                // the same error dialog as a failed download.
                onError(e);
            }
        }
    }

    @Override
    public void onError(Exception e)
    {
        stopLoadingAnimation();
        showDialog(this, DialogMessages.getErrorMessage(e));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_PAGE, currentPage);
    }

    private void setPageTitle()
    {
        switch (currentPage)
        {
            // Default falls through to the main title, which covers the initial -1.
            default:
            case PAGE_MAIN:
            {
                setToolbarTitle(getString(R.string.tr_16_418));
                break;
            }
            case PAGE_TICKET:
            {
                setToolbarTitle(getString(R.string.tr_16_128));
                break;
            }
            case PAGE_CATEGORY:
            {
                setToolbarTitle(getString(R.string.tr_16_391));
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        // The back stack only holds a picker page pushed by onSelectCategory or
        // onSelectTicketType, so back returns to the main page instead of leaving the activity.
        if (fm.getBackStackEntryCount() > 0)
        {
            returnToMainPage(fm);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onSelectCategory(String[] ticketNames, int indexSelected)
    {
        // Pushes the picker that lists ticket names; its choice comes back through
        // onTicketSelected.
        currentPage = PAGE_CATEGORY;

        Bundle bundle = new Bundle();
        bundle.putStringArray("tickets", ticketNames);
        bundle.putInt("index", indexSelected);
        bundle.putInt("key_region_id", getRegionID());
        bundle.putSerializable("key_region", getRegion());

        Fragment fragment = new Urban_ticket_category_fragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        XAnimationUtils.setFlipRightAnimation(ft);
        ft.addToBackStack(null);
        ft.replace(R.id.container, fragment);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
        invalidateOptionsMenu();
        setPageTitle();
    }

    @Override
    public void onSelectTicketType(String[] ticketNames, int ticketSelected)
    {
        // Pushes the picker that lists areas (passed as ticketNames); its choice comes back
        // through onAreaSelected.
        currentPage = PAGE_TICKET;

        Bundle bundle = new Bundle();
        bundle.putStringArray("areas", ticketNames);
        bundle.putInt("index", ticketSelected);
        bundle.putInt("key_region_id", getRegionID());
        bundle.putSerializable("key_region", getRegion());

        Fragment fragment = new Urban_ticket_ticket_type_fragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        XAnimationUtils.setFlipRightAnimation(ft);
        ft.addToBackStack(null);
        ft.replace(R.id.container, fragment);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
        invalidateOptionsMenu();
        setPageTitle();
    }

    @Override
    public void onChangeToRelation()
    {
        Intent intent = new Intent(this, PlanTripActivity.class);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        // CLEAR_TOP together with finish() leaves the trip planner on top in place of this
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_is_root", true);
        startActivityOverride(intent);
        finish();
    }

    @Override
    public void onBuyEventTicket()
    {
        Intent intent = new Intent(this, BuyEventTicketActivity.class);
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_region_id", getRegionID());
        startActivityOverride(intent);
    }

    private void returnToMainPage(FragmentManager fm)
    {
        // popBackStack only schedules the pop; the page and title are updated right away.
        fm.popBackStack();
        currentPage = PAGE_MAIN;
        invalidateOptionsMenu();
        setPageTitle();
    }

    @Override
    public void onAreaSelected(int indexSelected)
    {
        FragmentManager fm = getSupportFragmentManager();
        // -1 means nothing was picked; the page still closes without changing the selection.
        if (indexSelected != -1)
        {
            // Ticket indices are per area, so switching areas resets the ticket to the first one
            // to keep it in range.
            if (selectedAreaIndex != indexSelected)
            {
                //Select first ticket
                selectedTicketIndex = 0;
            }
            // Assumes the main fragment is present under its tag whenever a picker reports back.
            selectedAreaIndex = indexSelected;
            ((Urban_ticket_fragment) fm.findFragmentByTag("Urban_ticket_fragment.tag")).setSelectedAreaIndex(indexSelected);
        }

        returnToMainPage(fm);
    }

    @Override
    public void onTicketSelected(int indexSelected)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (indexSelected != -1)
        {
            // Only the ticket changes here; the area stays as it was.
            selectedTicketIndex = indexSelected;
            ((Urban_ticket_fragment) fm.findFragmentByTag("Urban_ticket_fragment.tag")).setSelectedTicketIndex(indexSelected);
        }

        returnToMainPage(fm);
    }

    /**
     * Checks that code and price are not null first; each check throws an Exception carrying a
     * localized message, which the catch below turns into a dialog instead of opening payment. The
     * request encodes region, code and a UUID under fixed field numbers. The same UUID, taken from
     * the calling activity's intent, is also passed separately as key_uuid.
     */
    public static void onBuyTicket(ActivityX activity, int regionID, String codeNumber, String code, String price, String priceInfo, String typename)
    {
        try
        {
            if (code == null)
            {
                throw new Exception(activity.getString(R.string.tr_16_131));
            }
            if (price == null)
            {
                throw new Exception(activity.getString(R.string.tr_16_132));
            }

            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("key_ticket_type", 1);

            ProtocolBufferOutput request = new ProtocolBufferOutput();
            request.write(5, regionID);
            request.write(22, 1L);
            request.write(26, code);
            String uuid = AbstractPaymentActivity.getUUID(activity.getIntent());
            request.write(3, uuid);
            intent.putExtra("key_uuid", uuid);
            intent.putExtra("key_request", request);
            intent.putExtra("key_intent_class_name", activity.getClass().getName());
            // key_code_number is added only when a code number is given.
            if (codeNumber != null)
            {
                intent.putExtra("key_code_number", codeNumber);
            }
            intent.putExtra("key_code", code);

            JourneyPrice journeyPrice = new JourneyPrice();
            journeyPrice.typename = typename;
            journeyPrice.price = price;
            journeyPrice.code = code;
            intent.putExtra("key_ticket_purchase_preview", new PurchaseTicketPreview(journeyPrice, priceInfo));
            intent.putExtra("key_region_id", regionID);
            intent.putExtra("key_region", activity.getRegion());

            ArrayList<RegionJourneyTicketCode> listSelectedCodes = new ArrayList<>();
            // Sends a single price selection for this code, and the next line disables changing
            // the price in payment.
            listSelectedCodes.add(new RegionJourneyTicketCode(regionID, 1, 0, code, 1));
            intent.putExtra("key_dont_allow_pricechange", true);
            intent.putExtra("key_price_selections", listSelectedCodes);	//List of price selections

            activity.startActivityOverride(intent);
        }
        catch (Exception e)
        {
            showDialog(activity, DialogMessages.getErrorMessage(e));
        }
    }

    @Override
    public void onBuyTicket(String code_number, String code, String price, String priceInfo, String typename)
    {
        // Passes null instead of code_number, so purchases from this activity never set
        // key_code_number.
        onBuyTicket(this, getRegionID(), null, code, price, priceInfo, typename);
    }
}
