/*
 * Connects IntroductionActivity's pager and three buttons to views in its layout and routes each
 * button's clicks to the matching handler through a DebouncingOnClickListener. Every lookup is
 * required, so the layout must already contain all four ids or construction throws. unbind
 * reverses each step, nulling the activity's fields and removing the listeners. It may be called
 * only once.
 */
package se.obvonia.android.mobitime.Introduction.Activities;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class IntroductionActivity_ViewBinding extends ActivityX_ViewBinding {
    private IntroductionActivity target;

    /**
     * Kept apart from the activity's fields so unbind can still remove the listeners after those
     * fields are nulled.
     */
    private View btnNextView;
    private View btnIGetItView;
    private View btnPrevView;

    public IntroductionActivity_ViewBinding(IntroductionActivity target) {
        // Searches from the window's decor view, so the activity's content view must already be
        // set.
        this(target, target.getWindow().getDecorView());
    }

    public IntroductionActivity_ViewBinding(final IntroductionActivity target, View source) {
        super(target, source);

        this.target = target;

        target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'onNextClick'");
        target.btnNext = view;
        btnNextView = view;
        // Butter Knife's debouncing listener ignores further clicks until its reset runs on the
        // next main-thread pass.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNextClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnIGetIt, "field 'btnIGetIt' and method 'onIGetItClick'");
        target.btnIGetIt = view;
        btnIGetItView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onIGetItClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'onPrevClick'");
        target.btnPrev = view;
        btnPrevView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPrevClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        IntroductionActivity target = this.target;
        // A second unbind throws instead of touching views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pager = null;
        target.btnNext = null;
        target.btnIGetIt = null;
        target.btnPrev = null;

        btnNextView.setOnClickListener(null);
        btnNextView = null;
        btnIGetItView.setOnClickListener(null);
        btnIGetItView = null;
        btnPrevView.setOnClickListener(null);
        btnPrevView = null;

        // The parent binding is released last, after this class's own fields and listeners.
        super.unbind();
    }
}
