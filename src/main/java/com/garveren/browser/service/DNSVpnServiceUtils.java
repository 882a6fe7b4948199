/*
 * Drives the DNS VPN service from an activity through a lazily created singleton.
 * checkVPNServiceRunning scans the running services and caches the answer in vpnRunning. startDNS
 * reads that flag to decide whether to stop the service before starting it again. Starting asks
 * VpnService.prepare for consent. When a consent screen is shown, the caller must pass its
 * activity result to onActivityResult, which retries the start.
 */
package com.garveren.browser.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class DNSVpnServiceUtils {
    private static final String TAG = DNSVpnServiceUtils.class.getSimpleName();
    private boolean vpnRunning;

    private DNSVpnServiceUtils() {
    }

    /**
     * The holder class is initialized only on the first call, so the JVM creates the instance
     * lazily and exactly once.
     */
    public static DNSVpnServiceUtils getInstance() {
        return DNSVpnServiceUtils.DNSVpnServiceUtilsHolder.INSTANCE;
    }

    private static class DNSVpnServiceUtilsHolder {
        private static final DNSVpnServiceUtils INSTANCE = new DNSVpnServiceUtils();
    }

    public boolean checkVPNServiceRunning(Context c) {

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        String name = DNSVpnService.class.getName();
        // Integer.MAX_VALUE asks for every running service the system reports. A match on this
        // service's class name sets the flag true.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            String serviceClassName = service.service.getClassName();
            if (TextUtils.equals(name, serviceClassName)) {
                vpnRunning = true;
                return vpnRunning;
            }
        }
        vpnRunning = false;
        return vpnRunning;
    }

    public void startDNS(Activity mActivity) {
        Log.d(TAG, "startDNS vpnRunning: " + vpnRunning);
        // vpnRunning is only as fresh as the last checkVPNServiceRunning or stopVpn call.
        if (vpnRunning) {
            stopVpn(mActivity);
        }
        startVpn(mActivity);
    }

    private void startVpn(Activity mActivity) {
        Log.d(TAG, "startVpn: ");
        // prepare returns null once the user has already given this app VPN consent.
        Intent intent = VpnService.prepare(mActivity);
        if (intent == null) {
            // 已经准备好VPN，开始服务
            Intent mIntent = new Intent(mActivity, DNSVpnService.class);
            mIntent.putExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, DNSVpnService.DNS_START_SERVICE);
            mActivity.startService(mIntent);
        } else {
            // 请求用户授予此应用程序建立VPN连接的权限，如果生成VPN的应用程序不是前台，则无法获取VPN API。
            mActivity.startActivityForResult(intent, 0 /* Request code */);
        }
    }

    private void stopVpn(Activity mActivity) {
        Log.d(TAG, "stopVpn: ");
        Intent mIntent = new Intent(mActivity, DNSVpnService.class);
        // The stop extra makes onStartCommand end the worker before stopService destroys the
        // service.
        mIntent.putExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, DNSVpnService.DNS_STOP_SERVICE);
        mActivity.startService(mIntent);
        mActivity.stopService(new Intent(mActivity, DNSVpnService.class));
        vpnRunning = false;
    }


    public void onActivityResult(Activity mActivity, int requestCode, int resultCode) {
        // Request code 0 matches the one used in startVpn. After approval, prepare returns null,
        // so the retry starts the service.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            startVpn(mActivity);
        }
    }

    /**
     * 获取在AndroidManifest.xml中配置的meta-data值
     *
     * @param context Context
     * @param key     meta-data字段对应的key
     * @return 渠道号 返回具体字符串
     */
    public static String getAppMetaData(Context context, String key) {
        // The method returns null for a null context, an empty key, absent meta-data, a missing
        // key or an unknown package name.
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key);
                    }
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return resultData;
    }
}
