/*
 * Shows the about screen: a locally built text block with version, server host and device UUID,
 * plus a second block fetched as "about.txt". The fetch starts at the end of onCreate with this
 * activity as both byte processor and result listener; process turns the bytes into a string,
 * onSuccess puts it into the second view with phone numbers linked, and onError shows the
 * exception message in a dialog. The loading animation started before the fetch is stopped on
 * either outcome.
 */
package se.obvonia.android.mobitime.tools.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.Calendar;

import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ByteArrayInput;

public class AboutActivity extends ActivityX implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess {
	private static final String TEXT_POWERED_BY_MOBITIME = "Powered by MobiTime" + '\u00ae';
	private static final String PRIVACY_POLICY = "http://timetable.example/docs/android/privacypolicy/";
	/**
	 * Evaluated once when the class is initialised, so the shown year is the year at that moment,
	 * not at each opening of the screen.
	 */
	private static final String COPYRIGHT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ButterKnife.bind(this);
        setToolbarTitle(R.string.tr_16_595);

		TextView tvAbout = (TextView) findViewById(R.id.AboutTextView1);
		tvAbout.setText(getText());

		TextView tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
		// The privacy view is hidden on every creation of this screen.
		tvPrivacy.setVisibility(View.GONE);

		setAboutText();
	}

	private String getText() {
		StringBuffer txt = new StringBuffer();
		txt.append('\n');
		txt.append(TEXT_POWERED_BY_MOBITIME);
		txt.append("\n\nCopyright \u00a9 2005-" + COPYRIGHT_YEAR + "\nExample Software Co.\n\n");

		// Version
		txt.append( getString(R.string.tr_16_233) ).append(' ');
		// The returned instance is discarded; only the call itself happens before the version is
		// read.
		AppProperties.instance();
		txt.append(AppProperties.getVersion() );
		// IP/Base Address
		String host = MobiTimeApplication.getAppProperty(this, "baseaddr");
		if (host == null)
			host = MobiTimeApplication.getAppProperty(this, "basehost");

		// Only shown when it differs from the default host
		if (host != null && !"timetable.example:50079".equals(host))
			txt.append('\n').append( host );

		// UUID, in lines of four groups of four characters
		String uuid = XConnector.getExtraParam("uuid");
		if (uuid != null) {
			txt.append("\n\nUUID\n");
			int i = 0;
			// Each pass writes one line of sixteen characters as four space-separated groups; a
			// 32-character UUID gives two lines, with i ending at 32.
			while (i < uuid.length()){
				if (i > 0)
					txt.append('\n');
				for (int group = 0; group < 4; group++, i += 4){
					if (group > 0)
						txt.append( ' ' );
					txt.append( uuid.substring(i, i + 4) );
				}
			}
		}

		txt.append("\n\n").append(getString(R.string.tr_16_231));

		return txt.toString();
	}

	public void setAboutText(){
		startLoadingAnimation();
		// The same activity is passed for both callbacks, so process, onSuccess and onError below
		// all receive this fetch's outcome.
		new FetchResourceTask(getRegionID(), this, this).execute( "about.txt");
	}

	public Object process(byte[] result) throws Exception {
		return ByteArrayInput.getString(result);
	}

	public void onSuccess(Object returnObject) {
		stopLoadingAnimation();
		String txt = (String)returnObject;
		// Fetched text goes into the second text view, leaving the locally built text in the first
		// one untouched.
		TextView tvAbout = (TextView) findViewById(R.id.AboutTextView2);
		tvAbout.setText(txt);

		// autogenerate phone number links
		Linkify.addLinks(tvAbout, Linkify.PHONE_NUMBERS);
	}

	public void onError(Exception e) {
		stopLoadingAnimation();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog body is the exception message; its single neutral button only dismisses it.
		builder.setMessage(e.getMessage());
		builder.setNeutralButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

}
