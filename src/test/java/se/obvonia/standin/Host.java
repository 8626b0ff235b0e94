package se.obvonia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.map.VehicleMapService;
import se.obvonia.android.mobitime.map.VehicleMapVTMService;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;

/**
 * The host's part that Android does for the app: launches an activity, runs the main looper while the app's
 * background threads work, draws the drawer's frames, runs the services it binds, and starts each activity the app asks for, as the launcher and the start tests need.
 */
public class Host {

    private static final long QUIET_MILLIS = 1500;
    private static final long TIMEOUT_MILLIS = 30000;

    public static Activity launch(Class<? extends Activity> activity) {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : Arrays.asList(TicketBlobbService.class, VehicleMapService.class, VehicleMapVTMService.class)) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                    Robolectric.setupService(service).onBind(intent));
        }
        return follow(Robolectric.buildActivity(activity).setup().get());
    }

    /** Runs the app until it stops starting activities, and returns the one on top that has not finished. */
    public static Activity follow(Activity current) {
        List<Activity> stack = new ArrayList<>();
        stack.add(current);
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null) {
                    stack.add(start(next));
                }
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MILLIS) {
                break;
            } else {
                sleep();
            }
        }
        for (int i = stack.size() - 1; i > 0; i--) {
            if (!stack.get(i).isFinishing()) {
                return stack.get(i);
            }
        }
        return stack.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the drawer, taps the entry that shows this text, as a user would, and follows what the app starts. */
    public static Activity drawer(Activity screen, String entry) {
        DrawerLayout drawer = screen.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView list = screen.findViewById(R.id.navigation).findViewById(R.id.recyclerView);
        List<String> rows = rows(list);
        int position = -1;
        for (int i = 0; i < rows.size() && position < 0; i++) {
            position = rows.get(i).endsWith(entry) ? i : -1;
        }
        if (position < 0) {
            throw new IllegalArgumentException(entry + " is not in the drawer: " + rows);
        }
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        holder.itemView.performClick();
        for (int frame = 0; frame < 200 && drawer.isDrawerVisible(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return follow(screen);
    }

    /** The texts that a list or drawer shows, one per row, as its adapter makes them. */
    public static List<String> rows(View list) {
        List<String> rows = new ArrayList<>();
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            RecyclerView.Adapter adapter = recycler.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                rows.add(String.join(" ", texts(holder.itemView)));
            }
        } else if (list instanceof AbsListView) {
            AbsListView absList = (AbsListView) list;
            for (int i = 0; absList.getAdapter() != null && i < absList.getAdapter().getCount(); i++) {
                rows.add(String.join(" ", texts(absList.getAdapter().getView(i, null, absList))));
            }
        }
        return rows;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
