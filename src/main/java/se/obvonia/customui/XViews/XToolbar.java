/*
 * Colors a toolbar's background, title, subtitle, navigation icon and overflow icon from a region.
 * The constructors load two color indexes from layout attributes. The region is then read from the
 * activity intent at construction and each time the window becomes visible, and EventBus events
 * replace it while the window is visible. setColors brands whichever icons are already set, and
 * the overridden icon setters brand icons that arrive later.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XToolbar extends Toolbar {

	/**
	 * Slot 0 is the background color index and slot 1 the index for text and icons; -1 means no
	 * value.
	 */
	private int[] colorIndexes;
	private Region region;

	public XToolbar(final Context context) {
		super(context);
		init(context, null);
	}

	public XToolbar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public XToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	// styleable indexes of the color attributes
	int[] attrIdxs = new int[]{0, 1};

	private void init(final Context context, final AttributeSet attrs) {
		// Indexes are read before the region lookup, because setColors does nothing while
		// colorIndexes is null.
		colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XToolbar, attrIdxs, (22));

		findRegionAndSetColors(context);

	}

	/**
	 * Unwraps only one ContextWrapper level; with no Activity found, region and colors stay
	 * unchanged.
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
			// With no "key_region" extra this is null, and the colors are then looked up with a
			// null region.
			region = (Region) activity.getIntent().getSerializableExtra("key_region");

			setColors();
		}
	}

	private void setColors() {
		if (colorIndexes != null) {

			// background colors

			final int bColor = RegionColorExtractor.getColor(region, colorIndexes[0]);
			// Slot 0 is used as read, without a fallback.
			setBackgroundColor(bColor);

			int barColor = colorIndexes[1];
			if (barColor == -1) {
				barColor = 23;
			}
			// Writing the default back matters for brandDrawable: it skips slot 1 while it is -1,
			// so icons set later are branded only after setColors has stored an index here.
			colorIndexes[1] = barColor;
			barColor = RegionColorExtractor.getColor(region, barColor);

			setTitleTextColor(barColor);
			setSubtitleTextColor(barColor);

			// Both icons are read from the getters, so only icons already set at this point are
			// branded here.
			BrandHelper.BrandDrawable(getNavigationIcon(), barColor);

			BrandHelper.BrandDrawable(getOverflowIcon(), barColor);



		}
	}

	/**
	 * Brands with the slot 1 color of the current region.
	 */
	private void brandDrawable(final Drawable drawable) {
		// the icons may be set by the Toolbar constructor before init has run
		if (colorIndexes != null && colorIndexes[1] != -1) {
			BrandHelper.BrandDrawable(drawable, RegionColorExtractor.getColor(region, colorIndexes[1]));
		}
	}

	@Override
	public void setNavigationIcon(Drawable icon) {
		// The drawable is branded before super stores it.
		brandDrawable(icon);
		super.setNavigationIcon(icon);
	}

	@Override
	public void setNavigationIcon(int resId) {
		// super must resolve the resource first, so the branding runs afterwards on the drawable
		// the getter returns.
		super.setNavigationIcon(resId);
		brandDrawable(getNavigationIcon());
	}

	@Override
	public void setOverflowIcon(Drawable icon) {
		// Branded before super stores it, as for the navigation icon.
		brandDrawable(icon);
		super.setOverflowIcon(icon);
	}

	/**
	 * EventBus calls this on the main thread; the region becomes the fetched one with the same
	 * regionId, and nothing happens while region is null.
	 */
	public void onEventMainThread(NewRegionsFetchedEvent event) {
		if (region != null) {
			region = ActivityX.findRegion(event.regions, region.regionId);
			onNewRegion();
		}
	}

	public void onEventMainThread(UpdateUIEvent event) {
		// Taken from the event without a check, so it may become null.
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
				// register throws EventBusException when this view is already registered, and the
				// catch ignores that on repeated VISIBLE calls.
				EventBus.getDefault().register(this);
			} catch (EventBusException e) {
			}
		} else {
			// Leaving VISIBLE unregisters, so hidden toolbars get no region events.
			EventBus.getDefault().unregister(this);
		}
	}



}
