/*
 * Binds the view fields of an ActivityX to views found under a root view, and clears them again on
 * unbind. The constructor lets the base binding fill its own fields first, then looks up the
 * toolbar, drawer, navigation view, loading image and two layout views; a layout without one of
 * these ids leaves that field null instead of failing. unbind may run only once, and it clears
 * these fields before handing on to the base class.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;

import se.obvonia.android.mobitime.R;

public class ActivityX_ViewBinding extends ActivityXBase_ViewBinding {
    private ActivityX target;

    public ActivityX_ViewBinding(ActivityX target) {
        // The window's decor view is the root, so any view in the activity's window can be found.
        this(target, target.getWindow().getDecorView());
    }

    public ActivityX_ViewBinding(ActivityX target, View source) {
        super(target, source);

        this.target = target;

        target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.drawerLayout = Utils.findOptionalViewAsType(source, R.id.drawerLayout, "field 'drawerLayout'", DrawerLayout.class);
        target.navigationView = Utils.findOptionalViewAsType(source, R.id.navigation, "field 'navigationView'", NavigationView.class);
        // A plain findViewById with no type check; the field's declared type decides the cast.
        target.loginLayout = source.findViewById(R.id.loginlayout);
        target.imageView = Utils.findOptionalViewAsType(source, R.id.loadingbar, "field 'imageView'", ImageView.class);
        target.container = source.findViewById(R.id.container);
    }

    @Override
    public void unbind() {
        ActivityX target = this.target;
        // A second call fails here because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.drawerLayout = null;
        target.navigationView = null;
        target.loginLayout = null;
        target.imageView = null;
        target.container = null;

        super.unbind();
    }
}
