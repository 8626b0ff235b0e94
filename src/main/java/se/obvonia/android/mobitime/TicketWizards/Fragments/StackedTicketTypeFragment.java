/*
 * Shows the children of a TicketType as an expandable stack of cards; expanding a card chooses it
 * and reports its index and selections to the host ITicketWizardListener. setTicketType may run
 * before or after the view exists: it always stores its data, and onCreateView calls it again, so
 * the card adapter is built only once the fragment is added and its view exists. The chosen index
 * is written back into the fragment arguments under "key_index", which setTicketType reads to
 * reopen the same card without animation. Animation callbacks from the card adapter fade a
 * gradient and rescale the cards, and a back press clicks the last chosen card again.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Arrays;
import java.util.List;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Adapters.CustomUpDownStackAnimatorAdapter;
import se.obvonia.android.mobitime.TicketWizards.Adapters.TicketTypeStackAdapter;
import se.obvonia.android.mobitime.TicketWizards.Interfaces.ITicketWizardListener;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketTypeSelection;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.cardstackview.CustomCardStackView;
import se.obvonia.customui.cardstackview.CustomStackAdapter;

public class StackedTicketTypeFragment extends XFragment implements CustomCardStackView.ItemExpendListener, TicketTypeStackAdapter.OnAnimationListener {


    public static final String TAG = "StackedTicketTypeFragment";
    public ITicketWizardListener ticketTypeListener;
    /**
     * Animator adapter that drives the stack's expand and collapse motion; it is separate from the
     * TicketTypeStackAdapter returned by stackView.getAdapter().
     */
    private CustomUpDownStackAnimatorAdapter adapter;
    private View rootView;
    private TicketType ticketType;
    @BindView(R.id.stackview_main)
    protected CustomCardStackView stackView;

    @BindView(R.id.swipe_refresh)
    public SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.container)
    protected RelativeLayout container;

    @BindView(R.id.gradient)
    protected View gradient;

    @BindView(R.id.dummy)
    protected View dummy;

    /**
     * Last expanded card position; it is read from the arguments in setTicketType and updated only
     * when a card expands.
     */
    private int selectedIndex;
    private List<List<TicketTypeSelection>> allSelections;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // The host must implement ITicketWizardListener, otherwise this cast throws
        // ClassCastException during attach.
        this.ticketTypeListener = (ITicketWizardListener) context;
    }

    public void onEventMainThread(OnLanguageChangeEvent event) {
        // Redraws the whole view when a language-change event is delivered, so any text shown
        // again is drawn afresh.
        rootView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stack_layout, container, false);
        ButterKnife.bind(this, rootView);
        setHasOptionsMenu(true);
        adapter = new CustomUpDownStackAnimatorAdapter(stackView);
        stackView.setAnimatorAdapter(adapter);
        stackView.setItemExpendListener(this);
        // The view stays hidden until the posted setup in setTicketType has installed the card
        // adapter, so an empty stack is never shown.
        rootView.setVisibility(View.INVISIBLE);
        setTicketType(ticketType, allSelections);
        // Reporting that the child can always scroll up stops SwipeRefreshLayout from taking
        // downward drags as a pull-to-refresh, which leaves them to the card stack.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return true;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The host's refresh is passed to Async.startWithRunnable instead of running
                // inline inside the refresh callback.
                Async.startWithRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ticketTypeListener.onRefresh();
                    }
                });
            }
        });
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.information,menu);
        final MenuItem item = menu.findItem(R.id.menu_help);
        ActivityX.brandMenuItem(item, TicketWizardActivity.getHeaderTextColor(getRegion()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_help) {
            // This cast assumes setTicketType has already installed a TicketTypeStackAdapter; help
            // then asks that adapter to show its information.
            TicketTypeStackAdapter adapter = (TicketTypeStackAdapter) stackView.getAdapter();
            adapter.onShowInformationClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setTicketType(final TicketType ticketType, final List<List<TicketTypeSelection>> allSelections) {
        this.allSelections = allSelections;
        this.ticketType = ticketType;
        // getInt returns 0 when "key_index" is absent, so with no stored index the first card is
        // opened.
        selectedIndex = getArguments().getInt("key_index");
        // Before the fragment is added, the data is only stored; onCreateView repeats this call
        // once the view exists.
        if(ticketType != null && isAdded())
        {
            // Posting defers setup until the root view has been attached and laid out, so the
            // stack has a size when cards are added.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    rootView.setVisibility(View.VISIBLE);
                    int imageSize = DrawUtils.getImageSize(120);
                    TicketTypeStackAdapter adapter = new TicketTypeStackAdapter(rootView.getContext(), stackView, getRegion(), imageSize, null, ticketTypeListener, StackedTicketTypeFragment.this, allSelections);
                    adapter.updateData(Arrays.asList(ticketType.childs));
                    stackView.setAdapter(adapter);
                    try {
                        // The second post waits until the stack has taken the new adapter.
                        // Durations are switched off so the stored card opens instantly, then
                        // switched back on so later taps animate.
                        stackView.post(new Runnable() {
                            @Override
                            public void run() {
                                StackedTicketTypeFragment.this.adapter.setNoDuration(true);
                                StackedTicketTypeFragment.this.adapter.setExpanded(false);
                                stackView.setSelectPosition(selectedIndex);
                                stackView.performItemClick(selectedIndex);
                                StackedTicketTypeFragment.this.adapter.setNoDuration(false);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    @Override
    public void onItemExpend(boolean expand) {
        TicketTypeStackAdapter adapter = (TicketTypeStackAdapter) stackView.getAdapter();
        // On expand, the position is also written into the arguments so a later setTicketType
        // reopens this card.
        if (expand) {
            this.selectedIndex = stackView.getSelectPosition();
            getArguments().putInt("key_index", selectedIndex);
            List<TicketTypeSelection> selections = adapter.getSelectionsFor(this.selectedIndex);
            ticketTypeListener.setSelections(this.selectedIndex, selections);
        } else {
            // On collapse, the adapter resets its selections and the host is told -1 with null
            // selections, meaning no card is chosen; selectedIndex keeps its last value.
            adapter.onSelectionReset(-1);
            ticketTypeListener.setSelections(-1, null);
        }
    }

    //fade the gradient on the animation
    @Override
    public void onPostAnimationEnd(CustomCardStackView.ViewHolder viewHolder, boolean expand) {
        LogUtils.d("Test", "AnimationEnd + " + Boolean.toString(expand));
        // After an expand, the gradient fades in from transparent over 200 ms while the cards
        // shrink and lose their top shadows.
        if (expand) {
            gradient.setAlpha(0f);
            gradient.animate().alpha(1f).setDuration(200).start();
            gradient.setVisibility(View.VISIBLE);
            CustomStackAdapter adapter = stackView.getAdapter();
            if (adapter instanceof TicketTypeStackAdapter) {
                TicketTypeStackAdapter stackAdapter = (TicketTypeStackAdapter) adapter;
                stackAdapter.scaleDownItems();
                stackAdapter.removeTopShadows();
            }
        }
    }

    @Override
    public void onPreAnimationExpand(CustomCardStackView.ViewHolder viewHolder, boolean expand) {
        LogUtils.d("Test", "AnimationStart + " + Boolean.toString(expand));
        // Before a collapse starts, the gradient is hidden and the cards regain their size and top
        // shadows, undoing what onPostAnimationEnd did after the expand.
        if (!expand) {
            gradient.setVisibility(View.GONE);
            CustomStackAdapter adapter = stackView.getAdapter();
            if (adapter instanceof TicketTypeStackAdapter) {
                TicketTypeStackAdapter stackAdapter = (TicketTypeStackAdapter) adapter;
                stackAdapter.scaleUpItems();
                stackAdapter.addTopShadows();
            }

        }
    }

    /**
     * Back pressed in the activity
     */
    @Override
    public boolean onBackPressed()
    {
        // Clicks the last chosen card again and consumes the back press; it returns false, so the
        // activity handles back itself, only when the index is -1 or no view is bound.
        if (selectedIndex != -1 && stackView != null)
        {
            stackView.performItemClick(selectedIndex);
            return true;
        }

        return false;
    }
}
