package se.obvonia.android.helpers;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader whose task keeps the result it produced, so the receiver can tell a finished load from one that never ran.
 */
public abstract class ASyncLoader<T> extends AsyncTaskLoader<T> {
    private T data;

    public ASyncLoader(Context context) {
        super(context);
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean hasValidData() {
        return data != null;
    }

    public void clearData() {
        data = null;
    }
}
