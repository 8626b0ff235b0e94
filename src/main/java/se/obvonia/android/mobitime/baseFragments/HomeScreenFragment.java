/*
 * Shows a row of three tabs (search, bus stop and timetable) and highlights the one at the index
 * given in the arguments. A button click does not switch pages here; it posts a ChangePageEvent
 * with that page's number on the default EventBus. While the fragment is resumed it is registered
 * on the bus, so each UpdateUIEvent reruns setActiveIndicator. That method recolors the
 * indicators, icons and tab lines, and sets each tab's icon or hides the tab from the icons array.
 * HomeScreenFragment_ViewBinding fills the view lists, and setActiveIndicator skips any list that
 * is still null.
 */
package se.obvonia.android.mobitime.baseFragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindViews;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.util.List;

import se.obvonia.android.events.ChangePageEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;

public class HomeScreenFragment extends XFragment {
    /**
     * Argument keys; the title is stored under a literal key rather than a constant.
     */
    private static final String KEY_ICONS    = "icons";
    private static final String KEY_TAB_INDEX    = "index";

    /**
     * The four lists line up by tab (0 search, 1 bus stop, 2 timetable), matching the page
     * constants, as long as no view is missing.
     */
    @BindViews({R.id.btnSearch, R.id.btnBusStop, R.id.btnCalendar}) List<ImageView> buttons;
    @BindViews({R.id.imgIndicatorSearch, R.id.imgIndcatorBusStop, R.id.imgIndicatorCalendar}) List<ImageView> indicators;
    @BindViews({R.id.widget_search_layout, R.id.widget_bus_layout, R.id.widget_timetables_layout}) List<View> layouts;
    @BindViews({R.id.imgIndicatorLineSearch, R.id.imgIndicatorLineBusStop, R.id.imgIndicatorLineCalendar}) List<View> tablines;
    public static final int SEARCH_PAGE     = 0;
    public static final int BUS_PAGE        = 1;
    public static final int TIMETABLE_PAGE  = 2;

    /**
     * Icon resource ids, one per tab; an entry of -1 marks a tab to hide.
     */
    private int[] tabs;
    /**
     * Position of the highlighted tab; it must be a valid index into each bound list.
     */
    private int tabIndex;

    public HomeScreenFragment(){
        super();
    }

    public HomeScreenFragment(int[] icons, String title, int index) {
        super();
        LogUtils.print_trace();

        // Values go into the arguments Bundle so they survive when the fragment is re-created, and
        // onCreate reads them back.
        Bundle args = new Bundle();
        args.putIntArray(KEY_ICONS, icons);
        args.putString("key_fragment_title", title);
        args.putInt(KEY_TAB_INDEX, index);
        setArguments(args);
    }

    @OnClick(R.id.btnSearch)
    public void bntSearch_click(View v) {
        EventBus.getDefault().post(new ChangePageEvent(SEARCH_PAGE));

    }

    @OnClick(R.id.btnBusStop)
    public void bntBusStop_click(View v) {
        EventBus.getDefault().post(new ChangePageEvent(BUS_PAGE));

    }

