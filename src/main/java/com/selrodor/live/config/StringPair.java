/*
 * An immutable pair of strings; RemoteConfigLoader uses the key as a URL and the value as a file
 * name.
 */
package com.selrodor.live.config;

public class StringPair {

    private final String key;
    private final String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
