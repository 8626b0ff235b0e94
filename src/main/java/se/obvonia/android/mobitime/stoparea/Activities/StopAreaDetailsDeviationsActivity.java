/*
 * Shows one departure of a line at a stop: the stop name, the scheduled time, the real-time
 * status, and the line notes and deviations attached to the journey. All data comes from the
 * launching intent. Its key_stoparea and key_journey_link extras must be present, since onCreate
 * dereferences both without a null check. onCreate fills the header, then setTime renders the
 * real-time part and putLineDeviations appends one row per note. An info menu item opens an icon
 * legend dialog.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import java.util.ArrayList;

import se.obvonia.android.dialogfragments.IconDescriptionDialogFragment;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyRealTime;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;

public class StopAreaDetailsDeviationsActivity extends ActivityX {

	// ------------------------------------[VARIABLES]
	public final static String KEY_JOURNEY_LINK = "key_journey_link";

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.stop_area_details_deviations);
		ButterKnife.bind(this);

		final String lineDesc = this.getIntent().getStringExtra("key_line_nr");
		final String lineName = this.getIntent().getStringExtra("key_line_name");
		final LayerPoint p = (LayerPoint) this.getIntent().getSerializableExtra(
				"key_stoparea");
		final StopAreaJourneyLink j = (StopAreaJourneyLink) this
				.getIntent().getSerializableExtra(KEY_JOURNEY_LINK);

		this.setToolbarTitle(lineDesc + " " + lineName);

		TextView tvStop = (TextView) this.findViewById(R.id.tvStopArea);
		TextView tvDeparture = (TextView) this.findViewById(R.id.tvDeparture);

		TextView tvDepartureTimeSecond = (TextView) this
				.findViewById(R.id.tvDepartureTimeSecond);
		TextView tvDepartureRealTime = (TextView) this
				.findViewById(R.id.tvDepartureRealTime);
		ImageView imageView = (ImageView) this.findViewById(R.id.imgView);

		tvStop.setText(p.name);
		tvDeparture.setText(j.deptime);

		this.setTime(tvDepartureTimeSecond, tvDepartureRealTime, imageView, j);

		this.putLineDeviations(j);
	}

	// ------------------------------------[CONTROLLERS]
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_help) {
			this.onShowInformation();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always returns true, so the info item appears on every display of this screen, tinted with
	 * the region color.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.information, menu);

		MenuItem item = menu.findItem(R.id.menu_help);

		brandMenuItem(item,
				getRegionColor(23,
						XFragment.IXFragmentCallbacks.EColoring.NORMAL));

		item.setTitle(this.getString(R.string.tr_16_603));
		return true;
	}

	// ------------------------------------[TIME]

	private void setTime(final TextView tvDepartureTimeSecond,
			final TextView tvDepartureRealTime, final ImageView imageView,
			final StopAreaJourneyLink journeyLink) {

		// Bit 0 of flags switches the departure time to serif italic; no other bit is read here.
		if ((journeyLink.flags & 1) != 0)
			tvDepartureTimeSecond.setTypeface(Typeface.SERIF, Typeface.ITALIC);
		else
			tvDepartureTimeSecond.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

		tvDepartureTimeSecond.setText(journeyLink.deptime);

		// All three real-time views start hidden, so a departure without realtime data shows only
		// the stop and the scheduled time.
		imageView.setVisibility(View.GONE);
		tvDepartureTimeSecond.setVisibility(View.GONE);
		tvDepartureRealTime.setVisibility(View.GONE);

		final JourneyRealTime realTime = journeyLink.realtime;

		if (realTime != null) {
			imageView.setVisibility(View.VISIBLE);
			tvDepartureTimeSecond.setVisibility(View.VISIBLE);
			tvDepartureRealTime.setVisibility(View.VISIBLE);

			// deptype indexes the image array directly, so it must lie within the bounds of
			// AppProperties.RES_RTIMAGE or this line throws.
			imageView.setImageResource(AppProperties.RES_RTIMAGE[realTime.deptype]);
			final StringBuffer stringBuffer = new StringBuffer();
			String deptime, deviationType;
			int color;			

			// deptype 0 gets a single text; deptype 1 and any other value get a text, a space and
			// the real-time departure time. Example: deptype 2 with a deptime of "12:07" shows the
			// tr_16_578 text, a space and 12:07 in the smallDeviation color.
			if (realTime.deptype == 0)
				stringBuffer.append(getString(R.string.tr_16_594));	
			else {

				if (realTime.deptype == 1)
					stringBuffer.append(getString(R.string.tr_16_593));
				else
					stringBuffer.append(getString(R.string.tr_16_578));

				stringBuffer.append(' ');
				stringBuffer.append(realTime.deptime);
			}

			deptime = stringBuffer.toString();

			// Colors: 1 departed, 2 small deviation, 3 critical deviation; 0 and any other value
			// use the in-time color.
			switch (realTime.deptype) {
			case 1:
				color = ContextCompat.getColor(this, R.color.departed);
				break;

			case 2:
				color = ContextCompat.getColor(this, R.color.smallDeviation);
				break;

			case 3:
				color = ContextCompat
						.getColor(this, R.color.criticalDeviation);
				break;

			default:
				color = ContextCompat.getColor(this, R.color.inTime);
			}

			deviationType = deptime;
			tvDepartureRealTime.setText(deviationType);
			tvDepartureRealTime.setTextColor(color);
		}
	}

	// ------------------------------------[DEVIATIONS]

	private void onShowInformation() {
		final Region region = this.getRegion();
		// The first five rows are null placeholders, followed by fixed rows, and the last three
		// are added only when the region has featuresVehicleMap > 0. The dialog gets the view type
		// (byte) -1.
		ArrayList<String[]> list = new ArrayList<>();

		list.add(null);
		list.add(null);
		list.add(null);
		list.add(null);
		list.add(null);

		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_455)));

		list.add(new String[] { this
				.getString(R.string.tr_16_489) });

		list.add(new String[] { this
				.getString(R.string.tr_16_486) });
		list.add(new String[] { this
				.getString(R.string.tr_16_483) });
		list.add(new String[] { this
				.getString(R.string.tr_16_484) });
		list.add(new String[] { this
				.getString(R.string.tr_16_485) });

		if (region.featuresVehicleMap > 0) {

			list.add(new String[] { this
					.getString(R.string.tr_16_487) });
			list.add(new String[] { this
					.getString(R.string.tr_16_488) });
			list.add(new String[] { this
					.getString(R.string.tr_16_482) });
		}

		((new IconDescriptionDialogFragment(this
				.getString(R.string.tr_16_603),
				(byte) -1, list, this
						.getString(R.string.tr_0_0)))).show(this
				.getSupportFragmentManager(),
				"icon_description_dialog");

	}

	/**
	 * Appends rows to extraContentContainer: first one per line note showing "id - text", then one
	 * per deviation with an info icon, its id and its text. A null array is skipped, and an empty
	 * one adds nothing.
	 */
	private void putLineDeviations(final StopAreaJourneyLink journeyLink) {
		final LinearLayout containerGlobal = (LinearLayout) this
				.findViewById(R.id.extraContentContainer);
		final Note[] linenotes = journeyLink.linenotes;
		final Note[] deviations = journeyLink.deviations;
		final LayoutInflater inflater = this.getLayoutInflater();
		View view_details;
		Note linenote, deviation;

		if (linenotes != null) {
			int i = 0;
			try {
				// The loop has no bound check. It ends when the index passes the end of the array
				// and the ArrayIndexOutOfBoundsException is caught below, so every row added
				// before that stays.
				while (true) {
					linenote = linenotes[i];

					String linenoteText = linenote.id + " - " + linenote.text;

					view_details = inflater.inflate(
							R.layout.journey_detail_details_linenotes_row, null);

					TextView tv_text = (TextView) view_details
							.findViewById(R.id.journey_detail_details_tableRow_deviations_text);

					tv_text.setText(linenoteText);

					containerGlobal.addView(view_details);
					i++;

				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}

		if (deviations != null) {
			int j = 0;
			try {

				// Ends the same way as the line-note loop, through the caught index exception;
				// rows keep the array order.
				while (true) {
					deviation = deviations[j];
					view_details = inflater.inflate(
							R.layout.journey_detail_details_deviations_row, null);

					TextView tv_text = (TextView) view_details
							.findViewById(R.id.journey_detail_details_deviations_text);

					ImageView image = (ImageView) view_details
							.findViewById(R.id.journey_detail_details_deviations_image);

					TextView tv_text2 = (TextView) view_details
							.findViewById(R.id.journey_detail_details_deviations_text2);

					image.setImageResource(R.drawable.info_2);
					tv_text.setText(deviation.id);
					tv_text2.setText(deviation.text);
					containerGlobal.addView(view_details);
					j++;

				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
	}

}