    @OnClick(R.id.btnCalendar)
    public void bntCalendar_click(View v) {
        EventBus.getDefault().post(new ChangePageEvent(TIMETABLE_PAGE));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state; the refresh that follows covers updates missed while paused.
        EventBus.getDefault().register(this);
        setActiveIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread because of the method name; isAdded skips the work
     * once the fragment is detached from its activity.
     */
    public void onEventMainThread(UpdateUIEvent event) {
        if(isAdded()){
            setActiveIndicator();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();
        Bundle args = this.getArguments();
        // This expects arguments set by the three-argument constructor or by setArguments, since
        // getArguments is null otherwise.
        tabIndex = args.getInt(KEY_TAB_INDEX);
        tabs  = args.getIntArray(KEY_ICONS);
    }

    /**
     * Restyles every tab at once. All indicators get the active color, but only the selected one
     * is visible. All icons get a faded tint before the selected icon gets the active color. All
     * tab lines get the short height before the selected line gets the tall one.
     */
    public void setActiveIndicator() {

        int activeColor = this.getColor(37, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
        int passiveColor = this.getColor(50, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
        // The passive icon color is the active color with its alpha halved by integer division:
        // alpha 255 becomes 127, while red, green and blue stay the same.
        int passiveColorIcons = Color.argb((Color.alpha(activeColor) / 2), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));

        float passivemagin = getResources().getDimension(R.dimen.tabselectorheightunselected);
        float activemagin = getResources().getDimension(R.dimen.tabselectorheightselected);

        if( indicators != null && indicators.size() > 0 )
        {
            for( ImageView iv : indicators )
                iv.setVisibility(View.INVISIBLE);

            for( ImageView iv : indicators )
                iv.setColorFilter(activeColor);

            // tabIndex must be below the list size here, or get throws IndexOutOfBoundsException.
            indicators.get(tabIndex).setVisibility(View.VISIBLE);
        }

        if( buttons != null && buttons.size() > 0 )
        {
            for( ImageView iv : buttons )
                iv.setColorFilter(passiveColorIcons, PorterDuff.Mode.SRC_IN);

            for( ImageView iv : buttons )
                BrandHelper.BrandDrawable(iv.getBackground(), passiveColor);

            // setColorFilter without a mode uses SRC_ATOP and replaces the SRC_IN filter set
            // above, for this one button only.
            buttons.get(tabIndex).setColorFilter(activeColor);
        }

        if( tablines != null && tablines.size() > 0 )
        {

            for( View iv : tablines ){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                // The height is written into the existing params object; no layout is requested
                // here, so the change shows on the next layout pass.
                params.height = (int) passivemagin;
                iv.setBackgroundColor(activeColor);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tablines.get(tabIndex).getLayoutParams();
            params.height = (int)activemagin;
        }

        if( buttons != null && buttons.size() > 0 && layouts != null && layouts.size() > 0 )
        {

            // The loop runs over the icons array, so tabs.length must not exceed the sizes of
            // buttons and layouts; -1 hides the whole tab layout, and any other value becomes the
            // button image.
            for( int i = 0; i < tabs.length; i++ )
            {
                if(tabs[i] != -1)
                {
                    buttons.get(i).setImageResource(tabs[i]);
                }
                else
                {
                    layouts.get(i).setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Does the same restyling but deferred: the body runs from the root view's message queue, and
     * color filters are posted again for each view, so they apply after this pass.
     */
    public void setActiveIndicator21(){

        View view = this.getView();

        // With no view yet, or after it is destroyed, the call does nothing.
        if( view != null )
        {
            view.post(new Runnable() {

                @Override
                public void run() {

                    final int activeColor  = HomeScreenFragment.this.getColor(37, IXFragmentCallbacks.EColoring.NORMAL);
                    final int passiveColor = HomeScreenFragment.this.getColor(50, IXFragmentCallbacks.EColoring.NORMAL);
                    int passiveColorIcons = Color.argb((Color.alpha(activeColor) / 2), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));

                    final float passivemagin = getResources().getDimension(R.dimen.tabselectorheightunselected);
                    final float activemagin = getResources().getDimension(R.dimen.tabselectorheightselected);

                    if( HomeScreenFragment.this.indicators != null && HomeScreenFragment.this.indicators.size() > 0 )
                    {
                        for( ImageView iv : HomeScreenFragment.this.indicators )
                            iv.setVisibility(View.INVISIBLE);

                        for( ImageView iv : HomeScreenFragment.this.indicators ){
                            iv.post(new Runnable() {
                                @Override
                                public void run() {
                                    iv.setColorFilter(activeColor);

                                }
                            });
                        }

                        HomeScreenFragment.this.indicators.get(tabIndex).setVisibility(View.VISIBLE);
                    }

                    if( HomeScreenFragment.this.buttons != null && HomeScreenFragment.this.buttons.size() > 0 )
                    {
                        for( ImageView iv : HomeScreenFragment.this.buttons )
                            iv.setColorFilter(passiveColorIcons, PorterDuff.Mode.SRC_IN);

                        for( ImageView iv : HomeScreenFragment.this.buttons )
                            BrandHelper.BrandDrawable(iv.getBackground(), passiveColor);

                    }

                    if( tablines != null && tablines.size() > 0 )
                    {


                        for( View iv : tablines ){
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                            params.height = (int) passivemagin;
                            // Unlike setActiveIndicator, this requests layout, so the new heights
                            // apply without waiting for another change.
                            iv.requestLayout();
                            iv.setBackgroundColor(activeColor);
                        }

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tablines.get(tabIndex).getLayoutParams();
                        params.height = (int)activemagin;
                        tablines.get(tabIndex).requestLayout();
                    }

                    if( buttons != null && buttons.size() > 0 && layouts != null && layouts.size() > 0 )
                    {

                        for( int i = 0; i < tabs.length; i++ )
                        {
                            if( tabs[i] != -1 )
                            {
                                buttons.get(i).setImageResource(tabs[i]);

                                final ImageView view = buttons.get(i);
                                // The selected tab gets the active color and the others get the
                                // half-alpha color; with tabIndex 1, button 1 gets activeColor.
                                // This post runs later, so it replaces the SRC_IN tint set above.
                                final int color = (i == tabIndex ? activeColor : passiveColorIcons);
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setColorFilter(color);
                                    }
                                });

                            }
                            else
                            {
                                layouts.get(i).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

        }
    }
}
