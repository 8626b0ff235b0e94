/*
 * Shows an error or notice as a full-screen dialog and reports back to the host when it closes.
 * The constructors pack the title, message, label and request code into the arguments Bundle. An
 * HttpException that carries a server error message also adds colours and link buttons. onCreate
 * unpacks the arguments into fields, and onCreateView builds the view from those fields. Link
 * buttons open a URL, while a plain button only dismisses. Each dismissal reports acceptance to
 * the host's IOnNotificationAccept or, failing that, to the target fragment.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.internalweblink.Activities.InternalWebViewActivity;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.Models.MobiTimeErrorMessage;
import se.obvonia.android.net.Models.XMP2Exception;

public class ExceptionDialogFragment extends DialogFragment
{
	private static final String KEY_MESSAGE = "key_message";
	private static final String KEY_LABEL = "key_label";
	private static final String KEY_REQUESTCODE = "key_requestcode";
	private static final String KEY_TITLE = "key_title";
	private static final String KEY_ERRNO = "key_errno";
	private static final String KEY_EXCEPTION = "key_exception";
	private static final String KEY_COLOR_LIST = "key_color_list";
	private static final String KEY_BUTTON_LIST = "key_button_list";

	/**
	 * Set in onAttach only when the host implements IOnNotificationAccept; otherwise it stays null
	 * and handleAcceptance falls back to the target fragment.
	 */
	private IOnNotificationAccept callback;

	private String message;
	private String label;
	private String title;
	private int requestCode;
	private int errno;
	private XMP2Exception exception;
	private ArrayList<Region.Color> colorList;
	private ArrayList<WebLink> buttonList;

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		try
		{
			callback = (IOnNotificationAccept) activity;
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		// Showing after the manager has saved its state would commit a fragment transaction too
		// late and throw, so the dialog is skipped silently instead.
		if (manager.isStateSaved())
			return;

		super.show(manager, tag);
	}

	/**
	 * Only an HttpException with a parsed server error message supplies a title, colours and link
	 * buttons; any other exception yields only a message text. No label is stored here, so the
	 * plain button gets the default label.
	 */
	public ExceptionDialogFragment(Exception exception, int requestCode)
	{
		super();
		Bundle args = new Bundle();

		if (exception instanceof HttpException)
		{
			HttpException httpException = (HttpException) exception;
			if (httpException.mobiTimeErrorMessage != null)
			{
				MobiTimeErrorMessage mobiTimeErrorMessage = httpException.mobiTimeErrorMessage;
				args.putString(KEY_MESSAGE, mobiTimeErrorMessage.message);
				args.putInt(KEY_ERRNO, mobiTimeErrorMessage.errno);
				args.putString(KEY_TITLE, mobiTimeErrorMessage.title);
				args.putSerializable(KEY_EXCEPTION, mobiTimeErrorMessage.exception);
				args.putSerializable(KEY_COLOR_LIST,mobiTimeErrorMessage.colorList);
				args.putSerializable(KEY_BUTTON_LIST,mobiTimeErrorMessage.buttonList);
			}
			else
				args.putString(KEY_MESSAGE, DialogMessages.getErrorMessage(exception));
		}
		else
			args.putString(KEY_MESSAGE, DialogMessages.getErrorMessage(exception));

		args.putInt(KEY_REQUESTCODE, requestCode);

		setArguments(args);
	}

	/**
	 * @see #ExceptionDialogFragment(String, String, int)
	 * @param title the title of the message
	 * @param message the message
	 * @param label the functionality of the button
	 * @param requestCode where to finish by pressing the button, using requestCode
	 */
	public ExceptionDialogFragment(String title, String message, String label, int requestCode)
	{
		super();

		Bundle args = new Bundle();
		args.putString(KEY_LABEL, label);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_TITLE, title);

		args.putInt(KEY_REQUESTCODE, requestCode);

		setArguments(args);
	}

	public ExceptionDialogFragment(String title, String message, int requestCode)
	{
		this(title, message, null, requestCode);

	}

	public ExceptionDialogFragment(String message, int requestCode)
	{
		this(null, message, null, requestCode);
	}

	public ExceptionDialogFragment()
	{
		super();
	}

	/**
	 * The fields stay null or zero when the fragment was made with the no-argument constructor and
	 * no arguments were set.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			title = arguments.getString(KEY_TITLE);
			message = arguments.getString(KEY_MESSAGE);
			label = arguments.getString(KEY_LABEL);
			requestCode = arguments.getInt(KEY_REQUESTCODE);
			errno = arguments.getInt(KEY_ERRNO);
			exception = (XMP2Exception) arguments.getSerializable(KEY_EXCEPTION);
			colorList = (ArrayList<Region.Color>) arguments.getSerializable(KEY_COLOR_LIST);
			buttonList = (ArrayList<WebLink>) arguments.getSerializable(KEY_BUTTON_LIST);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Theme_FullScreen);
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with onPause: the host's ticketBlobbServiceHelper gets the enter call on each
		// resume and the matching exit call on each pause; hosts that are not ActivityX are left
		// alone.
		if(getActivity() instanceof ActivityX)
		{
			((ActivityX) getActivity()).ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (getActivity() instanceof ActivityX)
		{
			((ActivityX) getActivity()).ticketBlobbServiceHelper.onExitFromNoTicketBlobbActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.exception_dialog, container);
		TextView messageView = (TextView) view.findViewById(R.id.textView);
		// Colours affect only the background. An entry with id 81 sets the top colour and one with
		// id 82 sets the bottom colour, each forced fully opaque. Other ids are ignored, and a
		// later duplicate id overwrites an earlier one.
		if (colorList != null)
		{
			View background = view.findViewById(R.id.background);

			boolean topAdded = false;
			boolean bottomAdded = false;
			int topColor = 0;
			int bottomColor = 0;

			for (Region.Color color : colorList)
			{
				switch (color.id)
				{
					case 81:
					{
						topAdded = true;
						topColor = ColorUtils.setAlphaComponent(color.color, 255);
					}
					break;
					case 82:
					{
						bottomAdded = true;
						bottomColor = ColorUtils.setAlphaComponent(color.color, 255);
					}
					break;
				}
			}

			// With both colours a top-to-bottom gradient is drawn, with one colour it fills the
			// background, and with neither the layout's background stays.
			if (topAdded && bottomAdded)
			{
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { topColor, bottomColor });
				gd.setCornerRadius(0f);
				background.setBackground(gd);
			}
			else if (topAdded || bottomAdded)
			{
				background.setBackgroundColor(topAdded?topColor:bottomColor);
			}


		}
		// An empty title is treated like a missing one.
		if (title != null && !title.equals(""))
		{
			TextView titleView = (TextView) view.findViewById(butterknife.R.id.title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);

		// Becomes true when any link lacks a URL; such a link acts as the dismiss button, so the
		// default dismiss button is then not added.
		boolean ownLinkAdded = false;

		LinearLayout buttonGroup = view.findViewById(R.id.buttonGroup);
		if (buttonList != null)
		{
			for (WebLink webLink : buttonList)
			{
				addButton(inflater, webLink, buttonGroup);
				if (webLink.url == null)
					ownLinkAdded = true;
			}

			// Two buttons share one row. Example: a single URL link gives size 1 and ownLinkAdded
			// false, so that link and the dismiss button added below sit side by side. Two links
			// with one URL-less give size 2 and no extra button. Any other combination stacks the
			// buttons vertically.
			if(buttonList.size() == 2 && ownLinkAdded || buttonList.size() == 1 && !ownLinkAdded)
			{
				// Only one row
				buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
			}
			else
			{
				buttonGroup.setOrientation(LinearLayout.VERTICAL);
			}
		}

		// When buttonList is null, the dismiss button is the only button and the group's
		// orientation is left as the layout defines it.
		if (!ownLinkAdded)
		{
			// Add the dismiss button
			addButton(inflater, null, buttonGroup);
		}

		return view;
	}

	/**
	 * Inflates one button without attaching it, then appends it, so buttons keep the order of the
	 * calls. The host must be an ActivityX; its region is read once and captured by the listener.
	 */
	private void addButton(LayoutInflater inflater, WebLink webLink, LinearLayout container)
	{
		Button button = (Button) inflater.inflate(R.layout.exception_dialog_button, container, false);

		ActivityX activityX = (ActivityX) getActivity();
		Region region = activityX.getRegion();

		String label;
		// Label priority: the link's own label, then the constructor label, then the default
		// string resource.
		if (webLink != null && webLink.label != null)
			label = webLink.label;
		else if (this.label != null)
			label = this.label;
		else
			label = getString(R.string.tr_0_0);

		button.setText(label);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A missing link or URL only dismisses, and the dismissal in turn triggers
				// handleAcceptance through onDismiss.
				if (webLink == null || webLink.url == null)
				{
					dismiss();
				}
				else
				{
					Intent intent;
					// External links open through ACTION_VIEW with the URL as data. Internal links
					// open InternalWebViewActivity with the URL, the region, its id and the label
					// as extras. Either way the dialog stays open.
					if (webLink.external)
					{
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(webLink.url));
					}
					else
					{
						intent = new Intent(view.getContext(), InternalWebViewActivity.class);
						intent.putExtra("extra_url", webLink.url);
						intent.putExtra("key_region_id", region.regionId);
						intent.putExtra("key_region", region);
						intent.putExtra("extra_label", webLink.label);
					}

					activityX.startActivityOverride(intent);
				}
			}
		});

		container.addView(button);
	}

	/**
	 * Notifies the callback if one is set, otherwise falls back to the target fragment.
	 */
	private void handleAcceptance()
	{
		// If we have a callback, then handle that,
		if (callback != null)
		{
			callback.onAccept(requestCode);
		}
		else
		{
			// The target fragment gets RESULT_OK with no data and its own target request code, not
			// requestCode; with neither a callback nor a target, nothing is reported.
			Fragment targetFragment = getTargetFragment();
			if (targetFragment != null)
				targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
		}
	}

	/**
	 * Every dismissal reports acceptance; there is no separate cancel result.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		handleAcceptance();
	}

	/**
	 * Lets the host learn that the dialog closed; requestCode tells apart dialogs shown with
	 * different codes.
	 */
	public interface IOnNotificationAccept
	{
		/**
		 * Called for updating ui etc. and handle onAccept
		 * @param requestCode discriminate onAccept when initilizing dialog
		 */
		void onAccept(int requestCode);
	}
}
