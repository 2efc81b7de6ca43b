/*
 * Stand-in for the GCM Network Manager (play-services-gcm, not served here): a task that runs
 * every period seconds. The flex window is accepted; the stand-in runs at the end of each period.
 */
package com.google.android.gms.gcm;

/**
 * Only the service, tag, period, network and replace flag reach the task; build rejects a missing
 * service or tag and any period below one second.
 */
public class PeriodicTask extends Task {

    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.service, builder.tag, builder.updateCurrent, builder.requiredNetwork);
        periodSeconds = builder.periodSeconds;
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;
        private long periodSeconds;
        private boolean updateCurrent;
        private int requiredNetwork;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public Builder setFlex(long flexSeconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            if (service == null || tag == null || periodSeconds <= 0) {
                throw new IllegalArgumentException("A periodic task needs a service, a tag and a period");
            }
            return new PeriodicTask(this);
        }
    }
}
