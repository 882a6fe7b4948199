/*
 * Activity with no layout. It starts the DNS VPN one second after creation and moves its task to
 * the background on every resume.
 */
package com.garveren.browser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.garveren.browser.service.DNSVpnServiceUtils;

public class DnsActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private boolean isVpnRunning = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        new Handler().postDelayed(()->{
            DNSVpnServiceUtils.getInstance().startDNS(DnsActivity.this);
        },1000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // onResume runs before the delayed start fires, so this call refreshes the singleton's
        // cached running flag that startDNS reads.
        isVpnRunning = DNSVpnServiceUtils.getInstance().checkVPNServiceRunning(getApplicationContext());
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult resultCode: " + resultCode);
        // Forwarded so that a granted VPN consent request leads to a new start attempt.
        DNSVpnServiceUtils.getInstance().onActivityResult(this, requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
