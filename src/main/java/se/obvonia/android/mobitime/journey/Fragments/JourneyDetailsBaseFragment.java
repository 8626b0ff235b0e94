/*
 * Shows a swipeable pager of journey detail pages, with one JourneyDetailsFragment2 for each entry
 * in the journeys array of a JourneyResultList. The static factory puts the result list, ticket
 * codes and start page on the instance, and onCreateView builds the pager and adapter from them,
 * so these must be set before the view is created. Page selections go to a host callback that is
 * captured on attach. The adapter remembers the page it last marked as primary, which lets
 * setCurrentPage start that page's map.
 */
package se.obvonia.android.mobitime.journey.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;
import java.util.List;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;

public class JourneyDetailsBaseFragment extends XFragment {

    public static final String TAG = "JourneyDetailsBaseFragment";
    protected JourneyResultList	 		journeyResultList;
    protected List<RegionJourneyTicketCode> ticketCodes;
    protected int currentPage;
    /**
     * Stays null when the host context does not implement IOnAction, so the page listener checks
     * it before each use.
     */
    JourneyDetailsFragment2.IOnAction callback;


    /** The pager widget, which allows swiping horizontally between the journeys. */
    private ViewPager mPager;


    private ScreenSlidePagerAdapter mPagerAdapter;

    /**
     * Assigns the fields directly on the new instance. currentPage is the index the pager opens
     * on, so 2 shows journeys[2] first.
     */
    public static JourneyDetailsBaseFragment instanceBaseFragment(JourneyResultList journey, List<RegionJourneyTicketCode> ticketCodes, int currentPage)
    {

        final JourneyDetailsBaseFragment frg = new JourneyDetailsBaseFragment();
        frg.journeyResultList = journey;
        frg.ticketCodes = ticketCodes;
        frg.currentPage = currentPage;
        return frg;
    }

    /**
     * The adapter reads journeyResultList on every getItem and getCount call, so pages built after
     * this call use the new list.
     */
    public void updateJourneys(JourneyResultList journeyResultList, int currentPage) {
        this.journeyResultList = journeyResultList;
        this.currentPage = currentPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Instantiate a ViewPager and a PagerAdapter.
        View parent = inflater.inflate(R.layout.journey_base, container, false);
        mPager = (ViewPager) parent.findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Must follow setAdapter so the pager knows the page count. The listener is added
        // afterwards, so this first jump is not reported to the callback.
        mPager.setCurrentItem(currentPage);


        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Forwards the newly selected index, so swiping from page 0 to page 1 reports 1.
                if (callback != null)
                    callback.onUpdatePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll states are only logged and never change the page or the callback.
                switch (state)
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Scrolling no longer happening
                        LogUtils.d("Page selected: " + Integer.toString(mPager.getCurrentItem()));
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Swiping/scrolling started
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // Settling to the final position
                        LogUtils.d("Page setteling: " + Integer.toString(mPager.getCurrentItem()));
                        break;
                }
            }
        });

        return parent;
    }


    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            // Throws ClassCastException when the host lacks the interface. The exception is
            // swallowed, which leaves callback null.
            callback = (JourneyDetailsFragment2.IOnAction) context;

        } catch (ClassCastException e) {
            // The host doesn't have to implement the callback, so ignore
        }

    }



    public void setTicketListCodes(List<RegionJourneyTicketCode> ticketCodes) {
        // getItem builds a new fragment for the current index from journeyResultList. The codes
        // reach it only while the pager is on page 0. mPager and mPagerAdapter exist only after
        // onCreateView.
        Fragment fragment1 = mPagerAdapter.getItem(mPager.getCurrentItem());
        if (mPager.getCurrentItem() == 0 && fragment1 != null)
        {
            ((JourneyDetailsFragment2)fragment1).setTicketListCodes(ticketCodes);
        }
    }



    public void setCurrentPage(final int position) {
        if (mPager != null)
        {
            // The switch and map start run 100 ms later on the pager's UI handler. If the view was
            // never created, the request is dropped.
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {


                    mPager.setCurrentItem(position, true);

                    // Returns the fragment last passed to setPrimaryItem, or null if the pager has
                    // not marked one yet.
                    Fragment frg = mPagerAdapter.getCurrentFragment();
                    if (frg != null) {
                        ((JourneyDetailsFragment2) frg).initMap();
                    }
                }
            }, 100);
        }

    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Written only by setPrimaryItem, so it holds the page the pager last made primary.
         */
        private Fragment mCurrentFragment;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // position runs from 0 to journeys.length - 1, as bounded by getCount. Each call
            // creates a new fragment.
            Journey journey = journeyResultList.journeys[position];
            return getJourneyFragment(journey);
        }

        @Override
        public int getCount() {
            return journeyResultList.journeys.length;
        }

        public Fragment getCurrentFragment()
        {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // Only changes the stored fragment when the pager marks a different page, then lets
            // the base class do its own bookkeeping.
            if (getCurrentFragment() != object)
            {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    private Fragment getJourneyFragment(Journey journey)
    {
        JourneyDetailsFragment2 journeyFragment = new JourneyDetailsFragment2();

        Bundle b = new Bundle();
        b.putInt("key_region_id", getRegionID());

        b.putSerializable("key_journey", journey);
        b.putString("key_journey_list_code",journeyResultList.jlc);
        b.putSerializable("key_client_settings", journeyResultList.clientSettings);
        b.putString("key_jrk", journeyResultList.jrk);
        b.putString("key_no_prices_msg", journeyResultList.getNoPriceMessage());
        b.putString("key_rtm_character", journeyResultList.getRTMChar());
        // The same ticket list goes to every page. The cast throws if the list implementation is
        // not Serializable.
        b.putSerializable("key_price_list", (Serializable) ticketCodes);
        journeyFragment.setArguments(b);
        return journeyFragment;
    }
}
