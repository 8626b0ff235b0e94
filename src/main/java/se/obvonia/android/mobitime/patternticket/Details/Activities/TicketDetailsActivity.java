package se.obvonia.android.mobitime.patternticket.Details.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import se.obvonia.android.events.TicketCountChangedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.patternticket.Details.Fragments.UrbanTicketTicketDetailsFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Requests.PatternTicketOrderRequests;
import se.obvonia.android.mobitime.payment.Fragments.PaymentTermsFragment;
import se.obvonia.android.mobitime.payment.Fragments.RefundTicketFragment;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.util.ByteArrayInput;

public class TicketDetailsActivity extends ActivityX implements UrbanTicketTicketDetailsFragment.IOnAction, RefundTicketFragment.IRefundTicketListener, FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);
        setToolbarTitle(R.string.tr_16_355);

        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            Bundle extraInformation = new Bundle();
            extraInformation.putString("key_storename", intent.getStringExtra("key_ticket_region_name"));
            extraInformation.putString("key_coorpid", intent.getStringExtra("key_ticket_region_org_nr"));
            extraInformation.putString("key_ticketid", intent.getStringExtra("key_ticket_id"));
            extraInformation.putString("key_terms_label", getString(R.string.tr_16_380));

            Bundle args = new Bundle();
            args.putInt("key_region_id", getRegionID());
            args.putSerializable("key_region", getRegion());
            args.putSerializable("key_ticket_preview", intent.getSerializableExtra("key_ticket_preview"));
            args.putLong("key_refund_time", intent.getLongExtra("key_refund_time", 0));
            args.putLong(UrbanTicketTicketDetailsFragment.KEY_REAL_LAST_ACTIVATION, intent.getLongExtra(UrbanTicketTicketDetailsFragment.KEY_REAL_LAST_ACTIVATION, 0));
            args.putLong(UrbanTicketTicketDetailsFragment.KEY_EXPIRE_DURATION, intent.getLongExtra(UrbanTicketTicketDetailsFragment.KEY_EXPIRE_DURATION, 0));
            args.putInt(UrbanTicketTicketDetailsFragment.KEY_ACTIVATION_TYPE, intent.getIntExtra(UrbanTicketTicketDetailsFragment.KEY_ACTIVATION_TYPE, 0));
            args.putString(UrbanTicketTicketDetailsFragment.KEY_TEMPORAL_LONG_DESC, intent.getStringExtra(UrbanTicketTicketDetailsFragment.KEY_TEMPORAL_LONG_DESC));
            args.putBundle("key_extra_information", extraInformation);

            UrbanTicketTicketDetailsFragment fragment = new UrbanTicketTicketDetailsFragment();
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, UrbanTicketTicketDetailsFragment.TAG);
            TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
        }
    }

    private PatternTicketPreview getTicketPreview()
    {
        return (PatternTicketPreview) getIntent().getSerializableExtra("key_ticket_preview");
    }

    @Override
    public void onTerms()
    {
        startLoadingAnimation();
        new FetchResourceTask(getRegionID(), this, this).execute(PaymentTermsFragment.RESOURCE);
    }

    @Override
    public Object process(byte[] rawData) throws Exception
    {
        return ByteArrayInput.getString(rawData);
    }

    @Override
    public void onSuccess(Object obj)
    {
        stopLoadingAnimation();
        if (obj instanceof String)
            showDialog(this, getString(R.string.tr_16_380), (String) obj);
    }

    @Override
    public void onError(Exception e)
    {
        stopLoadingAnimation();
        showError(e);
    }

    @Override
    public void onSendRecipt(final String email)
    {
        final PatternTicketPreview preview = getTicketPreview();
        startLoadingAnimation();
        Async.startWithRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PatternTicketOrderRequests.sendReceipt(preview, email);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopLoadingAnimation();
                            showDialog(TicketDetailsActivity.this, getString(R.string.tr_16_221), String.format(getString(R.string.tr_16_376), email));
                        }
                    });
                }
                catch (final Exception e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopLoadingAnimation();
                            showError(e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRefundTicket()
    {
        final PatternTicketPreview preview = getTicketPreview();
        BookedJourney bookedJourney = (BookedJourney) getIntent().getSerializableExtra("key_booked_journey");
        RequestTransportMethodJourneyOrder rtmOrder = bookedJourney == null ? null : bookedJourney.order;
        if (rtmOrder != null && rtmOrder.creditRule == 1)
        {
            startLoadingAnimation();
            Async.startWithRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final PatternTicketPreview credited = PatternTicketOrderRequests.creditTicket(preview, getRegionID());
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopLoadingAnimation();
                                onTicketRefunded(credited);
                            }
                        });
                    }
                    catch (final Exception e)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopLoadingAnimation();
                                showError(e);
                            }
                        });
                    }
                }
            });
        }
        else
        {
            RefundTicketFragment refundFragment = new RefundTicketFragment();
            Bundle args = new Bundle();
            args.putSerializable(RefundTicketFragment.KEY_TICKET_PREVIEW, preview);
            if (rtmOrder != null)
                args.putString(RefundTicketFragment.KEY_BOOKING_ORDER, rtmOrder.order);
            refundFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(refundFragment, RefundTicketFragment.TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onTicketRefunded(PatternTicketPreview previewTicket)
    {
        getIntent().putExtra("key_ticket_preview", previewTicket);
        Fragment details = getSupportFragmentManager().findFragmentByTag(UrbanTicketTicketDetailsFragment.TAG);
        if (details instanceof UrbanTicketTicketDetailsFragment)
            ((UrbanTicketTicketDetailsFragment) details).onTicketRefunded(previewTicket);

        if (previewTicket.isCredited())
        {
            setResult(RESULT_OK);
            EventBus.getDefault().post(new TicketCountChangedEvent());
        }
        else
        {
            showDialog(this, getString(R.string.tr_16_698));
        }

        Fragment refund = getSupportFragmentManager().findFragmentByTag(RefundTicketFragment.TAG);
        if (refund instanceof DialogFragment)
            ((DialogFragment) refund).dismissAllowingStateLoss();
    }

    @Override
    public void onShowRefundMessage(String errorMessage)
    {
        showDialog(this, errorMessage);
    }

    @Override
    public void onRefundCannotBeDone(String message)
    {
        showDialog(this, message);
    }

    private void showError(Throwable e)
    {
        if (!isFinishing())
            showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(e));
    }
}
