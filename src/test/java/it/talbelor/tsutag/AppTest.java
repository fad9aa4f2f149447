/*
 * Robolectric tests that drive the app from outside. boot() fires the boot broadcast and reads
 * which service it started. foreground() fakes the com.evac.tsu package as the foreground process
 * with a given top activity, then advances the main looper 500 ms, so the running overlayService
 * must react within that time. shownViews() reads back what the service has put on the window
 * manager. The overlay tests create the service before calling foreground(), so the service is
 * already running when the fake state appears.
 */
package it.talbelor.tsutag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import it.talbelor.tsutag.overlay.overlayService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the intent of the next service started and not yet read, or null when the boot
     * receiver started none. idle() lets the queued broadcast reach its receiver first.
     */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsOverlayUnlessTurnedOff() {
        assertEquals(overlayService.class.getName(), boot().getComponent().getClassName());
        // commit() writes synchronously, so the second boot already sees show_overlay set to false
        // and must start nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_overlay", false).commit();
        assertNull(boot());
    }

    private void foreground(String activity) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.evac.tsu";
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only topActivity changes between calls; the single process and the base activity stay
        // the same.
        task.baseActivity = new ComponentName("com.evac.tsu", "com.evac.tsu.activities.SplashActivity");
        task.topActivity = new ComponentName("com.evac.tsu", activity);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        shadowOf(am).setTasks(Collections.singletonList(task));
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    private List<View> shownViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    @Test
    public void overlayFollowsTsu() {
        ServiceController<overlayService> controller = Robolectric.buildService(overlayService.class).create();
        foreground("com.evac.tsu.activities.BottomNavActivity");
        assertEquals(1, shownViews().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) shownViews().get(0).getLayoutParams();
        // On BottomNavActivity the chat head sits at x 100, y 0.
        assertEquals(100, params.x);
        assertEquals(0, params.y);

        foreground("com.evac.tsu.activities.RightPanelActivity");
        params = (WindowManager.LayoutParams) shownViews().get(0).getLayoutParams();
        // On RightPanelActivity it moves to x equal to the screen width in pixels and keeps y at
        // 0.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, params.x);
        assertEquals(0, params.y);

        // SettingsActivity removes the view instead of moving it.
        foreground("com.evac.tsu.activities.SettingsActivity");
        assertTrue(shownViews().isEmpty());

        foreground("com.evac.tsu.activities.BottomNavActivity");
        // The same foreground process with no task listed also removes the view.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(shownViews().isEmpty());

        foreground("com.evac.tsu.activities.BottomNavActivity");
        // Destroying the service while the view is shown must take the view off the window
        // manager.
        controller.destroy();
        assertTrue(shownViews().isEmpty());
    }

    /**
     * Sends a down at (10, 10) and an up 50 ms later at (upX, 10). An upX of 60 is a 50 px
     * horizontal move and counts as a drag; an upX of 10 is no move and counts as a tap.
     */
    private void touch(View view, float upX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    @Test
    public void chatHeadTapOpensTsuTagAndDragDoesNot() {
        Robolectric.buildService(overlayService.class).create();
        foreground("com.evac.tsu.activities.BottomNavActivity");
        View chatHead = shownViews().get(0);

        touch(chatHead, 60);
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(chatHead, 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TsuTag.class.getName(), opened.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The check
        // expects exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, opened.getFlags());
    }

    @Test
    public void bindGivesTheRunningService() {
        overlayService service = Robolectric.buildService(overlayService.class).create().get();
        // onBind must return an overlayService.Binder whose getService() is the instance that was
        // created, not a new one.
        assertSame(service, ((overlayService.Binder) service.onBind(new Intent())).getService());
    }

    @Test
    public void launcherOpensTsuTagWhoseButtonOpensSponsor() {
        // The launch intent comes from the manifest's launcher entry, so this also checks that
        // TsuTag is the declared entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TsuTag.class.getName(), launch.getComponent().getClassName());
        TsuTag activity = Robolectric.buildActivity(TsuTag.class, launch).setup().get();
        activity.findViewById(R.id.sponsor_bt).performClick();
        assertEquals(SponsorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
