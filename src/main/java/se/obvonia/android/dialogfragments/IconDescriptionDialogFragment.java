/*
 * Shows a legend dialog whose content is a list of string arrays, with each index filling a fixed
 * row of the layout. The constructor stores the title, type, list and button label in the
 * arguments Bundle. onCreateView reads them into fields, builds the view through
 * getInformationView and wires a single button that only dismisses. A row is made visible only
 * when its entry is non-null, and the type decides which of the first rows may appear. Entries
 * from index six on are optional and carry fixed icons.
 */
package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import se.obvonia.android.mobitime.R;

public class IconDescriptionDialogFragment extends DialogFragment
{
	/**
	 * KEY_MESSAGE holds the list of string arrays, not a message text.
	 */
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_MESSAGE = "key_message";
	public static final String KEY_TYPE = "key_type";
	public static final String KEY_LABEL = "key_label";
	/**
	 * Loaded from the arguments in onCreateView before getInformationView reads them.
	 */
	private String title;
	private byte type;

	private ArrayList<String[]> strings;

	public IconDescriptionDialogFragment()
	{
	}

	/**
	 * @param title   The title
	 * @param type    The type
	 * @param strings The strings
	 * @param label   The button string or the resource to use as label
	 */
	public IconDescriptionDialogFragment(String title, byte type, ArrayList<String[]> strings, String label)
	{
		super();

		// The list must hold at least six entries, because getInformationView reads indexes zero
		// to five unconditionally and get would throw otherwise. Null entries are allowed; their
		// rows are simply not made visible.
		Bundle args = new Bundle();
		args.putString(KEY_LABEL, label);
		args.putSerializable(KEY_MESSAGE, strings);
		args.putString(KEY_TITLE, title);
		args.putByte(KEY_TYPE, type);

		setArguments(args);
	}

	public void show(FragmentManager manager, String tag)
	{
		// Showing after the manager saved its state would throw on commit, so the dialog is
		// skipped silently.
		if (manager.isStateSaved())
			return;

		super.show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Theme);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reading on every view creation lets a recreated dialog rebuild from the same Bundle; the
		// fields must be set before getInformationView runs. A null label falls back to the
		// default string.
		Bundle arguments = getArguments();
		title = arguments.getString(KEY_TITLE);
		strings = (ArrayList<String[]>) arguments.getSerializable(KEY_MESSAGE);
		type = arguments.getByte(KEY_TYPE);
		String label = arguments.getString(KEY_LABEL);

		if (label == null)
			label = getString(R.string.tr_0_0);

