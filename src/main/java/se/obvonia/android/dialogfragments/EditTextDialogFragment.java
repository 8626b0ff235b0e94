package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;

/**
 * A custom dialog with form
 */

public class EditTextDialogFragment extends DialogFragment
{
	/**
	 * These keys hold every constructor value in the arguments bundle, which the framework
	 * restores when it recreates the fragment through the no-argument constructor.
	 */
	private static final String KEY_INPUTTYPE = "key_inputtype";
	private static final String KEY_POSITIVELABEL = "key_positive_label";
	private static final String KEY_NEGATIVELABEL = "key_negative_label";
	private static final String KEY_REQUESTCODE = "key_requestcode";
	private static final String KEY_MESSAGE = "key_message";
	private static final String KEY_TITLE = "key_title";
	private static final String KEY_START_TEXT = "key_start_text";
	public static final String KEY_RESULT = "key_result";
	// Extra key under which the original arguments are returned together with the result.
	private static final String KEY_ARGUMENTS = "key_arguments";
	private EditText editText;
	private int requestCode;
	public static final int REQUEST_RESULT = 1048335;
	private SingleChoiseDialogFragment.IOnResult callback;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity does not implement the interface, callback stays null and results go
			// to the target fragment instead.
			this.callback = (SingleChoiseDialogFragment.IOnResult) activity;
		}
		catch (ClassCastException e)
		{
			LogUtils.d("Debug", "Activity is not implementing interface IOnResult, Are you using setTargetFragment?");
		}
	}

	public EditTextDialogFragment()
	{
		super();

	}

	/**
	 * @param inputType       the input type
	 * @param title           setTitle
	 * @param message         setMessage
	 * @param positiveLabel   the label for the positiveButton
	 * @param negativeLabel   optional label for the negativeButton
	 */
	public EditTextDialogFragment(String title, String message, int inputType, String positiveLabel, String negativeLabel)
	{
		this(title,message,inputType,positiveLabel,negativeLabel,null);
	}

	/**
	 * @param inputType       the input type
	 * @param title           setTitle
	 * @param message         setMessage
	 * @param startText       initial value
	 * @param positiveLabel   the label for the positiveButton
	 * @param negativeLabel   optional label for the negativeButton
	 */
	public EditTextDialogFragment(String title, String message, int inputType, String positiveLabel, String negativeLabel, String startText)
	{
		this(title,message,inputType,positiveLabel,negativeLabel,REQUEST_RESULT,startText);
	}

	/**
	 * @param inputType       the input type
	 * @param title           setTitle
	 * @param message         setMessage
	 * @param requestCode     the callback code to fetch result
	 * @param positiveLabel   the label for the positiveButton
	 * @param negativeLabel   optional label for the negativeButton
	 */
	public EditTextDialogFragment(String title, String message, int inputType, String positiveLabel, String negativeLabel, int requestCode)
	{
		this(title,message,inputType,positiveLabel,negativeLabel,requestCode,null);
	}

	/**
	 * @param inputType       the input type
	 * @param title           setTitle
	 * @param message         setMessage
	 * @param requestCode     the callback code to fetch result
	 * @param startText       initial value
	 * @param positiveLabel   the label for the positiveButton
	 * @param negativeLabel   optional label for the negativeButton
	 */
	public EditTextDialogFragment(String title, String message, int inputType, String positiveLabel, String negativeLabel, int requestCode, String startText)
	{
		super();

		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_NEGATIVELABEL, negativeLabel);
		args.putString(KEY_POSITIVELABEL, positiveLabel);
		args.putInt(KEY_INPUTTYPE,inputType);
		args.putInt(KEY_REQUESTCODE, requestCode);
		args.putString(KEY_START_TEXT, startText);
		setArguments(args);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// editText is only set in onCreateView, so this relies on the view having been created
		// before state is saved.
		super.onSaveInstanceState(outState);
		// Store last entered text before orientation change
		outState.putString(KEY_START_TEXT, editText.getText().toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Theme);
		// Together with requestFocus below, this opens the keyboard as soon as the dialog shows.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layoutView = inflater.inflate(R.layout.alert_edit_text, container);
		editText = (EditText) layoutView.findViewById(R.id.editText1);
		Bundle arguments = getArguments();

		int inputType = arguments.getInt(KEY_INPUTTYPE);
		String title = arguments.getString(KEY_TITLE);
		String message = arguments.getString(KEY_MESSAGE);
		String startText = arguments.getString(KEY_START_TEXT);

		String positiveLabel = arguments.getString(KEY_POSITIVELABEL);
		String negativeLabel = arguments.getString(KEY_NEGATIVELABEL);
		requestCode = arguments.getInt(KEY_REQUESTCODE);

		// Saved state always wins: if it lacks the key, startText becomes null and the start text
		// from the arguments is not restored.
		if (savedInstanceState != null) // Get previous text on orientation change
		{
			startText = savedInstanceState.getString(KEY_START_TEXT);
		}

		// Only null labels fall back to the string resources; an empty label gives an empty
		// button.
		if (positiveLabel == null)
			positiveLabel = getString(R.string.tr_0_0);
		if (negativeLabel == null)
			negativeLabel = getString(R.string.tr_0_5);

		editText.setInputType(inputType);

		if (startText != null)
			editText.setText(startText);

		TextView titleView;
		TextView messageView = (TextView) layoutView.findViewById(R.id.textView);
		// Without a title, the title view is left as the layout defines it.
		if (title != null)
		{
			titleView = (TextView) layoutView.findViewById(butterknife.R.id.title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		messageView.setText(message);

		Button positive = (Button) layoutView.findViewById(R.id.btnPositive);
		Button negative = (Button) layoutView.findViewById(R.id.btnNegative);

		positive.setText(positiveLabel);
		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The result goes to the activity callback when there is one, with requestCode
				// from the arguments; only without it does the target fragment get the result,
				// with its target request code instead.
				Intent intent = new Intent();

				// If more than one entry is needed you can use EXTRAS or convert to JSON or something like that.
				intent.putExtra(KEY_RESULT, editText.getText().toString());
				// Returning the arguments lets the receiver tell apart several dialogs that share
				// one callback, for example by title or request code.
				intent.putExtra(KEY_ARGUMENTS, getArguments());

				// Fallback to setTargetFragment
				if (callback != null)
				{
					// If we have no activity and no callback, then nothing will happen except for getting dismissed.
					callback.onResult(requestCode, Activity.RESULT_OK, intent);
				}
				else if (getTargetFragment() != null)

					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				// The dialog closes after delivery even when neither receiver exists.
				dismiss();
			}
		});

		negative.setVisibility(View.VISIBLE);
		negative.setText(negativeLabel);

		negative.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Cancelling delivers no result at all, not even RESULT_CANCELED.
				dismiss();
			}
		});

		editText.requestFocus();
		return layoutView;
	}


}
