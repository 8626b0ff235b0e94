/*
 * Counts started activities to tell MobiTimeApplication when the app enters the foreground or the
 * background. It also tracks resources declared by activities that implement
 * IOnResourceInvalidatedListener, whose identifiers go into a static map when those activities are
 * created. A change reported by ResourceIdentifier updates the stored instance and posts an
 * OnResourceUpdatedEvent on the EventBus. When such an activity resumes, each identifier whose
 * validity differs from the stored one is delivered to that activity directly.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import se.obvonia.android.events.OnResourceUpdatedEvent;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.util.XUtils;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, ResourceIdentifier.IOnResourceChanged {
    private static final String TAG = "AppLifecycleHandler.tag";

    /**
     * Maps each identifier to itself, so a lookup by an equal key returns the latest stored
     * instance and its validity. HashMap.put on an existing key keeps the old key but replaces the
     * value.
     */
    private static HashMap<ResourceIdentifier, ResourceIdentifier> resourceListenerMap = new HashMap<>();
    private static boolean isInBackground = false;
    private static int activityCount = 0;

    private Handler handler = new Handler();

    public ApplicationLifecycleHandler() {
        ResourceIdentifier.setOnResourceChangedListener(this);
    }

    public static boolean isIsInBackground() {
        return isInBackground;
    }

    @Override
    public void onResourceChanged(ResourceIdentifier identifier) {
        ResourceIdentifier rid = identifier.newInstance();
        // The check and the update run on the looper of the thread that constructed this object,
        // not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Identifiers that no created activity has registered are ignored, so unwatched
                // resources never produce events.
                if (ApplicationLifecycleHandler.this.resourceListenerMap.containsKey(rid)) {
                    ApplicationLifecycleHandler.this.resourceListenerMap.put(rid, rid);
                    onResourceUpdated(null, rid);
                }
            }
        });
    }

    private void onResourceUpdated(IOnResourceInvalidatedListener listener, ResourceIdentifier rid) {
        OnResourceUpdatedEvent event = new OnResourceUpdatedEvent(rid);
        if (listener != null) {
            listener.onEventMainThread(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Returns true only when a stored entry exists, its validity is non-null, and XUtils.equals
     * finds it different from rid's. For example, a stored validity of null yields false whatever
     * rid holds.
     */
    private boolean hasResourceChanged(ResourceIdentifier rid) {
        ResourceIdentifier cachedRid = resourceListenerMap.get(rid);
        if (cachedRid != null && cachedRid.validity == null) {
            return false;
        }
        if (rid != null && cachedRid != null && !XUtils.equals(rid.validity, cachedRid.validity))
        {
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------------
    // Activity lifecycle callbacks
    // Registers the resource identifiers of listening activities when they are created.
    //--------------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof IOnResourceInvalidatedListener) {
            // An identifier that is already present is left alone, so a newly created activity
            // does not overwrite a validity already recorded from a change.
            for (ResourceIdentifier rid : ((IOnResourceInvalidatedListener)activity).getIdentifiers()) {
                if (!resourceListenerMap.containsKey(rid))
                    resourceListenerMap.put(rid,rid);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Foreground is reported when the count goes from 0 to 1, which is why the check comes
        // before the increment.
        if (activityCount < 1) {
            MobiTimeApplication.instance.applicationDidEnterForeground(activity);
        }
        activityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof IOnResourceInvalidatedListener) {
            IOnResourceInvalidatedListener listener = (IOnResourceInvalidatedListener) activity;
            for (ResourceIdentifier rid : listener.getIdentifiers()) {
                if(hasResourceChanged(rid)) {
                    onResourceUpdated(listener, rid);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        // When one activity opens another, the new one starts before the old one stops. The count
        // goes 1, 2, 1, so background is reported only when it falls to 0.
        if (activityCount < 1) {
            MobiTimeApplication.instance.applicationDidEnterBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int i) {
    }

    /**
     * getIdentifiers names the resources to watch, and onEventMainThread is called on resume with
     * each changed one.
     */
    public interface IOnResourceInvalidatedListener {
        ResourceIdentifier[] getIdentifiers();
        void onEventMainThread(OnResourceUpdatedEvent rid);
    }
}
