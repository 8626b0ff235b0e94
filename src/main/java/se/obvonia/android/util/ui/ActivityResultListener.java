/*
 * Callback that receives an activity's request code, result code and returned Intent.
 */
package se.obvonia.android.util.ui;

import android.content.Intent;

public interface ActivityResultListener {

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
