/*
 * Shows a floating launcher-icon button in a system overlay window, and hides or moves it
 * depending on which activity is in the foreground. onCreate starts a Handler polling loop and
 * builds the button with its window parameters. Every 300 ms ActivityRunnable finds the foreground
 * process and its top activity, maps that activity's class name to a state and calls changeState.
 * changeState acts only when the state differs from the last one, adding, moving or removing the
 * view through showButton. Tapping the button opens the TsuTag activity, and bound clients reach
 * the service through Binder.getService.
 */
package it.talbelor.tsutag.overlay;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.talbelor.tsutag.R;
import it.talbelor.tsutag.TsuTag;

import java.util.List;

public class overlayService extends Service {
    /**
     * Tracks whether chatHead is attached to windowManager; showButton and onDestroy rely on it so
     * the view is never added twice or removed while absent.
     */
    public boolean shown = false;
    public enum state {hide,main,post}
    /**
     * Starts as hide, so a first poll that maps to hide changes nothing.
     */
    public state oldState = state.hide;
    /**
     * Static, so it always holds the binder of the most recently created service instance.
     */
    public static Binder binder;
    public Handler handler;
    public ActivityRunnable activityRunnable;
    // view cho nút Chat Heads
    private ImageView chatHead;

    // đối tượng quản lý việc add các view vào manager
    private WindowManager windowManager;

    // tham số cho các view này
    private WindowManager.LayoutParams params;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new Binder();
        // The first poll is posted 500 ms out on the main-thread Handler, so it runs only after
        // onCreate returns, when windowManager and params are already set.
        checkActivity();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        //khởi tạo chathead
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.mipmap.ic_launcher);
        // 30 by 30 pixels for the image view, while the overlay window itself wraps its content.
        LinearLayout.LayoutParams chatHeadParams = new LinearLayout.LayoutParams(30,30);

        chatHead.setLayoutParams(chatHeadParams);

        //khởi tạo các tham số

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Anchors at the top-start corner, so params.x and params.y are offsets from that corner.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 0;





        // Records the start position but never moves the view; it only tells a tap from a drag.
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Raw deltas are truncated to int, so a finger that moved under one pixel
                        // still counts as a tap, e.g. down at x=50.0 and up at x=50.4 gives deltaX
                        // 0.
                        int deltaX = (int)(event.getRawX() - initialTouchX);
                        int deltaY = (int)(event.getRawY() - initialTouchY);

                        // a tap without movement opens the overlay
                        if (deltaX == 0 && deltaY == 0)
                            openOverlay();
                        return true;
                }
                // Other actions, such as ACTION_MOVE, are not consumed.
                return false;
            }


        });

    }

    public void openOverlay() {
        Intent launcherIntent = new Intent(this,it.talbelor.tsutag.TsuTag.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launcherIntent);
    }

    /**
     * Idempotent in both directions: the shown flag makes repeated show or hide calls do nothing.
     */
    public void showButton(boolean show){
        if(show) {
            if( !shown)
                windowManager.addView(chatHead, params);
            shown = true;
        }else{
            if( shown)
                windowManager.removeView(chatHead);
            shown = false;
        }
    }

    /**
     * main puts the button 100 px from the left edge, and post sets x to the display width, e.g.
     * 1080 on a 1080-pixel-wide screen; hide removes the view.
     */
    public void changeState(state s){
        if(!s.equals(oldState)) {
            if (s.equals(state.hide))
                showButton(false);
            else if (s.equals(state.main)) {
                params.x = 100;
                params.y = 0;
                showButton(true);
                // updateViewLayout runs after showButton, so the view is attached before its new
                // position is applied.
                windowManager.updateViewLayout(chatHead, params);
            } else if (s.equals(state.post)) {
                android.graphics.Point size = new Point();

                int width = 0;
                // Display.getSize exists only from API 13; older devices fall back to
                // Display.getWidth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    windowManager.getDefaultDisplay().getSize(size);
                    width = size.x;
                } else {
                    Display d = windowManager.getDefaultDisplay();
                    width = d.getWidth();
                }

                params.x = width;
                params.y = 0;
                showButton(true);
                windowManager.updateViewLayout(chatHead, params);
            }
            // The last state is recorded only after acting, so repeated polls reporting the same
            // activity cause no window changes.
            oldState = s;

        }

    }

    public class Binder extends android.os.Binder {
        public overlayService getService() {
            // Return this instance so clients can call public methods
            return overlayService.this;
        }
    }

    public void checkActivity(){
        handler = new Handler();
        activityRunnable = new ActivityRunnable();
        handler.postDelayed(activityRunnable, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling loop so no queued run touches the window after destruction; the view
        // is removed only if it is attached.
        handler.removeCallbacks(activityRunnable);
        if(chatHead != null && shown)
            windowManager.removeView(chatHead);
    }
    /**
     * Each run resolves the foreground activity and updates the button, then reschedules itself.
     */
    private class ActivityRunnable implements Runnable {

        ActivityManager mActivityManager;

        @Override
        public void run() {

            try {
                ActivityManager.RunningAppProcessInfo foregroundApp = getForegroundApp();
                ComponentName foregroundActivity = getActivityForApp(foregroundApp);
                String foregroundActivityText = foregroundActivity == null ? "" : foregroundActivity.getClassName();
                Log.v("a",foregroundActivityText);
                    // Two specific activity class names select post or main; anything else,
                    // including "" when nothing is found, hides the button.
                    switch (foregroundActivityText) {
                        case "com.evac.tsu.activities.RightPanelActivity":
                            changeState(state.post);
                            break;
                        case "com.evac.tsu.activities.BottomNavActivity":
                            changeState(state.main);
                            break;
                        default:
                            changeState(state.hide);
                            break;
                    }
            }catch (Exception ignored){}
            // The run is reposted even after a swallowed exception, so polling continues every 300
            // ms until onDestroy removes the callback.
            handler.postDelayed(this, 300);
        }

        /**
         * Returns the first process with foreground importance whose name no running service uses,
         * or null when there is none.
         */
        private ActivityManager.RunningAppProcessInfo getForegroundApp(){
            ActivityManager.RunningAppProcessInfo result = null;
            // The ActivityManager is fetched lazily and cached, so all three helpers share a
            // single lookup.
            if(mActivityManager == null)
                mActivityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            List <ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info: processes){
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    if (!isRunningService(info.processName)){
                        result = info;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Picks the first task whose base activity package equals the process name and returns
         * that task's top activity; null if none matches.
         */
        private ComponentName getActivityForApp(ActivityManager.RunningAppProcessInfo target){
            ComponentName result = null;
            if (target == null) {
                return null;
            }
            if(mActivityManager == null)
                mActivityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            // 9999 is a cap on the number of tasks returned, large enough to cover all of them.
            List <ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(9999);
            for (ActivityManager.RunningTaskInfo info:runningTasks) {
                if (info.baseActivity.getPackageName().equals(target.processName)){
                    result = info.topActivity;
                    break;
                }
            }
            return result;
        }

        /**
         * A null or empty process name never counts as hosting a service; otherwise any running
         * service in that process returns true.
         */
        private boolean isRunningService(String processname){
            if(processname==null||processname.isEmpty())
                return false;
            if(mActivityManager == null)
                mActivityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            List <ActivityManager.RunningServiceInfo> services = mActivityManager.getRunningServices(9999);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.process.equals(processname)) {
                    return true;
                }
            }
            return false;

        }

    }


}
