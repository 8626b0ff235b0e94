/*
 * Sets up process-wide state when the app starts. It copies settings from a bundled raw resource
 * into a preferences store, then uses them to pick the UI language, the connector uuid and the
 * base hosts. It also derives a hashed device id and starts loading resource identifiers on the
 * serial AsyncTask executor. The static instance is set in onCreate, and the static language
 * helpers dereference it, so they need onCreate to have run first. Foreground and background
 * callbacks start and stop the auto-checker and show or hide the ticket service overlay, while the
 * memory callbacks queue a write of the resource identifiers.
 */
package se.obvonia.android.mobitime.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.evernote.android.state.StateSaver;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import se.obvonia.android.SoftCrash;
import se.obvonia.android.helpers.ApplicationLifecycleHandler;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.PopupLinkMessage;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbServiceHelper;
import se.obvonia.android.mobitime.tasks.FetchResourceIdentifiersTask;
import se.obvonia.android.mobitime.tasks.WriteResourceIdentifiersTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.OneTimer;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class MobiTimeApplication extends Application {
	public static final int MOBITIME = 0x10;
	public static final int MOBITIME_NOTES = 0x11;
	public static final int MOBITIME_TICKET_EVENTS = 0x12;

	/**
	 * Assigned at the start of onCreate and null before that, so setLanguage() and
	 * setLanguage(Context, String) fail if called earlier.
	 */
	public static MobiTimeApplication instance;

	private SoftCrash softCrash;
	/**
	 * SHA-1 digest of the hex-decoded ANDROID_ID; it stays null if that derivation throws in
	 * onCreate.
	 */
	private byte[] DEVICE_ID;
	private TicketBlobbServiceHelper ticketBlobbServiceHelper;
	/**
	 * Cleared in applicationDidEnterBackground, so the flag only lasts for one foreground period.
	 */
	public boolean hasShownPopUpLinkForAppInstance;
	public boolean hasShownPushNotificationRationaleForAppInstance;
	public static boolean isActive;

	public TicketBlobbServiceHelper getTicketBlobbServiceHelper() {
		return ticketBlobbServiceHelper;
	}

	/**
	 * Single preferences file behind addProperty and getAppProperty; loadSettings fills it from
	 * the raw time resource on every start.
	 */
	private static final String PROPS_STORE = "props_store";
	public static void addProperty(Context ctx, String key, String value) {
		ActivityX.saveToPreferences(ctx, PROPS_STORE, key, value);
	}

	public static String getAppProperty(Context ctx, String key) {
		return(ActivityX.readSharedPrefsString(ctx, PROPS_STORE, key, null));
	}

	/**
	 * Soft key size is the difference between the real display metrics and the usable ones. For
	 * example, a real height of 2340 and a usable height of 2208 saves 132, and the boolean is
	 * true when either difference is positive.
	 */
	public static void initSoftKeysVariables(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Get your real display size
		DisplayMetrics dm = new DisplayMetrics();
		display.getRealMetrics(dm);
		int realHeight = dm.heightPixels;
		int realWidth = dm.widthPixels;
		// Get your display size that is reduced of the menu bar and the soft keys
		dm = new DisplayMetrics();
		display.getMetrics(dm);
		int displayHeight = dm.heightPixels;
		int displayWidth = dm.widthPixels;
		// Get the soft keys height and width size
		int softkeysHeight = realHeight - displayHeight;
		int softkeysWidth = realWidth - displayWidth;
		ActivityX.saveToPrefs("key_software_key_height", softkeysHeight);
		ActivityX.saveToPrefs("key_software_keys", (softkeysWidth > 0 || softkeysHeight > 0));
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load.
		MultiDex.install(base);
		LogUtils.d("MobiTimeApplication", "Attatch");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MobiTimeApplication.instance = this;
		// A token is only requested when none is stored; on failure nothing is saved, so the next
		// launch tries again.
		if(ActivityX.readFromPrefs("key_fcm_token", null) == null){
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(@NonNull Task<String> task) {
							if (!task.isSuccessful()) {
								return;
							}
							// Get new FCM registration token
							String token = task.getResult();
							AppProperties.instance().setDeviceTokenTypeFcm(token);
						}
					});
		}

		StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true);
		LogUtils.print_trace();
		ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler();
		this.registerActivityLifecycleCallbacks(handler);
		this.registerComponentCallbacks(handler);
		LogUtils.d("MobiTimeApplication", "Start");
		// The tiles directory sits next to the files directory, under the app's data directory.
		String tileDirectory = getFilesDir().getParentFile() + File.separator + "tiles";
		File mtcdir = new File(tileDirectory);
		if (!mtcdir.exists()) {
			mtcdir.mkdirs();
		}
		initDebug();
		DrawUtils.initDisplayMetrics();
		initSoftKeysVariables(this);
		OneTimer.reset();
		// Must run before setupCrashHandler below, because it sets the connector's uuid extra
		// param that the crash handler reads.
		loadSettings();
		try {
			StringBuilder sb = new StringBuilder();
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// Hex decoding works on pairs of digits, so an odd-length id gets a leading '0'. For
			// example, "abc" becomes "0abc", which decodes to the bytes 0x0a and 0xbc.
			if(android_id.length()%2!=0) sb.append('0');
			sb.append(android_id);
			DEVICE_ID = XUtils.SHA1Encode(StringUtils.hexDecode(sb.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		/**
		 * Start async task on the serial executor, so it runs in order
		 * with other tasks started via executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
		 */
		new FetchResourceIdentifiersTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		PbDB.cleanDB(getApplicationContext());
		// Reads the uuid that loadSettings has already placed on the connector.
		SoftCrash.setupCrashHandler(XConnector.getExtraParam("uuid"));
		softCrash = new SoftCrash();
	}

	public SoftCrash getSoftCrash() {
		return softCrash;
	}

	private int[] getWidthAndHeight(Display display) {
		int[] result = new int[2];
		Point size = new Point();
		display.getSize(size);
		result[0] = size.x;
		result[1] = size.y;
		return result;
	}

	// Whether the app is allowed to draw over other apps
	public static boolean canDrawOverlays(Context context) {
		return Settings.canDrawOverlays(context);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Identifiers are written only at TRIM_MEMORY_COMPLETE, the most severe trim level.
		if (level >= TRIM_MEMORY_COMPLETE) {
			saveResourceIDs();
		}
	}

	/**
	 * Writes the resource identifiers in the background
	 */
	private void saveResourceIDs() {
		// The serial executor queues this write behind the FetchResourceIdentifiersTask started in
		// onCreate, so the two never run at the same time.
		new WriteResourceIdentifiersTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		saveResourceIDs();
	}

	public static String[] getSupportedLanguagesCodes() {
		return new String[]{"sv", "en"};
	}
	
	public static String[] getSupportedLanguagesNames() {
		return new String[]{"Svenska", "English"};
	}

	/**
	 * Reads the current configuration locale. A null or unsupported language is replaced by "en",
	 * which is also applied and persisted. For example, "de" is not in the list, so
	 * setLanguage(base, "en") runs and "en" is returned. A supported code is returned unchanged.
	 */
	public String getLanguageCodeAndSetIfNotSet() {
		String language = null;
		
		try {
			language = this.getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (language == null) {
			setLanguage(getBaseContext(), "en");
			language = "en";
		} else if (isLanguageSupported(language)) {
		} else {
			setLanguage(getBaseContext(), "en");
			language = "en";
		}
		return language;
	}
	
	/**
	 * Applies the locale to the default Locale, to both the instance's and the caller's resources,
	 * and to the connector's lang param. It then stores the code under key_language in
	 * pref_file_main, which loadSettings reads on the next start.
	 */
	public static void setLanguage(Context context, String languageCode){
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		instance.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		XConnector.setExtraParam("lang", languageCode);
		ActivityX.saveToPreferences(instance.getBaseContext(),
				"pref_file_main", "key_language", languageCode);
	}
	
	public String getLanguageName() {
		String code = this.getLanguageCodeAndSetIfNotSet();
		String[] supportedLanguagesNames = getSupportedLanguagesNames();
		
		// Every code other than "sv" maps to the second name, "English".
		if ("sv".equals(code))
			return supportedLanguagesNames[0];
		return supportedLanguagesNames[1];
	}
	
	public byte[] getDeviceId_2() {
		return this.DEVICE_ID;
	}
	
	/**
	 * Only sets the connector's lang param, but getLanguageCodeAndSetIfNotSet may itself run the
	 * full setLanguage when it falls back to "en".
	 */
	public static void setLanguage() {
		setLanguage(instance.getLanguageCodeAndSetIfNotSet());
	}
	public static void setLanguage(String languageCode) {
		XConnector.setExtraParam("lang", languageCode);
	}
	
	public String resolveString(int group, int index) {
		Resources resources = getResources();
	    String packageName = getApplicationContext().getPackageName();
	    // Builds a resource name from the two numbers; for example, group 3 and index 12 give
	    // "tr_3_12". getIdentifier returns 0 when no such string exists, and then a placeholder
	    // text is returned instead of an exception being thrown.
	    String str = "tr_" + Integer.toString(group) + "_" + Integer.toString(index);
	    int id = resources.getIdentifier(str, "string", packageName);
	    if (id != 0) {
	    	str = resources.getString(id);
	    } else {
	    	str = "Unknown text resource: " + str;
	    }
	    return str;
	}
	
	public static boolean isLanguageSupported(String languageCode){
		for(String supported : getSupportedLanguagesCodes())
			if(supported.equals(languageCode))
				return true;
		return false;
	}

	private void loadSettings() {
		try {
			InputStream is = getResources().openRawResource(R.raw.time);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"));
			try {
				String line;
				while (true) {
					if ((line = br.readLine()) == null)
						break;
					// Only lines that split into exactly two parts are stored, with key and value
					// trimmed; all other lines are skipped. Any read failure is swallowed, and the
					// properties already stored are kept.
					String[] parts = StringUtils.split(line, ':', 2);
					if (parts.length == 2) {
						addProperty(getApplicationContext(), parts[0].trim(), parts[1].trim());
					}
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
		}

		String language = ActivityX.readSharedPrefsString(getBaseContext(),
				"pref_file_main", "key_language", null);

		// A missing or unsupported stored language falls back to the configuration locale, through
		// getLanguageCodeAndSetIfNotSet.
		if(language == null || !isLanguageSupported(language))
			setLanguage();
		else
			setLanguage(getBaseContext(), language);

		// The uuid is taken from, in order of priority, the stored key_uuid, the connector's
		// existing uuid param, and the bundled "uuid" property.
		String currentUUID = ActivityX.readFromPrefs("key_uuid", null);
		if (currentUUID == null) {
			if(XConnector.getExtraParam("uuid") != null) {
				LogUtils.d("DebugUUID", "SetUUID from app create");
				AppProperties.setUUID(XConnector.getExtraParam("uuid"));
			} else {
				LogUtils.d("DebugUUID", "SetUUID from app create DEFAULT");
				AppProperties.setUUID(MobiTimeApplication.getAppProperty(getApplicationContext(), "uuid"));
			}
		} else {
			LogUtils.d("DebugUUID", "CurrentUUID is: " + currentUUID);
			XConnector.setExtraParam("uuid", currentUUID);
		}

		// Stays 10 when the hostcount property is missing or not an integer, because parseInt
		// throws in both cases.
		int hostCount = 10;
		try {
			hostCount = Integer.parseInt(MobiTimeApplication.getAppProperty(getApplicationContext(), "hostcount"));
		} catch (Exception e) {

		}
		String baseHost = MobiTimeApplication.getAppProperty(getApplicationContext(), "basehost");
		// These host strings are used only when the matching property is absent from the bundled
		// settings.
		XConnector.setBaseHost((baseHost != null? baseHost : "transit.example:443"), hostCount);
		baseHost = MobiTimeApplication.getAppProperty(getApplicationContext(), "baseaddr");
		XConnector.setClientBaseHost((baseHost != null? baseHost : "transit.example:50079"), hostCount);
	}

	/**
	 * Does nothing while no helper exists. The listener is set before onCreate and bind, so it is
	 * in place when the connection callback fires. Once connected, it resumes the helper and then
	 * notifies the activity; a failure in that call is swallowed.
	 */
	private void startTicketBlobbService(final Activity activity) {
		if (ticketBlobbServiceHelper != null) {
			ticketBlobbServiceHelper.setDefaultListener(new TicketBlobbServiceHelper.IOnServiceConnected() {

				@Override
				public void onConnected() {
					ticketBlobbServiceHelper.onResume();
					try {
						((ActivityX) activity).onBlobbServiceConnected();
					}
					catch (Throwable t)
					{

					}
				}
			});
			ticketBlobbServiceHelper.onCreate();
			ticketBlobbServiceHelper.bind(this);
		}
	}

	/**
	 * Creates a new helper on every call and binds it using the application as the context.
	 */
	public void createTicketBlobService(ActivityX activity) {
		ticketBlobbServiceHelper = new TicketBlobbServiceHelper();
		startTicketBlobbService(activity);
	}

	/**
	 * Restores the popup link message from the activity or, if the activity has none, from the
	 * PbDB PROG_INFO store; any failure while loading it is ignored. Prog info is reloaded only
	 * when the activity is an ActivityX.
	 */
	public void applicationDidEnterForeground(Activity activity) {
		LogUtils.d("applicationDidEnterForeground");
		AppProperties.instance().startAutoChecker();
		if(ticketBlobbServiceHelper != null) {
			ticketBlobbServiceHelper.showOverlayView();
		}
		if(activity instanceof ActivityX) {
			LogUtils.d("Back on an ActivityX");
			ActivityX activityX = (ActivityX) activity;
			PopupLinkMessage popupLinkMessage = activityX.popupLinkMessage;
			if(popupLinkMessage == null){
				try {
					ProtocolBufferInput input = new PbDB(PbDB.NAME.PROG_INFO).getProtocolBufferInput(
							"key_popup_link_message");
					popupLinkMessage = new PopupLinkMessage(input);
				} catch (Throwable ignore) { }
			}
			if(popupLinkMessage != null) {
				activityX.setPopupLinkMessage(popupLinkMessage);
				activityX.showPopupLinkMessageIfNeeded();
			}
			AppProperties.instance().reloadLoadProginfo();
		}
	}

	/**
	 * Mirrors applicationDidEnterForeground by stopping the auto-checker and hiding the overlay.
	 */
	public void applicationDidEnterBackground() {
		LogUtils.d("applicationDidEnterBackground");
		AppProperties.instance().stopAutoChecker();
		if(ticketBlobbServiceHelper != null) {
			ticketBlobbServiceHelper.hideOverlayView();
		}
		hasShownPopUpLinkForAppInstance = false;
	}

	/**
	 * Protected and empty, so a subclass can override it to run setup during onCreate, before the
	 * display metrics are initialised.
	 */
	protected void initDebug() {
	}

}
