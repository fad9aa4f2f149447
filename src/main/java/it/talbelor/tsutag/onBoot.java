/*
 * Starts overlayService whenever this receiver gets any broadcast, without checking the action,
 * unless the show_overlay preference is false.
 */
package it.talbelor.tsutag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.talbelor.tsutag.overlay.overlayService;

public class onBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so the service also starts when the preference was never saved.
        boolean showAddon = prefs.getBoolean("show_overlay", true);
        if(showAddon)
            context.startService(new Intent(context, overlayService.class));
    }
}
