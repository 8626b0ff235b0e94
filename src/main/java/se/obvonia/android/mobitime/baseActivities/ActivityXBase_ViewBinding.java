/*
 * Connects ActivityXBase's toolbar, drawer and loading image fields to views found in a source
 * view, which by default is the window's decor view. Each lookup is optional, so a missing view
 * leaves its field null. unbind clears the fields and can be called only once.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class ActivityXBase_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind. A later unbind sees the null and throws.
   */
  private ActivityXBase target;

  public ActivityXBase_ViewBinding(ActivityXBase target) {
    // Looks in the decor view, so the content view must already be set for the lookups to find
    // anything.
    this(target, target.getWindow().getDecorView());
  }

  public ActivityXBase_ViewBinding(ActivityXBase target, View source) {
    this.target = target;

    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.drawerLayout = Utils.findOptionalViewAsType(source, R.id.drawerLayout, "field 'drawerLayout'", DrawerLayout.class);
    target.imageView = Utils.findOptionalViewAsType(source, R.id.loadingbar, "field 'imageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ActivityXBase target = this.target;
    // A second unbind throws IllegalStateException instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.drawerLayout = null;
    target.imageView = null;
  }
}
