/*
 * Renders one departure row at a stop: line number, destination, an optional marker icon and one
 * or two departure times on a striped background. A time backed by a RealTime object gets a colour
 * alpha derived from the age of that real-time data. When that alpha drops to 32 or below, the
 * code falls back to the scheduled time. drawTime writes times relative to now; setClockTime
 * writes a clock-style time and is used when the row is built with view type 2. The static
 * getRealTimeTextColor maps a RealTime type code to a colour resource.
 */
package se.obvonia.customui.listrows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.stoparea.Models.ScheduledTime;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.StopAreaTimeData;
import se.obvonia.util.Interval;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class StopAreaTextRow implements Row {
	private StopAreaData mData;
	private Context mContext;
	private boolean mShowMissingRealTime;
	private int mViewType;
	private int regionID;
    private int colorA;
    private int colorB;
    private int defaultTextViewColor;


	/**
	 * Delegates with finalDeparture false, so only the RealTime type code decides the colour.
	 */
	public static int getRealTimeTextColor( Context context, RealTime time, int defaultReturn) {
		return getRealTimeTextColor( context, time, defaultReturn, false);
	}

	/**
	 * A final departure wins over any type code. Otherwise types 0, 2, 3 and 1 pick inTime,
	 * smallDeviation, criticalDeviation and departed. A null time or any other code returns
	 * defaultReturn unchanged; for example, type 5 with a black default yields black.
	 */
	public static int getRealTimeTextColor( Context context, RealTime time, int defaultReturn, boolean finalDeparture) {
		int retVal = defaultReturn;
		if ( finalDeparture) {
			retVal = ContextCompat.getColor( context, R.color.criticalDeviation);
		}else if ( time != null) {
			if ( time.getType() == 0) {
				retVal = ContextCompat.getColor( context, R.color.inTime);
			} else if (time.getType() == 2 ){
				retVal = ContextCompat.getColor( context, R.color.smallDeviation);
			}
			else if ( time.getType() == 3) {
				retVal = ContextCompat.getColor( context, R.color.criticalDeviation);
			} else if ( time.getType() == 1) {
				retVal = ContextCompat.getColor( context, R.color.departed);
			}
		}
		return retVal;
	}


	/**
	 * The three colours are resolved once here from resources, so every bind reuses the same
	 * values.
	 */
	public StopAreaTextRow(Context context, StopAreaData data, int viewType, boolean showMissingRealTime,int regionID) {
		mContext = context;
		mShowMissingRealTime = showMissingRealTime;
		mViewType = viewType;
		mData = data;
		this.regionID=regionID;
		this.colorA = ContextCompat.getColor( context, R.color.row_color_1);
		this.colorB = ContextCompat.getColor( context, R.color.row_color_2);
		this.defaultTextViewColor = ContextCompat.getColor( context, R.color.textColorDefault);
	}

	
	@Override
	public int getViewType() {	
		return RowType.ROW_STOPAREA.ordinal();
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public View getView(boolean selected, View convertView, int pos) {
		View v = convertView;
		ViewHolder holder;
		 
		if (v == null) {
			// Inflation goes through the Activity, so the context passed in must be an Activity.
			Activity act = (Activity) mContext;
			LayoutInflater li = act.getLayoutInflater();
			v = li.inflate(R.layout.stop_area_row, null, false);
			holder = new ViewHolder((TextView) v.findViewById(R.id.stop_area_line_number),
									(TextView) v.findViewById(R.id.stop_area_line_name),
									(TextView) v.findViewById(R.id.stop_area_first_time),
									(TextView) v.findViewById(R.id.stop_area_second_time),
									(ImageView) v.findViewById(R.id.stop_area_image),
									v.findViewById(R.id.background));
			v.setTag(holder);

		} else {
			// The tag is cast without an instanceof check, so the adapter may only hand back views
			// created by this row type.
			holder = (ViewHolder)v.getTag();
		}

		holder.text1.setText(mData.lineno);
		holder.text2.setContentDescription(mData.destination);
		v.setContentDescription(mData.destination);
		holder.text2.setText(mData.destination);

		// Both time fields are cleared first, so a recycled view shows nothing stale when the
		// times array has no entry to draw.
		holder.text3.setText("");
		holder.text4.setText("");

		// Bit 2 is tested before bit 1, so flags 3 shows the info icon, not the star. INVISIBLE
		// rather than GONE keeps the icon's space in the layout.
		if ((mData.flags & 2) != 0) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageResource(R.drawable.info_2);
		}else if ((mData.flags & 1) != 0) {

			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageResource(R.drawable.star);
		}else {
			holder.image.setVisibility(View.INVISIBLE);
		}
		long ct = XUtils.getTime();
		holder.text3.setVisibility(View.VISIBLE);
		// View type 2 shows only the first time, as a clock time in text4, and hides text3. Other
		// types show one relative time in text4, or the first two in text3 and text4. With an
		// empty times array text3 stays visible but empty.
		if ( this.mViewType == 2) {
			if ( mData.times.length > 0) {
				setClockTime(holder.text4, mData.times[0], ct);
				holder.text3.setVisibility(View.GONE);
			}
		}else {
			if ( mData.times.length == 1) {				
				drawTime(holder.text4, mData.times[0], ct, false);
				holder.text3.setVisibility(View.GONE);
			}else if ( mData.times.length > 1) {
				holder.text3.setVisibility(View.VISIBLE);
				drawTime(holder.text3, mData.times[0], ct, true);
				drawTime(holder.text4, mData.times[1], ct, true);
			}
		}
		
		// Even positions get colorA and odd ones colorB; for example, pos 4 is colorA and pos 5 is
		// colorB.
		if ( (pos % 2)==0) {
			holder.background.setBackgroundColor(colorA);
		}else {
			holder.background.setBackgroundColor(colorB);
		}


		return v;
	}
	


	@Override
	public Object getData() {
		return mData;
	}
	
	/**
	 * Shows the difference t between the departure's timestamp and currentTime, formatted by
	 * ScheduledTime.getTimeText using the fragment's static rounding setting.
	 */
	protected void drawTime(TextView view, StopAreaTimeData time, long currentTime, boolean oneLine) {
		ScheduledTime sd = time.getTime();
		long t = sd.getTimeMS() - currentTime;
		boolean isRealTime = (sd instanceof RealTime);
		int c = defaultTextViewColor;
		int standardAlpha = 255;
		if ( isRealTime) {
			// fade out realtime times as the realtime data gets older
			standardAlpha = (int) Interval.convert(currentTime - ((RealTime) sd).getCreatedTime(), 65000L,
					179999L, 255L, 0L);
		}
		// Delayed entries switch to textColorRealtime. The alpha is applied afterwards, so delayed
		// real-time text fades the same way as other real-time text.
		if(time.isDelayed()){
			c = ContextCompat.getColor(view.getContext(), R.color.textColorRealtime);
		}		
		c = Color.argb(standardAlpha,  Color.red(c),  Color.green(c),  Color.blue(c));

		// At alpha 32 or below the real-time value is dropped: the scheduled time replaces it, t
		// is recomputed and the colour returns to the opaque default. For example, an alpha of 20
		// shows the scheduled time at full strength.
		if ( standardAlpha <= 32) {
			sd = time.getScheduledTime();
			t = sd.getTimeMS() - currentTime;
			isRealTime = false;
			c = defaultTextViewColor;
		}

		Typeface f;
		// Italic is used only for a non-real-time value that is approximated, and italic output is
		// drawn in the serif family.
		if (isRealTime || !sd.isApproximated())
			f = Typeface.DEFAULT;
		else
			f = Typeface.defaultFromStyle(Typeface.ITALIC);

		if ( f.isItalic())
			view.setTypeface( Typeface.SERIF, Typeface.ITALIC);
		else
			view.setTypeface( Typeface.DEFAULT, Typeface.NORMAL);

		String timeText = ScheduledTime.getTimeText(t, StopAreaFragment.minuteRoundingType);
		// With the option on, a non-real-time value whose t is below 600000, in getTimeMS units,
		// gets a "~" prefix. A real-time value that fell back above counts as non-real-time here.
		if (mShowMissingRealTime && !isRealTime && t < 600000L) {
			timeText = "~" + timeText;
		}
		
		view.setTextColor( c);
		view.setText( timeText);

	}

	/**
	 * Uses the same colour and fade rules as drawTime but produces clock-style text. A fresh
	 * real-time value (alpha above 32) goes through getClockMinutesTimeText on the difference t.
	 * Otherwise the value's own timestamp goes through StringUtils.dateToText with format argument
	 * 12, in the opaque default colour.
	 */
	private void setClockTime(TextView view, StopAreaTimeData ti, long ct) {
		ScheduledTime st = ti.getTime();
		long t = st.getTimeMS() - ct;
		boolean isRealTime = (st instanceof RealTime);
		int c = defaultTextViewColor;

		int standardAlpha = 255;
		if ( isRealTime) {
			// fade out realtime times as the realtime data gets older
			standardAlpha = (int) Interval.convert(ct - ((RealTime) st).getCreatedTime(), 65000L,
					179999L, 255L, 0L);
		}
		if(ti.isDelayed()){
			c = ContextCompat.getColor(view.getContext(), R.color.textColorRealtime);
		}
		c = Color.argb(standardAlpha,  Color.red(c),  Color.green(c),  Color.blue(c));

		String t2;
		Typeface f;
		if ( isRealTime && standardAlpha > 32) {
			t2 = ScheduledTime.getClockMinutesTimeText( t, StopAreaFragment.minuteRoundingType);
			f=Typeface.DEFAULT;
			// The one-argument setTypeface installs the default face, replacing any italic serif
			// left on a recycled view.
			view.setTypeface(f);
		}else{
			t2 = StringUtils.dateToText(st.getTimeMS(), 12);

			c = defaultTextViewColor;
			if (st.isApproximated())
				f = Typeface.defaultFromStyle(Typeface.ITALIC);
			else
				f = Typeface.DEFAULT;
			if ( f.isItalic())
				view.setTypeface( Typeface.SERIF, Typeface.ITALIC);
			else
				view.setTypeface( Typeface.DEFAULT, Typeface.NORMAL);

		}

		view.setTextColor(c);
		view.setText( t2);
	}

	/**
	 * Caches the lookups made at inflation: text1 is the line number, text2 the destination, and
	 * text3 and text4 the two time fields.
	 */
	static class ViewHolder 
	{
		final TextView text1, text2, text3, text4;
		final ImageView image;
		final View background;
		ViewHolder( TextView text1, TextView text2, TextView text3, TextView text4, ImageView image,
					View background) {
			this.text1 = text1;
			this.text2 = text2;
			this.text3 = text3;
			this.text4 = text4;
			this.image = image;
			this.background = background;
		}
	}

}
