/*
 * Fills a plain View's background with a color chosen for a region. A single color index is read
 * from layout attributes at construction. The region comes from the activity intent at
 * construction and each time the window becomes visible, and EventBus events replace it while the
 * view is registered.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XView extends View {


	/**
	 * One slot, the background color index read through attrIdxs.
	 */
	private int[] colorIndexes;
	private Region region;

	public XView(final Context context) {
		super(context);
		init(context, null);
	}

	public XView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public XView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	// styleable index of the background color attribute
	int[] attrIdxs = new int[]{0};

	private void init(final Context context, final AttributeSet attrs) {
		// Loaded before the region lookup, since setColors skips all work while colorIndexes is
		// null.
		colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XView, attrIdxs, (36));

		findRegionAndSetColors(context);

	}

	/**
	 * Only one ContextWrapper level is unwrapped; without an Activity the region and background
	 * stay as they were.
	 */
	private void findRegionAndSetColors(final Context context) {
		Activity activity = null;
		if (context instanceof Activity) {
			activity = (Activity) context;
		} else if (context instanceof ContextWrapper) {
			final Context baseContext = ((ContextWrapper) context).getBaseContext();
			if (baseContext instanceof Activity) {
				activity = (Activity) baseContext;
			}
		}
		if (activity != null) {
			// null when the intent has no "key_region" extra, and the lookup then uses that null
			// region.
			region = (Region) activity.getIntent().getSerializableExtra("key_region");

			setColors();
		}
	}

	private void setColors() {
		if (colorIndexes != null) {

			// background colors

			final int baseColor = RegionColorExtractor.getColor(region, colorIndexes[0]);
			setBackgroundColor(baseColor);

		}
	}

	/**
	 * Delivered on the main thread by EventBus; replaces the region with the fetched one of the
	 * same regionId, and is skipped while no region is known.
	 */
	public void onEventMainThread(NewRegionsFetchedEvent event) {
		if (region != null) {
			region = ActivityX.findRegion(event.regions, region.regionId);
			onNewRegion();
		}
	}

	public void onEventMainThread(UpdateUIEvent event) {
		// The event's region is used even when it is null.
		region = event.region;
		onNewRegion();
	}

	private void onNewRegion() {
		setColors();
		// invalidate schedules a redraw with the new background.
		invalidate();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			findRegionAndSetColors(getContext());
			try {
				// An EventBusException from registering twice is swallowed, so repeated VISIBLE
				// calls do not fail.
				EventBus.getDefault().register(this);
			} catch (EventBusException e) {
			}
		} else {
			// Any non-VISIBLE value unregisters; the next VISIBLE call rereads the intent before
			// registering again.
			EventBus.getDefault().unregister(this);
		}
	}



}
