/*
 * Hosts the personal-information screens as fragments swapped in one container: a form, a delete
 * screen, a data-request screen and a policy screen. onCreate takes its fields from the launch
 * intent unless saved state already set them, then loads a translation resource in the background
 * before showing the form. The activity keeps its own stack of navigation payloads, which back
 * presses pop. It also implements the fragments' callbacks, which send requests through
 * PersonalInformationRequests on background threads and report results on the UI thread. Agreeing
 * returns or starts the finish intent, while deleting hands off to
 * DeletePersonalInformationActivity to wipe and restart the app.
 */
package se.obvonia.android.mobitime.GDPR.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.evernote.android.state.State;

import java.util.ArrayList;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.GDPR.Fragments.PIDeleteFragment;
import se.obvonia.android.mobitime.GDPR.Fragments.PIFormFragment;
import se.obvonia.android.mobitime.GDPR.Fragments.PIPolicyFragment;
import se.obvonia.android.mobitime.GDPR.Fragments.PIRequestFragment;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.AgreeToResourcesReply;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.SendPersonalDataReply;
import se.obvonia.android.mobitime.GDPR.Requests.PersonalInformationRequests;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class PersonalInformationActivity extends ActivityX implements XFragment.XFragmentNavigation,
        PIFormFragment.Callbacks,
        PIDeleteFragment.Callbacks,
        PIRequestFragment.Callbacks {

    /**
     * Convenience overload that passes key -1, which onAgreeToResources treats as no result
     * expected, so there the finish intent is started rather than returned.
     */
    public static Intent getIntent(
            Context context,
            GDPRResourceAgreement gdprResourceAgreement,
            Vector<ResourceAgreement> resourceAgreements,
            Region region,
            Intent finishIntent,
            PI_STATE state,
            boolean showTicketBlobb
    ) {
        return getIntent(
                context,
                gdprResourceAgreement,
                resourceAgreements,
                region,
                -1,
                finishIntent,
                state,
                showTicketBlobb
        );
    }

    /**
     * The Vector is copied into an ArrayList because onCreate casts the serializable extra to
     * ArrayList. The state travels as its string name and is turned back with PI_STATE.valueOf.
     */
    public static Intent getIntent(
            Context context,
            GDPRResourceAgreement gdprResourceAgreement,
            Vector<ResourceAgreement> resourceAgreements,
            Region region,
            int key,
            Intent finishIntent,
            PI_STATE state,
            boolean showTicketBlobb
    ) {
        Intent intent = new Intent(context, PersonalInformationActivity.class);
        intent.putExtra(KEY_GDPR_RESOURCE_AGREEMENT, gdprResourceAgreement);
        intent.putExtra(KEY_RESOURCE_AGREEMENTS, new ArrayList<>(resourceAgreements));
        intent.putExtra(KEY_FINISH_INTENT, finishIntent);
        intent.putExtra("key_region_id", region.regionId);
        intent.putExtra("key_region", region);
        intent.putExtra(KEY, key);
        intent.putExtra(KEY_STATE, state.getString());
        intent.putExtra(KEY_SHOW_TICKET_BLOBB, showTicketBlobb);
        return intent;
    }

    /**
     * Intent extra keys, private to this class, so getIntent and onCreate are their only writer
     * and reader.
     */
    private static String KEY_GDPR_RESOURCE_AGREEMENT = "KEY_GDPR_RESOURCE_AGREEMENT";
    private static String KEY_RESOURCE_AGREEMENTS = "KEY_RESOURCE_AGREEMENTS";
    private static String KEY_FINISH_INTENT = "KEY_FINISH_INTENT";
    private static String KEY = "KEY";
    private static String KEY_SHOW_TICKET_BLOBB = "SHOW_TICKET_BLOBB";

    /**
     * These fields are saved and restored by the generated StateSaver; onCreate takes intent
     * values only for the ones still null or zero, so restored values win.
     */
    @State public Language language;
    @State public GDPRResourceAgreement gdprResourceAgreement;
    @State public ArrayList<ResourceAgreement> resourceAgreements;
    @State public Intent finishIntent;
    @State public int key;
    @State public Boolean showTicketBlobb;

    private static String KEY_STATE = "KEY_STATE";
    /**
     * Each constant's getString returns exactly its own name, so the string put into the intent
     * round-trips through valueOf in onCreate.
     */
    public enum PI_STATE {
        KNOWN_NO_AGREEMENT {
            @Override
            public String getString() {
                return "KNOWN_NO_AGREEMENT";
            }
        },
        KNOWN_UPDATE_AGREEMENT {
            @Override
            public String getString() {
                return "KNOWN_UPDATE_AGREEMENT";
            }
        },
        KNOWN {
            @Override
            public String getString() {
                return "KNOWN";
            }
        },
        ANONYMOUS {
            @Override
            public String getString() {
                return "ANONYMOUS";
            }
        },
        BECOME_KNOWN {
            @Override
            public String getString() {
                return "BECOME_KNOWN";
            }
        },
        BECOME_KNOWN_NEW_REGION {
            @Override
            public String getString() {
                return "BECOME_KNOWN_NEW_REGION";
            }
        };
        public abstract String getString();
    }
    @State public PI_STATE state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onThemeChange(getRegion());

        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);

        // Each field falls back to the intent only when unset. For example, a restored key of 5 is
        // kept, whereas a key of 0 is read again from the extra, defaulting to -1.
        if (gdprResourceAgreement == null) gdprResourceAgreement = getIntent().getParcelableExtra(KEY_GDPR_RESOURCE_AGREEMENT);
        if (resourceAgreements == null) resourceAgreements =  (ArrayList<ResourceAgreement>) getIntent().getSerializableExtra(KEY_RESOURCE_AGREEMENTS);
        if (finishIntent == null) finishIntent = getIntent().getParcelableExtra(KEY_FINISH_INTENT);
        // valueOf throws if KEY_STATE is missing, because getStringExtra then returns null; both
        // getIntent overloads set it.
        if (state == null) state = PI_STATE.valueOf(getIntent().getStringExtra(KEY_STATE));
        if (key == 0) key = getIntent().getIntExtra(KEY, -1);
        // A missing extra defaults to showing the ticket blobb.
        if (showTicketBlobb == null) showTicketBlobb = getIntent().getBooleanExtra(KEY_SHOW_TICKET_BLOBB, true);

        LogUtils.pretty_object(resourceAgreements);
        LogUtils.pretty_object(finishIntent);
        LogUtils.pretty_object(state);

        // The language resource is fetched only when none was restored. Both the success path and
        // the failure path end in continueShowFragments, the failure path with a Language built
        // from null bytes, so language is set either way before the first fragment appears.
        if (language == null) {
            Async.startLoadingAnimation(this);
            Async.startWithRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocking fetch on the background thread; the Language object itself is
                        // built on the UI thread from the returned bytes.
                        final byte[] resourceBytes = ResourceRequests.getResource(new ResourceIdentifier(
                                region_id, 0, Language.getResourceID()));
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                language = new Language(resourceBytes);
                                Async.stopLoadingAnimation(PersonalInformationActivity.this);
                                continueShowFragments();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                language = new Language(null);
                                Async.stopLoadingAnimation(PersonalInformationActivity.this);
                                continueShowFragments();
                            }
                        });
                    }
                }
            });
        }
    }

    //region Lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        // With showTicketBlobb false, the helper is told this activity shows no ticket blobb; null
        // is treated like true.
        if (showTicketBlobb != null && !showTicketBlobb) ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
    }

    @Override
    public void onBlobbServiceConnected() {
        super.onBlobbServiceConnected();
        // Sends the same enter notice when the blobb service connects; it is paired with the exit
        // notice in onPause.
        if (showTicketBlobb != null && !showTicketBlobb) ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (showTicketBlobb != null && !showTicketBlobb) ticketBlobbServiceHelper.onExitFromNoTicketBlobbActivity();
    }

    //endregion

    //region Navigation

    @Override
    public void onBackPressed() {
        // With fewer than two payloads, the screen closes through onReturn. Otherwise the top
        // payload is dropped and the one below is shown with back=false, which does not push it
        // again. For example, [form, request] becomes [form], and the form enters with the left
        // animation.
        if(
                fragmentBackStack == null
                        ||
                        fragmentBackStack != null
                                &&
                                fragmentBackStack.size() < 2) {
            onReturn();
        } else if(fragmentBackStack != null && fragmentBackStack.size() >= 2) {
            Payload payload = fragmentBackStack.get(fragmentBackStack.size() - 2);
            fragmentBackStack.remove(fragmentBackStack.size() - 1);
            onNavigate(payload, false);
        }
    }

    /**
     * Leaves with RESULT_CANCELED, returning the finish intent, or a new empty one, with CLEAR_TOP
     * added; the flag is added to the stored intent itself.
     */
    public void onReturn() {
        if (finishIntent == null) finishIntent = new Intent();
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_CANCELED, finishIntent);
        finish();
        onOverridePendingExit();
    }

    @Override
    public void onNavigate(final Payload payload, boolean back) {
        navigate(payload, back, true);
    }

    @SuppressWarnings("ResourceType")
    public void navigate(final Payload payload, boolean back, boolean animate) {
        XFragment fragment;
        switch (payload.getTag()) {
            case "PIFormFragment.tag":
                fragment = new PIFormFragment();
                break;
            case "PIDeleteFragment.tag":
                fragment = new PIDeleteFragment();
                break;
            case "PIRequestFragment.tag":
                fragment = new PIRequestFragment();
                break;
            case "PIPolicyFragment.tag":
                fragment = new PIPolicyFragment();
                break;
            default:
                return;
        }
        // The payload's data becomes the fragment's arguments.
        fragment.setArguments(payload.getData());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (back) {
            fragmentBackStack.add(payload);
            if (animate) XAnimationUtils.setEnterRightAnimation(transaction);
        } else {
            if (animate) XAnimationUtils.setEnterLeftAnimation(transaction);
        }
        // The payload tag is also used as the fragment tag, which the callbacks below pass to
        // findFragmentByTag to reach the fragment currently shown.
        transaction.replace(R.id.container, fragment, payload.getTag());
        transaction.addToBackStack(null);
        TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
        LogUtils.pretty_object(fragmentBackStack);
    }

    /**
     * Shows the form as the first screen, without animation, only when the stack is empty, so an
     * existing stack is left as it is.
     */
    private void continueShowFragments() {
        if(fragmentBackStack.size() == 0) {
            navigate(PIFormFragment.getPayload(), true, false);
        }
    }

    //endregion

    //region Logic

    @Override
    public void onAgreeToResources() {
        // Sends the accepted resource agreements, then, still on the background thread, merges
        // them and the server's reply into gdprResourceAgreement, saves it and invalidates the
        // cached program info.
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    AgreeToResourcesReply reply = PersonalInformationRequests.agreeToResource(resourceAgreements, getRegionID());
                    gdprResourceAgreement.addOrReplace(resourceAgreements);
                    gdprResourceAgreement.updateAgreements(reply.agreements);
                    gdprResourceAgreement.saveRids();
                    AppProperties.instance().invalidateProgramInfo();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            // A positive key means the caller expects a result, so the finish
                            // intent is returned with RESULT_OK. With the default -1, the finish
                            // intent is started as a new activity instead; with no finish intent,
                            // the screen just closes.
                            if (key > 0 && finishIntent != null) {
                                setResult(RESULT_OK, finishIntent);
                            } else if (finishIntent != null) {
                                startActivity(finishIntent);
                            }
                            onOverridePendingExit();
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            // On failure the screen stays open and shows an error dialog built
                            // from the exception.
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                        }
                    });
                }
            }
        });
    }

    //endregion

    //region Callbacks

    @Override
    public void getEventLog() {
        // Fetches the event log for the current user session and hands it to the request fragment
        // if one is present under its tag; otherwise the reply is dropped.
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final SendPersonalDataReply reply = PersonalInformationRequests
                            .getEventLog(UserSession.getUserSession().session, getRegionID());
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            Fragment f = getSupportFragmentManager()
                                    .findFragmentByTag("PIRequestFragment.tag");
                            if (f != null && f instanceof PIRequestFragment) {
                                ((PIRequestFragment) f).onEventLogUpdated(reply.log_event);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                        }
                    });
                }
            }
        });

    }

    @Override
    public void orderPersonalData(final String email) {
        // Sends the user session, every stored card session and the given email in the order
        // request, then passes the returned log to the request fragment when it is present.
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final SendPersonalDataReply reply = PersonalInformationRequests.orderPersonalData(
                            UserSession.getUserSession().session,
                            CardSession.getCardSessions(MobiTimeDBOpenHelper.getInstance()),
                            email,
                            getRegionID());
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment f = getSupportFragmentManager()
                                    .findFragmentByTag("PIRequestFragment.tag");
                            if (f != null && f instanceof PIRequestFragment) {
                                ((PIRequestFragment) f).onEventLogUpdated(reply.log_event);
                                Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onShowDeleteDialog() {
        // Asks for confirmation with a translated title and message, so language must already be
        // set. Confirming first tells the delete fragment and then starts delete; cancelling only
        // closes the dialog.
        Alert.show(this,
                language.get(R.string.tr_16_861),
                language.get(R.string.tr_16_864),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment f = getSupportFragmentManager()
                                .findFragmentByTag("PIDeleteFragment.tag");
                        if (f != null && f instanceof PIDeleteFragment) {
                            ((PIDeleteFragment) f).onDelete();
                        }
                        delete();
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void delete() {
        // Requests server-side deletion with the user session and all card sessions. The local
        // wipe starts only after that call returns; a failure shows the error and lets the delete
        // fragment react through onDeleteFailed.
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    PersonalInformationRequests.deletePersonalData(
                            UserSession.getUserSession().session,
                            CardSession.getCardSessions(MobiTimeDBOpenHelper.getInstance()),
                            getRegionID());
                    clearApplicationDataAndReset(PersonalInformationActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                            Fragment f = getSupportFragmentManager()
                                    .findFragmentByTag("PIDeleteFragment.tag");
                            if (f != null && f instanceof PIDeleteFragment) {
                                ((PIDeleteFragment) f).onDeleteFailed();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hands the local wipe to DeletePersonalInformationActivity with the transition animation
     * turned off, passing the region that the wipe screen uses for its theme.
     */
    private void clearApplicationDataAndReset(final PersonalInformationActivity context) {
        startActivity(DeletePersonalInformationActivity.getIntent(context, getRegion()));
        overridePendingTransition(0,0);
    }

    //endregion

    public PIDeleteFragment.Callbacks onRequestListener(PIDeleteFragment fragment) {
        // Fragments obtain their callbacks through these overloads. Each returns this activity,
        // and the overload is chosen by the fragment's static type.
        return this;
    }

    public PIFormFragment.Callbacks onRequestListener(PIFormFragment fragment) {
        return this;
    }

    public PIRequestFragment.Callbacks onRequestListener(PIRequestFragment fragment) {
        return this;
    }

    public XFragment.XFragmentNavigation onRequestNavigationListener(PIFormFragment fragment) {
        return this;
    }

}
