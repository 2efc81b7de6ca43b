/*
 * Stand-in for the GCM Network Manager (play-services-gcm, not served here): what a scheduled task
 * names: its GcmTaskService, tag, whether it replaces a task with the same tag, and the network
 * it needs. Persisting over reboots and the charging condition are accepted but not enforced.
 */
package com.google.android.gms.gcm;

public abstract class Task {

    final Class<? extends GcmTaskService> service;
    final String tag;
    final boolean updateCurrent;
    final int requiredNetwork;

    Task(Class<? extends GcmTaskService> service, String tag, boolean updateCurrent, int requiredNetwork) {
        this.service = service;
        this.tag = tag;
        this.updateCurrent = updateCurrent;
        this.requiredNetwork = requiredNetwork;
    }
}
