/*
 * Handles an alarm broadcast by calling showNotification for each enabled WaterDrink entry whose
 * time equals the current minute. Nothing happens unless the user is logged in and the water alarm
 * setting in AppDataManager is on. Entry times must use the same 24-hour "HH:mm" form as the
 * formatted clock, since the match is an exact string comparison.
 */
package net.alnetro.lexy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.WaterDrink;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.NotificationHelper;
import net.alnetro.linkus.helper.DateFormatHelper;
import net.alnetro.linkus.sdk.LinkusLogger;

public class WaterDrinkAlarmReceiver extends BroadcastReceiver {
    private static LinkusLogger logger = LinkusLogger.getLogger(WaterDrinkAlarmReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.e("-------------WaterDrinkAlarmReceiver  onReceive-----------------------------");
        if (!LinkusApplication.isLogined()) {
            return;
        }

        if (!AppDataManager.getInstance().isWaterDrinkAlarmOn()) {
            return;
        }

        List<WaterDrink> drinks=AppDataManager.getInstance().getWaterDrinks();
        for(WaterDrink drink:drinks){
            // At 08:05 this gives "08:05", which matches only an entry whose time is exactly
            // "08:05"; an alarm delivered in the next minute matches nothing.
            String hm = DateFormatHelper.format(System.currentTimeMillis(), "HH:mm");
            String nextTime=hm ;
            if(drink.isOn&&nextTime.equals(drink.time)){
                // showNotification is called once for each matching enabled entry, so two entries
                // with the same time lead to two calls.
                NotificationHelper.getInstance().showNotification(context,"喝水提醒","到时间了,您该喝水了");
            }

        }
    }
}
