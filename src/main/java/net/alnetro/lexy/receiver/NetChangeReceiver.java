/*
 * Starts CoreService each time this receiver gets a broadcast, but only while LinkusApplication
 * reports the user as logged in, so nothing is started before login.
 */
package net.alnetro.lexy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.linkus.sdk.LinkusLogger;

public class NetChangeReceiver extends BroadcastReceiver {
    private static LinkusLogger logger = LinkusLogger.getLogger(NetChangeReceiver.class
            .getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {



        logger.i("NetChangeReceiver...");

        if (!LinkusApplication.isLogined()) {
            return;
        }

            // startService is called on every broadcast; if CoreService is already running,
            // Android sends it another onStartCommand rather than creating a second instance.
            context.startService(new Intent(context, CoreService.class));
    }
}
