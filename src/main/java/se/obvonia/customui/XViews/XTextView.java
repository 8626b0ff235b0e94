/*
 * Recolors a text view's text and, when a background index is given, its background tint from a
 * region. Color indexes are read from layout attributes at construction. The region comes from the
 * activity intent, from setRegion, or from EventBus events received while the window is visible.
 * Each of these paths ends in setColors. drawableStateChanged reapplies the stored background tint
 * list after every drawable state change.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XTextView extends AppCompatTextView {

	/**
	 * Five slots in attrIdxs order; slot 4 is the background color index and -1 there means no
	 * background tint.
	 */
	private int[] colorIndexes;
	private Region region;
	/**
	 * Kept so drawableStateChanged can reapply it; stays null until setColors runs with a
	 * background index.
	 */
	private ColorStateList backGroundTintList;

	public XTextView(final Context context) {
		super(context);
		init(context, null);
	}

	public XTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public XTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}


	// styleable indexes of the color attributes
	int[] attrIdxs = new int[]{2, 1, 4, 3, 0};

	private void init(final Context context, final AttributeSet attrs) {
		// Loaded before the region lookup, since setColors does nothing while colorIndexes is
		// null.
		colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XTextView, attrIdxs, (3));

		findRegionAndSetColors(context);

	}

	/**
	 * Only one ContextWrapper level is unwrapped; without an Activity the region and colors stay
	 * as they were.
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
			// A missing "key_region" extra yields null, and the lookups below run with that null
			// region.
			region = (Region) activity.getIntent().getSerializableExtra("key_region");

			setColors();
		}
	}

	private void setColors() {
		if (colorIndexes != null) {

			// background colors
			if (colorIndexes[4] != -1) {
				final int baseColor = RegionColorExtractor.getColor(region, colorIndexes[4]);
				// Disabled, pressed and focused colors are all derived from baseColor, which is
				// also the default state.
				backGroundTintList = BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(baseColor), //
						RegionColorExtractor.getPressedColor(baseColor), // 
						RegionColorExtractor.getFocusedColor(baseColor), //
						baseColor);
				BrandHelper.tintBackground(this, backGroundTintList);
			}

			// set text color
			setTextColor(RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes)));


		}
	}

	/**
	 * Delivered on the main thread by EventBus; the region is replaced by the fetched one with the
	 * same regionId, and the handler is skipped while no region is known.
	 */
	public void onEventMainThread(NewRegionsFetchedEvent event) {
		if (region != null) {
			region = ActivityX.findRegion(event.regions, region.regionId);
			onNewRegion();
		}
	}

	/**
	 * A region set here lasts only until the window becomes visible again and the intent lookup
	 * finds an activity, which overwrites it.
	 */
	public void setRegion(final Region region) {
		this.region = region;
		onNewRegion();

	}

	public void onEventMainThread(UpdateUIEvent event) {
		// The event's region is taken as it is, even when null.
		region = event.region;
		onNewRegion();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Runs on every drawable state change; the list is null when no background index was ever
		// applied.
		BrandHelper.tintBackground(this, backGroundTintList);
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
				// EventBusException from registering an already registered view is ignored, so
				// repeated VISIBLE calls are harmless.
				EventBus.getDefault().register(this);
			} catch (EventBusException e) {
			}
		} else {
			// Any state other than VISIBLE unregisters, so events only reach a visible view.
			EventBus.getDefault().unregister(this);
		}
	}



}
