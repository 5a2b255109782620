// Stand-in for Firebase JobDispatcher: Job and its Builder. Lifetime and constraints are not
// kept: the alarm that runs the job takes neither.
package com.firebase.jobdispatcher;

import android.app.Service;

public class Job {
    final Class<? extends Service> service;
    final String tag;
    final boolean recurring;
    final Trigger trigger;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        recurring = b.recurring;
        trigger = b.trigger;
    }

    public static class Builder {
        private Class<? extends Service> service;
        private String tag;
        private boolean recurring;
        private Trigger trigger;

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        // The job's alarm PendingIntent is updated in place, so a job always replaces its earlier self.
        public Builder setReplaceCurrent(boolean replace) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy strategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
