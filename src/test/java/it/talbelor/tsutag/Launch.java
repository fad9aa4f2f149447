/*
 * Drains every service intent queued by the boot broadcast, building and creating each service
 * with its own intent. It then takes the launcher activity through full setup and prints the
 * activity's class and title.
 */
package it.talbelor.tsutag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its host would: boot, the services it starts, then the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // asSubclass throws ClassCastException when the started component is not a Service, so
            // a misdeclared component fails the run here.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("Running service: " + Robolectric.buildService(type, started).create().get().getClass().getName());
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so errors in layout
        // inflation surface at this point.
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Showing screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
    }
}
