/*
 * Forwards the int extra "biaction" to the background service. Only codes 1 to 5 are passed on; a
 * missing extra reads as 0 and is dropped.
 */
package com.calmelin.bimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int act=intent.getIntExtra("biaction", 0);
        if(act>=1&&act<=5)
        {
            context.startService(new Intent(context, BackGroundManager.class).putExtra("biaction", act));
        }
    }
}
