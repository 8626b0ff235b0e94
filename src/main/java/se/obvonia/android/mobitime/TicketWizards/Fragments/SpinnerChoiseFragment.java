/*
 * Lets the user pick one entry from a string array on a NumberPicker wheel in a ticket wizard
 * step, and shows the picked entry as a number in a quantity label. The fragment arguments supply
 * the items, the title, an optional format, a request id, optional help text and which buttons
 * appear. The selected index starts from the arguments, follows the wheel each time scrolling
 * stops, and survives recreation through the saved state. Choices reach the host context through
 * IOnSpinnerItemSelected, tagged with the caller's request id so one host can tell several pickers
 * apart: the done button sends the wheel index and the special button sends BUTTON_SPECIAL_ID.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.customui.XViews.XCardView;
import se.obvonia.customui.XViews.XTextView;

public class SpinnerChoiseFragment extends XFragment
{
    /**
     * These are argument keys. KEY_INDEX also names the saved-state entry, and each KEY_ITEMS
     * entry must parse as an int because the label shows it through Integer.parseInt.
     */
    public static final String TAG          = "SpinnerChoiseFragment.TAG";
    public static final String KEY_ITEMS     = "key_tickets";
    public static final String KEY_TITLE     = "key_title";
    public static final String KEY_FORMAT = "key_format";
    public static final String KEY_REQUEST_ID = "key_request_id";
    public static final String KEY_DESC    = "key_desc";
    public static final String KEY_INDEX    = "key_index";
    public static final String KEY_SHOW_BUTTONS = "key_buttons_visible";
    public static final String KEY_SHOW_SPECIAL_BUTTON = "key_special_button_visible";
    public static final String KEY_SHOW_SPECIAL_BUTTON_LABEL = "key_special_button_label";
    public static final String KEY_SHOW_SPECIAL_BUTTON_HELP_TEXT = "key_special_button_help_text";

    /**
     * The host context implements this callback; value is either a wheel index from 0 to
     * items.length - 1 or a negative button id.
     */
    public interface IOnSpinnerItemSelected
    {
        void onItemSelected(int requestId, int value);
    }

    public SpinnerChoiseFragment()
    {

    }

    /**
     * Index of the wheel entry last settled on; onCreate seeds it, scroll-idle events update it,
     * and onSaveInstanceState writes it out.
     */
    private int selectedIndex;
    private XTextView countTextView;
    private IOnSpinnerItemSelected listener;
    private String[] items;
    private String format;

    @Override
    protected void onHandleFragmentAttatch(Context context)
    {
        super.onHandleFragmentAttatch(context);
        // The host becomes the listener only if it implements the interface; otherwise listener
        // stays null and both buttons do nothing when clicked.
        try
        {
            this.listener = (IOnSpinnerItemSelected) context;
        }
        catch (ClassCastException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // First creation reads the caller's index; after recreation the saved index wins, so the
        // user's last wheel position is kept instead of being reset.
        if(savedInstanceState == null)
            this.selectedIndex = args.getInt(KEY_INDEX);
        else
            this.selectedIndex = savedInstanceState.getInt(KEY_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.urban_ticket_spinner_layout, container, false);
        final TextView tvHeadLineTextView = (TextView) view.findViewById(R.id.tvRegionHeadline);
        final Bundle args = getArguments();
        tvHeadLineTextView.setContentDescription(args.getString(KEY_TITLE));
        items = args.getStringArray(KEY_ITEMS);
        final String title = args.getString(KEY_TITLE);
        final int requestId = args.getInt(KEY_REQUEST_ID);
        final boolean showButtons = args.getBoolean(KEY_SHOW_BUTTONS,false);
        final boolean showSpecialButton = args.getBoolean(KEY_SHOW_SPECIAL_BUTTON,false);
        final String message = args.getString(KEY_DESC);
        format = args.getString(KEY_FORMAT);
        // The help menu is requested only when a description is supplied, because
        // onOptionsItemSelected shows that description.
        if(message != null)
            setHasOptionsMenu(true);
        tvHeadLineTextView.setText(title);
        tvHeadLineTextView.setContentDescription(title);
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        if(items != null)
        {
            // Wheel values are the indexes 0..length-1 and the strings are only their labels; for
            // example, three items give the range 0..2, and selectedIndex must fall inside it.
            numberPicker.setDisplayedValues(items);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(items.length - 1);
            numberPicker.setValue(selectedIndex);
            // Without wrapping, the wheel stops at the first and last entries instead of cycling
            // around.
            numberPicker.setWrapSelectorWheel(false);

            // Blocking descendant focus keeps the picker's embedded text field from taking
            // keyboard input, so the value changes only by scrolling.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener()
            {
                @Override
                public void onScrollStateChange(NumberPicker picker, int scrollState)
                {
                    // Reading the value only when scrolling goes idle skips all the intermediate
                    // positions passed during a fling.
                    if(scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        selectedIndex = numberPicker.getValue();
                        String format = SpinnerChoiseFragment.this.format != null?SpinnerChoiseFragment.this.format:"%d";
                        // The label shows the parsed item, not the index: with items
                        // {"1","2","5"}, index 2 and the default "%d" format, it reads 5.
                        countTextView.setText(String.format(format, Integer.parseInt(items[numberPicker.getValue()])));
                    }
                }
            });
        }
        // The scroll listener reads this field only when it fires, and scrolling can only begin
        // once the view is shown, so assigning the field after registering the listener is enough.
        countTextView = (XTextView) view.findViewById(R.id.tvQuantity);
        String format = this.format != null?this.format:"%d";
        // This sets the starting label for the index the wheel opened on, using the same format
        // fallback as the scroll handler.
        countTextView.setText(String.format(format, Integer.parseInt(items[numberPicker.getValue()])));


        final View buttonsLayout = view.findViewById(R.id.btnLayout);
        if(showButtons)
        {
            buttonsLayout.setVisibility(View.VISIBLE);
            final View btnDone = view.findViewById(R.id.btnDone);
            btnDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Sends the wheel index, not the parsed item value, so the host has to map the
                    // index back through its own items.
                    if(SpinnerChoiseFragment.this.listener != null)
                        listener.onItemSelected(requestId,numberPicker.getValue());
                }
            });
        }
        else
        {
            buttonsLayout.setVisibility(View.GONE);
        }

        View specialButtonsLayout = view.findViewById(R.id.specialButtonLayout);

        if(showSpecialButton)
        {
            specialButtonsLayout.setVisibility(View.VISIBLE);
            Button btnSpecial = (Button) view.findViewById(R.id.btnSpecial);
            TextView tvHelpText = (TextView) view.findViewById(R.id.tvSpecialHelp);

            final String specialButtonText = args.getString(KEY_SHOW_SPECIAL_BUTTON_LABEL);
            final String specialButtonHelp = args.getString(KEY_SHOW_SPECIAL_BUTTON_HELP_TEXT);

            btnSpecial.setText(specialButtonText);
            tvHelpText.setText(specialButtonHelp);
            tvHelpText.setContentDescription(specialButtonHelp);

            btnSpecial.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // BUTTON_SPECIAL_ID is -2, below the 0-based index range, so the host can tell
                    // this click apart from a wheel choice.
                    if(SpinnerChoiseFragment.this.listener != null)
                        listener.onItemSelected(requestId,BUTTON_SPECIAL_ID);
                }
            });
        }
        else
        {
            // Without the special section, the card drops its layout weight and wraps its content
            // instead of filling the leftover space. Its layout params must be LinearLayout params
            // for this cast to work.
            XCardView cardView = (XCardView) view.findViewById(R.id.cardView);
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            linearLayoutParams.weight = 0f;
            linearLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            specialButtonsLayout.setVisibility(View.GONE);
        }

        return view;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_help) {

            // Shows the same description whose presence made onCreateView request the menu.
            String message = getArguments().getString(KEY_DESC);
            showMessage(message, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.information,menu);
        final MenuItem item = menu.findItem(R.id.menu_help);
        // Tints the help icon with the header text colour for the current region.
        ActivityX.brandMenuItem(item,TicketWizardActivity.getHeaderTextColor(getRegion()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Persists the index that onCreate restores after recreation.
        outState.putInt(KEY_INDEX,this.selectedIndex);
    }

    public void update(Bundle args)
    {
        // Only the stored index changes; a wheel already on screen is not moved, and the new value
        // takes effect on the next view build or state save.
        this.selectedIndex = args.getInt(KEY_INDEX);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the host reference keeps button clicks after detach from reaching the old host.
        this.listener = null;
    }

    /**
     * Both ids are negative, so they can never collide with wheel indexes, which start at 0.
     */
    public static final int BUTTON_CANCEL_ID = -1;
    public static final int BUTTON_SPECIAL_ID = -2;

    private static final String[] TEST_DATA = new String[]
            {
                    "Test 1",
                    "Test 2",
                    "Test 3",
                    "Test 4",
                    "Test 5",
                    "Test 6",
                    "Test 7",
                    "Test 8",
                    "Test 9",
                    "Test 10",
                    "Test 11",
                    "Test 12",
                    "Test 13",
                    "Test 14",
                    "Test 15"
            };
}
