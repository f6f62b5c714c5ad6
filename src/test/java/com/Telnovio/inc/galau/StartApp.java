package com.Telnovio.inc.galau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

// The app's start under Robolectric (not a test): opens each player screen that the launcher lists,
// does the host's part, and prints the screen's title and its tracks.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Each launcher entry must be a ListActivity, or asSubclass throws ClassCastException.
        for (ResolveInfo launcherEntry : app().getPackageManager().queryIntentActivities(main, 0)) {
            ListActivity screen = launch(Class.forName(launcherEntry.activityInfo.name)).get();
            // The screen's services run before printing, so the list shows the loaded tracks.
            host();
            System.out.println(screen.getTitle() + "  (" + launcherEntry.activityInfo.name + ")");
            ListAdapter tracks = screen.getListAdapter();
            for (int i = 0; i < tracks.getCount(); i++) {
                System.out.println("    " + tracks.getItem(i));
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Starts a screen as the launcher does: MAIN/LAUNCHER intent, then created, started, resumed, shown
    static ActivityController<? extends ListActivity> launch(Class<?> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), screen);
        return Robolectric.buildActivity(screen.asSubclass(ListActivity.class), intent).setup();
    }

    // The host's part: runs each service the app started (an IntentService's onHandleIntent), delivers the
    // broadcasts, and returns the last part of each action it ran
    static List<String> host() throws Exception {
        List<String> actions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        // Each started service is taken off the queue once, and services started by other services
        // are run too, until the queue is empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod finds onHandleIntent only if the class itself declares it, not a
            // superclass.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(controller.get(), intent);
            // Destroyed so that the next intent gets a freshly created service.
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // For example, an action ending in ".action.LOAD" gives "LOAD".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
