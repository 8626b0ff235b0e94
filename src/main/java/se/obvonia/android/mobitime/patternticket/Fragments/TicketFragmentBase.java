/*
 * Shared base for the ticket-list fragments. It draws a two-tab selector (active and inactive
 * tickets), highlights the tab given at construction, passes tab clicks to an IOnPageChange host,
 * and deletes pattern tickets. Ticket lists are copied from a TicketListActivity host in onAttach.
 * Page and action callbacks are resolved from the host or the parent fragment in
 * onHandleFragmentAttatch. The tab styling is reapplied on every resume and on each UpdateUIEvent
 * received while the fragment is registered with EventBus.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindViews;

import de.greenrobot.event.EventBus;

import java.util.List;

import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;

public class TicketFragmentBase extends XFragment{

	/**
	 * Page indexes passed to onShowPage; they also match positions 0 and 1 in each bound view
	 * list.
	 */
	public static final int PAGE_ACTIVE = 0;
	public static final int PAGE_INACTIVE = 1;
	/**
	 * Set only when the host is a TicketListActivity; otherwise it stays null, and getValidCount
	 * then returns zeros.
	 */
	private List<PatternTicketPreview> previews;
    private List<SharedTicketPatternTicketPreview> sharedPreviews;
    private List<Region> regions;
    private IOnPageChange onPageChange;

	/**
	 * Each bound list holds the active tab's view at index 0 and the inactive tab's view at index
	 * 1, and setActiveTab indexes them by tabIndex.
	 */
	@BindViews({R.id.layout_active_tickets, R.id.layout_inactive_tickets})
	protected List<View> tabs;

	@BindViews({R.id.imgIndicatorLineActive, R.id.imgIndicatorLineInactive})
	protected List<View> tabslines;

	@BindViews({R.id.btnActive, R.id.btnInActive})
	protected List<TextView> texts;

	@BindViews({R.id.imgIndicatorActive, R.id.imgIndicatorInActive})
	protected List<ImageView> indicators;

	protected IOnAction callback;

	/**
	 * Tab that setActiveTab highlights; it must be PAGE_ACTIVE or PAGE_INACTIVE, because the bound
	 * lists hold only two entries.
	 */
	private int tabIndex;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Lists are taken only from a TicketListActivity host, and the fields then refer to the
		// same list objects as the activity's fields.
		if(activity instanceof TicketListActivity) {
			TicketListActivity a = (TicketListActivity) activity;
			regions = a.regions;
            previews = a.previews;
            sharedPreviews = a.sharedTicketPreviews;
		}
	}
	public TicketFragmentBase(int index) {
		super();
		tabIndex =index;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The registration is undone in onPause, so UpdateUIEvent reaches the fragment only while
		// it is resumed.
		EventBus.getDefault().register(this);
		setActiveTab();
	}

	@Override
	public void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread. The isAdded check keeps setActiveTab, which reads
	 * resources, from running on a detached fragment.
	 */
	public void onEventMainThread(UpdateUIEvent event)
	{
		if(isAdded())
			setActiveTab();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Host references are dropped on detach; the tab click handlers null-check onPageChange,
		// so late clicks do nothing.
		this.callback = null;
		this.onPageChange = null;
	}

	@Override
	protected void onHandleFragmentAttatch(Context a) {
		super.onHandleFragmentAttatch(a);

		// The context is tried first, then the parent fragment. A null parent leaves the field
		// null, and a parent of the wrong type is logged and leaves the field unchanged.
		try {
			this.onPageChange = (IOnPageChange) a;
		} catch (ClassCastException e) {
			try {
				this.onPageChange = (IOnPageChange) this.getParentFragment();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			// Try catch statements because of the two ways of handling the actions.
			// Fragment & Activity
			this.callback = (IOnAction) a;
		} catch (ClassCastException e) {
			try {
				this.callback = (IOnAction) this.getParentFragment();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Resets every tab to the unselected look, then styles only tabIndex. For example, with
	 * tabIndex 1 the inactive indicator becomes visible and tinted, its label turns bold and its
	 * line gets the selected height, while tab 0 stays unselected.
	 */
	private void setActiveTab()
	{
		// setup all the depending screen elements
		for (ImageView i : indicators)
			i.setVisibility(View.INVISIBLE);

		int mainColor = getColor(23, IXFragmentCallbacks.EColoring.NORMAL);

		for(TextView t : texts)
			t.getPaint().setFakeBoldText(false);

		float unselectedSize =  getResources().getDimension(R.dimen.tabselectorheightunselected);
		float selectedSize =  getResources().getDimension(R.dimen.tabselectorheightselected);


		// Heights are written into each line's existing RelativeLayout params, so these views must
		// sit inside a RelativeLayout or the cast fails.
		for(View l : tabslines) {
			RelativeLayout.LayoutParams b = (RelativeLayout.LayoutParams)l.getLayoutParams();
			b.height = (int)unselectedSize;
			l.setBackgroundColor(mainColor);
		}

		indicators.get(tabIndex).setVisibility(View.VISIBLE);
		indicators.get(tabIndex).setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
		texts.get(tabIndex).getPaint().setFakeBoldText(true);
		RelativeLayout.LayoutParams b = (RelativeLayout.LayoutParams)tabslines.get(tabIndex).getLayoutParams();
		b.height = (int)selectedSize;

		// The listeners are replaced on every call, so repeated resumes and events do not stack
		// handlers.
		View activePageButton = tabs.get(0);
		View inActivePageButton = tabs.get(1);
		
		activePageButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				if(onPageChange != null)
					onPageChange.onShowPage(PAGE_ACTIVE);
			}
		});
		
		inActivePageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onPageChange != null)
					onPageChange.onShowPage(PAGE_INACTIVE);
			}
		});
	}

	public interface IOnPageChange
	{
		void onShowPage(int index);
	}

	public interface IOnAction
	{
		void onActionUse(PatternTicketPreview preview, Region region);
		void onActionLock(SharedTicketPatternTicketPreview preview);
		void onActionBuy();
	}

	/**
	 * Returns {valid, incomplete} counts. A preview that is valid is counted only in slot 0, even
	 * if it is also incomplete, and a null list yields {0, 0}.
	 */
	public int[] getValidCount()
	{
		int[] a = new int[2];

        if(previews != null)
            for (PatternTicketPreview preview : previews) {
                if (preview.isValid())
                    a[0]++;
                else if (preview.isIncomplete())
                    a[1]++;
            }

		return a;
	}

	/**
	 * Incomplete tickets get a confirmation dialog and are deleted only from its positive button.
	 * Tickets that are neither valid nor incomplete are deleted at once. Any exception raised here
	 * is shown as an error message.
	 */
	protected void removeTicket(final PatternTicketPreview pt)
	{

		try {
			if(pt.isValid() || pt.isIncomplete())
			{
				// If the ticket is incomplete, ask for confirmation before deleting
				if (pt.isIncomplete() && isAdded()) {

					// The dialog uses the dialog theme of the current region.
					ContextThemeWrapper ctw = new ContextThemeWrapper(CompatHelper.getContext(this), ActivityX.getDialogThemeID(getRegionID()));
					AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
					builder.setTitle(getString(R.string.tr_0_8));
					builder.setMessage(getString(R.string.tr_16_453));

					builder.setPositiveButton(getString(R.string.tr_0_2),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
												    int which) {
									delete(pt);
								}
							});

					builder.setNegativeButton(getString(R.string.tr_0_3),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
												    int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
					// The buttons are fetched after show, because AlertDialog creates them only
					// then.
					Button positiveBut = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					Button negativeBut = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					RunSafe.setDebugContentDescription(R.string.runsafe_yes,positiveBut);
					RunSafe.setDebugContentDescription(R.string.runsafe_no,negativeBut);
				}
			}
			else
			{
				delete(pt);
			}

		} catch (Exception e) {
			showMessage(DialogMessages.getErrorMessage(e), true);
		}
	}

	/**
	 * Removes the ticket from the local list first, then calls TicketActivity.removeTicket. A
	 * failure in either step is reported through showMessage instead of propagating.
	 */
	protected void delete(PatternTicketPreview pt)
	{
		try
		{
			previews.remove(pt);
            TicketActivity.removeTicket(pt);
		}
		catch (Exception e)
		{
			showMessage(DialogMessages.getErrorMessage(e), true);
		}

	}
}
