/*
 * A dialog that loads the refund terms for a pattern ticket, shows them, and carries out the
 * refund when confirmed, reporting results to the host through IRefundTicketListener. Two loaders
 * share one set of callbacks and are told apart by id. The text loader runs first, on fresh
 * creation, and the refund loader runs when the refund button is pressed. Each result arrives as
 * an Object, and an Exception instance marks a failure. The refund button is enabled only after
 * the text has loaded and is disabled while a refund runs.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.dialogfragments.XDialogFragment;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Tasks.LoaderRefundTextTask;
import se.obvonia.android.mobitime.payment.Tasks.RefundTicketLoaderTask;

public class RefundTicketFragment extends XDialogFragment implements
        LoaderManager.LoaderCallbacks<Object> {

    public static final String TAG = "RefundTicketFragment.Tag";
    public static final  String KEY_TICKET_PREVIEW = "key_ticket_preview";
    public static final String KEY_BOOKING_ORDER = "key_booking_order";
    /**
     * Loader ids, used in onCreateLoader and onLoadFinished to pick the task and the handling.
     */
    private static final int LOADER_REFUND_TICKET_TEXT = 1;
    private static final int LOADER_REFUND_TICKET = 2;
    /**
     * Made visible once the refund text has loaded.
     */
    protected View root;
    @BindView(R.id.btnRefundTicket)
    protected Button btnRefund;
    @BindView(R.id.tvText)
    protected TextView tvText;
    @BindView(R.id.tvRefundMsg)
    protected TextView tvRefundMsg;
    private IRefundTicketListener listener;

    public RefundTicketFragment() {
    }

    @Override protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {

            // Any failure, including a host that does not implement the interface, is only logged
            // and leaves listener null.
            listener = (IRefundTicketListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.refund_ticket_layout, container, false);
        ButterKnife.bind(this, view);
        root = view;
        // Stays disabled until the refund text arrives.
        btnRefund.setEnabled(false);
        // Loading starts only on fresh creation. After recreation, initLoader in onActivityCreated
        // reconnects to the loaders that already exist.
        if (savedInstanceState == null) {
            startLoadingAnimation();
            getLoaderManager().restartLoader(LOADER_REFUND_TICKET_TEXT, null, this).forceLoad();

        }
        return view;
    }

    @OnClick(R.id.btnRefundTicket) protected void onRefundTicket(View view) {
            startLoadingAnimation();
            // Disabled so that one press starts one refund. A failed refund enables it again in
            // onTicketRefundedError.
            btnRefund.setEnabled(false);
            getLoaderManager().restartLoader(LOADER_REFUND_TICKET,null,this).forceLoad();

    }
    @OnClick(R.id.btnCancel) protected void onCancel() {
        dismiss();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-registers this fragment for both ids, so results from loads begun before recreation
        // are delivered here.
        getLoaderManager().initLoader(LOADER_REFUND_TICKET_TEXT, null, this);
        getLoaderManager().initLoader(LOADER_REFUND_TICKET, null, this);


    }

    @Override
    public Loader<Object> onCreateLoader(
            int id, Bundle args) {
        // Both tasks get the same ticket preview; only the text task also needs the booking order
        // id.
        PatternTicketPreview patternTicketPreview =
                (PatternTicketPreview) getArguments().getSerializable(KEY_TICKET_PREVIEW);

        String bookingOrderId =
                getArguments().getString(KEY_BOOKING_ORDER);
        if (id == LOADER_REFUND_TICKET) {
            return new RefundTicketLoaderTask(CompatHelper.getContext(this),patternTicketPreview);
        } else {
            return new LoaderRefundTextTask(CompatHelper.getContext(this), patternTicketPreview,
                    bookingOrderId);
        }
    }

    @Override
    public void onLoadFinished(
            Loader<Object> loader,
            Object data) {
        // Failure is judged by type alone. Any non-Exception result counts as success and is cast
        // to the type its loader expects.
        boolean isError = data instanceof Exception;

        stopLoadingAnimation();

        if (loader.getId() == LOADER_REFUND_TICKET) {
            if (!isError) {
                // A successful refund result is cast to PatternTicketPreview and forwarded to the
                // host.
                onTicketRefunded((PatternTicketPreview) data);
            } else{

                    onTicketRefundedError(DialogMessages.getErrorMessage((Throwable)data));
            }
        } else {

            // When the text loads, the refund is enabled and the text shown. When it fails, the
            // host is told and the dialog closes, allowing state loss in case the state has
            // already been saved.
            if (!isError) {
                btnRefund.setEnabled(true);
                tvText.setText((String) data);
                root.setVisibility(View.VISIBLE);
            } else {
                if (listener != null) {
                    listener.onRefundCannotBeDone(DialogMessages.getErrorMessage((Throwable) data));
                }
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onLoaderReset(
            Loader<Object> loader) {

    }

    protected void onTicketRefunded(PatternTicketPreview previewTicket) {
        if (listener != null) {listener.onTicketRefunded(previewTicket);}

    }


    /**
     * The button is enabled again so the user can retry after the error message.
     */
    protected void onTicketRefundedError(String errorMessage) {
        btnRefund.setEnabled(true);
        if(listener != null){listener.onShowRefundMessage(errorMessage);}

    }

    /**
     * Stops the loading animation also when the dialog is closed while a load is still running.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopLoadingAnimation();
    }


    public interface IRefundTicketListener {

        void onRefundCannotBeDone(String message);

        void onTicketRefunded(PatternTicketPreview previewTicket);

        void onShowRefundMessage(String errorMessage);

    }
}
