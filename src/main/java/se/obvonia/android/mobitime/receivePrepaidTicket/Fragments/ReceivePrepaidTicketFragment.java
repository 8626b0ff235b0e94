/*
 * Displays a received prepaid ticket and lets the user claim it. A factory packs the ticket
 * preview, a login-required flag and the current region into the fragment arguments. onCreate
 * unpacks the preview and the flag, attaching binds the host context as the action callback, and
 * onCreateView fills the ticket header and the sender text. User actions are not handled here: the
 * claim button and both account links are forwarded to the host through IOnPrepaidTicketAction,
 * and nothing happens when the host does not implement it.
 */
package se.obvonia.android.mobitime.receivePrepaidTicket.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.receivePrepaidTicket.Models.PrepaidTicketPreview;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.customui.FallbackImageView;

public class ReceivePrepaidTicketFragment extends XFragment {
    private static final String TAG = "ReceivePrepaidTicket.tag";

    private static final String KEY_PREPAID_TICKET_PREVIEW = "prepaid_ticket_preview";
    private static final String KEY_LOGIN_REQUIRED = "login_required";

    private PrepaidTicketPreview mPrepaidTicketPreview;
    private boolean mLoginRequired;

    /**
     * Host activity, set in onHandleFragmentAttatch; it stays null when the context does not
     * implement the interface, so every click handler checks it before use.
     */
    IOnPrepaidTicketAction mCallback;

    /**
     * Keeps all state in the arguments bundle so it survives fragment recreation, which is why the
     * preview must be Serializable for putSerializable. The region and its ID go in under literal
     * keys that onCreate in this class does not read back.
     */
    public static ReceivePrepaidTicketFragment newInstance(PrepaidTicketPreview prepaidTicketPreview, boolean loginRequired, Region currentRegion, int currentRegionID) {
        ReceivePrepaidTicketFragment fragment = new ReceivePrepaidTicketFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PREPAID_TICKET_PREVIEW, prepaidTicketPreview);
        args.putBoolean(KEY_LOGIN_REQUIRED, loginRequired);
        args.putSerializable("key_region", currentRegion);
        args.putInt("key_region_id", currentRegionID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built without newInstance; the fields then
        // stay null and false, and onCreateView shows the unfilled layout.
        if (getArguments() != null) {
            mPrepaidTicketPreview = (PrepaidTicketPreview) getArguments().getSerializable(KEY_PREPAID_TICKET_PREVIEW);
            mLoginRequired = getArguments().getBoolean(KEY_LOGIN_REQUIRED, false);
        }
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // A host that is not an IOnPrepaidTicketAction only gets the stack trace printed; the
        // fragment still shows, but its buttons do nothing.
        try {
            mCallback = (IOnPrepaidTicketAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receive_prepaid_ticket, container, false);

        // Without a preview or its nested ticket, the inflated layout is returned unfilled,
        // because the header code dereferences the ticket fields.
        if (mPrepaidTicketPreview != null && mPrepaidTicketPreview.ticketPreview != null) {

            setTicketHeaderData(view);

            Button btnClaimTicket = view.findViewById(R.id.btnClaimTicket);
            btnClaimTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        // Claiming is delegated to the host, which receives the whole preview
                        // including the sender.
                        mCallback.onRequestTicket(mPrepaidTicketPreview);
                    }
                }
            });

            TextView tvFrom = view.findViewById(R.id.tvFrom);
            // The sender name is formatted into a localized string resource.
            tvFrom.setText(String.format(getActivityX().getString(R.string.tr_34_44), mPrepaidTicketPreview.from));

        }

        return view;
    }

    /**
     * Fills the included ticket header view through static helpers from AbstractPaymentActivity,
     * wrapping the pattern ticket data in a PurchaseTicketPreview, which is the type those helpers
     * accept.
     */
    private void setTicketHeaderData(View view) {
        PatternTicketPreview ticket = mPrepaidTicketPreview.ticketPreview;
        View ticketHeader = view.findViewById(R.id.ticketHeader);
        // Header
        TextView tvHeadline = ticketHeader.findViewById(R.id.tvRegionHeadline);
        tvHeadline.setText(getRegion().name);

        FallbackImageView fivTicketLogo = ticketHeader.findViewById(R.id.fallbackImageView1);
        fivTicketLogo.setResource(getRegionID(), Region.MAIN_ICON_NAME_NORMAL);

        // These typed nulls are handed to the helper calls below in place of a ticket type and an
        // activation region.
        TicketType tvSalesID = null;
        Region tvActivation = null;

        // Copies the validity window, price, description and last activation time from the pattern
        // ticket into the purchase model.
        PurchaseTicketPreview selectedTicket = new PurchaseTicketPreview(
                ticket.validstart, ticket.validend,
                ticket.price, ticket.desc,
                ticket.realLastActivation, 0
        );

        AbstractPaymentActivity.setNonSelectableTicketHeaderData(ticketHeader, selectedTicket, tvSalesID, 1, view.getContext().getString(R.string.tr_34_43));

        // Both user session links, whichever views the helper wires them to, open the account
        // screen with a null tab name.
        AbstractPaymentActivity.setUserSessionData(ticketHeader, UserSession.getUserSession(), mLoginRequired,
                tvActivation, view1 -> {
                    if (mCallback != null) {
                        mCallback.onShowMyAccount(null);
                    }

                }, view12 -> {
                    if (mCallback != null) {
                        mCallback.onShowMyAccount(null);
                    }
                });
    }

    public interface IOnPrepaidTicketAction {
        void onRequestTicket(PrepaidTicketPreview mPrepaidTicketPreview);

        void onShowMyAccount(String tabName);
    }

}
