package se.obvonia.android.mobitime.Introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.Introduction.Activities.IntroductionActivity;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class IntroductionTest {

    @Test
    public void firstStartShowsTheIntroductionPageByPageOnce() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("introduction_store", Context.MODE_PRIVATE).edit().clear().commit();
        ActivityX.saveToPreferences(context, "pref_file_main", "key_region", 1);

        Activity intro = Host.launch(SplashActivity.class);

        assertTrue(intro instanceof IntroductionActivity);
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.btnPrev).getVisibility());
        intro.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btnPrev).getVisibility());
        pager.setCurrentItem(6);
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.btnNext).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.btnIGetIt).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(1, ActivityX.readSharedPrefsInt(context, PlanTripActivity.INTRODUCTIION_STORE, PlanTripActivity.INTRODUCTION_KEY_SHOW));
    }
}
