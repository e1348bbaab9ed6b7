/*
 * Reads each fact fresh from Android on every call; nothing is cached between calls. The two
 * battery getters share batteryStatus, which reads the sticky battery broadcast. The four storage
 * getters share bytes, which multiplies a block count by the block size; the external ones give 0
 * unless that storage is mounted. The network class maps the active connection's type, then its
 * mobile subtype, to a generation label.
 */
package com.belroto.core.adlib.task;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * Facts about the device that AdManager sends with each ad request: battery, carrier, storage
 * (in bytes), network class and model.
 */
public class AdvertisementInfo {

    /**
     * Used for registerReceiver and getSystemService, and held for as long as this object lives.
     */
    Context context;

    public AdvertisementInfo(Context context) {
        this.context = context;
    }

    /**
     * The last battery broadcast, which Android keeps (sticky); null before the first one.
     */
    Intent batteryStatus() {
        // A null receiver registers nothing; the call only returns the current sticky intent.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public boolean isPluggedIn() {
        Intent battery = batteryStatus();
        // EXTRA_PLUGGED is 0 on battery and nonzero for any charger kind, so every power source
        // counts; a missing broadcast counts as unplugged.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * The charge in percent, -1 when unknown.
     */
    public float getBatteryLevel() {
        Intent battery = batteryStatus();
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 and scale 50 give 90.0. A missing extra gives -1, and a scale of 0
        // returns -1 instead of dividing by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
    }

    public String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service or a null name both give "", so callers never receive null.
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public long getTotalInternalStorage() {
        // The data directory is the internal partition that apps store their files on.
        return bytes(Environment.getDataDirectory(), true);
    }

    public long getAvailableInternalStorage() {
        return bytes(Environment.getDataDirectory(), false);
    }

    public long getTotalExternalStorage() {
        // When external storage is removed or unmounted, 0 is returned without calling StatFs on
        // that path.
        return externalMounted() ? bytes(Environment.getExternalStorageDirectory(), true) : 0;
    }

    public long getAvailableExternalStorage() {
        return externalMounted() ? bytes(Environment.getExternalStorageDirectory(), false) : 0;
    }

    boolean externalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @SuppressWarnings("deprecation")
    long bytes(File dir, boolean total) {
        StatFs stat = new StatFs(dir.getPath());
        // The cast makes the multiplication use long arithmetic: 3,000,000 blocks × 4096 bytes =
        // 12,288,000,000, which is past the int maximum of 2,147,483,647.
        return (long) (total ? stat.getBlockCount() : stat.getAvailableBlocks()) * stat.getBlockSize();
    }

    /**
     * WIFI, 2G, 3G, 4G or 5G; "-" when offline or unknown.
     */
    public String getNetworkClass() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as offline.
        if (info == null || !info.isConnected()) {
            return "-";
        }
        // Wi-Fi returns before the subtype switch, so the mobile table below is only reached for
        // other connection types.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Ethernet, other connection types and any subtype missing from this table all reach the
        // default "-".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "-";
        }
    }

    public String getFullDeviceInfo() {
        // Gives text such as "MAKER MODEL Android 11 (API 30)".
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
