/*
 * Connects the three @BindView fields of BarcodeFragment to their views and clears them again
 * through the ButterKnife Unbinder interface. The constructor looks up each id in the source view
 * and stores the result in the fragment's field. unbind nulls those fields and may run only once.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.BarcodeView;

public class BarcodeFragment_ViewBinding implements Unbinder {
  private BarcodeFragment target;

  @UiThread
  public BarcodeFragment_ViewBinding(BarcodeFragment target, View source) {
    this.target = target;

    // Required lookups: a view that is missing or of the wrong type fails here instead of leaving
    // the field null.
    target.barcodeView = Utils.findRequiredViewAsType(source, R.id.barcodeView1, "field 'barcodeView'", BarcodeView.class);
    target.tvID = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'tvID'", TextView.class);
    target.tvLog = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'tvLog'", TextView.class);
  }

  @Override
  public void unbind() {
    BarcodeFragment target = this.target;
    // A second unbind throws, because target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barcodeView = null;
    target.tvID = null;
    target.tvLog = null;
  }
}
