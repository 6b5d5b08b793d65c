/*
 * Runs as an unbound started service that announces its life by broadcasts: creation sends a
 * "start" action and destruction sends "Stop". While alive it listens for
 * CacheCleaner.STOP_REQUEST; on that it broadcasts "Stop" and stops itself, after which onDestroy
 * broadcasts "Stop" again. A start intent with the matching action is relayed as a
 * "visibleViewForCacheCleaner" broadcast.
 */
package com.evmerel.systemrepair.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.repair.core.util.CacheCleaner;

public class FloatingViewService extends Service {


    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    public FloatingViewService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sendStartBroadcast();
        registerStopReceiver();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        broadcastStop();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws, and skipping this leaks it.
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            broadcastStop();
            stopSelf();

        }
    };


    private void registerStopReceiver() {
        registerReceiver(stopReceiver, new IntentFilter(CacheCleaner.STOP_REQUEST));
    }


    private void sendStopBroadcast() {
        Intent broadcastStopIntent = new Intent();
        // Intent filters match actions exactly, so receivers must listen for "Stop" and "start"
        // with this casing.
        broadcastStopIntent.setAction("Stop");
        sendBroadcast(broadcastStopIntent);
    }

    private void sendStartBroadcast() {
        Intent broadcastStartIntent = new Intent();
        broadcastStartIntent.setAction("start");
        sendBroadcast(broadcastStartIntent);
    }


    private void broadcastStop() {
        sendStopBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The incoming action is matched ignoring case, unlike the actions this service sends.
        if (intent.getAction().equalsIgnoreCase("visibleCacheCleanViewInService")) {
            Intent broadcastStartIntent = new Intent();
            broadcastStartIntent.setAction("visibleViewForCacheCleaner");
            sendBroadcast(broadcastStartIntent);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until started
        // again.
        return START_NOT_STICKY;
    }
}
