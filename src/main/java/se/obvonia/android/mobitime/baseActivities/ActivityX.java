/*
 * Gives the app's activities a shared base that sets up the toolbar and left navigation drawer,
 * builds the drawer menu from the current region's feature bits, and reacts to app-wide events
 * from the greenrobot EventBus. On create it reads flags and a pop-up link message from the
 * launching intent, then gets the ticket service helper from the application; once the helper
 * exists, or its connection callback arrives, the region and the time zone choice are pushed into
 * it and the pop-up is shown. onResume uses the root and close-on-press flags to choose between a
 * drawer toggle, a back icon, a home icon or no icon, and root screens rebuild the drawer menu.
 * Location, camera and notification permission requests share request codes that come back through
 * onRequestPermissionsResult. Static helpers read and write SharedPreferences, save and restore
 * scroll positions, toggle the soft keyboard and show progress dialogs.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.android.material.navigation.NavigationView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.dialogfragments.PopUpLinkDialogFragment;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.events.NewMessageEvent;
import se.obvonia.android.events.NewPopUpLinkMessage;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.ResourceValidityUpdatedEvent;
import se.obvonia.android.events.UnreadMessagesCountChangeEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.OnActivityResultHelper;
import se.obvonia.android.helpers.PermissionHelper.IOnCameraGranted;
import se.obvonia.android.helpers.PermissionHelper.IOnLocationPermissionGranted;
import se.obvonia.android.helpers.ScreenBrightness;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.Deviations.Activities.DeviationsActivity;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.PopupLinkMessage;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseFragments.XFragment.IXFragmentCallbacks;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.internalweblink.Activities.InternalWebViewActivity;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.Adapters.MainMenuRecyclerAdapter;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.main.Models.MobiTimeMenuItem;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbServiceHelper;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGoogleMapActivity;
import se.obvonia.android.mobitime.tools.Activities.ToolsActivity;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.util.XUtils;

/**
 * Implements the accept callbacks of both dialog fragments, so a dialog created with a request
 * code hands that code back to onAccept. It also implements the fragment callback interface, which
 * gives hosted fragments access to region colours and the destroyed-or-finishing check.
 */
