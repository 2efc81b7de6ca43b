/*
 * Stand-in for the GCM Network Manager (play-services-gcm, not served here), in place of the
 * device scheduler: schedule(PeriodicTask) creates the task's GcmTaskService on the application
 * context and calls its onRunTask with the task's tag on the main looper at the end of each
 * period (skipping runs while no network is connected, unless the task accepts any network),
 * until cancelTask. A service is destroyed once none of its tasks is scheduled any more.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    private static final int NETWORK_STATE_ANY = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> runs = new HashMap<>();
    private final Map<Class<? extends GcmTaskService>, GcmTaskService> services = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        final PeriodicTask periodic = (PeriodicTask) task;
        final String key = key(periodic.service, periodic.tag);
        Runnable current = runs.get(key);
        if (current != null) {
            if (!periodic.updateCurrent) {
                return;
            }
            handler.removeCallbacks(current);
        }
        service(periodic.service);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                GcmTaskService service;
                synchronized (GcmNetworkManager.this) {
                    if (runs.get(key) != this) {
                        return;
                    }
                    handler.postDelayed(this, periodic.periodSeconds * 1000);
                    service = services.get(periodic.service);
                }
                if (service != null && networkReady(periodic)) {
                    service.onRunTask(new TaskParams(periodic.tag));
                }
            }
        };
        runs.put(key, run);
        handler.postDelayed(run, periodic.periodSeconds * 1000);
    }

    public synchronized void cancelTask(String tag, final Class<? extends GcmTaskService> service) {
        Runnable run = runs.remove(key(service, tag));
        if (run == null) {
            return;
        }
        handler.removeCallbacks(run);
        // Destroyed later, so a cancel followed at once by a new schedule keeps the same service.
        handler.post(new Runnable() {
            @Override
            public void run() {
                GcmTaskService idle;
                synchronized (GcmNetworkManager.this) {
                    String prefix = service.getName() + "/";
                    for (String key : runs.keySet()) {
                        if (key.startsWith(prefix)) {
                            return;
                        }
                    }
                    idle = services.remove(service);
                }
                if (idle != null) {
                    idle.onDestroy();
                }
            }
        });
    }

    private GcmTaskService service(Class<? extends GcmTaskService> type) {
        GcmTaskService service = services.get(type);
        if (service == null) {
            try {
                service = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot create " + type.getName(), e);
            }
            service.attachTo(context);
            services.put(type, service);
            service.onCreate();
        }
        return service;
    }

    private boolean networkReady(Task task) {
        if (task.requiredNetwork == NETWORK_STATE_ANY) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String key(Class<? extends GcmTaskService> service, String tag) {
        return service.getName() + "/" + tag;
    }
}
