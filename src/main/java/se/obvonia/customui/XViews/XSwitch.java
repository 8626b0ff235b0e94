/*
 * Tints a SwitchCompat's track, thumb and text with colors looked up for a region. The
 * constructors read color indexes from layout attributes once. The region comes from the hosting
 * activity's intent under "key_region", both at construction and each time the window becomes
 * visible. While the window is visible, the view listens on the default EventBus, and both event
 * handlers replace the region and rerun setColors.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XSwitch extends SwitchCompat {

	/**
	 * Color indexes in the order given by attrIdxs, with -1 meaning no value; slots 1 and 2 get
	 * default indexes that later calls keep using.
	 */
	private int[] colorIndexes;
	private Region region;

	public XSwitch(final Context context) {
		super(context);
		init(context, null);
	}

	public XSwitch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public XSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	// styleable indexes of the color attributes
	int[] attrIdxs = {1, 0, 2};

	private void init(final Context context, final AttributeSet attrs) {
		// Field initializers such as attrIdxs run before the constructor body after super, so the
		// array is ready here; the indexes must be loaded before the region lookup because
		// setColors skips all work while colorIndexes is null.
		colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XSwitch, attrIdxs, (66));

		if (colorIndexes[1] == -1) {
			colorIndexes[1] = 64;
		}

		findRegionAndSetColors(context);
	}

	/**
	 * Unwraps at most one ContextWrapper level; if no Activity is reached, neither the region nor
	 * any color is changed.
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
			// getSerializableExtra returns null when the extra is missing, so the color lookups
			// then run with a null region.
			region = (Region) activity.getIntent().getSerializableExtra("key_region");

			setColors();
		}
	}

	private void setColors() {
		if (colorIndexes != null) {
			// Track and thumb use the same on/off colors, but each call to
			// createOnOffColorStateList builds its own list.
			int[] colors = RegionColorExtractor.resolveOnOffColors(region, colorIndexes);

			setTrackTintList(RegionColorExtractor.createOnOffColorStateList(colors));
			setThumbTintList(RegionColorExtractor.createOnOffColorStateList(colors));

			int selCol = colorIndexes[2];
			// fall back to the default color index if none was given
			if (selCol == -1) {
				selCol = 3;
			}
			// Writing the fallback back means the -1 check only fires on the first call.
			colorIndexes[2] = selCol;
			selCol = RegionColorExtractor.getColor(region, selCol);
			// Only the disabled state gets a derived color; the other three slots all get selCol,
			// so the text looks the same unless the switch is disabled.
			final ColorStateList colorStateList = BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(selCol), //
					selCol, selCol, selCol);

			setTextColor(colorStateList);

		}
	}


	/**
	 * EventBus delivers onEventMainThread methods on the main thread; the region is swapped for
	 * the fetched one with the same regionId, and nothing happens while no region is known.
	 */
	public void onEventMainThread(NewRegionsFetchedEvent event) {
		if (region != null) {
			region = ActivityX.findRegion(event.regions, region.regionId);
			onNewRegion();
		}
	}

	public void onEventMainThread(UpdateUIEvent event) {
		// Takes the event's region as it is, even when it is null.
		region = event.region;
		onNewRegion();
	}

	private void onNewRegion() {
		setColors();
		invalidate();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			findRegionAndSetColors(getContext());
			try {
				// register throws EventBusException when this view is already registered, so the
				// empty catch lets repeated VISIBLE calls pass.
				EventBus.getDefault().register(this);
			} catch (EventBusException e) {
			}
		} else {
			// INVISIBLE and GONE both unregister, so no events arrive while hidden; the next
			// VISIBLE call reads the intent again before registering.
			EventBus.getDefault().unregister(this);
		}
	}



}