public abstract class ActivityX extends ActivityXBase
        implements PopUpLinkDialogFragment.IOnNotificationAccept, IXFragmentCallbacks, SimpleNotificationDialogFragment.IOnNotificationAccept{
    // ------------------------------------------------------------------------------------------------ private constants
    private static final long EXIT_WARNING_TIME_TRESHHOLD = 1000 * 2;

    // ------------------------------------------------------------------------------------------------ public constants
    public static final int MY_PERMISSIONS_REQUEST_LOCATION_COARSE = 101;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION_FINE = 102;
    public static final int RESULT_SHOW_TICKETLIST = 756;
    public static final int REQUEST_TICKET_LIST_ON_RETURN = 7511;
    public static final String KEY_FCM_TOKEN = "key_fcm_token";
    /**
     * Intent extra read in onCreate. When true, the toolbar shows the back icon and a tap finishes
     * the activity instead of navigating up, and the drawer toggle is not created even on a root
     * screen.
     */
    public static final String KEY_CLOSE_ON_PRESS = "key_close_on_press";
    public static final String KEY_ACTIVATE_DIRECTLY = "key_activate_directly";
    public static final String KEY_SAVE_TRANSPORT_CHOISES = "key_save_transportchoises";
    /**
     * Read from the launching intent in onCreate and written by getStartBundle. Root screens get
     * the drawer, the rebuilt menu and the double-back exit warning. startNextActivity also reads
     * it from the started intent to decide whether this activity finishes.
     */
    public static final String KEY_IS_ROOT = "key_is_root";
    public static final String KEY_RECENT_TICKETCODE = "recent_ticketCode";
    /**
     * Separate preferences file. When the region changes, the recent ticket code is written here,
     * or cleared to null when no valid region is left.
     */
    public static final String RECENT_CACHE_STORE = "recent_cache_store";
    public static final String KEY_PROGRAM_VERSION = "key_program_version";
    public static final String KEY_LAST_VERSION = "key_last_version";
    public static final String KEY_LAST_VERSION_INFO = "key_last_version_info";
    public static final String KEY_UUID = "key_uuid";
    public static final String KEY_GCM_TIMESTAMP = "key_gcm_timestamp";
    public static final String KEY_REQUIRED_VERSION = "key_required_version";
    public static final String KEY_REGISTERNUMBER = "key_registernumber";
    public static final String KEY_REGISTER_PENDING = "key_register_pending";
    public static final String KEY_EMAIL = "key_email";
    /**
     * Used two ways: as an intent extra holding a serialized Region, and as a key in
     * PREFS_FILE_MAIN holding the region id as an int (-1 when no region is chosen).
     */
    public static final String KEY_REGION = "key_region";
    /**
     * Intent extra for the serialized pop-up message, and also the fragment tag used to find an
     * already added pop-up dialog.
     */
    public static final String KEY_POPUP_LINK_MESSAGE = "key_popup_link_message";
    public static final String KEY_LANGUAGE = "key_language";
    /**
     * Boolean in PREFS_FILE_MAIN that checkLanguageChanged consumes: it is reset to false before
     * the activity restarts itself.
     */
    public static final String KEY_LANGUAGE_CHANGED = "key_language_changed";
    public static final String KEY_PREFS_GROUPCOUNT = "key_prefs_groupcount";
    public static final String KEY_SOFTWARE_KEYS = "key_software_keys";
    public static final String KEY_SOFTWARE_KEYS_HEIGHT = "key_software_key_height";
    public static final String KEY_PREF_DOWNLOAD_TIME = "key_pref_download_time";
    public static final String KEY_URBAN_TICKET_BRANCH = "key_urban_ticket_branch";
    public static final String KEY_CURRENT_URBAN_TICKET_SELECTION = "key_current_urban_ticket_selection";
    public static final String KEY_RECENT_JOURNEY_TICKET_TYPE = "key_recent_journey_ticket_type";
    /**
     * Request code checked in both onActivityResult and onRequestPermissionsResult. Each path
     * records a refusal in ScreenBrightness: one when Settings.System.canWrite is false, the other
     * when the first permission result is not granted.
     */
    public static final int CODE_WRITE_SETTINGS_PERMISSION = 3713;
    /**
     * Name of the main SharedPreferences file behind every readFromPrefs and saveToPrefs overload.
     */
    public static final String PREFS_FILE_MAIN = "pref_file_main";
    public static final String KEY_EVENT_TICKET_DEPARTURE = "key_event_ticket_departure";



    // ------------------------------------------------------------------------------------------------ public attributes
    public int mScrollPosX;
    public int mScrollPosY;
    /**
     * Message from the launching intent or from a NewPopUpLinkMessage event. Nothing is shown
     * until showPopupLinkMessageIfNeeded runs.
     */
    public PopupLinkMessage popupLinkMessage;
    /**
     * Helper owned by the application object. It can be null until the application has created the
     * service, so each use first tries to fetch it again.
     */
    public TicketBlobbServiceHelper ticketBlobbServiceHelper;

    // ------------------------------------------------------------------------------------------------ protected constants
    protected static final String KEY_CURRENT_PAGE = "key_current_page";

    // ------------------------------------------------------------------------------------------------ private constants
    private static final String KEY_START_ANIMATION_IN = "key_start_animation_in";
    private static final String KEY_START_ANIMATION_OUT = "key_start_animation_out";
    private static final String KEY_END_ANIMATION_IN = "key_end_animation_in";
    private static final String KEY_END_ANIMATION_OUT = "key_end_animation_out";
    private static final String KEY_SCROLL_OFFSET_X = "key_scroll_offset_x";
    private static final String KEY_SCROLL_OFFSET_Y = "key_scroll_offset_y";
    /**
     * Marker extra that onDrawerClosed checks before launching a menu target. It is removed once
     * the activity is started, so a later close of the drawer does not start the same intent
     * again.
     */
    private static final String KEY_SHOULD_START_WHEN_DRAWER_CLOSED = "SHOULD_START";
    /**
     * Boolean in PREFS_FILE_MAIN, true by default. The drawer opens itself on a root screen until
     * this is cleared, which happens only once a valid region id is set.
     */
    private static final String KEY_SHOW_MENU = "key_show_menu";
    /**
     * Request code given to the pop-up link dialog fragment.
     */
    private static final int REQUEST_POPUP_LINK_MESSAGE = 522;

    // ------------------------------------------------------------------------------------------------ protected attributes

    @Nullable
    @BindView(R.id.container)
    protected View container;

    // ------------------------------------------------------------------------------------------------ private attributes

    private long lastBackpress;
    /**
     * Set only after super.onDestroy returns, so isActivityDestoyedOrFinishing reports true from
     * then on.
     */
    private boolean isDestroyed;
    /**
     * Listener added in onResume that refreshes the user session the first time the drawer opens.
     * It is removed again in onPause.
     */
    private DrawerLayout.DrawerListener accountDrawerListener;
    /**
     * Only one location request can be pending: each call to askForCoarseLocationPermission
     * replaces the callback that the fine-location step will invoke.
     */
    private IOnLocationPermissionGranted locationPermissionGranted;
    /**
     * The messages row of the drawer menu, kept so handleMessageCount can change its badge text in
     * place.
     */
    private MobiTimeMenuItem messageMenuItem;
    /**
     * Runs once in onPostResume and is then cleared.
     */
    private OnActivityResultHelper onActivityResultHelper;
    /**
     * Callback stored by askForCameraPermission and invoked after the camera permission is
     * granted.
     */
    private IOnCameraGranted onCameraGranted;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 104;
    /**
     * Created in onResume only for root screens that have a drawer and no close-on-press flag.
     * Null otherwise, which is why onPostCreate and onConfigurationChanged check it.
     */
    private ActionBarDrawerToggle drawerToggle;
    private boolean bIsRoot;
    /**
     * Cache for the async findRegion. Once it is filled from the database, later lookups answer
     * synchronously without another load.
     */
    private List<Region> regionList;
    protected boolean closeOnPress;
    /**
     * Kept so onBlobbServiceConnected can re-apply the time zone choice to a helper that only
     * exists after setUseRegionTimeZone was called.
     */
    private boolean overrideRegionTimeZone = false;

    // ------------------------------------------------------------------------------------------------ protected attributes
    @Nullable
    @BindView(R.id.drawerLayout)
    protected DrawerLayout drawerLayout;
    @Nullable
    @BindView(R.id.toolbar)
    protected Toolbar toolbar;
    @Nullable
    @BindView(R.id.navigation)
    protected NavigationView navigationView;
    @BindView(R.id.loadingbar)
    protected ImageView imageView;
    /**
     * Filled with the current user's details by setupUserLayout.
     */
    @BindView(R.id.loginlayout)
    @Nullable
    protected View loginLayout;
    /**
     * Set by subclasses through setToolbarNavigationOnClickListener, or created lazily in onResume
     * for non-root screens. Once set, onResume keeps it and does not replace it.
     */
    private View.OnClickListener toolbarNavigationOnClickListener;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to run
     * before the activity is started. The grant result is received but changes nothing in either
     * branch.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // nothing to do when granted
                }
                else {
                    // Permission denied
                }
            });

    /**
     * FLAG_SECURE keeps the window's content out of screenshots and screen recordings and shows it
     * blank in the recent-apps list.
     */
    public void setSecureWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // ------------------------------------------------------------------------------------------------ public methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();

        // Applies region colours before anything else reads the region. getRegion falls back to
        // Region(-1) when the intent carries none.
        onThemeChange(getRegion());
        // The parameter is reused to hold the intent extras. Flags and the pop-up message
        // therefore always come from the launching intent, never from restored instance state.
        savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            closeOnPress = savedInstanceState.getBoolean(KEY_CLOSE_ON_PRESS, false);
            bIsRoot = savedInstanceState.getBoolean(KEY_IS_ROOT, false);
            popupLinkMessage = (PopupLinkMessage) savedInstanceState.getSerializable(KEY_POPUP_LINK_MESSAGE);
        }
        // Either fetches the existing service helper and shows the pop-up, or asks the application
        // to create the service.
        createTicketBlobbService();

        // Prompt the user for permission.
        askNotificationPermission();
    }

    /**
     * With no helper yet, the application is asked to create the service with this activity. In
     * that case the pop-up is shown from onBlobbServiceConnected rather than here; only the
     * existing-helper path shows it directly.
     */
    protected void createTicketBlobbService() {
        ticketBlobbServiceHelper = MobiTimeApplication.instance.getTicketBlobbServiceHelper();
        if(ticketBlobbServiceHelper == null) {
            MobiTimeApplication.instance.createTicketBlobService(this);
        } else {
            showPopupLinkMessageIfNeeded();
        }
    }

    /**
     * Callback for the async findRegion. It always receives a Region, never null.
     */
    public interface IOnRegionFound {
        void onRegionFound(Region region);
    }

    /**
     * On a cache hit the callback runs at once on the caller's thread. Otherwise the regions are
     * loaded from the database on a background thread with the loading animation on, then cached,
     * and the callback runs on the UI thread. An unknown id yields new Region(regionId). Two calls
     * made before the cache is filled each start their own load.
     */
    public void findRegion(int regionId, IOnRegionFound callback) {
        if(regionList != null) {
            callback.onRegionFound(findRegion(regionList, regionId));
        } else {
            startThreadWithRunnable(new Runnable() {
                @Override
                public void run() {
                    final List<Region> newRegions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pairs with startThreadWithRunnable(..., true), which started the
                            // animation before the thread ran.
                            stopLoadingAnimation();
                            regionList = newRegions;
                            callback.onRegionFound(findRegion(regionList, regionId));
                        }
                    });
                }
            }, true);
        }
    }

    /**
     * Only stores the message; showPopupLinkMessageIfNeeded decides whether to display it.
     */
    public void setPopupLinkMessage(PopupLinkMessage pm) {
        this.popupLinkMessage = pm;
    }

    /**
     * Skipped when the application-wide flag says a pop-up was already shown for this app
     * instance, or when there is no message. If a dialog with the tag already exists, it gets the
     * new message instead of a second dialog being added. The fragment built first is only used in
     * the add branch.
     */
    public void showPopupLinkMessageIfNeeded() {
        if(!MobiTimeApplication.instance.hasShownPopUpLinkForAppInstance && popupLinkMessage != null) {
            PopUpLinkDialogFragment fragment = new PopUpLinkDialogFragment(popupLinkMessage, REQUEST_POPUP_LINK_MESSAGE);
            FragmentManager fm = getSupportFragmentManager();
            final Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(KEY_POPUP_LINK_MESSAGE);
            if(existingFragment != null) {
                // Update existing message
                ((PopUpLinkDialogFragment)existingFragment).setPopUpLinkMessage(popupLinkMessage);
            } else {
                // commitAllowingStateLoss lets this run after the activity's state is saved, for
                // example from the service connection callback, without throwing
                // IllegalStateException.
                fm.beginTransaction().add(fragment, KEY_POPUP_LINK_MESSAGE).commitAllowingStateLoss();
            }
        }
    }

    /**
     * EventBus delivers to methods named onEventMainThread on the main thread. Only the message is
     * stored here; it appears the next time showPopupLinkMessageIfNeeded runs.
     */
    public void onEventMainThread(NewPopUpLinkMessage event) {
        setPopupLinkMessage(event.popupLinkMessage);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so the event handlers in this class only fire
        // while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        LogUtils.print_trace();
    }

    /**
     * Subclasses overriding this must call super, so the helper gets the current region and time
     * zone choice and the pending pop-up is shown.
     */
    @CallSuper
    public void onBlobbServiceConnected() {
        LogUtils.d("onBlobbServiceConnected");
        LogUtils.remote("onBlobbServiceConnected");
        if(ticketBlobbServiceHelper == null) {
            ticketBlobbServiceHelper = MobiTimeApplication.instance.getTicketBlobbServiceHelper();
        }
        ticketBlobbServiceHelper.setRegion(getRegion());
        ticketBlobbServiceHelper.setUseRegionTimeZone(overrideRegionTimeZone);
        showPopupLinkMessageIfNeeded();
    }

    /**
     * onResume creates the drawer toggle and calls syncState itself, so this only acts when a
     * toggle already exists at post-create time.
     */
    @CallSuper
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Grey 120,120,120 at alpha 102 of 255, about 40 percent opacity. It is passed to the drawer
     * adapter as the pressed-row colour.
     */
    public int getMenuPressedColor() {
        return Color.argb(102, 120, 120, 120);
    }

    /**
     * Returns -1 when the launching intent has no region id extra.
     */
    public int getRegionIDFromIntent() {
        return getIntent().getIntExtra("key_region_id", -1);
    }

    @Override
    public int getRegionID() {
        return region_id;
    }

    /**
     * A listener set here takes effect the next time onResume attaches it to the toolbar.
     * onOptionsItemSelected also calls it for the home item on screens without a root drawer.
     */
    protected void setToolbarNavigationOnClickListener(View.OnClickListener toolbarNavigationOnClickListener) {
        this.toolbarNavigationOnClickListener = toolbarNavigationOnClickListener;
    }

    /**
     * Applies the start transition only when both ids are present. One id alone (the other -1)
     * leaves the default transition.
     */
    public void setAnimationsStart() {
        int start_in = getIntent().getIntExtra(KEY_START_ANIMATION_IN, -1);
        int start_out = getIntent().getIntExtra(KEY_START_ANIMATION_OUT, -1);
        if (start_in != -1 && start_out != -1) {
            overridePendingTransition(start_in, start_out);
        }
    }

    /**
     * Copies this activity's animation ids into the next intent. With slide_up and nothing
     * inherited, the defaults are enter from bottom with the old screen staying, and on return
     * stay then exit to the bottom. Without slide_up, missing ids are passed on as -1, so
     * setAnimationsStart in the next activity skips the override.
     */
    public void setAnimationsInto(Intent intent, boolean slide_up) {
        if (slide_up) {
            intent.putExtra(KEY_START_ANIMATION_IN, getIntent().getIntExtra(KEY_START_ANIMATION_IN, R.anim.activity_enter_bottom));
            intent.putExtra(KEY_START_ANIMATION_OUT, getIntent().getIntExtra(KEY_START_ANIMATION_OUT, R.anim.activity_stay));
            intent.putExtra(KEY_END_ANIMATION_IN, getIntent().getIntExtra(KEY_END_ANIMATION_IN, R.anim.activity_stay));
            intent.putExtra(KEY_END_ANIMATION_OUT, getIntent().getIntExtra(KEY_END_ANIMATION_OUT, R.anim.activity_exit_bottom));
        } else {
            intent.putExtra(KEY_START_ANIMATION_IN, getIntent().getIntExtra(KEY_START_ANIMATION_IN, -1));
            intent.putExtra(KEY_START_ANIMATION_OUT, getIntent().getIntExtra(KEY_START_ANIMATION_OUT, -1));
            intent.putExtra(KEY_END_ANIMATION_IN, getIntent().getIntExtra(KEY_END_ANIMATION_IN, -1));
            intent.putExtra(KEY_END_ANIMATION_OUT, getIntent().getIntExtra(KEY_END_ANIMATION_OUT, -1));
        }
    }

    /**
     * The second parameter is passed straight through as the request code. The enter transition
     * has to follow the start call immediately to take effect.
     */
    public void startActivityForResultOverride(Intent intent, int request_ticketinfo) {
        startActivityForResult(intent, request_ticketinfo);
        onOverridePendingEnter();
    }

    public void startActivityOverride(Intent intent) {
        startActivity(intent);
        onOverridePendingEnter();
    }

    /**
     * Called right after super.onBackPressed so the exit transition applies to the finishing
     * activity.
     */
    public void onCloseActivity() {
        onOverridePendingExit();
    }

    public void onOverridePendingEnter() {
        overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_stay);
    }

    public void onOverridePendingExit() {
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_exit_right);
    }

    /**
     * Lazily copies the KEY_REGION extra into the inherited region field. If the intent has none,
     * a new Region(-1) is returned on every call without caching, so a region put into the intent
     * later is still picked up. Callers never get null.
     */
    @Override
    public Region getRegion() {
        if (region == null) {
            region = (Region) getIntent().getSerializableExtra(KEY_REGION);
        }
        if (region != null) return region;

        return new Region(-1);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of the start activity forward,
     * delivering the intent to it and removing the activities above it, instead of creating a new
     * instance. Used by up navigation on non-root screens.
     */
    public static Intent getStartActivity(Activity activity, Region region) {
        Intent i = SplashActivity.getStartingActivity(activity, region);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    protected int getScrollX() {
        return mScrollPosX;
    }

    protected int getScrollY() {
        return mScrollPosY;
    }

    /**
     * Tints with the region colour at index 23 of getRegionColor.
     */
    public void setIcon(MenuItem item, int resId) {
        setIcon(this, item, resId, getRegionColor(23, IXFragmentCallbacks.EColoring.NORMAL));
    }

    /**
     * If the resource is missing, the stack trace is printed and the item keeps its previous icon,
     * which is then tinted.
     */
    public static void setIcon(Context context, MenuItem item, int resId, int color) {
        try {
            item.setIcon(resId);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        BrandHelper.BrandDrawable(item.getIcon(), color);
    }

    /**
     * Does nothing without an action bar, and skips setTitle when the text is already equal, which
     * avoids a redundant title update on every call.
     */
    protected void setTitleText(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;

        CharSequence abtitle = ab.getTitle();
        if (abtitle != null) {
            if (abtitle.toString().equals(title)) {
                return;
            }
        }
        ab.setTitle(title);
    }

    @Override
    protected void onThemeChange(Region region) {
        updateUIColors(region);
    }

    /**
     * Both gradients run top to bottom from the "R" colour to the "L" colour. setupNavigationView0
     * builds the same gradients, so a change in colour indexes must be made in both places.
     */
    @Override
    protected void updateUIColors(Region region) {
        super.updateUIColors(region);
        final int colorDrawerBackgroundL = getRegionColor(41, IXFragmentCallbacks.EColoring.NORMAL);
        final int colorDrawerBackgroundR = getRegionColor(42, IXFragmentCallbacks.EColoring.NORMAL);
        final int colorDrawerAccountBackgroundL = getRegionColor(45, IXFragmentCallbacks.EColoring.NORMAL);
        final int colorDrawerAccountBackgroundR = getRegionColor(46, IXFragmentCallbacks.EColoring.NORMAL);
        if (navigationView != null) {
            RecyclerView drawer = (RecyclerView) navigationView.findViewById(R.id.recyclerView);
            View accountLayout = navigationView.findViewById(R.id.nav_header_bg);
            GradientDrawable d1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorDrawerBackgroundR, colorDrawerBackgroundL});
            GradientDrawable d2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorDrawerAccountBackgroundR, colorDrawerAccountBackgroundL});
            BrandHelper.setBackground(drawer, d1);
            BrandHelper.setBackground(accountLayout, d2);
        }
    }


    /**
     * Runs coarse, then fine, then the callback. Without coarse permission, a rationale dialog is
     * shown when Android asks for one, and accepting it comes back through onAccept with the
     * coarse code. Otherwise the request goes out directly. If coarse is already granted, the fine
     * step follows at once.
     */
    public void askForCoarseLocationPermission(IOnLocationPermissionGranted permissionGranted, String description) {
        this.locationPermissionGranted = permissionGranted;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                SimpleNotificationDialogFragment fragment = new SimpleNotificationDialogFragment(description, MY_PERMISSIONS_REQUEST_LOCATION_COARSE);
                fragment.show(getSupportFragmentManager(), "notification_coarse");
            } else {
                // No explanation needed, we can request the permission.
                onAccept0(MY_PERMISSIONS_REQUEST_LOCATION_COARSE);
            }
        } else {
            askForFineLocationPermission(this.locationPermissionGranted);
        }
    }

    /**
     * Invokes the callback stored in the field by askForCoarseLocationPermission. When fine
     * location is missing, the request result later continues in onRequestPermissionsResult.
     */
    private void askForFineLocationPermission(IOnLocationPermissionGranted permissionGranted) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            onAccept0(MY_PERMISSIONS_REQUEST_LOCATION_FINE);
        } else {
            if (this.locationPermissionGranted != null) {
                this.locationPermissionGranted.onLocationPermissionGranted();
            }
        }
    }

    /**
     * Unlike location, there is no rationale dialog: a missing permission is requested directly,
     * and a granted one calls the callback at once.
     */
    public void askForCameraPermission(IOnCameraGranted onCameraGranted) {
        this.onCameraGranted = onCameraGranted;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            onAccept0(MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            if (this.onCameraGranted != null) {
                this.onCameraGranted.onCameraGranted();
            }
        }
    }

    /**
     * Maps a request code to the matching permission request; any other code is ignored.
     */
    private void onAccept0(int code) {
        if (code == MY_PERMISSIONS_REQUEST_LOCATION_COARSE) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION_COARSE);
        } else if (code == MY_PERMISSIONS_REQUEST_LOCATION_FINE) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION_FINE);
        } else if (code == MY_PERMISSIONS_REQUEST_CAMERA) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Shared by both dialog fragment interfaces; the request code the dialog was built with
     * selects which permission is requested.
     */
    @Override
    public void onAccept(int notificationRequest) {
        onAccept0(notificationRequest);
    }

    /**
     * A granted coarse result moves on to the fine step, and a granted fine result calls the
     * location callback. A denied or cancelled location result returns without calling any
     * callback. Camera and write-settings are the only codes that reach the refusal check after
     * the switch; any other code returns at default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION_COARSE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    askForFineLocationPermission(this.locationPermissionGranted);

                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_LOCATION_FINE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.locationPermissionGranted != null) {
                        this.locationPermissionGranted.onLocationPermissionGranted();
                    }
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.onCameraGranted != null) {
                        this.onCameraGranted.onCameraGranted();
                    }
                }
                // falls through to the refusal check below
            }
            case CODE_WRITE_SETTINGS_PERMISSION: {
                // Nothing needs to be done here
                break;
            }
            default:
                return;
        }

        // A first result that is not granted marks the screen-brightness permission as refused.
        if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ScreenBrightness.setUserRefusedPermission(true);
        }
    }

    /**
     * The application-wide flag is set before any check, so this runs at most once per app
     * instance, even when the permission is already granted or the user dismisses the request.
     * POST_NOTIFICATIONS is a runtime permission only from API 33, hence the version check.
     */
    private void askNotificationPermission() {
        if(MobiTimeApplication.instance.hasShownPushNotificationRationaleForAppInstance) {
            return;
        }
        MobiTimeApplication.instance.hasShownPushNotificationRationaleForAppInstance = true;

        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionRationale();
                } else {
                    // Directly ask for the permission
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Shows a rationale dialog whose message is formatted with the app name. The positive button
     * launches the request, and the negative button only closes the dialog. The version check
     * inside the lambda is needed because the permission constant exists only from API 33.
     */
    private void showNotificationPermissionRationale() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(String.format(getString(R.string.tr_16_1059), getString(R.string.app_name)))
                .setPositiveButton(R.string.tr_0_0, (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                    }
                })
                .setNegativeButton(R.string.tr_0_5, (dialog, which) -> {
                })
                .show();
    }

    /**
     * On a root screen with a drawer, the home item toggles the drawer and consumes the event.
     * Otherwise a set toolbar listener is called and the event still falls through to super. Any
     * exception in this block is swallowed, so the result then comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                if (drawerLayout != null && isRoot()) {
                    {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.openDrawer(GravityCompat.START);
                        }
                        return true;
                    }
                } else if (toolbarNavigationOnClickListener != null) {
                    toolbarNavigationOnClickListener.onClick(toolbar);
                }
            } catch (Exception e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also covers the time between finish() and onDestroy through isFinishing.
     */
    @Override
    public boolean isActivityDestoyedOrFinishing() {
        return isDestroyed || isFinishing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLoadingAnimation();
        isDestroyed = true;
    }

    /**
     * Steps are tried in order: an open drawer is closed first; a root screen then needs a second
     * press within EXIT_WARNING_TIME_TRESHHOLD; only then does the activity leave, with the
     * loading animation stopped and the exit transition applied.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (isRoot() && shouldGiveWarning()) {
            lastBackpress = System.currentTimeMillis();
            Toast.makeText(ActivityX.this, getString(R.string.tr_16_627), Toast.LENGTH_SHORT).show();
        } else {
            stopLoadingAnimation();
            super.onBackPressed();
            onCloseActivity();
        }
    }

    /**
     * True for the very first press (lastBackpress is 0) or when more than 2000 ms have passed
     * since the last warning.
     */
    private boolean shouldGiveWarning() {
        if (lastBackpress == 0)
            return true;
        else {
            return System.currentTimeMillis() - lastBackpress > EXIT_WARNING_TIME_TRESHHOLD;
        }
    }

    private boolean isRoot() {
        return bIsRoot;
    }

    /**
     * Null-safe: does nothing when the item or its icon is missing.
     */
    public static void brandMenuItem(MenuItem item, int color) {
        if (item != null) {
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                BrandHelper.BrandDrawable(drawable, color);
            }
        }
    }

    /**
     * Linear scan comparing regionId; an empty vector gives false.
     */
    public static boolean regionExists(int region_id, Vector<Region> regions) {
        for (Region r : regions) {
            if (r.regionId == region_id) {
                return true;
            }
        }
        return false;
    }

    public void onEventMainThread(UnreadMessagesCountChangeEvent event) {
        handleMessageCount(event.newCount);
    }

    /**
     * Compares the build-time region id from the regionid string resource (-1 means no fixed
     * region) and the current region against the fetched list. Fixed id 5 missing from the list:
     * go to region switching and clear the stored ticket code and region. Fixed 5 present but
     * current 7 missing: relaunch this screen with region 5. No fixed id and current missing: go
     * to region switching. Otherwise the current region is re-read, recoloured and broadcast.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        int region_id = Integer.parseInt(MobiTimeApplication.instance.getApplicationContext().getString(R.string.regionid));
        if(!regionExists(region_id, event.regions) && region_id != -1) {
            navigateSwitchRegion(new Region(-1));
            saveToPreferences(this, RECENT_CACHE_STORE, KEY_RECENT_TICKETCODE, null);
            saveToPreferences(this, PREFS_FILE_MAIN, KEY_REGION, -1);
        } else if (!regionExists(event.currentRegion, event.regions) && region_id != -1) {
            Region r = findRegion(event.regions, region_id);
            getIntent().putExtra("key_region_id", r.regionId);
            getIntent().putExtra(KEY_REGION, r);
            saveToPreferences(this, RECENT_CACHE_STORE, KEY_RECENT_TICKETCODE, r.preferences.ticketCode);
            saveToPreferences(this, PREFS_FILE_MAIN, KEY_REGION, r.regionId);
            // Relaunches this activity with the corrected region in its own intent.
            // overridePendingTransition(0, 0) replaces the slide set by startActivityOverride, so
            // the swap happens without animation before finish.
            startActivityOverride(getIntent());
            overridePendingTransition(0, 0);
            finish();
        } else if (!regionExists(event.currentRegion, event.regions) && region_id == -1) {
            navigateSwitchRegion(new Region(-1));
            saveToPreferences(this, RECENT_CACHE_STORE, KEY_RECENT_TICKETCODE, null);
            saveToPreferences(this, PREFS_FILE_MAIN, KEY_REGION, -1);
        } else {
            Region r = findRegion(event.regions, event.currentRegion);
            LogUtils.d("New region: " + r.name + " with id: " + r.regionId);
            getIntent().putExtra(KEY_REGION, r);
            updateUIColors(r);
            EventBus.getDefault().post(new UpdateUIEvent(r));

        }
    }

    /**
     * Rebuilds the whole drawer menu, so rows that depend on resource validity, such as the star
     * from regionHasPendingEvents, are checked again.
     */
    public void onEventMainThread(ResourceValidityUpdatedEvent event) {
        if (navigationView != null) {
            setupNavigationView0(navigationView);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Write-settings access is granted through a settings screen rather than a runtime dialog,
        // so the result is checked with Settings.System.canWrite when the user returns.
        if(requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if(!Settings.System.canWrite(this)) {
                ScreenBrightness.setUserRefusedPermission(true);
            }
        }

        // 10001 is the request code of the map row in the drawer menu. Only RESULT_OK is handled,
        // and a stop area is then expected in the result data. The stop is added to recent stops
        // and opened in StopAreaActivity with request code 1.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            // Opened from google maps activity
            LayerPoint sp = (LayerPoint) data.getSerializableExtra("key_stoparea");
            PlanTripActivity.addRecentStopPoint(sp);
            Intent intent = new Intent(this, StopAreaActivity.class);
            intent.putExtra("key_stoparea", sp);
            intent.putExtra("key_region_id", sp.region);
            intent.putExtra(KEY_REGION, getRegion());
            startActivityForResultOverride(intent, 1);
            // Runs after startActivityForResultOverride, so if this activity's intent carries both
            // start animation ids, they replace the enter-from-right transition.
            setAnimationsStart();
        }
    }

    /**
     * Needs both the messages row and the navigation view. 0 clears the badge, 42 shows "42", 150
     * shows "99+". The row is changed in place, so the whole adapter is notified to redraw it.
     */
    private void handleMessageCount(int unreadMessageCount) {
        if (messageMenuItem != null && navigationView != null) {
            if (unreadMessageCount == 0) {
                messageMenuItem.text = null;
            } else {
                String unreadMessageCountString;
                if (unreadMessageCount > 99) {
                    unreadMessageCountString = "99+";
                } else {
                    unreadMessageCountString = Integer.toString(unreadMessageCount);
                }

                messageMenuItem.text = unreadMessageCountString;
            }
            RecyclerView recyclerView = (RecyclerView) navigationView.findViewById(R.id.recyclerView);
            MainMenuRecyclerAdapter adapter = (MainMenuRecyclerAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Keeps the drawer toggle's indicator in step with the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Removes the listeners added in onResume, which adds new ones on every resume; without this,
     * each pause and resume cycle would stack another toggle and account listener.
     */
    @Override
    protected void onPause() {
        LogUtils.print_trace();
        super.onPause();
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
            drawerLayout.removeDrawerListener(accountDrawerListener);
        }
        stopLoadingAnimation();
    }

    /**
     * The flag is cleared before the restart so the new instance does not restart again. Returns
     * true so the caller can skip the rest of its own setup once this instance is finishing.
     */
    protected boolean checkLanguageChanged() {
        if(readFromPrefs(KEY_LANGUAGE_CHANGED, false)) {
            saveToPrefs(KEY_LANGUAGE_CHANGED, false);
            startActivity(getIntent());
            finish();
            return true;
        }
        return false;
    }

    /**
     * Subclasses overriding this must call super, which fetches the helper if the service was
     * created since onCreate and rebuilds the toolbar and drawer state.
     */
    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        if(ticketBlobbServiceHelper == null) {
            ticketBlobbServiceHelper = MobiTimeApplication.instance.getTicketBlobbServiceHelper();
        }
        if(ticketBlobbServiceHelper != null) {
            ticketBlobbServiceHelper.setRegion(getRegion());
        }
        LogUtils.d("onResume");

        // The time zone notice is shown once while the phone's zone differs from the region's.
        // When the zones match again, the notified flag is reset so a later mismatch warns again.
        if (!MobiTimeApplication.isActive) {
            // user takes app out of background


            RegionTimeZone regionTimeZone = RegionTimeZone.getTimeZoneForIndex(region.timeZoneIndex);

            // give notification if region time is wrong and when user has not been notified yet
            if (!regionTimeZone.isEqualToPhoneTimezone() && !RegionTimeZone.isUserNotified(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Theme);
                builder.setMessage(String.format(getString(R.string.tr_16_834), RegionTimeZone.getTimeZoneForRegion(getRegion()).getID()));
                builder.setPositiveButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RegionTimeZone.setUserIsNotified(ActivityX.this, true);
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }

            // user has correct timezone, no notification needed
            else if (regionTimeZone.isEqualToPhoneTimezone() && RegionTimeZone.isUserNotified(this)) {
                RegionTimeZone.setUserIsNotified(this, false);
            }

        }
        // Marks the app active, so the time zone check above only runs on a resume that finds this
        // flag cleared.
        MobiTimeApplication.isActive = true;
        MobiTimeApplication.setLanguage();

        if (toolbar != null) {

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            // The drawer toggle is built only for root screens without close-on-press. A new
            // toggle and a new account listener are added each resume, and onPause removes them.
            if (drawerLayout != null && !closeOnPress && isRoot()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.tr_16_536, R.string.tr_16_537);
                drawerLayout.addDrawerListener(drawerToggle);
                // Removes itself after the first open, so the user session is refreshed once per
                // resume rather than on every open.
                accountDrawerListener = new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(@NonNull View drawerView) {
                        AccountActivity.updateUserSessionAsync(ActivityX.this);
                        drawerLayout.removeDrawerListener(this);
                    }

                    @Override
                    public void onDrawerClosed(@NonNull View drawerView) {

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                };
                drawerLayout.addDrawerListener(accountDrawerListener);
                drawerToggle.syncState();
                // Set after syncState so the custom hamburger icon is the one that stays on the
                // toolbar.
                toolbar.setNavigationIcon(R.drawable.ic_hamburger);

            } else if (closeOnPress) {
                toolbar.setNavigationIcon(R.drawable.ic_back);
            } else if (!isTaskRoot()){
                toolbar.setNavigationIcon(R.drawable.ic_home);
            } else {
                toolbar.setNavigationIcon(null);
            }

            // Root screens rebuild the menu on every resume, which refreshes region-dependent rows
            // and the unread badge.
            if (isRoot()) {
                if (navigationView != null) {
                    setupNavigationView0(navigationView);
                }
                if (readSharedPrefsBoolean(this, PREFS_FILE_MAIN, KEY_SHOW_MENU, true)) {


                    // The one-time auto-open waits for a valid region id; until then the flag
                    // stays true and the drawer is not opened.
                    if (region_id != -1) {
                        saveToPreferences(this, PREFS_FILE_MAIN, KEY_SHOW_MENU, false);
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }

            } else {
                // Locked closed so a non-root screen's drawer cannot be swiped open.
                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                // A default is created only when none is set: close-on-press finishes, otherwise
                // up navigation goes to the start activity for the current region.
                if (toolbarNavigationOnClickListener == null) {
                    if (closeOnPress) {
                        toolbarNavigationOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        };
                    } else {
                        toolbarNavigationOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent upIntent = getStartActivity(ActivityX.this, getRegion());

                                NavUtils.navigateUpTo(ActivityX.this, upIntent);
                            }
                        };
                    }
                }
                toolbar.setNavigationOnClickListener(toolbarNavigationOnClickListener);
            }
        }
    }

    /**
     * Runs the pending result helper once, after the activity has fully resumed, and then drops it
     * so it does not run again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (onActivityResultHelper != null) {
            onActivityResultHelper.onPostResume();
            onActivityResultHelper = null;
        }
    }

    /**
     * Stores the choice so a later onBlobbServiceConnected re-applies it, and pushes it into the
     * helper at once.
     */
    public void setUseRegionTimeZone(boolean b) {
        overrideRegionTimeZone = b;
        if(ticketBlobbServiceHelper == null) {
            ticketBlobbServiceHelper = MobiTimeApplication.instance.getTicketBlobbServiceHelper();
        }
        ticketBlobbServiceHelper.setUseRegionTimeZone(overrideRegionTimeZone);
    }

    /**
     * A null region is passed to super only; a non-null one is broadcast and the drawer menu is
     * rebuilt for it.
     */
    @Override
    public void updateRegion(Region newRegion) {
        super.updateRegion(newRegion);
        if (newRegion != null) {
            EventBus.getDefault().post(new UpdateUIEvent(newRegion));
            setupNavigationView0(navigationView);
        }
    }

    // ------------------------------------------------------------------------------------------------ private methods

    private Bundle getStartBundle(boolean isRoot) {
        // The root flag stored here later decides, in startNextActivity, whether this activity
        // finishes after launching the target.
        Bundle extras = new Bundle();
        extras.putInt("key_region_id", region_id);
        extras.putSerializable(KEY_REGION, getRegion());
        extras.putBoolean(KEY_IS_ROOT, isRoot);

        return extras;
    }
    /**
     * Reads the validity checksum of the region's eventtickets.xml resource. Any non-null checksum
     * other than EMPTY_VALIDITY counts as pending events. On IllegalArgumentException, an
     * identifier already created without validity gets EMPTY_VALIDITY, program info is reloaded,
     * and false is returned. Runs on the caller's thread, which is the UI thread when the menu is
     * built.
     */
    public static boolean regionHasPendingEvents(int regionid) {
        LogUtils.print_trace();
        ResourceIdentifier ri = null;
        try {
            ri = ResourceIdentifier.getIdentifier(regionid, 0, "eventtickets.xml");
            byte[] b = ri.getValidityChecksum(0L);
            if(b != null && !XUtils.equals(b, ResourceValidity.EMPTY_VALIDITY)) {
                return true;
            }
            return false;
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
            if(ri != null) {
                if(ri.validity == null) {
                    ri.validity = ResourceValidity.EMPTY_VALIDITY;
                }
            }
            AppProperties.instance().reloadLoadProginfo();
            return false;
        }
    }

    /**
     * Reads the user session on a background thread without the loading animation, then fills the
     * login header on the UI thread. The header is hidden only when the region lacks the
     * user-account feature and nobody is logged in.
     */
    private void setupUserLayout() {
        startThreadWithRunnable(new Runnable() {
            @Override
            public void run() {
                UserSession userSession = AccountActivity.getUserSession();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean loggedIn = false;
                        if (userSession != null && userSession.isLoggedIn()) {
                            loggedIn = true;
                        }
                        if (loginLayout != null) {
                            TextView tvUser = (TextView) loginLayout.findViewById(R.id.tvCurrentUser);
                            TextView tvUserNumber = (TextView) loginLayout.findViewById(R.id.tvCurrentUserNumber);
                            TextView tvUserMail = (TextView) loginLayout.findViewById(R.id.tvCurrentUserEmail);
                            // ------------------------------ show/hide layout
                            if (!hasUserAccount(getRegion()) && !loggedIn) {
                                loginLayout.setVisibility(View.GONE);
                            } else {
                                // ------------------------------ toggle texts based on current user
                                if (loggedIn) {
                                    // show phone and e-mail, hide the generic text
                                    tvUserNumber.setVisibility(View.VISIBLE);
                                    tvUserMail.setVisibility(View.VISIBLE);
                                    tvUser.setVisibility(View.GONE);
                                    tvUserNumber.setText(userSession.getPhoneString());
                                    tvUserMail.setText(userSession.getEmailString());
                                } else {
                                    // hide optional texts
                                    tvUserNumber.setVisibility(View.GONE);
                                    tvUserMail.setVisibility(View.GONE);
                                    tvUser.setVisibility(View.VISIBLE);
                                    tvUser.setText(getString(R.string.tr_16_659));
                                }
                                // ------------------------------ show
                                loginLayout.setVisibility(View.VISIBLE);
                                // ------------------------------ hook up click event
                                loginLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // check if there are agreements to accept
                                        Async.startWithRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                Vector<ResourceAgreement> resourceAgreements = new Vector<>();

                                                GDPRResourceAgreement gdprResourceAgreement = GDPRResourceAgreement.instanceAndLoadAgreements();
                                                ResourceIdentifier resourceIdentifier = new ResourceIdentifier(getRegion().regionId, 0, "gdpr.txt");
                                                byte[] chk = new byte[0];
                                                try {
                                                    chk = ResourceRequests.getChecksum(resourceIdentifier);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                ResourceAgreement currentRegionAgreement = new ResourceAgreement(resourceIdentifier, chk, getRegion().name);


                                                Vector<ResourceAgreement> supportAgreements = gdprResourceAgreement.agreementNeeded(true);
                                                if (supportAgreements != null)
                                                    resourceAgreements.addAll(supportAgreements);
                                                if (currentRegionAgreement.checksum.length > 0 && !gdprResourceAgreement.resourceAgreementExists(currentRegionAgreement) && gdprResourceAgreement.isRequired(true)) {
                                                    resourceAgreements.add(currentRegionAgreement);
                                                }

                                                Async.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent accountIntent = new Intent(ActivityX.this, AccountActivity.class);
                                                        accountIntent.putExtra("key_region_id", getRegionID());
                                                        accountIntent.putExtra(KEY_REGION, getRegion());
                                                        accountIntent.putExtra("key_user_session", userSession);
                                                        // If no agreements needs to be accepted, move to account activity
                                                        accountIntent.putExtra("key_is_user_registration", true);
                                                        accountIntent.putExtra("key_show_continue", false);
                                                        // With agreements to accept and a valid region,
                                                        // PersonalInformationActivity runs first and
                                                        // receives the account intent to continue with;
                                                        // otherwise the account screen opens directly.
                                                        if (resourceAgreements.size() > 0 && ActivityX.this.region.id != -1) {
                                                            Intent intent = PersonalInformationActivity.getIntent(ActivityX.this, gdprResourceAgreement, resourceAgreements, getRegion(), accountIntent, PersonalInformationActivity.PI_STATE.BECOME_KNOWN, true);
                                                            startActivity(intent);
                                                        } else {
                                                            startActivityOverride(accountIntent);
                                                        }
                                                    }
                                                });

                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }, false);
    }

    /**
     * Rebuilds the adapter from scratch on every call. Rows are added in this order: tickets, trip
     * search, map, deviations, messages, web links, region switch, tools. Messages and tools are
     * always added; the other fixed rows depend on feature or flag bits, and the web link rows on
     * the region's link list. All rows use section 1.
     */
    protected void setupNavigationView0(final NavigationView navigationView) {
        final RecyclerView recyclerView = (RecyclerView) navigationView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final View headerBg = navigationView.findViewById(R.id.nav_header_bg);

        ArrayList<RecyclerRow> finalData = new ArrayList<RecyclerRow>();

        final int colorDrawerBackgroundL = getRegionColor(41, IXFragmentCallbacks.EColoring.NORMAL);
        final int colorDrawerBackgroundR = getRegionColor(42, IXFragmentCallbacks.EColoring.NORMAL);
        final int colorDrawerAccountBackgroundL = getRegionColor(45, IXFragmentCallbacks.EColoring.NORMAL);
        final int colorDrawerAccountBackgroundR = getRegionColor(46, IXFragmentCallbacks.EColoring.NORMAL);



        final GradientDrawable bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorDrawerBackgroundR, colorDrawerBackgroundL});
        final GradientDrawable headerBgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorDrawerAccountBackgroundR, colorDrawerAccountBackgroundL});
        BrandHelper.setBackground(recyclerView, bgDrawable);
        BrandHelper.setBackground(headerBg, headerBgDrawable);

        Region region = getRegion();
        final FallbackImageView imageView = (FallbackImageView) headerBg.findViewById(R.id.nav_header_imageview);

        imageView.setRegion(region.regionId);

        int addToTickets = 1;
        String label;
        Class<? extends ActivityX> clazz;
        int drawableResId;
        Bundle extras;
        // request carries over between rows unless reassigned. The map row sets 10001 and
        // deviations resets it to -1; the web link rows reuse the -1 left by the messages row.
        int request = -1;
        final int regionID = region.regionId;
        final int regionFeatures = region.features;
        final int regionFlags = region.flags;
        MobiTimeMenuItem menuItem;

        setupUserLayout();

        if (regionHasFeature(regionFeatures, 2048)) {

            label = getString(R.string.tr_16_23);
            clazz = TicketWizardActivity.class;
            drawableResId = R.drawable.ic_tickets;
            extras = getStartBundle(true);
            menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
            // The star marks a region whose event ticket resource has a non-empty validity
            // checksum.
            if (regionHasPendingEvents(regionID)) {
                menuItem.extraImgResourceID = R.drawable.ic_star;
            }
            finalData.add(new RecyclerRow(addToTickets, menuItem));


        }
        if (regionHasFeature(regionFeatures, 4)
                || regionHasFeature(regionFeatures, 8192)
                || regionHasFeature(regionFeatures, 1)
                || regionHasFeature(regionFeatures, 512)) {

            // Traced cases: features 8192 without 2048, or flag bit 0x800 set, give tr_16_614.
            // Only bit 1 among 1, 512 and 4 gives tr_16_19. Only 512 among them gives tr_16_20.
            // Anything else, such as 1 and 512 together, or 2048 and 8192 without the flag, gives
            // tr_16_569.
            label = (!regionHasFeature(regionFeatures, 2048) && regionHasFeature(regionFeatures, 8192))
                    || (regionFlags & 0x800) != 0 ? getString(R.string.tr_16_614) :
                    (regionHasFeature(regionFeatures, 1) && !regionHasFeature(regionFeatures, 512) && !regionHasFeature(regionFeatures, 4)) ? getString(R.string.tr_16_19)
                            : regionHasFeature(regionFeatures, 512) && !regionHasFeature(regionFeatures, 1) && !regionHasFeature(regionFeatures, 4) ? getString(R.string.tr_16_20) : getString(R.string.tr_16_569);
            clazz = PlanTripActivity.class;
            drawableResId = R.drawable.ic_search;
            extras = getStartBundle(true);
            request = 5;
            menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
            finalData.add(new RecyclerRow(addToTickets, menuItem));
        }
        // This check reads the inherited region field's flags, while the other rows use the local
        // region returned by getRegion.
        if ((this.region.flags & 0x4000) != 0) {

            label = getString(R.string.tr_16_1058);
            clazz = StopAreaGoogleMapActivity.class;
            drawableResId = R.drawable.ic_globe;
            extras = getStartBundle(false);
            request = 10001;
            menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
            finalData.add(new RecyclerRow(addToTickets, menuItem));
        }
        if (regionHasFeature(regionFeatures, 16384)) {

            label = getString(R.string.tr_16_172);
            clazz = DeviationsActivity.class;
            drawableResId = R.drawable.ic_deviations;
            extras = getStartBundle(true);
            request = -1;
            menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
            finalData.add(new RecyclerRow(addToTickets, menuItem));
        }

        label = getString(R.string.tr_16_201);
        clazz = NotificationActivity.class;
        drawableResId = R.drawable.ic_messages;
        extras = getStartBundle(true);
        request = -1;
        menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
        // Kept so the unread badge can later be updated without rebuilding the menu.
        messageMenuItem = menuItem;
        finalData.add(new RecyclerRow(addToTickets, menuItem));

        if(region.webLinkList != null) {
            for(WebLink webLink : region.webLinkList) {
                label = webLink.label;
                clazz = DeviationsActivity.class;
                drawableResId = R.drawable.ic_weblink;
                extras = getStartBundle(true);
                Intent intent;
                // External links open the URL with ACTION_VIEW; internal ones open
                // InternalWebViewActivity with the URL, region and label. onAction starts this
                // prefilled intent, so the class given for these rows is not used to build one.
                if (webLink.external) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(webLink.url));
                } else {
                    intent = new Intent(ActivityX.this, InternalWebViewActivity.class);
                    intent.putExtra("extra_url", webLink.url);
                    intent.putExtra("key_region_id", getRegionID());
                    intent.putExtra(KEY_REGION, getRegion());
                    intent.putExtra("extra_label", webLink.label);
                }
                menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request, intent);
                finalData.add(new RecyclerRow(addToTickets, menuItem));
            }
        }

        if (regionHasFeature(regionFeatures, 256)) {
            label = getString(R.string.tr_16_538);
            clazz = SwitchRegionActivity.class;
            drawableResId = R.drawable.ic_changeregion;
            extras = getStartBundle(false);
            request = 6;
            menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
            finalData.add(new RecyclerRow(addToTickets, menuItem));
        }

        label = getString(R.string.tr_16_596);
        clazz = ToolsActivity.class;
        drawableResId = R.drawable.ic_more;
        extras = getStartBundle(false);
        request = -1;
        menuItem = new MobiTimeMenuItem(label, null, drawableResId, clazz, extras, request);
        finalData.add(new RecyclerRow(addToTickets, menuItem));

        int pressedColor = getMenuPressedColor();
        // Prefers the item's prefilled intent over building one from its class, and adds the
        // marker extra so the launch happens when the drawer has closed. A request other than -1
        // starts the target for a result.
        MainMenuRecyclerAdapter mainMenuRecyclerAdapter = new MainMenuRecyclerAdapter(finalData, pressedColor, new MainMenuRecyclerAdapter.IOnAction() {
            @Override
            public void onAction(MobiTimeMenuItem mobiTimeMenuItem, int section) {
                Intent intent;
                if (mobiTimeMenuItem.intent != null) {
                    intent = mobiTimeMenuItem.intent;
                } else {
                    intent = new Intent(ActivityX.this, mobiTimeMenuItem.clazz);
                }
                intent.putExtra(KEY_SHOULD_START_WHEN_DRAWER_CLOSED, true);
                if (mobiTimeMenuItem.request != -1) {
                    startNextActivity(intent, mobiTimeMenuItem.request, mobiTimeMenuItem.intentData);
                } else {
                    startNextActivity(intent, mobiTimeMenuItem.intentData);
                }
            }
        });

        recyclerView.setAdapter(mainMenuRecyclerAdapter);

        // Reads the count from its own preferences file with a default of 0, which clears the
        // badge when nothing is stored.
        int unreadMessages = readSharedPrefsInt(this, "shared_unread_messagecount", "key_unread_messages");
        handleMessageCount(unreadMessages);

    }

    /**
     * Null-safe for both the list and its entries. An unknown id returns new Region(region_id),
     * which carries only the id, so callers never get null.
     */
    public static Region findRegion(List<Region> regions, int region_id) {
        if (regions != null)
            for (Region r : regions) {
                if (r != null) {
                    if (r.regionId == region_id) {
                        return r;
                    }
                }
            }
        return new Region(region_id);
    }

    protected void startNextActivity(final Intent intent, Bundle intentData) {
        startNextActivity(intent, false, -1, intentData);
    }

    private void startNextActivity(final Intent intent, final int request, Bundle intentData) {
        startNextActivity(intent, true, request, intentData);
    }

    /**
     * The target is started only after the drawer has closed, through the listener's
     * onDrawerClosed. setDrawerListener replaces any listener installed this way before, so only
     * the latest tap launches. CLEAR_TOP removes activities above an existing instance of the
     * target. This activity finishes when the started intent's root extra is true or missing,
     * which is the case for the root rows; the map, region switch and tools rows are false and
     * keep it.
     */
    private void startNextActivity(final Intent intent, final boolean isForResult, final int request, Bundle intentData) {
        if (drawerLayout != null) {
            intent.putExtras(intentData);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View view, float v) {

                }

                @Override
                public void onDrawerOpened(@NonNull View view) {

                }

                @Override
                public void onDrawerClosed(@NonNull View view) {
                    if (!intent.hasExtra(KEY_SHOULD_START_WHEN_DRAWER_CLOSED)) {
                        return;
                    }
                    if (isForResult) {
                        startActivityForResultOverride(intent, request);
                    } else {
                        startActivityOverride(intent);
                    }
                    intent.removeExtra(KEY_SHOULD_START_WHEN_DRAWER_CLOSED);
                    if (intent.getBooleanExtra(ActivityX.KEY_IS_ROOT, true)) {
                        finish();
                    }
                }

                @Override
                public void onDrawerStateChanged(int i) {

                }
            });
        }

        // Without a drawer layout, the close call throws NullPointerException, which is caught and
        // only printed.
        try {
            drawerLayout.closeDrawer(GravityCompat.START);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    protected void restoreScrollPosition(final View v) {
        restoreScrollPosition(v, mScrollPosX, mScrollPosY);
    }

    /**
     * Posted so it runs after the view's next layout. For a ListView, X is used as the item
     * position and Y as its top offset through setSelectionFromTop; other views scroll to X and Y
     * in pixels.
     */
    public static void restoreScrollPosition(final View v, final int mScrollPosX, final int mScrollPosY) {
        if (v instanceof ListView) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    ((ListView) v).setSelectionFromTop(mScrollPosX, mScrollPosY);
                }
            });
        } else {
            v.post(new Runnable() {
                @Override
                public void run() {
                    v.scrollTo(mScrollPosX, mScrollPosY);
                }
            });
        }
    }

    /**
     * Same as restoreScrollPosition without posting, so the view must already be laid out for the
     * position to hold.
     */
    public static void restoreScrollPositionDirectly(final View view, final int scrollPosX, final int scrollPosY) {
        if (view instanceof ListView) {
            ((ListView) view).setSelectionFromTop(scrollPosX, scrollPosY);
        } else {
            view.scrollTo(scrollPosX, scrollPosY);
        }
    }

    /**
     * A ListView whose item 12 is first visible with its top at -30 gives (12, -30); with no child
     * views Y is 0. A ScrollView gives its pixel offsets. Any other view gives null, and
     * saveScrollPosition then keeps the old values.
     */
    public static Point getScrollPosition(final View v) {
        if (v instanceof ListView) {
            Point p = new Point();
            ListView lv = (ListView) v;
            View firstView = lv.getChildAt(0);
            p.x = lv.getFirstVisiblePosition();
            p.y = firstView != null ? firstView.getTop() : 0;
            return p;
        } else if (v instanceof ScrollView) {
            Point p = new Point();
            ScrollView sv = (ScrollView) v;

            p.x = sv.getScrollX();
            p.y = sv.getScrollY();

            return p;
        }
        return null;
    }

    protected void saveScrollPosition(final View v) {
        Point p = getScrollPosition(v);
        if (p != null) {
            mScrollPosX = p.x;
            mScrollPosY = p.y;
        }
    }

    /**
     * Starts a plain new thread each call. When animate is true, the runnable has to stop the
     * animation on the UI thread itself, as findRegion does; onPause and onDestroy also stop it.
     */
    public void startThreadWithRunnable(Runnable runnable, boolean animate) {
        if(animate) {
            startLoadingAnimation();
        }
        new Thread(runnable).start();
    }

    /**
     * The readFromPrefs overloads read PREFS_FILE_MAIN through the application's base context, so
     * they work without an activity. If the application instance is not set yet, they return the
     * default.
     */
    public static String readFromPrefs(String key, String defaultvalue) {
        if (MobiTimeApplication.instance != null) {
            return readSharedPrefsString(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, defaultvalue);
        } else {
            return defaultvalue;
        }
    }

    public static boolean readFromPrefs(String key, boolean defaultvalue) {
        if (MobiTimeApplication.instance != null) {
            return readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, defaultvalue);
        } else {
            return defaultvalue;
        }
    }

    public static int readFromPrefs(String key, int defaultvalue) {
        if (MobiTimeApplication.instance != null) {
            return readSharedPrefsInt(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, defaultvalue);
        } else {
            return defaultvalue;
        }
    }

    public static long readFromPrefs(String key, long defaultvalue) {
        if (MobiTimeApplication.instance != null) {
            return readSharedPrefsLong(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, defaultvalue);
        } else {
            return defaultvalue;
        }
    }

    public static float readFromPrefs(String key, float defaultvalue) {
        if (MobiTimeApplication.instance != null) {
            return readSharedPrefsFloat(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, defaultvalue);
        } else {
            return defaultvalue;
        }
    }

    /**
     * The saveToPrefs overloads write to PREFS_FILE_MAIN and drop the value silently when the
     * application instance is not set.
     */
    public static void saveToPrefs(String key, String value) {
        if (MobiTimeApplication.instance != null) {
            saveToPreferences(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, value);
        }
    }

    public static void saveToPrefs(String key, int value) {
        if (MobiTimeApplication.instance != null) {
            saveToPreferences(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, value);
        }
    }

    public static void saveToPrefs(String key, boolean value) {
        if (MobiTimeApplication.instance != null) {
            saveToPreferences(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, value);
        }
    }

    public static void saveToPrefs(String key, long value) {
        if (MobiTimeApplication.instance != null) {
            saveToPreferences(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, value);
        }
    }

    public static void saveToPrefs(String key, float value) {
        if (MobiTimeApplication.instance != null) {
            saveToPreferences(MobiTimeApplication.instance.getBaseContext(), PREFS_FILE_MAIN, key, value);
        }
    }

    private static SharedPreferences.Editor getEditor(Context context, String shared_prefs) {
        return context.getSharedPreferences(shared_prefs, Context.MODE_PRIVATE).edit();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new value.
     */
    public static void saveToPreferences(Context c, String SHARED_PREFERENCES, String KEY, String value) {
        SharedPreferences.Editor editor = getEditor(c, SHARED_PREFERENCES);
        editor.putString(KEY, value);
        editor.apply();
    }

    public static void saveToPreferences(Context c, String SHARED_PREFERENCES, String KEY, int value) {
        SharedPreferences.Editor editor = getEditor(c, SHARED_PREFERENCES);
        editor.putInt(KEY, value);
        editor.apply();
    }

    public static void saveToPreferences(Context c, String SHARED_PREFERENCES, String KEY, boolean value) {
        SharedPreferences.Editor editor = getEditor(c, SHARED_PREFERENCES);
        editor.putBoolean(KEY, value);
        editor.apply();
    }

    public static void saveToPreferences(Context c, String SHARED_PREFERENCES, String KEY, long value) {
        SharedPreferences.Editor editor = getEditor(c, SHARED_PREFERENCES);
        editor.putLong(KEY, value);
        editor.apply();
    }

    public static void saveToPreferences(Context c, String SHARED_PREFERENCES, String KEY, float value) {
        SharedPreferences.Editor editor = getEditor(c, SHARED_PREFERENCES);
        editor.putFloat(KEY, value);
        editor.apply();
    }

    public static String readSharedPrefsString(Context c, String SHARED_PREFERENCES, String KEY, String defaultvalue) {
        SharedPreferences preferences = c.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(KEY, defaultvalue);
    }

    /**
     * SharedPreferences getters throw ClassCastException when the key holds another type;
     * KEY_REGION in PREFS_FILE_MAIN, for example, is stored as an int.
     */
    public static boolean readSharedPrefsBoolean(Context c, String SHARED_PREFERENCES, String KEY, boolean defaultvalue) {
        SharedPreferences preferences = c.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY, defaultvalue);
    }

    public static long readSharedPrefsLong(Context c, String SHARED_PREFERENCES, String KEY, long defaultvalue) {
        SharedPreferences preferences = c.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getLong(KEY, defaultvalue);
    }

    public static float readSharedPrefsFloat(Context c, String SHARED_PREFERENCES, String KEY, float defaultvalue) {
        SharedPreferences preferences = c.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getFloat(KEY, defaultvalue);
    }

    public static int readSharedPrefsInt(Context c, String SHARED_PREFERENCES, String KEY, int defaultvalue) {
        SharedPreferences preferences = c.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(KEY, defaultvalue);
    }

    /**
     * Missing keys read as 0, which handleMessageCount treats as no unread messages.
     */
    public static int readSharedPrefsInt(Context c, String SHARED_PREFERENCES, String KEY) {
        return readSharedPrefsInt(c, SHARED_PREFERENCES, KEY, 0);
    }

    /**
     * Uses showSoftInputFromInputMethod with the view's window token, unlike showKeyboard0, which
     * asks for input on the view itself.
     */
    public static void showKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInputFromInputMethod(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard0(Activity context, View view) {
        if (context != null && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The flag value 1 is InputMethodManager.SHOW_IMPLICIT.
            inputMethodManager.showSoftInput(view, 1);
        }
    }

    public static void hideKeyboard0(Activity context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Taps outside the dialog do not cancel it with this overload.
     */
    public static Dialog startProgressDialog(Context context, String title, String description, DialogInterface.OnCancelListener onCancelListener, boolean isCancelable) {
        return startProgressDialog(context, title, description, onCancelListener, isCancelable, false);
    }

    /**
     * Returns null when the context is null or when showing throws IllegalStateException, so
     * callers must check the result before dismissing it. The theme comes from getDialogThemeID.
     */
    public static Dialog startProgressDialog(Context context, String title, String description, DialogInterface.OnCancelListener onCancelListener, boolean isCancelable, boolean canceledOnTouchOutside) {
        if (context != null) {
            try {
                ProgressDialog progressDialog = ProgressDialog.show(new ContextThemeWrapper(context, getDialogThemeID(-1)), title, description);
                progressDialog.setCancelable(isCancelable);
                progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Same as startProgressDialog with no title.
     */
    public static Dialog startProgressDialog0(Context context, String description, DialogInterface.OnCancelListener onCancelListener, boolean isCancelable) {
        return startProgressDialog(context, null, description, onCancelListener, isCancelable);
    }


    // STATIC

    public static boolean hasSearch(Region region) {
        // True when either bit 4 or bit 8192 is set.
        return regionHasFeature(region.features, 4) || regionHasFeature(region.features, 8192);
    }

    public static boolean hasBusStops(Region region) {
        return regionHasFeature(region.features, 512);
    }

    public static boolean hasTimetables(Region region) {
        return regionHasFeature(region.features, 1);
    }

    /**
     * The same bit decides in setupUserLayout whether a logged-out user still sees the login
     * header.
     */
    public static boolean hasUserAccount(Region region) {
        return regionHasFeature(region.features, 65536);
    }

    /**
     * Compares the main looper's thread with the current one.
     */
    public boolean isCurrentlyOnMainThread() {
        return getMainLooper().getThread() == Thread.currentThread();
    }

    // STATIC-UTILS

    public static int getDialogThemeID(int regionId) {
        // Returns Dialog_Theme whatever id is passed.
        return R.style.Dialog_Theme;
    }

    /**
     * True if either bit is set: features 0x800 gives true, 0x400 gives false.
     */
    public static boolean regionCanBuy(int features) {
        return regionHasFeature(features, 0x2000) || regionHasFeature(features, 0x800);
    }

    /**
     * The mask may hold several bits, and any one of them being set gives true: features 0x0A04
     * with mask 4 gives 4, so true.
     */
    public static boolean regionHasFeature(int features, int FEATURE_SIMPLIFIED_TICKET_BUY) {
        return (features & FEATURE_SIMPLIFIED_TICKET_BUY) != 0;
    }

    /**
     * Receives NewMessageEvent without acting on it; the unread badge is driven by
     * UnreadMessagesCountChangeEvent instead.
     */
    public void onEventMainThread(NewMessageEvent event) {
    }
}
