/*
 * Shows an image named by a resource string, taken from a per-region cache or downloaded by
 * FetchResourceTask, with a fallback drawable when the resource is null or loading fails. Every
 * setResource overload ends in setResource(int, String, boolean, String), which stores the request
 * and fetches at once only while attached; otherwise the fetch runs when the window becomes
 * visible. process decodes the downloaded bytes, and onSuccess or onError applies the result
 * through post. A ContentMode can override the scale type and, for top or bottom cropping, place
 * the image with a matrix in setFrame.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.util.ui.DrawUtils;

public class FallbackImageView extends TintableImageView implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess {

    private Drawable fallback;
    private String tag;
    /**
     * Holds the FALLBACK_RESOURCE sentinel while no remote image is wanted; fetchResource starts
     * no load for it, while a null resource makes it show the fallback.
     */
    private String currentResource = FALLBACK_RESOURCE;
    private int region;

    private static final String FALLBACK_RESOURCE = "__fallback__";
    private static final String TAG = "FallbackImageView";
    private boolean isDirty = true;
    private boolean tryPrefetch;
    private FetchResourceTask task;
    private ContentMode tmpNoContentMode;
    private ContentMode contentMode;

    public FallbackImageView(Context context) {
        super(context);
        init(context, null);
    }

    public FallbackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FallbackImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setContentMode(ContentMode mode) {
        this.contentMode = mode;
        setScaleType(ScaleType.FIT_XY);
    }

    public void setUseContentMode(boolean useContentMode) {
        // A false flag, or any call made before a mode has been saved, stores the current mode and
        // switches to DEFAULT; a true flag with a saved mode restores that mode. The FIT_XY
        // request only holds under DEFAULT, because setScaleType overrides it for every other
        // mode.
        if (!useContentMode || tmpNoContentMode == null) {
            tmpNoContentMode = contentMode;
            contentMode = ContentMode.DEFAULT;
        } else {
            contentMode = tmpNoContentMode;
        }
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        // Only TOP_CROP and BOTTOM_CROP reach this block, because setScaleType gives them MATRIX
        // while CENTER_CROP uses the platform scale type. The matrix is rebuilt on each frame
        // change, so the crop follows the view's padded size.
        if (contentMode != null && contentMode != ContentMode.DEFAULT && getScaleType() == ScaleType.MATRIX && getDrawable() != null) {
            Matrix matrix = getImageMatrix();
            int viewWidth = (r - l) - getPaddingLeft() - getPaddingRight();
            int viewHeight = (b - t) - getPaddingTop() - getPaddingBottom();
            int drawableWidth = getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable().getIntrinsicHeight();

            // Find appropriate scale
            float scale;
            // This is a cross-multiplied aspect comparison: a drawable relatively wider than the
            // view is scaled to the view's height, otherwise to its width. Either way the image
            // covers the view and the overflow on one axis is cropped. Example: a 100x100 drawable
            // in a 200x100 view gives 10000 > 20000 false, so scale is 2 and the image becomes
            // 200x200 with 100px of height to crop.
            if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                scale = (float) viewHeight / drawableHeight;
            } else {
                scale = (float) viewWidth / drawableWidth;
            }

            // Apply scale and transform to position image in view
            matrix.setScale(scale, scale);
            // Continuing the example, TOP_CROP translates by (0, 0) and shows the top half, while
            // BOTTOM_CROP translates by (0, -100) and shows the bottom half.
            matrix.postTranslate(getXTranslation(contentMode, viewWidth, drawableWidth * scale), getYTranslation(contentMode, viewHeight, drawableHeight * scale));
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }

    /**
     * BOTTOM_CROP moves the scaled image up by its excess height so its bottom edge meets the
     * view's bottom; other modes keep the top aligned.
     */
    private float getYTranslation(ContentMode contentMode, int viewHeight, float drawableHeight) {
        switch (contentMode) {
            case BOTTOM_CROP:
                return viewHeight - drawableHeight;
            default: {
                return 0;
            }

        }
    }

    /**
     * Both crop modes center the scaled image horizontally; the offset is negative when the image
     * is wider than the view.
     */
    private float getXTranslation(ContentMode contentMode, int viewWidth, float drawableWidth) {
        switch (contentMode) {
            case BOTTOM_CROP:
            case TOP_CROP:
                return (viewWidth - drawableWidth) / 2;
            default: {
                return 0;
            }
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // contentMode is null until init runs and is then handled like DEFAULT, passing the
        // caller's scale type through; any other mode replaces the requested type.
        if (contentMode != null && contentMode != ContentMode.DEFAULT) {

            if (contentMode == ContentMode.CENTER_CROP) {
                super.setScaleType(ScaleType.CENTER_CROP);
            } else {
                super.setScaleType(ScaleType.MATRIX);
            }

        } else {
            super.setScaleType(scaleType);
        }
    }

    public enum ContentMode {
        CENTER_CROP,
        TOP_CROP,
        BOTTOM_CROP,
        DEFAULT;
    }

    private void init(Context context, AttributeSet attrs) {
        // The drawable set from the layout at construction becomes the initial fallback.
        fallback = getDrawable();
        contentMode = ContentMode.DEFAULT;

        if (attrs == null) {
            return;
        }
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.FallbackImageView);

        // Attributes are read by index within R.styleable.FallbackImageView: 3 is the resource
        // name, 2 the region, 1 the width and 0 the height, with -1 meaning absent.
        String resource = styledAttributes.getString(3);
        int testedRegion = styledAttributes.getInt(2, -1);
        int srcWidth = styledAttributes.getInt(1, -1);
        int srcHeight = styledAttributes.getInt(0, -1);

        if (resource != null) {
            if (srcWidth != -1 && srcHeight != -1) {
                // When both dimensions are given, DrawUtils turns the name into a sized image name
                // before the request is stored.
                resource = DrawUtils.getImageName(resource, srcWidth, srcHeight);

                if (srcWidth == srcHeight) {
                    if (resource.equals("")) {

                        try {
                            int size = Integer.parseInt(resource.split("x")[0]);
                            if (size > 384) {
                                // cap square images at 384x384
                                resource = "384x384.png";
                            }
                        } catch (Throwable ignored) {

                        }
                    }
                }
            }
            setResource(testedRegion, resource, true);
        }
        styledAttributes.recycle();
    }

    /**
     * Creates a fetchable resource based on an URI and the requested size
     *
     * @param uri                 Base uri without any previous size indication.
     *                            If null then the fallback resource will be returned
     * @param requestedImageWidth If -1 then uri will be returned as is
     * @param requestedHeight     Same as requestedImageWidth.
     *                            If -1 then uri will be returned as is
     * @return The resource name, or the fallback resource if there was no uri passed
     */
    public static String createResourceString(String uri, int requestedImageWidth, int requestedHeight) {

        // A size is applied only when the uri and both dimensions are present. A null uri becomes
        // the fallback sentinel, so createResourceString(null, 10, 10) returns it and setResource
        // with that value starts no load.
        if (uri != null && requestedImageWidth != -1 && requestedHeight != -1) {
            uri = DrawUtils.getImageName(uri, requestedImageWidth, requestedHeight);
        }

        if (uri == null)
            uri = FALLBACK_RESOURCE;

        return uri;
    }

    public void setResource(String resource) {
        // The null binds to the String tag overload, giving region -1, no tag and prefetch
        // enabled.
        setResource(-1, resource, null);
    }

    public void setResource(int region, String resource, boolean prefetch) {
        setResource(region, resource, prefetch, null);
    }

    /**
     * @param region   The region id to be checked local cache for the image.
     * @param resource The string id to a resource previous created with {@link FallbackImageView#createResourceString(String, int, int)}
     */
    public void setResource(int region, String resource) {
        setResource(region, resource, (String) null);
    }

    public void setResource(String resource, String tag) {
        setResource(-1, resource, tag);
    }

    public void setResource(int region, String resource, boolean prefetch, int fallbackResourceId) {
        setResource(region, resource, prefetch, null, fallbackResourceId);
    }

    public void setResource(int region, String resource, int fallbackResourceId) {
        setResource(region, resource, true, fallbackResourceId);
    }

    public void setResource(int region, String resource, boolean prefetch, String tag, int fallbackResourceId) {
        try {
            // If the id cannot be resolved, the previous fallback drawable is kept and only a
            // debug message is logged.
            fallback = getResources().getDrawable(fallbackResourceId, getContext().getTheme());
        } catch (Resources.NotFoundException e) {
            LogUtils.d(TAG, "Fallback resourceID not found. Tag = " + tag);
        }
        setResource(region, resource, prefetch, tag);
    }

    public void setResource(int region, String resource, String tag, int fallbackResourceId) {
        setResource(region, resource, true, tag, fallbackResourceId);
    }

    public void setResource(int region, String resource, boolean prefetch, String tag) {
        this.tag = tag;
        this.isDirty = true;
        this.currentResource = resource;
        this.region = region;
        this.tryPrefetch = prefetch;

        // A detached view keeps the stored request, and the fetch runs when its window next
        // reports VISIBLE.
        if (ViewCompat.isAttachedToWindow(this))
            fetchResource();
    }

    public void setRegion(int region) {
        // Re-requests the current resource under the new region, with prefetch on and the tag
        // cleared.
        setResource(region, currentResource);
    }

    /**
     * @param region The region id to be checked local cache for the image.
     * @param res    The string id to a resource previous created
     */
    public void setResource(int region, String res, String tag) {
        setResource(region, res, true, tag);
    }

    public void setResourceForced(int region, String res, String tag) {
        currentResource = null;
        // Passing false skips the region cache, so the image is always downloaded.
        setResource(region, res, false, tag);
    }

    @Override
    public Object process(byte[] inputStream) throws Exception {
        // Turns the downloaded bytes into a Bitmap; BitmapFactory returns null for bytes it cannot
        // decode.
        return BitmapFactory.decodeByteArray(inputStream, 0, inputStream.length);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            fetchResource();
        } else {
            // A hidden window has its running download cancelled; becoming visible again starts a
            // fresh fetch.
            if (task != null) {
                task.cancel(true);
                task = null;
            }
        }
    }

    private void fetchResource() {
        // Any running task is cancelled first, so each view holds at most one download.
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if (isDirty) {
            if (currentResource != null) {
                if (!FALLBACK_RESOURCE.equals(currentResource)) {
                    // Clears the previous image so it is not shown while the new one loads.
                    setImageBitmap(null);

                    if (tryPrefetch) {
                        final Bitmap bitmap = AppProperties.instance().getRegionImage(region, currentResource);
                        if (bitmap != null) {
                            onSuccess(bitmap);
                            return;
                        }
                    }

                    LogUtils.d(TAG, "Start fetch: Region = " + region + " Resource = " + currentResource + " on tagItem: " + tag);
                    // The view is passed twice because it implements both the download callback
                    // and the byte preprocessing interface.
                    task = new FetchResourceTask(region, this, tag, this);
                    task.execute(currentResource);
                }
            } else {
                LogUtils.d(TAG, "Setting fallback image on tagItem: " + tag);
                setFallback();
            }
        }
    }

    @Override
    public void onSuccess(final Object output) {
        final Bitmap bitmap = (Bitmap) output;
        // The result is applied through post, so the image is set on the view's UI thread
        // whichever thread delivered it.
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bitmap);
                invalidate();
            }
        });
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        setFallback();
    }

    private void setFallback() {
        post(new Runnable() {
            @Override
            public void run() {
                // Marking the fallback sentinel makes later fetchResource calls skip loading until
                // a new resource is set.
                currentResource = FALLBACK_RESOURCE;
                setImageDrawable(fallback);
            }
        });
    }
}
