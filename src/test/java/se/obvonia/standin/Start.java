package se.obvonia.standin;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;

/**
 * The README's start command (mvn -q test -Dtest=Start): launches SplashActivity on the stand-in server as a fresh
 * install, prints the screen it leads to, chooses a region there (-Dregion=<index in the list>, first by default) and
 * prints the screen and drawer that the region leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class Start {

    @Test
    public void start() {
        Activity screen = Host.launch(SplashActivity.class);
        print(screen);
        ListView regions = screen.findViewById(android.R.id.list);
        if (regions != null && regions.getCount() > 0) {
            int index = Integer.getInteger("region", 0);
            System.out.println("Choosing: " + Host.rows(regions).get(index));
            regions.performItemClick(regions.getAdapter().getView(index, null, regions), index, index);
            print(Host.follow(screen));
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null) {
            System.out.println("  title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        }
        ListView list = screen.findViewById(android.R.id.list);
        if (list != null) {
            System.out.println("  list: " + Host.rows(list));
        }
        android.view.View navigation = screen.findViewById(R.id.navigation);
        List<String> drawer = Host.rows(navigation == null ? null : navigation.findViewById(R.id.recyclerView));
        if (!drawer.isEmpty()) {
            System.out.println("  drawer: " + drawer);
        }
    }
}
