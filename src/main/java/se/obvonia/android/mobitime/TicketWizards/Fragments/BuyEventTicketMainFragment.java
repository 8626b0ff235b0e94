/*
 * Shows an event-ticket purchase screen for the current region: the user picks an event and a
 * departure area from a downloaded list, then buys. onCreateView hides the content and starts a
 * FetchResourceTask for eventtickets.xml; process uncompresses and parses the bytes, and onSuccess
 * keeps the resulting SMSTicketType tree as regiontype. The event labels come from the tree's
 * direct children and the departure labels from the children of the selected event, each read as
 * value 5. The two selection indexes are the shared state: the setters and the parse step adjust
 * them, rebuild the area list and redraw through updateUI, while every user action goes to the
 * host through IOnAction.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.UrbanTickets.Fragments.Urban_ticket_fragment;
import se.obvonia.android.mobitime.UrbanTickets.Models.SMSTicketType;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;

public class BuyEventTicketMainFragment extends XFragment implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess {

    public static final String TAG = "BuyEventTicketMainFragment.TAG";
    /**
     * Marks that no departure area is chosen; updateUI then shows a prompt, and the buy button
     * asks for a choice instead of buying.
     */
    private static final int DEPARTURE_NOT_SELECTED = -1;

    public static final String KEY_INDEX_DEPARTURE = "key_index_departure";
    public static final String KEY_INDEX_EVENT = "key_index_event";


    /**
     * Set on attach only when the host implements IOnAction and cleared on detach; every use
     * checks it for null.
     */
    private IOnAction listener;
    protected View mainContents;
    /**
     * Parsed ticket tree; null until the download succeeds, which keeps the help menu hidden.
     */
    private SMSTicketType regiontype;

    @BindView(R.id.urbanTicketSelectionTextView)
    protected EditText typeSelection;
    @BindView(R.id.urbanTypeSelectionTextView)
    protected EditText ticketSelection;
    @BindView(R.id.urbanBuyButton)
    protected Button buyButton;
    @BindView(R.id.textView1)
    protected TextView tvDescription;

    private String events[];
    private String[] departure_areas;
    /**
     * Starts at 0 as an int field and is set to -1 when the downloaded list has no events.
     */
    private int selectedEventIndex;
    private int selectedDepartureAreaIndex = DEPARTURE_NOT_SELECTED;

    public BuyEventTicketMainFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.buy_event_ticket_fragment_layout, container, false);


        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);

        mainContents = view;
        // Stays invisible until updateUI runs, so the empty form is not shown while loading.
        mainContents.setVisibility(View.INVISIBLE);

        // Assumes the host is an ActivityX with a region set.
        Region region = ((ActivityX) getActivity()).getRegion();

        TextView tv = view.findViewById(R.id.tvRegionHeadline);
        tv.setText(region.name);

        fetchEventTicketsData(region);

        return view;
    }


    private void fetchEventTicketsData(Region region){
        startLoadingAnimation();
        // The fragment serves as both the download callback and the pre-process callback; the
        // loading animation started above is stopped in onSuccess or onError.
        new FetchResourceTask(region.regionId, this, this).execute("eventtickets.xml");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_INDEX_DEPARTURE, selectedDepartureAreaIndex);
        outState.putInt(KEY_INDEX_EVENT, selectedEventIndex);
    }

    public void setSelectedDepartureAreaIndex(int selectedDepartureAreaIndex) {
        this.selectedDepartureAreaIndex = selectedDepartureAreaIndex;
        // Needs regiontype loaded, since saveDepartureAreaToPrefs indexes into it whenever an
        // event is selected.
        saveDepartureAreaToPrefs();
        updateUI();
    }

    public void setSelectedEventIndex(int selectedEventIndex) {
        // Choosing a different event clears the area choice, because area indexes are per event;
        // picking the same event again keeps it. Example: event 1 with area 2 selected, then event
        // 0 chosen, gives area -1.
        if (this.selectedEventIndex != selectedEventIndex) {
            this.selectedDepartureAreaIndex = DEPARTURE_NOT_SELECTED;
        }
        this.selectedEventIndex = selectedEventIndex;
        // Rebuilds the area labels for the new event before redrawing, so updateUI reads the new
        // event's list.
        updateDepartureAreas();
        updateUI();
    }



    @Override
    public void onSuccess(Object result) {
        stopLoadingAnimation();
        // Other result types are ignored, which leaves the form hidden.
        if (result instanceof SMSTicketType) {
            regiontype = (SMSTicketType)result;
            parseSmsTicketTypeAndUpdateUI(regiontype);
        }
    }

    private void parseSmsTicketTypeAndUpdateUI(SMSTicketType regiontype) {
        try {
            ActivityX.readFromPrefs("key_event_ticket_departure", null);
            int previousDepartureAreaIndex = selectedDepartureAreaIndex;
            int previousEventIndex = selectedEventIndex;
            // One label per direct child of the tree, that is, one per event.
            int len = regiontype.childs.length;

            String[] chars = new String[len];
            int i = 0;
            try  {
                // Loops until the index passes the last child, and the
                // ArrayIndexOutOfBoundsException at i == len ends it. With 3 children, indexes 0
                // to 2 are filled and the exception comes at 3.
                while (true) {
                    chars[i] = regiontype.childs[i].getValue(5);
                    i++;
                }
            }catch (ArrayIndexOutOfBoundsException err) {
                // end of the list reached
            }


            events = chars;

            selectedDepartureAreaIndex = previousDepartureAreaIndex;
            selectedEventIndex = previousEventIndex;
            // A kept index beyond the new list falls back to the first event, so index 4 with 3
            // events becomes 0; an empty list then sets -1 so that later steps skip event lookups.
            if (selectedEventIndex >= len) {
                LogUtils.d("Event","Eventindex > len");
                selectedEventIndex =0;
            }
            if (len == 0) {
                selectedEventIndex = -1;
            }


            updateDepartureAreas();
            updateUI();

        } catch (Exception err){
            // Any parse failure is reported the same way as a download error.
            onError(err);
        }

    }


    private void saveDepartureAreaToPrefs() {
        if (selectedEventIndex != -1) {
            // The saved id is value 3 of the chosen area; an area index of -1 or one past the end
            // lands in the catch, and nothing is saved.
            SMSTicketType child = regiontype.childs[selectedEventIndex];
            try {
                SMSTicketType departure = child.childs[selectedDepartureAreaIndex];
                String areaId = departure.getValue(3);
                ActivityX.saveToPrefs("key_event_ticket_departure", areaId);
            } catch (ArrayIndexOutOfBoundsException err){
                err.printStackTrace();
            }
        }
    }

    private void updateDepartureAreas() {
        // With no event selected there are no areas.
        if (selectedEventIndex != -1) {
            SMSTicketType child = regiontype.childs[selectedEventIndex];
            int len = child.childs.length;

            String[] chars = new String[len];
            int i =0;

            try  {
                // Same fill-until-exception loop as for the events, here over the selected event's
                // children.
                while (true) {
                    chars[i] = child.childs[i].getValue(5);
                    i++;
                }
            } catch (ArrayIndexOutOfBoundsException err){
                // end of the list reached
            }

            departure_areas = chars;

        } else {
            departure_areas = null;
        }

        // Clamps the area choice: with no list, or an index past its end, it resets to not
        // selected, so index 3 with 2 areas becomes -1.
        if (departure_areas == null || selectedDepartureAreaIndex >= departure_areas.length) {
            LogUtils.d("Event","AreaIndex >= len");
            selectedDepartureAreaIndex = DEPARTURE_NOT_SELECTED;

        }

    }


    @Override
    public void onError(Exception err) {
        // The error text goes to the host as an error message; without a listener it is dropped.
        stopLoadingAnimation();
        if (listener != null) {
            listener.onShowMessage(DialogMessages.getErrorMessage(err), true);
        }
    }

    @Override
    public Object process(byte[] data) throws Exception {
        // Decompresses the downloaded bytes and parses them with BuyUrbanTicketActivity.parseData;
        // onSuccess acts only on an SMSTicketType result.
        ByteArrayInput in = new ByteArrayInput(IOUtils.uncompress(data));
        return BuyUrbanTicketActivity.parseData(in);
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            // A host that is not an IOnAction leaves listener null, which turns off every
            // callback.
            listener = (IOnAction) context;
        } catch (ClassCastException err) {
            // host does not implement IOnAction
        }
    }

    private void updateUI() {
        try {

            // Skips redrawing while the fragment is not attached.
            if (!isAdded()) {
                return;
            }
            mainContents.setVisibility(View.VISIBLE);

            String type = null;
            try {
                // Value 4 of the current selection prefixes the area label; if reading it fails,
                // the prefix is left out.
                type = getValue(4);
            } catch (Exception err) {
                err.printStackTrace();
            }


            if (events != null && events.length > 0) {
                // Relies on selectedEventIndex being in range whenever events is non-empty.
                String event = events[selectedEventIndex];
                ticketSelection.setText(event);
            } else {
                ticketSelection.setText("-");
            }

            if (departure_areas != null && departure_areas.length > 0) {
                if (selectedDepartureAreaIndex != DEPARTURE_NOT_SELECTED) {
                    StringBuilder builder = new StringBuilder();
                    if (type != null && type.length() > 0) {
                        // Example: a type of "Adult" and an area of "North" show as "Adult -
                        // North".
                        builder.append(type)
                                .append(" - ");
                    }
                    builder.append(departure_areas[selectedDepartureAreaIndex]);
                    typeSelection.setText(builder.toString());
                } else {
                    typeSelection.setText(getString(R.string.tr_16_152));
                    typeSelection.setTextColor(Color.BLACK);
                }
            } else {
                typeSelection.setText("-");
            }


            // The area picker opens only when there are two or more areas; with one or none, the
            // field's background is removed instead.
            if (departure_areas != null && departure_areas.length > 1) {
                typeSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSelectDepartureLocation(SingleChoiseItem.createFromStringArray(departure_areas), selectedDepartureAreaIndex);
                        }
                    }
                });
            } else {
                BrandHelper.setBackground(typeSelection, null);
            }


            // The same rule applies to the event picker.
            if (events != null && events.length > 1) {
                ticketSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSelectEvent(SingleChoiseItem.createFromStringArray(events), selectedEventIndex);
                        }
                    }
                });
            } else {
                BrandHelper.setBackground(ticketSelection, null);
            }

            // Buying needs at least one event and at least one area.
            if ((events == null || events.length == 0)
                    || (departure_areas == null || departure_areas.length == 0)) {
                buyButton.setEnabled(false);
            } else {
                buyButton.setEnabled(true);
            }



            tvDescription.setText(getNoteText());
            // Rebuilds the options menu so the help item appears once regiontype is set.
            getActivity().invalidateOptionsMenu();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private String getInformationText() {
        if (regiontype != null) {
            StringBuffer buf = new StringBuffer();
            // Joins values 1 and 2 of the current selection with a blank line; either one may be
            // missing.
            String text = Urban_ticket_fragment.getValue(regiontype,selectedEventIndex, selectedDepartureAreaIndex, 1);
            if (text != null) {
                buf.append(text);
            }
            text = Urban_ticket_fragment.getValue(regiontype,selectedEventIndex, selectedDepartureAreaIndex, 2);
            if (text != null) {
                if (buf.length() > 0) {
                    buf.append("\n\n");
                }
                buf.append(text);
            }


            // Falls back to the default help text when both values are empty or when no data has
            // loaded.
            if (buf.length() == 0){
                buf.append(getString(R.string.tr_16_135));
            }
            return buf.toString();
        }
        return getString(R.string.tr_16_135);



    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The help item shows the information text as a non-error message.
        if (item.getItemId() == R.id.menu_help){
            if (listener != null) {
                listener.onShowMessage(getInformationText(), false);
            }
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isAdded()) {
            // The help item is added only after the ticket data has loaded, and it is tinted
            // through getColor.
            if (regiontype != null) {
                inflater.inflate(R.menu.information, menu);
                ActivityX.brandMenuItem(menu.findItem(R.id.menu_help), getColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
            }
        }

    }



    private String getNoteText() {

        StringBuilder builder = new StringBuilder();
        // Value 2 of the current selection, or an empty string when it is missing.
        String value = getValue(2);
        if (value != null) {
            builder.append(value);
        }

        return builder.toString();
    }

    @OnClick(R.id.urbanBuyButton)
    protected void onBuyButtonClick() {
        if (listener != null) {
            // Without a chosen area, the tap opens the area picker with the first entry
            // preselected instead of buying.
            if (selectedDepartureAreaIndex != DEPARTURE_NOT_SELECTED) {
                String name = getValue(0);
                String desc = getValue(3);
                String price = getValue(4);
                SMSTicketType ticketType = regiontype.childs[selectedEventIndex];
                SMSTicketType departureArea = ticketType.childs[selectedDepartureAreaIndex];
                // Passes values 0, 3 and 4 of the selection, then value 5 of the chosen event and
                // of the chosen area, in the parameter order of onBuyTicket.
                listener.onBuyTicket(name, desc, price, ticketType.getValue(5), departureArea.getValue(5));
            } else {
                listener.onSelectDepartureLocation(SingleChoiseItem.createFromStringArray(departure_areas), 0);

            }
        }
    }

    protected String getValue(int index) {
        // Delegates to Urban_ticket_fragment.getValue with both current indexes; every text shown
        // for the selection is read this way.
        return Urban_ticket_fragment.getValue(regiontype, selectedEventIndex, selectedDepartureAreaIndex, index);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks into a detached host.
        listener = null;

    }

    /**
     * Callbacks the host implements; the two select methods receive the current labels and the
     * index to preselect.
     */
    public interface IOnAction {
        void onShowMessage(String msg, boolean isError);

        void onSelectDepartureLocation(SingleChoiseItem items[], int defaultSelection);

        void onSelectEvent(SingleChoiseItem item[], int defaultSelection);

        void onBuyTicket(String ticketName,
                         String departureArea,
                         String price,
                         String eventId,
                         String departureAreaId);

    }



}
