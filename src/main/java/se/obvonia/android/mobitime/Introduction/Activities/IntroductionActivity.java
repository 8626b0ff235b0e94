/*
 * Shows a swipeable introduction built from drawables named introduction_1 upward, at most seven,
 * in a ViewPager whose adapter creates one HelpStartFragment per drawable. onCreate finds which
 * drawables exist, starts at the page stored under KEY_PAGE in saved state, and colours the system
 * bars from the region passed in the intent. Page changes from swipes, buttons or back go through
 * handleNewSlide, which hides Prev on the first page and Next on the last. A
 * NewRegionsFetchedEvent re-resolves the region from the intent's region id and recolours the
 * bars.
 */
package se.obvonia.android.mobitime.Introduction.Activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Vector;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.helpers.ViewHelper;
import se.obvonia.android.mobitime.Introduction.Fragments.HelpStartFragment;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class IntroductionActivity extends ActivityX {

    /**
     * Only the names introduction_1 to introduction_7 are probed, and gaps are skipped: if only 1
     * and 3 exist, the pager has two pages.
     */
    private static final int MAX_NUMBER_OF_INTRODUCTION_ITEMS = 7;
    private static final String BASE_INTRODUCTION_FILE_NAME = "introduction_";

    public static final int REQUEST_INTRO = 10;
    private static final String KEY_PAGE = "key_page";

    @BindView(R.id.pager)
    protected ViewPager pager;

    @BindView(R.id.btnNext)
    protected View btnNext;

    @BindView(R.id.btnIGetIt)
    protected View btnIGetIt;

    @BindView(R.id.btnPrev)
    protected View btnPrev;

    /**
     * Drawable ids of the pages in name order. The field is null until onCreate finds at least
     * one, and getCount treats null as zero pages.
     */
    private int[] resources;
    private Region region;
    private List<Region> regions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getIntExtra("key_region_id", -1);
        // This local shadows the region field; the field is assigned only in onEventMainThread.
        Region region = (Region) getIntent().getSerializableExtra("key_region");

        setContentView(R.layout.starthelpfragmentactivitylayout);
        ButterKnife.bind(this);

        int firstPage = 0;
        if (savedInstanceState != null) {
            firstPage = savedInstanceState.getInt(KEY_PAGE);
        }

        // Passing null regions means only the bar colours change and no event is posted from this
        // call.
        updateUIColors(region, null);

        // Go through the resources and see which ones exist.
        Vector<Integer> res = new Vector<>();
        Resources resource = getResources();
        String pkg = getApplicationContext().getPackageName();

        for (int i = 0; i < MAX_NUMBER_OF_INTRODUCTION_ITEMS; i++) {
            String name = BASE_INTRODUCTION_FILE_NAME + Integer.toString(i + 1);
            // getIdentifier returns 0 when no drawable has that name, which is why zero is
            // skipped.
            int resourceId = resource.getIdentifier(name, "drawable", pkg);
            if (resourceId != 0)
                res.add(resourceId);
        }

        if (res.size() > 0) {
            this.resources = new int[res.size()];
            for (int i = 0; i < this.resources.length; i++)
                this.resources[i] = res.elementAt(i).intValue();

            // Sets the starting page's buttons. With a single page, firstPage is 0, so Prev is
            // hidden and the else-if is never reached, leaving Next visible.
            if (firstPage == 0)
                btnPrev.setVisibility(View.INVISIBLE);
            else if (firstPage == (this.resources.length - 1))
                btnNext.setVisibility(View.INVISIBLE);

            // Set up the pager adapter.
            ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    handleNewSlide(arg0);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            pager.setCurrentItem(firstPage);
        } else {
            // With no introduction drawables the activity finishes at once with RESULT_OK. finish
            // does not return early, so the content descriptions below are still applied.
            onFinishActivity();
        }
        RunSafe.setDebugContentDescription(R.string.runsafe_next, btnNext);
        RunSafe.setDebugContentDescription(R.string.runsafe_igetit, btnIGetIt);
        RunSafe.setDebugContentDescription(R.string.runsafe_previous, btnPrev);
    }

    /**
     * Colours the navigation bar with the region's header colour and the status bar with a
     * darkened version of it. When regions is non-null, it also posts a NewRegionsFetchedEvent
     * carrying the region id and a new Vector copied from the list.
     */
    private void updateUIColors( Region region, List<Region> regions ) {
        int headerColor = RegionColorExtractor.getColorHeader2( region );
        int headerColorDark = ViewHelper.darken(headerColor);

        Window window = this.getWindow();

        // Update Navigation bar
        window.setNavigationBarColor( headerColor);

        // Update Statusbar
        window.setStatusBarColor( headerColorDark );
        if( regions != null ) {
            EventBus.getDefault().post(
                    new NewRegionsFetchedEvent(region.regionId, new Vector<>( regions)));
        }

    }

    @Override
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Looks up the region in the fetched list by the id from the intent, or -1 when none was
        // given. It stores the result back into the intent under key_region, so later reads of the
        // intent see the refreshed region.
        int regionId = getIntent().getIntExtra("key_region_id", -1);

        this.region = ActivityX.findRegion( event.regions, regionId);
        getIntent().putExtra( "key_region", region);

        updateUIColors( region);
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, finish this activity.
            onFinishActivity();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }


    /**
     * Every path in this class that leaves the activity goes through here, so the caller always
     * receives RESULT_OK.
     */
    private void onFinishActivity() {
        setResult(RESULT_OK);
        finish();
    }

    @OnClick(R.id.btnIGetIt)
    protected void onIGetItClick(View v) {
        onFinishActivity();
    }

    @OnClick(R.id.btnNext)
    protected void onNextClick(View v) {
        // ViewPager clamps an out-of-range index to the first or last page, and the button is
        // hidden on the last page anyway.
        int c = pager.getCurrentItem();
        pager.setCurrentItem(c + 1);
    }

    @OnClick(R.id.btnPrev)
    protected void onPrevClick(View v) {
        int c = pager.getCurrentItem();
        pager.setCurrentItem(c - 1);
    }

    /**
     * Called from onPageSelected for each page change. With three pages, position 0 hides Prev,
     * position 1 shows both buttons, and position 2 hides Next.
     */
    private void handleNewSlide(int position) {
        boolean firstSlideSelected = (position == 0);
        boolean lastSlideSelected = (position == (resources.length - 1));

        if (firstSlideSelected)
            btnPrev.setVisibility(View.INVISIBLE);
        else
            btnPrev.setVisibility(View.VISIBLE);
        if (lastSlideSelected)
            btnNext.setVisibility(View.INVISIBLE);
        else
            btnNext.setVisibility(View.VISIBLE);
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen fragments and create them again through
     * getItem, so each page fragment receives everything it needs in its arguments.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Each fragment gets the drawable id plus first and last flags. With three pages,
            // position 2 gets key_islast true and key_isfirst false.
            bundle.putInt("key_id", resources[position]);
            bundle.putBoolean("key_islast", (position == (resources.length - 1)));
            bundle.putBoolean("key_isfirst", (position == 0));
            HelpStartFragment hf = new HelpStartFragment();
            hf.setArguments(bundle);

            return hf;
        }

        @Override
        public int getCount() {
            // Null resources, as when no drawables were found, gives an empty pager.
            return (resources != null) ? resources.length : 0;
        }
    }

}
