/*
 * Receives deep-link intents, picks a target screen from the URI path, starts it on top of a
 * rebuilt back stack and then finishes itself. A null URI, or a path that route does not know,
 * leads to an error dialog whose button opens the start screen for the current region. The journey
 * handlers parse query parameters with splitQuery and load region data inside
 * Async.startWithRunnable. They then return to the UI thread and call startWithStack, placing the
 * default start intent beneath the target screen. The Swish handler can instead replay a stack
 * that IntentStack saved earlier, which startExternalIntent writes when handing over to another
 * app.
 */
package se.obvonia.android.mobitime.deeplink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.TaskStackBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyPriceListActivity;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.payment.Activities.SwishActivity;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Models.SwishServerResponse;

public class DeeplinkActivity extends Activity {

    /**
     * Tag checked by hasStackFor; the Swish handler passes the literal "Swish", which matches this
     * case.
     */
    private final static String KEY_SWISH = "Swish";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();
        Uri intentUri = getIntent().getData();
        // Without a data URI there is nothing to route, so the error dialog is shown instead.
        if (intentUri == null) {
            displayErrorLaunchDefault();
        } else {
            route(intentUri);
        }
    }


    private void displayErrorLaunchDefault() {
        LogUtils.e("URI was Null during deeplinking");
        // Posted through runOnUiThread so the dialog is built on the main thread, whichever thread
        // calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DeeplinkActivity.this);
                dialogBuilder.setMessage(getString(R.string.tr_16_977));
                dialogBuilder.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This activity is not finished here; startDefault launches the start
                        // screen and leaves this activity open.
                        startDefault();
                    }
                });
                dialogBuilder.show();
            }
        });
    }


    private void route(final Uri uri) {
        // The trailing numeric segment is dropped first, so .../deeplink/journey/3 matches the
        // journey case below; the journey handler reads that number back itself through getIndex.
        String path = removeLastIndex(uri.getPath());
        switch (path) {
            case "/app/se.obvonia.android.mobitime.r.ac/deeplink/journey":
                startJourneyDetailsActivity(uri);
                break;

            case "/app/se.obvonia.android.mobitime.r.ac/deeplink/search":
                startJourneySearchActivity(uri);
                break;

            case "/app/se.obvonia.android.mobitime.r.ac/deeplink/swish/callback":
                startSwishActivity(uri);
                break;

            default:

                // ======= NOTE =======
                // All intents without any corresponding VALID path show an error and then
                // launch the default start page for the apps current region
                // ======= NOTE =======
                displayErrorLaunchDefault();
                break;
        }

    }

    /* A number could potentially be added at the end of a deeplink path, using
     * removeLastIndex() will return the path in the form that specifies the action
     * in DeeplinkActivity.route().
     *
     * @path: The path to trim. ie /app/se.obvonia.android.mobitime.r.ac/deeplink/search/[a number]
     * @returns: The path up to the last slash if the last segment is digits only,
     * otherwise the path unchanged.
     */
    private String removeLastIndex(String path) {
        // Without a slash, lastIndexOf gives -1 and the +1 makes the segment the whole path.
        // Example: /x/search/12 gives the segment 12, which is digits only, so /x/search is
        // returned; /x/search gives the segment search, so the path is returned unchanged.
        String stripped = path.substring(path.lastIndexOf("/") + 1); // Whole path, if no slash present
        LogUtils.d(stripped);
        // A trailing slash leaves an empty segment, which isDigitsOnly accepts, so that slash is
        // also cut.
        if (TextUtils.isDigitsOnly(stripped)) {
            LogUtils.d(path.substring(0, path.lastIndexOf("/")));
            return path.substring(0, path.lastIndexOf("/"));
        }

        return path;
    }

    /**
     * Splits the raw encoded query on & into an insertion-ordered map from each key to every value
     * seen for it, URL-decoding as UTF-8. Example: a=1&a=2&b&c= gives {a=[1,2], b=[null],
     * c=[null]}. A repeated key collects its values in order, and a pair with nothing after the =
     * stores null. A pair with no =, or with = at index 0, keeps the whole pair undecoded as its
     * key.
     */
    public static Map<String, List<String>> splitQuery(Uri uri) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        final String[] pairs = uri.getEncodedQuery().split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }


    private void startDefault() {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                // Building this intent reads properties and the region database, and it is done
                // inside Async.startWithRunnable.
                Intent defaultIntent = getDefaultIntent();
                LogUtils.d("Starting default indent...");
                startActivity(defaultIntent);
            }
        });
    }

    private void startJourneySearchActivity(Uri uri) {
        final Uri intentUri = uri;
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                final Intent searchIntent = new Intent(DeeplinkActivity.this, JourneyPriceListActivity.class);
                try {
                    // Any failure from here to the timestamp, such as a missing query or a
                    // JourneyQuery that cannot be built, reaches the outer catch. That catch
                    // finishes this activity without starting any screen.
                    final Map<String, List<String>> queryMap = splitQuery(intentUri);
                    final JourneyQuery jQuery = JourneyQuery.createFromQueryStrings(queryMap);

                    searchIntent.putExtra("key_journey", jQuery);
                    searchIntent.putExtra("key_region_id", jQuery.regionId);

                    Region region;

                    // Region lookup failures are only logged. The intent then carries a null
                    // region and the timestamp stays 0.
                    try {
                        AppProperties.instance().loadProgramInfo();
                        List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
                        region = ActivityX.findRegion(regions, jQuery.regionId);
                    } catch (Exception e) {
                        region = null;
                        e.printStackTrace();
                    }
                    searchIntent.putExtra("key_region", region);
                    long timeStamp = 0;
                    if (region != null) {
                        // Bit 0x400 of the region flags picks which query parameter supplies the
                        // time: lt when the bit is set, tm otherwise. A missing or non-numeric
                        // value leaves timeStamp at 0.
                        boolean isEarlier = (region.flags & 0x400) != 0;
                        try {

                            timeStamp = isEarlier ? Long.parseLong(queryMap.get("lt").get(0)) : Long.parseLong(queryMap.get("tm").get(0));

                        } catch (Exception e) {

                        }
                    }
                    searchIntent.putExtra("key_extra_jtm", timeStamp);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    return;
                }

                // The default start intent sits beneath the search screen, so Back leads to the
                // region's start page.
                final List<Intent> intents = new ArrayList<>();
                intents.add(getDefaultIntent());

                LogUtils.d("Starting...");
                // startWithStack starts activities and finishes this activity, so it is posted to
                // the UI thread.
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startWithStack(intents, searchIntent);
                    }
                });

            }
        });
    }

    private void startJourneyDetailsActivity(Uri uri) {
        final Uri deeplinkUri = uri;
        // The full deep-link URI is attached as data, and the fetched results are added as extras
        // later.
        final Intent journeyIntent = new Intent(this, JourneyDetailsActivity.class);
        journeyIntent.setData(deeplinkUri);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                // regionId stays -1 when the region parameter is missing or is not an integer.
                // Parse errors are swallowed, so the fetch still goes ahead.
                int regionId = -1;
                try {
                    final Map<String, List<String>> map = splitQuery(deeplinkUri);
                    try { regionId = Integer.parseInt(map.get("region").get(0)); } catch (Exception e) { /* Cant parse, invalid data, do nothing */ }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The whole encoded query is forwarded to the server. A failed fetch or parse
                    // reaches the catch below, which finishes this activity without starting
                    // anything.
                    JourneyResultList list = JourneyDetailsFetch.getList(deeplinkUri.getEncodedQuery());
                    journeyIntent.putExtra("key_result_list", list);
                    // Reads the numeric path segment that removeLastIndex stripped during routing.
                    journeyIntent.putExtra("key_selected_journey_index", getIndex(deeplinkUri.getPath()));
                    journeyIntent.putExtra("key_region_id", regionId);

                    Region region;

                    try {
                        AppProperties.instance().loadProgramInfo();
                        List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
                        region = ActivityX.findRegion(regions, regionId);
                    } catch (Exception e) {
                        region = null;
                        e.printStackTrace();
                    }
                    journeyIntent.putExtra("key_region", region);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    return;
                }

                final List<Intent> intents = new ArrayList<>();
                intents.add(getDefaultIntent());

                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("Starting...");
                        startWithStack(intents, journeyIntent);
                    }
                });

            }

            // Returns the last path segment as an int, for example 2 for .../journey/2, and
            // returns 1 when that segment is not a number.
            private int getIndex(String path) {
                try {
                    int index = Integer.parseInt(path.substring(path.lastIndexOf("/") + 1));
                    return index;
                } catch (Exception e) {

                }
                return 1;
            }
        });

    }

    private void startSwishActivity(Uri uri) {
        SwishServerResponse response = new SwishServerResponse();
        try {
            // Only an IllegalArgumentException from this check counts as a bad callback; it shows
            // the error dialog and stops.
            response.isValidCallbackUri(uri);
        } catch (IllegalArgumentException e) {
            LogUtils.e("Parameter error in swish callback" + e);
            displayErrorLaunchDefault();
            return;
        }

        final Intent swishIntent = new Intent(this, SwishActivity.class);
        swishIntent.setData(uri);
        swishIntent.putExtra("key_swish_data", SwishData.tmpGetAndClear());

        // When this activity is not the task root and the last saved entry is PaymentActivity, the
        // Swish screen starts directly in the existing task. It copies the saved intent's extras,
        // with the region resolved from key_region_id, and no stack is rebuilt.
        if ((!isTaskRoot()) && IntentStack.getLastClassName(this).equals("PaymentActivity")) {
            final Intent root = IntentStack.get(this, IntentStack.lastIndex());
            if (root != null) {
                root.putExtra("key_region", ActivityX.findRegion(Region.getRegions(MobiTimeDBOpenHelper.getInstance()), root.getExtras().getInt("key_region_id")));
                swishIntent.putExtras(root);
            }
            startActivity(swishIntent);
            finish();
            return;
        }
        // Clear non-root entries from the saved stack
        IntentStack.removeNonRoot(this);

        // hasStackFor runs after removeNonRoot, so both it and IntentStack.get see the stack as
        // that call leaves it. If the last saved entry is TicketWizardActivity or
        // PlanTripActivity, the saved stack is replayed under the Swish screen; otherwise only the
        // default start intent is placed beneath it.
        final List<Intent> intents = hasStackFor("Swish") ? IntentStack.get(this) : new ArrayList<Intent>() {{
            add(getDefaultIntent());
        }};

        startWithStack(intents, swishIntent);

    }

    /**
     * Only the Swish tag is recognised; any other tag returns false.
     */
    private boolean hasStackFor(String tag) {
        switch (tag) {
            case KEY_SWISH:
                String className = IntentStack.getLastClassName(this);
                if (className.equals("TicketWizardActivity") || className.equals("PlanTripActivity")) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }


    /**
     * Intents are added in list order, so the first one becomes the bottom of the new back stack
     * and intentToStart ends on top. The finish call removes this activity, so Back never returns
     * to it.
     */
    private void startWithStack(List<Intent> intents, Intent intentToStart) {
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        for (Intent i : intents) {
            builder.addNextIntent(i);
        }
        builder.addNextIntent(intentToStart);
        builder.startActivities();
        finish();
    }

    private Intent getDefaultIntent() {
        // Load properties here in order to get the currently active region
        try {
            // A failed load is logged and ignored, and the region is still looked up with whatever
            // properties are present.
            AppProperties.instance().load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
        // The active region id comes from shared preferences pref_file_main under key_region, or
        // -1 when it is unset.
        Region activeRegion = ActivityX.findRegion(regions, ActivityX.readSharedPrefsInt(this, "pref_file_main", "key_region", -1));

        return SplashActivity.getStartActivityForRegion(this, activeRegion);
    }


    /* This method is to completely replace the app-context with an external app.
     * This calls startActivityForResult, finishes the given activity and saves
     * the stack to perhaps use it and navigate through it later according to the result
     * in another app.
     */
    public static void startExternalIntent(Activity activity, Intent intent) {
        // The request code is fixed at 1. The stack is saved after finish so that IntentStack
        // holds it for later use, such as the Swish callback.
        activity.startActivityForResult(intent, 1);
        activity.finish();
        LogUtils.d(activity.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        IntentStack.save(activity); // Save the stack to restore the state later
    }
}
