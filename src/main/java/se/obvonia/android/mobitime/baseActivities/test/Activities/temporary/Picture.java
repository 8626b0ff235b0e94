/*
 * Holds an image URL and its caption as fixed public values.
 */
package se.obvonia.android.mobitime.baseActivities.test.Activities.temporary;

public class Picture {

    public final String mUrl;
    public final String mCaption;

    public Picture(String url, String caption) {
        mUrl = url;
        mCaption = caption;
    }
}
