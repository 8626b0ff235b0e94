package se.obvonia.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class SoftCrash {
	public enum KEYS {
		STATE_ITEM_AC {
			@Override
			public String getString(){
				return "state_item_ac";
			}
		},
		STATE_ITEM_CONTEXT {
			@Override
			public String getString(){
				return "state_item_context";
			}
		},
		STATE_ITEM_KEY_POOL {
			@Override
			public String getString(){
				return "state_item_key_pool";
			}
		},
		;

		public abstract String getString();
	}
	public enum TAG {
		LOG {
			@Override
			public String getString(){
				return "LOG";
			}
		},
		EXPECT {
			@Override
			public String getString(){
				return "EXP";
			}
		},
		PRINT_TRACE {
			@Override
			public String getString() {
				return "PT";
			}
		},
		;

		public abstract String getString();
	}

	private final int POOL_KEY_LIMIT = 100;
	private final String LAST_POOL_KEY = "lastPoolKey";
	private int lastPoolKey = Integer.MAX_VALUE;

	public static void setupCrashHandler(String username) {
		String procName = Application.getProcessName();
		String targetProcName = "se.obvonia.android.mobitime.r.ac";
		if (!targetProcName.equals(procName)) return;

		FirebaseCrashlytics.getInstance().setUserId(username);
	}

	public static SoftCrash sharedInstance() {
		return MobiTimeApplication.instance.getSoftCrash();
	}

	public void log(TAG tag, String str) {
		logWithTag(tag.getString(), str);
	}

	public void logTrace(Object obj) {
		if (obj == null) return;
		String tagStr = TAG.PRINT_TRACE.getString();
		if (obj instanceof ActivityXBase) {
			ActivityXBase acObj = (ActivityXBase) obj;
			String toolbarTitle = acObj.getToolbarTitle();
			if (toolbarTitle == null) toolbarTitle = "ActivityX";
			String logStr = String.format("%s(%s)", acObj.getClass().getSimpleName(), toolbarTitle);
			logWithTag(tagStr, logStr);
		}
		else {
			String logStr = obj.getClass().getSimpleName();
			logWithTag(tagStr, logStr);
		}
	}

	public int setPoolValue(String value) {
		synchronized (this) {
			int poolKey = nextPoolKey();
			String keyStr = String.format("%s_%d", KEYS.STATE_ITEM_KEY_POOL.getString(), poolKey);
			setStringForKey(keyStr, value);
			return poolKey;
		}
	}

	public void setValue(String value, KEYS key){
		setStringForKey(key.getString(), value);
	}

	public void expect(boolean cond, SoftCrashExpection exp) {
		expect(cond, exp, null);
	}

	public void expect(boolean cond, SoftCrashExpection exp, String logMsg) {
		if (!cond) return;
		if (logMsg != null)
			logWithTag(TAG.EXPECT.getString(), logMsg);
		exception(exp);
	}

	public void exception(Throwable exp){
		softCrash(exp);
	}

	private void logWithTag(String tag, String str) {
		String procName = Application.getProcessName();
		String targetProcName = "se.obvonia.android.mobitime.r.ac";
		if (!targetProcName.equals(procName)) return;

		FirebaseCrashlytics.getInstance().log(String.format("%s/%s", tag, str));
	}

	private void setStringForKey(String key, String value){
		String procName = Application.getProcessName();
		String targetProcName = "se.obvonia.android.mobitime.r.ac";
		if (!targetProcName.equals(procName)) return;

		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	private void softCrash(Throwable t) {
		String procName = Application.getProcessName();
		String targetProcName = "se.obvonia.android.mobitime.r.ac";
		if (!targetProcName.equals(procName)) return;

		FirebaseCrashlytics.getInstance().recordException(t);
	}

	private synchronized int nextPoolKey() {
		int poolKey = lastPoolKey;
		if (poolKey == Integer.MAX_VALUE) {
			SharedPreferences prefs = MobiTimeApplication.instance.getApplicationContext().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
			poolKey = prefs.getInt(LAST_POOL_KEY, 0);
			poolKey = (poolKey + 1);
			if (poolKey >= POOL_KEY_LIMIT) poolKey = 0;
		} else {
			poolKey = poolKey + 1;
			if (poolKey >= POOL_KEY_LIMIT) poolKey = 0;
		}

		lastPoolKey = poolKey;
		SharedPreferences prefs = MobiTimeApplication.instance.getApplicationContext().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		prefs.edit().putInt(LAST_POOL_KEY, lastPoolKey).apply();
		return poolKey;
	}
}
