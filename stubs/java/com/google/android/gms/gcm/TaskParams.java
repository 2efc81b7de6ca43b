/*
 * Stand-in for the GCM Network Manager (play-services-gcm, not served here): the tag of the task
 * being run, handed to GcmTaskService.onRunTask.
 */
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
