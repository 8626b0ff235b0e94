/*
 * Shows the details of one purchased pattern ticket: the region, ticket type and price on every
 * view, and, when extra information is passed in the arguments, the validity text, used periods,
 * store, ids, terms, receipt e-mail and a refund button. The host context is expected to implement
 * IOnAction; terms, receipt and refund clicks are forwarded to it, and it is dropped on detach.
 * After a refund the host calls onTicketRefunded with the new preview, which is written back into
 * the arguments and updates the refund button, refund message and strike-through on the views that
 * onCreateView found.
 */
package se.obvonia.android.mobitime.patternticket.Details.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.ValidInterval;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class UrbanTicketTicketDetailsFragment extends XFragment {

    public static final String TAG = "UrbanTicketTicketDetailsFragment.tag";
    protected TextView tvValidUsed;
    protected TextView tvUseBeforeText;
    protected Button btnRefund;
    protected TextView tvValidUsedTitle;
    protected View tvRefundMsg;

    /**
     * Argument keys read by onCreateView to build the "use before" line and the temporal
     * description for tickets that are not yet activated.
     */
    public static final String KEY_REAL_LAST_ACTIVATION = "key_real_last_activation";
    public static final String KEY_ACTIVATION_TYPE = "key_activation_type";
    public static final String KEY_EXPIRE_DURATION = "key_expire_duration";
    public static final String KEY_TEMPORAL_LONG_DESC = "key_temporal_long_desc";

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            callback = (IOnAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks arriving after detach do not reach a host that is no longer attached.
        callback = null;
    }

    public interface IOnAction {
        /**
         * Handles when terms is clicked
         */
        void onTerms();

        /**
         * Handles when send recipt is clicked
         */
        void onSendRecipt(String email);

        /**
         * Handles when refund ticket is clicked
         */
        void onRefundTicket();
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; initReciptEmail uses it to bring the session e-mail back from a worker thread.
     */
    final Handler handler = new Handler();
    private IOnAction callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires a PatternTicketPreview under "key_ticket_preview" in the arguments; the
        // "key_extra_information" bundle is optional.
        View view = inflater.inflate(R.layout.fragment_urban_ticket_details, container, false);
        Bundle arguments = getArguments();
        Region region = getRegion();

        TextView tvRegionHeadline = view.findViewById(R.id.tvRegionHeadline);
        PatternTicketPreview ticketPreview = (PatternTicketPreview) arguments.getSerializable("key_ticket_preview");
        String ticketName = ticketPreview.desc;
        String ticketPriceText = ticketPreview.getPriceText();
        Bundle extrainfo = arguments.getBundle("key_extra_information");

        tvRegionHeadline.setText(region.name);
        TextView tvTicketType = view.findViewById(R.id.tvTicketType);
        TextView tvPrice = view.findViewById(R.id.tvPrice);

        tvTicketType.setText(ticketPreview.desc);
        tvPrice.setText(ticketPriceText);

        // Without the extra bundle only the headline, type and price are filled, and the refund
        // and validity fields stay unset, which onTicketRefunded depends on.
        if (extrainfo != null) {

            View information = view.findViewById(R.id.information);
            information.setVisibility(View.VISIBLE);

            TextView tvValid = view.findViewById(R.id.tvValid);
            TextView tvValidHint = view.findViewById(R.id.tvValidHint);
            TextView tvStoreName = information.findViewById(R.id.tvStoreName);
            TextView tvCoorpId = information.findViewById(R.id.tvCoorpID);
            TextView tvTicketId = information.findViewById(R.id.tvTicketID);
            TextView btnTerms = information.findViewById(R.id.btnTerms);
            EditText etRecipt = information.findViewById(R.id.etRecipt);
            LinearLayout llTemporalBackground = information.findViewById(R.id.llTemporalBackground);
            TextView tvTemporal = information.findViewById(R.id.tvTemporal);


            initReciptEmail(information);
            btnRefund = information.findViewById(R.id.btnRefundTicket);
            tvRefundMsg = information.findViewById(R.id.tvRefundMsg);
            // Whether a refund is offered depends on the "key_refund_time" argument; a ticket that
            // cannot be refunded has its button both hidden and disabled.
            boolean isTicketCreditable = isTicketCreditable(ticketPreview);
            int btnRefundVis = (isTicketCreditable) ? View.VISIBLE : View.GONE;
            btnRefund.setVisibility(btnRefundVis);

            // The refund message follows the credited state alone, whether or not a refund can
            // still be made.
            if (ticketPreview.isCredited()) {
                tvRefundMsg.setVisibility(View.VISIBLE);

            }

            if (isTicketCreditable) {
                btnRefund.setEnabled(true);
                btnRefund.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null)
                            callback.onRefundTicket();
                    }
                });
            } else {
                btnRefund.setEnabled(false);
            }


            String validText = null;
            if (ticketPreview.isActivated()) {
                validText = ticketPreview.getValidText();
            } else {
                // For a ticket that is not activated, tvValid is hidden and the validity text is
                // shown inside the "use before" line instead.
                validText = ticketPreview.getBeforeActivationValidText(tvValid.getContext());
                long realLastActivation = arguments.getLong(KEY_REAL_LAST_ACTIVATION, 0);
                int activationType = arguments.getInt(KEY_ACTIVATION_TYPE, 0);
                // A missing activation type defaults to 0, so outMonth is true only when type 2 is
                // passed.
                boolean outMonth = activationType == 2;

                long expireDuration = arguments.getLong(KEY_EXPIRE_DURATION, 0);
                tvUseBeforeText = information.findViewById(R.id.tvUseBeforeText);
                // Once any period has been used, expireDuration is passed as 0 to the activation
                // deadline text.
                if (ticketPreview.getValidUsedCount() > 0) {
                    expireDuration = 0;
                }

                tvValid.setVisibility(View.GONE);

                StringBuilder useBeforeBuilder = new StringBuilder();
                // With no last activation time (the default 0) the prefix is skipped and the line
                // becomes a space followed by the validity text.
                if (realLastActivation > 0) {
                    useBeforeBuilder.append(getString(R.string.tr_16_751));
                    useBeforeBuilder.append(": ");
                    useBeforeBuilder.append(PaymentActivity.getTicketMustBeActivatedBeforeText(tvUseBeforeText.getContext(), realLastActivation, expireDuration, outMonth));
                }

                useBeforeBuilder.append(" ").append(validText);
                tvUseBeforeText.setText(useBeforeBuilder.toString());
                tvUseBeforeText.setVisibility(View.VISIBLE);
                tvValidHint.setVisibility(View.GONE);

                if (ticketPreview.isCredited()) {
                    tvUseBeforeText.getPaint().setStrikeThruText(true);
                }

            }

            // Lists each used interval as "start - count unit", for example "… - 2 " followed by
            // the lowercased plural word, and sums the counts into many to choose the title.
            if (ticketPreview.isPeriodsTicket()) {
                tvValidUsed = information.findViewById(R.id.tvValidUsed);
                StringBuilder stringBuilder = new StringBuilder();
                int many = 0;

                if (ticketPreview.validUsed != null)
                    for (ValidInterval validUsed : ticketPreview.validUsed) {
                        long date = validUsed.start;
                        stringBuilder.append(String.format("%s - %s %s\n",
                                PatternTicketPreview.getValidStartText(date),
                                validUsed.count,
                                (validUsed.count > 1) ? tvValidUsed.getContext().getString(R.string.tr_16_905).toLowerCase() : tvValidUsed.getContext().getString(R.string.tr_16_906).toLowerCase()));
                        many += validUsed.count;
                    }
                stringBuilder.append("\n");

                if (ticketPreview.isActiveTicket()) {
                    // For an active ticket the remaining uses are shown, e.g. validCount 10 with 3
                    // used gives 7 with the plural text, and exactly 1 uses the singular text;
                    // otherwise the total used count is shown.
                    int unused = ticketPreview.validCount - ticketPreview.getValidUsedCount();
                    String unusedText = (unused == 1) ? tvValidUsed.getContext().getString(R.string.tr_16_914) : tvValidUsed.getContext().getString(R.string.tr_16_913);
                    stringBuilder.append(String.format(unusedText, unused));
                } else {
                    int validUsedCount = ticketPreview.getValidUsedCount();
                    String uses = (validUsedCount == 1) ? tvValidUsed.getContext().getString(R.string.tr_16_921) : tvValidUsed.getContext().getString(R.string.tr_16_920);
                    stringBuilder.append(String.format(uses, validUsedCount));
                }

                stringBuilder.append("\n");

                tvValidUsed.setText(stringBuilder.toString());
                tvValidUsed.setVisibility(View.VISIBLE);
                tvValidUsedTitle = information.findViewById(R.id.tvValidUsedTitle);
                // Counts 2 and 1 give many = 3 and the plural title; a single use gives the
                // singular title; with no uses the title's visibility is left unchanged.
                if (many > 1) {
                    tvValidUsedTitle.setText(tvValidUsedTitle.getContext().getString(R.string.tr_16_911));
                    tvValidUsedTitle.setVisibility(View.VISIBLE);
                } else if (many > 0) {
                    tvValidUsedTitle.setText(tvValidUsedTitle.getContext().getString(R.string.tr_16_912));
                    tvValidUsedTitle.setVisibility(View.VISIBLE);
                }
            }


            // Set in both branches, even when tvValid was hidden above.
            tvValid.setText(validText);
            tvStoreName.setText(extrainfo.getString("key_storename"));
            tvCoorpId.setText(getString(R.string.tr_16_370) + ": " + extrainfo.getString("key_coorpid"));
            tvTicketId.setText(getString(R.string.tr_16_591) + ": " + extrainfo.getString("key_ticketid"));

            String termsLabel = extrainfo.getString("key_terms_label");
            btnTerms.setText(termsLabel);
            btnTerms.setContentDescription(termsLabel);
            // Final copy so the listener can hide the keyboard for the receipt field before
            // opening the terms.
            final EditText editText = etRecipt;
            btnTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityX.hideKeyboard0(getActivity(), editText);
                    if (callback != null) {
                        callback.onTerms();
                    }
                }
            });

            {
                // A temporal long description in the arguments shows its highlighted block;
                // without one the block is hidden.
                String temporalDesc = arguments.getString(KEY_TEMPORAL_LONG_DESC);
                if (temporalDesc != null) {
                    llTemporalBackground.setVisibility(View.VISIBLE);
                    tvTemporal.setText(temporalDesc);
                } else {
                    llTemporalBackground.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Fills the receipt field from the saved e-mail. When no e-mail is saved, it looks up the
     * session's first e-mail on another thread and posts it back through handler.
     */
    private void initReciptEmail(View view) {
        final EditText etRecipt = view.findViewById(R.id.etRecipt);
        Button btnSendRecipt = view.findViewById(R.id.btnSendRecipt);

        String email = ActivityX.readSharedPrefsString(etRecipt.getContext(), "pref_file_main", "key_email", null);
        if (email == null) {
            startThreadAndWithRunnable(new Runnable() {
                @Override
                public void run() {
                    final UserSession userSession = AccountActivity.getUserSession();
                    if (userSession != null) {
                        final String email = userSession.getFirstEmail();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The lookup can finish after the fragment is removed, so the
                                // field is only written while it is still added.
                                if (isAdded())
                                    etRecipt.setText(email);
                            }
                        });
                    }
                }
            }, false);
        } else {
            etRecipt.setText(email);
        }

        btnSendRecipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback the click does nothing; otherwise the entered text is sent and
                // saved, so the next view starts with this e-mail already filled in.
                if (callback != null) {
                    ActivityX.hideKeyboard0(getActivity(), etRecipt);
                    String email = etRecipt.getText().toString();
                    callback.onSendRecipt(email);
                    ActivityX.saveToPreferences(view.getContext(), "pref_file_main", "key_email", email);
                }
            }
        });
    }

    private boolean isTicketCreditable(PatternTicketPreview patternTicketPreview) {
        // A missing refund time is passed as 0 to the preview's creditable check.
        long refundMaxTime = getArguments().getLong("key_refund_time", 0);
        return patternTicketPreview.isCreditable(refundMaxTime);

    }

    public void onTicketRefunded(PatternTicketPreview patternTicketPreview) {
        // Stored in the arguments so a view created later reads the refunded preview instead of
        // the old one.
        getArguments().putSerializable("key_ticket_preview", patternTicketPreview);
        // Only changes views while the fragment is added, and relies on btnRefund and tvRefundMsg
        // having been found, which needs the extra information bundle. The button is only ever
        // disabled here and never enabled again.
        if (isAdded()) {
            if (!isTicketCreditable(patternTicketPreview)) {
                btnRefund.setEnabled(false);
            }

            if (patternTicketPreview.isCredited()) {
                tvRefundMsg.setVisibility(View.VISIBLE);
                // tvUseBeforeText is only found for tickets that were not activated when the view
                // was built. invalidate is needed because changing the paint flag does not redraw
                // the view by itself.
                if (tvUseBeforeText != null) {
                    tvUseBeforeText.getPaint().setStrikeThruText(true);
                    tvUseBeforeText.invalidate();
                }
            }
        }
    }
}
