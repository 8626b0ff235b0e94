/*
 * Declares a single method, onViewClick, that receives an Android View and an arbitrary
 * accompanying Object.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import android.view.View;

public interface OnViewClick {
    void onViewClick(View v, Object o);
}