		View infoView = getInformationView(inflater, container);
		Button positive = (Button) infoView.findViewById(R.id.btnPositive);
		positive.setText(label);
		// The only button dismisses; nothing is reported back to the host.
		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		return infoView;
	}

	/**
	 * Indexes zero to five fill tableRow1 to tableRow6 and need two strings each, one per cell.
	 * Indexes six to twelve fill tableRow7 to tableRow13 with a fixed icon and use only the first
	 * string. Index thirteen fills a separate padded info text.
	 */
	private View getInformationView(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.alert_footerinfo, container);
		Context context = inflater.getContext();
		if (title != null)
		{
			TextView titleView = (TextView) view.findViewById(butterknife.R.id.title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		String[] stringItem;

		stringItem = strings.get(0);
		// Rows one and two appear only when type equals 2. For example, type 1 with non-null
		// entries at indexes zero and one still leaves both rows unset.
		if (stringItem != null && type == 2)
		{
			TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow1);
			TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
			TextView textView2 = (TextView) tableRow.findViewById(R.id.textView2);
			textView1.setText(stringItem[0]);
			textView2.setText(stringItem[1]);
			tableRow.setVisibility(View.VISIBLE);
		}

		stringItem = strings.get(1);
		if (stringItem != null && type == 2)
		{
			TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow2);
			TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
			TextView textView2 = (TextView) tableRow.findViewById(R.id.textView2);
			textView1.setText(stringItem[0]);
			textView2.setText(stringItem[1]);
			tableRow.setVisibility(View.VISIBLE);
		}

		stringItem = strings.get(2);
		if (stringItem != null)
		{
			TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow3);
			TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
			TextView textView2 = (TextView) tableRow.findViewById(R.id.textView2);
			// Row three differs only in styling: its first cell is set in serif italic.
			textView1.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			textView1.setText(stringItem[0]);
			textView2.setText(stringItem[1]);
			tableRow.setVisibility(View.VISIBLE);
		}

		stringItem = strings.get(3);
		if (stringItem != null)
		{
			TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow4);
			TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
			TextView textView2 = (TextView) tableRow.findViewById(R.id.textView2);
			textView1.setText(stringItem[0]);
			textView2.setText(stringItem[1]);
			// Row four's first cell is drawn in opaque red.
			textView1.setTextColor(0xFFFF0000);
			tableRow.setVisibility(View.VISIBLE);
		}

		stringItem = strings.get(4);
		// Row five is the reverse of rows one and two and appears for every type except 2.
		if (stringItem != null && type != 2)
		{
			TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow5);
			TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
			TextView textView2 = (TextView) tableRow.findViewById(R.id.textView2);
			textView1.setText(stringItem[0]);
			textView2.setText(stringItem[1]);
			tableRow.setVisibility(View.VISIBLE);
		}

		stringItem = strings.get(5);
		if (stringItem != null)
		{
			TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow6);
			TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
			TextView textView2 = (TextView) tableRow.findViewById(R.id.textView2);
			textView1.setText(stringItem[0]);
			textView2.setText(stringItem[1]);
			tableRow.setVisibility(View.VISIBLE);
		}
		// The remaining optional entries are shown as rows with an icon.
		if (strings.size() > 6)
		{
			stringItem = strings.get(6);
			if (stringItem != null)
			{
				TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow7);
				ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
				imageView.setImageResource(R.drawable.info_2);

				TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
				textView1.setText(stringItem[0]);
				tableRow.setVisibility(View.VISIBLE);
			}

			if (strings.size() > 7)
			{
				stringItem = strings.get(7);
				if (stringItem != null)
				{
					TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow8);
					ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
					imageView.setImageResource(R.drawable.rt1);

					TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
					textView1.setText(stringItem[0]);
					tableRow.setVisibility(View.VISIBLE);
				}

				if (strings.size() > 8)
				{
					stringItem = strings.get(8);
					if (stringItem != null)
					{
						TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow9);
						ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
						imageView.setImageResource(R.drawable.rt0);

						TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
						textView1.setText(stringItem[0]);
						tableRow.setVisibility(View.VISIBLE);
					}
				}
				// Indexes nine to thirteen sit inside the size-over-seven block, and their own
				// size checks already imply that condition.
				if (strings.size() > 9)
				{
					stringItem = strings.get(9);
					if (stringItem != null)
					{
						TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow10);
						ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
						imageView.setImageResource(R.drawable.rt2);

						TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
						textView1.setText(stringItem[0]);
						tableRow.setVisibility(View.VISIBLE);
					}
				}
				if (strings.size() > 10)
				{
					stringItem = strings.get(10);
					if (stringItem != null)
					{
						TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow11);
						ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
						imageView.setImageResource(R.drawable.rt3);

						TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
						textView1.setText(stringItem[0]);
						tableRow.setVisibility(View.VISIBLE);
					}
				}

				if (strings.size() > 11)
				{
					stringItem = strings.get(11);
					if (stringItem != null)
					{
						TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow12);
						ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
						imageView.setImageResource(R.drawable.ic_vehicle_stoped_info);

						TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
						textView1.setText(stringItem[0]);
						tableRow.setVisibility(View.VISIBLE);
					}
				}

				if (strings.size() > 12)
				{
					stringItem = strings.get(12);
					if (stringItem != null)
					{
						TableRow tableRow = (TableRow) view.findViewById(R.id.tableRow13);
						ImageView imageView = (ImageView) tableRow.findViewById(R.id.imageView1);
						imageView.setImageResource(R.drawable.ic_vehicle_info);

						TextView textView1 = (TextView) tableRow.findViewById(R.id.textView1);
						textView1.setText(stringItem[0]);
						tableRow.setVisibility(View.VISIBLE);
					}
				}

				if (strings.size() > 13)
				{
					stringItem = strings.get(13);
					if (stringItem != null)
					{
						TextView textView10 = (TextView) view.findViewById(R.id.textViewInfo);
						// getDimension returns pixels as a float; truncating it gives the left and
						// right padding, with no vertical padding.
						int paddingPixel = (int) context.getResources().getDimension(R.dimen.ui_padding);
						textView10.setPadding(paddingPixel, 0, paddingPixel, 0);
						textView10.setText(stringItem[0]);
						textView10.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		return view;
	}
}
