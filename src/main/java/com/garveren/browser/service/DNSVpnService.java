/*
 * Runs a VPN set up with a local address and two fixed DNS server addresses. Each start command
 * picks start or stop from an int extra. Starting replaces any worker thread, and the worker
 * establishes the interface, holds a protected loopback UDP socket and sleeps until told to stop.
 * The worker and onStartCommand share the runDns flag and the thread field. Whatever way the
 * worker exits, its finally block closes the interface and the sockets.
 */
package com.garveren.browser.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DNSVpnService extends VpnService {
    private final String TAG = getClass().getSimpleName();

    public static final String DNS_START_STOP_STATE_KEY = "DNS_START_STOP_STATE_KEY";
    /*关闭DNS服务*/
    public static final int DNS_STOP_SERVICE = 0;
    /*启动DNS服务*/
    public static final int DNS_START_SERVICE = 1;

    private Thread thread;
    private VpnService.Builder builder = new Builder();
    private ParcelFileDescriptor tunnelInterface;

    /**
     * Written on the main thread and read by the worker loop, hence volatile; it is set back to
     * true just before each new worker starts.
     */
    private volatile boolean runDns = true;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DnsBean mDnsBean = new DnsBean("OpenDns", "208.67.222.222", "208.67.220.220");

        // A null intent counts as a stop, while an intent without the extra counts as a start.
        int serviceState = DNS_STOP_SERVICE;
        if (null != intent) {
            serviceState = intent.getIntExtra(DNS_START_STOP_STATE_KEY, DNS_START_SERVICE);
        }
        Log.d(TAG, "onStartCommand serviceState: " + serviceState);
        switch (serviceState) {
            case DNS_STOP_SERVICE:
                if (null != thread) {
                    runDns = false;
                    thread.interrupt();
                    thread = null;
                }
                stopSelf();
                break;
            case DNS_START_SERVICE:
                // The interrupt is what ends the old worker. runDns is set back to true before the
                // new thread starts, but the pending interrupt makes the old worker's next sleep
                // throw.
                if (null != thread) {
                    runDns = false;
                    thread.interrupt();
                }
                thread = new Thread(() -> {
                    DatagramChannel tunnel = null;
                    DatagramSocket tunnelSocket = null;

                    try {
                        // An uncaught exception on this worker stops the service; other threads
                        // keep the app's own handler.
                        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
                            stopSelf();
                        });

                        tunnelInterface = builder
                                .setSession("DNSVpnService")
                                .addAddress("192.168.0.1", 24)
                                .addDnsServer(mDnsBean.dnsIp)
                                .addDnsServer(mDnsBean.dnsIp1)
                                .establish();

                        tunnel = DatagramChannel.open();
                        tunnel.connect(new InetSocketAddress("127.0.0.1", 8087));
                        // protect() keeps this socket's traffic outside the VPN so it is not
                        // routed back into the tunnel.
                        protect(tunnelSocket = tunnel.socket());
                        // Holds the tunnel until the service is stopped or the worker interrupted.
                        while (runDns) {
                            Thread.sleep(1000);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != tunnelInterface) {
                            try {
                                tunnelInterface.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (null != tunnel) {
                            try {
                                tunnel.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (null != tunnelSocket) {
                            try {
                                tunnelSocket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                runDns = true;
                thread.start();
                break;
            default:
                if (null != thread) {
                    runDns = false;
                    thread.interrupt();
                }
                stopSelf();
                break;
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        // Signals and interrupts the worker so its finally block closes the tunnel when the
        // service is destroyed.
        runDns = false;
        if (null != thread) {
            thread.interrupt();
        }
        thread = null;
        super.onDestroy();
    }
}
