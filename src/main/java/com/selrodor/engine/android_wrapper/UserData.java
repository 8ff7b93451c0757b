/*
 * Persists string key-value pairs in the default shared preferences, through one context shared by
 * every instance; setApplicationContext must run before any UserData is constructed.
 */
package com.selrodor.engine.android_wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores string values in the default SharedPreferences.
 */
public class UserData {
    private static Context applicationContext;    //for storing shared preferences
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public UserData() {
        pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        editor = pref.edit();
    }

    public static void setApplicationContext(Context context) {
        // Only the first context is kept and later calls are ignored; the application context is
        // stored rather than the caller's own context.
        if (applicationContext == null)
            applicationContext = context.getApplicationContext();
    }

    public void setValue(String key, String val) {
        editor.putString(key, val);
        // commit writes to storage synchronously, on the calling thread.
        editor.commit();
    }

    public String getValue(String key) {
        return pref.getString(key, "");
    }
}
