// Stand-in for the Cast companion library's configuration: keeps what the app sets (target
// activity, notification service, notification actions, forward step, the feature switches).
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CastConfiguration {

    final String applicationId;
    int features;
    Class<?> targetActivity;
    Class<?> notificationService;
    boolean launchRelaunchIfRunning;
    Locale launchLocale;
    int flag;
    int forwardStep;
    final List<Integer> notificationActions = new ArrayList<>();

    CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final CastConfiguration config;

        public Builder(String applicationId) {
            config = new CastConfiguration(applicationId);
        }

        private Builder feature(int bit) {
            config.features |= 1 << bit;
            return this;
        }

        public Builder b() { return feature(1); }
        public Builder c() { return feature(2); }
        public Builder d() { return feature(3); }
        public Builder e() { return feature(4); }
        public Builder f() { return feature(5); }
        public Builder g() { return feature(6); }
        public Builder a(boolean enabled) { return enabled ? feature(7) : this; }
        public Builder a(int value) { config.flag = value; return this; }
        public Builder a(Class<?> targetActivity) { config.targetActivity = targetActivity; return this; }
        public Builder b(Class<?> notificationService) { config.notificationService = notificationService; return this; }
        public Builder b(int forwardStepSeconds) { config.forwardStep = forwardStepSeconds; return this; }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            config.launchRelaunchIfRunning = relaunchIfRunning;
            config.launchLocale = locale;
            return this;
        }

        /**
         * showInCompactView is ignored here, so nothing records which actions go in the compact
         * view; the companion library's builder keeps those indices.
         */
        public Builder addNotificationAction(int action, boolean showInCompactView) {
            config.notificationActions.add(action);
            return this;
        }

        public CastConfiguration a() {
            return config;
        }
    }
}
