/*
 * Holds an event name and string parameters. The Builder collects parameters into its own HashMap,
 * and build passes that same map to the event, so puts made after build also show in the event.
 * AnalyticsTracker.send turns the name and every parameter into broadcast extras.
 */
package com.selrodor.live.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents any analytics event that could happen
 * in application.
 */
public class AnalyticsEvent {

    private final String name;
    private final Map<String, String> params;

    private AnalyticsEvent(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        private final String name;
        private final Map<String, String> params = new HashMap<>();

        public Builder(String name) {
            this.name = name;
        }

        public Builder put(String key, String value) {
            // A repeated key overwrites the earlier value.
            params.put(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(name, params);
        }
    }
}
