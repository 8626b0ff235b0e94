/*
 * Fetches one region resource's bytes on a background thread through ResourceValidity and, when a
 * factory is supplied, turns them into an object. deliverResult stores every result in data, so
 * onStartLoading re-delivers a non-null result instead of loading again. Failures are not thrown:
 * the exception object itself becomes the result, so receivers must check the type of what they
 * get.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.content.res.Resources;

import androidx.loader.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.res.ResourceValidity;

public class ResourceLoader extends AsyncTaskLoader<Object> {

    private Resource resource;
    /**
     * The last delivered result: bytes, a factory product, null or an Exception. While it is null,
     * each start triggers a fresh load.
     */
    private Object data;

    public ResourceLoader(Context context, Resource resource) {
        super(context);
        this.resource = resource;
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
            return;
        }
        forceLoad();
    }

    @Override
    public void deliverResult(Object data) {
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    public Object loadInBackground() {
        Object result;
        byte[] bytes = null;

        // Any fetch error is swallowed and treated like a null result, which the next block turns
        // into a NotFoundException result.
        try {
            bytes = ResourceValidity.getResource(resource.region, 0, resource.resourceName);
        } catch (Exception e) {
        }

        try {
            if (bytes == null) {
                throw new Resources.NotFoundException("Could not fetch resource: " + resource);
            }

            // The factory is held weakly. If it has been collected, the result is null, not the
            // raw bytes, and the next start loads again.
            if (resource.factoryRef != null) {
                Resource.Factory factory = resource.factoryRef.get();
                if (factory != null) {
                    result = factory.create(bytes);
                } else {
                    result = null;
                }
            } else {
                result = bytes;
            }
        } catch (Exception e) {
            result = e;
        }

        return result;
    }

    public static class Resource {
        public String resourceName;
        public int region;
        /**
         * Null when no factory was given, which makes the loader return the raw bytes.
         */
        public WeakReference<Factory> factoryRef;

        public Resource(int region, String resourceName) {
            this(region, resourceName, null);
        }

        public Resource(int region, String resourceName, Factory factory) {
            this.region = region;
            this.resourceName = resourceName;
            if (factory != null) {
                factoryRef = new WeakReference<>(factory);
            }
        }

        @Override
        public String toString() {
            return Integer.toString(region) + "/" + resourceName;
        }

        public abstract static class Factory {
            public abstract Object create(byte[] bytes) throws Exception;
        }
    }
}
