/*
 * Base activity that keeps the current region both in fields and in the intent extras, and colours
 * the activity for it. onCreate sets the locale, chooses region_id from the intent extras or the
 * stored preference, and then sets the theme. updateRegion and updateUIColors keep the fields and
 * extras in step and recolour the window. getRegion falls back from the field to the intent extra,
 * then to a placeholder Region(-1). It also serves fragment callbacks for titles, messages and
 * menus, shows dialogs and the loading animation on the UI thread, and redirects to the splash or
 * region screen.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;

import java.util.ArrayList;
import java.util.Locale;

import se.obvonia.android.SoftCrash;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragment;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.helpers.ViewHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbServiceHelper;

public class ActivityXBase
        extends AppCompatActivity
        implements XFragment.IXFragmentCallbacks, SimpleMessageDialogFragment.IOnDialogButtonOKPressed {

    /**
     * These three views are bound as optional by ActivityXBase_ViewBinding. A layout without them
     * leaves the fields null, which is why each use checks for null.
     */
    @BindView(R.id.toolbar)
    protected Toolbar toolbar;
    @BindView(R.id.drawerLayout)
    protected DrawerLayout drawerLayout;


    /**
     * Created empty only on a fresh start. On recreation it keeps whatever the state saver
     * restored.
     */
    public ArrayList<Payload> fragmentBackStack;
    /**
     * Set only in onDestroy, and read together with isFinishing to decide whether UI work may
     * still run.
     */
    private boolean isDestroyed;
    /**
     * -1 stands for no region. getThemeID then falls back to the default theme.
     */
    public int region_id;
    public Region region;
    @BindView(R.id.loadingbar)
    protected ImageView imageView;


    /**
     * @category Lifecycle
     * Invoked on destruction of this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.isDestroyed = true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();

        String languageCode = MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet();
        Locale locale = new Locale(languageCode);
        // Sets both the JVM default locale and the resources configuration. The resources call is
        // deprecated, hence the suppression on this method.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Records this activity's class name in SoftCrash under the activity state key.
        SoftCrash.sharedInstance().setValue(this.getClass().getSimpleName(), SoftCrash.KEYS.STATE_ITEM_AC);
        if (savedInstanceState == null) {
            this.fragmentBackStack = new ArrayList<>();
        }
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        int _regionid = -1;
        // On recreation, region_id and region are copied back into the intent, so later reads such
        // as getRegion match the saved state.
        if (savedInstanceState != null) {
            i.putExtra("key_region_id", region_id);
            i.putExtra("key_region", region);
        } else {
            if (bundle != null) {
                _regionid = bundle.getInt("key_region_id", -1);
                region = (Region) bundle.getSerializable("key_region");
            }
            // For example, an extra of 4 gives region_id 4 and the Orebro theme. With no extra,
            // the value stored by changeRegion under key_region in pref_file_main is used, and -1
            // if none was stored.
            if (_regionid != -1) {
                this.region_id = _regionid;
            } else {
                this.region_id = ActivityX.readSharedPrefsInt(this,
                        "pref_file_main",
                        "key_region", -1);
            }

        }
        // This must come after region_id is set, because getThemeID reads it.
        setTheme(getThemeID());
    }

    /**
     * @category Lifecycle
     * Invoked on resuming this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If region is still null here, updateUIColors stores null and colours are taken from a
        // placeholder Region(-1).
        onThemeChange(region);
        SoftCrash.sharedInstance().logTrace(this);
        if (toolbar != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_back);
        }
        if (drawerLayout != null) {
            // The drawer stays locked closed in this base class. Subclasses must unlock it to use
            // it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }




    @Override
    public void onChangeTitle(String title) {
        setToolbarTitle(title);
    }

    @Override
    public void onShowMessage(String text, boolean isToast) {
        // Shows the text as a dialog through showDialog, whatever isToast is.
        showDialog(this, text);
    }

    @Override
    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }


    /**
     * True once onDestroy has run or the activity is finishing. Dialogs are not added in either
     * case.
     */
    public boolean isActivityDestoyedOrFinishing() {
        return this.isDestroyed || isFinishing();
    }

    public static void showDialog(final ActivityXBase activity, final String message) {
        ActivityXBase.showDialog(activity, null, message);
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. The
     * destroyed/finishing check runs inside run() because the state can change before it executes.
     * commitAllowingStateLoss lets the dialog be added even after state has been saved. A null
     * activity does nothing.
     */
    public static void showDialog(final ActivityXBase activity, final String title, final String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isActivityDestoyedOrFinishing()) {
                        SimpleMessageDialogFragment dialog = new SimpleMessageDialogFragment(title, message);
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .add(dialog, "simple_message_dialog")
                                .commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Empty hooks for the dialog callbacks. Subclasses override them when they need to react.
     */
    @Override
    public void onDismiss(Bundle extras) {

    }

    @Override
    public void onButtonOkPressed(Bundle extras) {

    }


    public void setToolbarTitle(int titleResourceId) {
        setToolbarTitle(getString(titleResourceId));
    }

    /**
     * The toolbar is reattached on every call. If there is no action bar, the NullPointerException
     * is printed and the title is left unchanged.
     */
    public void setToolbarTitle(String title) {
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(title);
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns null when there is no action bar or no title, because the NullPointerException is
     * caught.
     */
    public String getToolbarTitle() {
        String title = null;
        try {
            title = getSupportActionBar().getTitle().toString();
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
        return title;
    }

    @Override
    public int getRegionColor(int index, EColoring type) {
        return getRegionColor(getRegion(), index, type);
    }

    /**
     * Takes colour number index from the region. BLEECHED returns it bleached, DARKEND returns it
     * darkened, and any other type, NORMAL included, returns it unchanged.
     */
    public static int getRegionColor(Region region, int index, EColoring type) {
        int color = RegionColorExtractor.getColor(region, index);
        if (EColoring.BLEECHED.equals(type)) {
            return ViewHelper.bleach(color);
        } else if (EColoring.DARKEND.equals(type)) {
            return ViewHelper.darken(color);
        }
        return color;
    }

    /**
     * Stores the region's ticket code and id in preferences before updating, so the next onCreate
     * without extras picks up this region. A null region is ignored, and region.preferences must
     * be non-null.
     */
    public void changeRegion(Region region) {
        if (region != null) {
            ActivityX.saveToPreferences(this, "recent_cache_store",
                    "recent_ticketCode", region.preferences.ticketCode);
            ActivityX.saveToPreferences(this, "pref_file_main",
                    "key_region", region.regionId);
            updateRegion(region);
        }

    }

    /**
     * Updates the fields and intent extras and recolours the window. It does not call setTheme, so
     * the theme itself changes only when onCreate runs again.
     */
    public void updateRegion(Region region) {
        if (region != null) {
            this.region_id = region.regionId;
            this.region = region;
            Intent i = getIntent();
            i.putExtra("key_region_id", region.regionId);
            i.putExtra("key_region", region);
            updateUIColors(region);
        }
    }

    public int getRegionID() {
        return this.region_id;
    }

    /**
     * Loads the region lazily from the intent extra. With none, a new Region(-1) is returned on
     * each call without being cached.
     */
    public Region getRegion() {
        if (this.region == null) {
            this.region = (Region) getIntent().getSerializableExtra("key_region");
        }
        if (this.region == null) return new Region(-1);
        return this.region;
    }

    /**
     * Chooses the theme from region_id, not from region.regionId.
     */
    protected int getThemeID() {
        return getThemeID(getRegionID());
    }

    protected void onThemeChange(Region region) {
        updateUIColors(region);
    }

    /**
     * Keeps the intent extra and the field in step, so later getRegion calls and any recreation
     * see the same region.
     */
    private void setRegion(Region region) {
        getIntent().putExtra("key_region", region);
        this.region = region;
    }

    /**
     * Colour 22 is used for both bars. The status bar gets the darkened colour's RGB with alpha
     * 240, which is about 94% opaque.
     */
    protected void updateUIColors(Region region) {
        setRegion(region);
        Window window = getWindow();
        int color1 = getRegionColor(22, EColoring.NORMAL);
        int color2 = getRegionColor(22, EColoring.DARKEND);
        window.setNavigationBarColor(color1);
        window.setStatusBarColor(Color.argb(240, Color.red(color2), Color.green(color2), Color.blue(color2)));
        try {
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Hands off to the helper. A null helper is ignored.
     */
    public void stopLoadingAnimation(TicketBlobbServiceHelper helper){
        if (helper != null){
            helper.stopLoadingAnimation();
        }
    }

    /**
     * Runs on the UI thread even when the activity is finishing. The image's drawable must be an
     * AnimationDrawable, or the cast fails.
     */
    public void stopLoadingAnimation(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {

                    ((AnimationDrawable) imageView.getDrawable()).stop();
                    imageView.setVisibility(View.GONE);
                }
            }
        });


    }
    /**
     * Hands off to the helper. A null helper is ignored.
     */
    public void startLoadingAnimation(TicketBlobbServiceHelper helper){

        if (helper != null){
            helper.startLoadingAnimation();
        }
    }
    /**
     * Unlike stopLoadingAnimation, this is skipped once the activity is finishing, so no animation
     * starts on a closing screen.
     */
    public void startLoadingAnimation(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) imageView.getDrawable()).start();
                    }
                }
            }
        });

    }
    /**
     * Launches SplashActivity, once directly and once through a TaskStackBuilder, then finishes
     * this activity.
     */
    protected void navigateSplash(){
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addNextIntent(intent);
        builder.startActivities();
        finish();
    }

    /**
     * Does nothing inside SwitchRegionActivity itself. Otherwise it opens that screen with the
     * given region and flags, then finishes this activity. defaultRegion must be non-null.
     */
    protected void navigateSwitchRegion(Region defaultRegion) {
        if (!(this instanceof SwitchRegionActivity)) {
            Intent intent = new Intent(this, SwitchRegionActivity.class);
            intent.putExtra("key_reload", false);
            intent.putExtra("key_from_splash", true);
            intent.putExtra("key_region_id", defaultRegion.regionId);
            intent.putExtra("key_region", defaultRegion);
            startActivity(intent);
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addNextIntent(intent);
            builder.startActivities();
            finish();
        }

    }
    /**
     * Returns the topmost view above the content frame, not the content frame itself.
     */
    public View getRootView(){
        View view = this.findViewById(android.R.id.content).getRootView();
        return view;
    }
    /**
     * Region ids without a case, such as -1, 7 or 12, get the default AppTheme.
     */
    public static int getThemeID(int regionId) {
        switch (regionId) {
            case 1:
                return R.style.AppTheme_JLT;
            case 2:
                return R.style.AppTheme_HLT;
            case 3:
                return R.style.AppTheme_Varmlandstrafik;
            case 4:
                return R.style.AppTheme_Orebro;
            case 5:
                return R.style.AppTheme_tabussenNu;
            case 6:
                return R.style.AppTheme_DinTur;
            case 9:
                return R.style.AppTheme_XTrafik;
            case 10:
                return R.style.AppTheme_Jamtland;
            case 11:
                return R.style.AppTheme_KLT;
            case 13:
                return R.style.AppTheme_Norrbotten;
            case 14:
                return R.style.AppTheme_Sormland;
            case 15:
                return R.style.AppTheme_VL;
            case 18:
                return R.style.AppTheme_Dalatrafik;
            case 20:
                return R.style.AppTheme_Kronoberg;
            case 21:
                return R.style.AppTheme_Ultra;
            default:
                return R.style.AppTheme;
        }
    }
}
