/*
 * Shows a region's tickets that are no longer active, newest first by creation time, with a buy
 * row at the end when the region allows purchases. The lists come from the hosting
 * TicketListActivity or the public setAdapter overload. After the first build, onCreateView caps
 * the stored own expired tickets at MAX_EXPIRED_TICKETS and deletes the surplus on a worker
 * through the inherited helpers.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.patternticket.Adapters.RemovableTicketRecyclerAdapter;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketRecyclerRow;

public class OldTicketListFragment extends TicketFragmentBase {
	public static final String TAG = "OldTicketListFragmentTag";
	/**
	 * Number of own expired, unshared tickets kept; older ones beyond this count are deleted.
	 */
	private static final int MAX_EXPIRED_TICKETS = 30;
	protected @BindView(R.id.recyclerView)   RecyclerView recyclerView;
	private List<Region> regions;
	private List<PatternTicketPreview> previews;
	private List<SharedTicketPatternTicketPreview> sharedPreviews;
	private int regionID;

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof TicketListActivity) {
			TicketListActivity ticketListActivity = (TicketListActivity)activity;
			regions = ticketListActivity.regions;
			previews = ticketListActivity.previews;
			sharedPreviews = ticketListActivity.sharedTicketPreviews;
		}
	}

	public OldTicketListFragment() {
		super(1);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.card_recycler_layout, container, false);
		ButterKnife.bind(this, view);
		regionID = getArguments().getInt("key_region_id");
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		if (previews != null && sharedPreviews != null && regions != null) {
			setAdapter();
			// Runs after the rows are built, so tickets chosen for deletion are still shown in
			// this first row set.
			cleanExpiredAndCapTicketList(previews);
		}
		return view;
	}

	/**
	 * Collects own previews that are neither active nor shared, orders them descending by natural
	 * order, and trims from the end. Example: with 35 such tickets, the last 5 after the reversal
	 * are queued for deletion and 30 remain.
	 */
	private void cleanExpiredAndCapTicketList(List<PatternTicketPreview> previews) {
		List<PatternTicketPreview> newPreviewList = new ArrayList<>();
		List<PatternTicketPreview> deletePreviewList = new ArrayList<>();
		for (PatternTicketPreview ticket : previews) {
			if (!ticket.isActiveTicket() && !ticket.isShared) {
				newPreviewList.add(ticket);
			}
		}
		Collections.sort(newPreviewList);
		Collections.reverse(newPreviewList);
		int lastPos;
		while (newPreviewList.size() > MAX_EXPIRED_TICKETS) {
			lastPos = newPreviewList.size() - 1;
			deletePreviewList.add(newPreviewList.get(lastPos));
			newPreviewList.remove(lastPos);
		}

		// Nothing is started when the count is at or below the cap.
		if (!deletePreviewList.isEmpty()) {
			startThreadAndWithRunnable(new Runnable() {
				@Override public void run() {
					// Each surplus ticket goes through the inherited delete, one after another on
					// the started runnable.
					for (PatternTicketPreview ticketPreview : deletePreviewList) {
							delete(ticketPreview);
					}
				}
			}, false);
		}
	}

	public void setAdapter(List<Region> regions, List<PatternTicketPreview> previews, List<SharedTicketPatternTicketPreview> sharedPreviews) {
		this.regions = regions;
		this.previews = previews;
		this.sharedPreviews = sharedPreviews;
		setAdapter();
	}

	private void setAdapter() {
		ArrayList<TicketRecyclerRow> rows = new ArrayList<>();
		// Every non-active own preview becomes a row, including ones marked isShared, unlike the
		// trimming step, which skips those.
		for (PatternTicketPreview ticketPreview : previews) {
			if (!ticketPreview.isActiveTicket()) {
				rows.add(new TicketRecyclerRow(2, ticketPreview));
			}
		}
		// Own previews open with their own region, shared previews go to onActionLock, and
		// deletion goes to the inherited removeTicket.
		RemovableTicketRecyclerAdapter.IOnAction onAction = new RemovableTicketRecyclerAdapter.IOnAction() {
			@Override
			public void onUse(Object data) {
				if (callback != null) {
					if (data instanceof PatternTicketPreview) {
						PatternTicketPreview patternTicketPreview = (PatternTicketPreview)data;
						callback.onActionUse(patternTicketPreview, ActivityX.findRegion(regions, patternTicketPreview.region));
					} else if (data instanceof SharedTicketPatternTicketPreview) {
						SharedTicketPatternTicketPreview sharedTicketPatternTicketPreview = (SharedTicketPatternTicketPreview)data;
						callback.onActionLock(sharedTicketPatternTicketPreview);
					}
				}
			}
			@Override
			public void onBuy() {
				if (callback != null) {
					callback.onActionBuy();
				}
			}

			@Override
			public void onDelete(PatternTicketPreview ticketPreview) {
				removeTicket(ticketPreview);
			}
		};
		if (sharedPreviews != null) {
			for (SharedTicketPatternTicketPreview sharedTicketPatternTicketPreview : sharedPreviews) {
				if (!sharedTicketPatternTicketPreview.preview.isActiveTicket()) {
					rows.add(new TicketRecyclerRow(3, sharedTicketPatternTicketPreview));
				}
			}
		}
		// Sorted before the buy row is appended, so that row always stays last.
		Collections.sort(rows, new OldTicketComperator());
		Region region = ActivityX.findRegion(regions, regionID);
		if (ActivityX.regionCanBuy(region.features)) {
			// The message is shown only when the list has no ticket rows; otherwise the buy row
			// gets null.
			rows.add(new TicketRecyclerRow(0, (rows.size() > 0 ? null : getString(R.string.tr_16_558))));
		}
		RemovableTicketRecyclerAdapter adapter = (RemovableTicketRecyclerAdapter)recyclerView.getAdapter();
		// Later rebuilds keep the first adapter's region and listener and only swap in the new
		// rows.
		if (adapter == null) {
			adapter = new RemovableTicketRecyclerAdapter(rows, region, onAction);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.setData(rows);
			adapter.notifyDataSetChanged();
		}
	}

	public class OldTicketComperator implements Comparator<TicketRecyclerRow> {
		@Override
		public int compare(TicketRecyclerRow ticketRecyclerRow1, TicketRecyclerRow ticketRecyclerRow2) {
			PatternTicketPreview ticketPreview1 = null, ticketPreview2 = null;
			if (ticketRecyclerRow1.data instanceof PatternTicketPreview) {
				ticketPreview1 = (PatternTicketPreview)ticketRecyclerRow1.data;
			}
			if (ticketRecyclerRow1.data instanceof SharedTicketPatternTicketPreview) {
				ticketPreview1 = ((SharedTicketPatternTicketPreview)ticketRecyclerRow1.data).preview;
			}
			if (ticketRecyclerRow2.data instanceof PatternTicketPreview) {
				ticketPreview2 = (PatternTicketPreview)ticketRecyclerRow2.data;
			}
			if (ticketRecyclerRow2.data instanceof SharedTicketPatternTicketPreview) {
				ticketPreview2 = ((SharedTicketPatternTicketPreview)ticketRecyclerRow2.data).preview;
			}
			if (ticketPreview1 != null && ticketPreview2 != null) {
				// Arguments are swapped so larger ctime sorts first; with ctimes 100 and 200,
				// compare returns 1 and the 200 row comes before the 100 row.
				return Long.compare(ticketPreview2.ctime, ticketPreview1.ctime);
			}
			// Rows without a preview compare as equal.
			return 0;
		}
	}
}
