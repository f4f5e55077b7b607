package me.twig.twigme.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

import me.twig.twigme.logger.Log;

/**
 * Switches the WiFi hotspot through WifiManager's hidden methods, reached by reflection.
 */
public class ApManager {

    public static boolean isApOn(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            Log.e("TwigMe", "Hotspot state not readable: " + e.getMessage());
        }
        return false;
    }

    /**
     * Turns the hotspot on with the configuration when it is off, and off when it is on: the
     * identity screen calls this once to broadcast its name and once to restore the old one.
     *
     * @return true when the hotspot could be switched.
     */
    public static boolean configApState(Context context, WifiConfiguration wifiConfiguration) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            boolean apOn = isApOn(context);
            // client WiFi and hotspot can't run together
            if (!apOn) {
                wifiManager.setWifiEnabled(false);
            }
            // the hotspot takes the configuration's name and key, then is started or stopped
            // (setWifiApEnabled did both until Android 8 dropped it)
            wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class).invoke(wifiManager, wifiConfiguration);
            if (apOn) {
                wifiManager.getClass().getMethod("stopSoftAp").invoke(wifiManager);
            } else {
                wifiManager.getClass().getMethod("startSoftAp", WifiConfiguration.class).invoke(wifiManager, wifiConfiguration);
            }
            return true;
        } catch (Exception e) {
            Log.e("TwigMe", "Hotspot not switched: " + e.getMessage());
        }
        return false;
    }
}
