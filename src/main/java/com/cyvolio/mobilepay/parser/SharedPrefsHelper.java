/*
 * Wraps one private SharedPreferences file named "xl_share_sp", with an editor created in the
 * constructor and reused by every put method. Each put commits synchronously, so the value is
 * stored when the call returns. create builds a new instance on each call, so CommonUtils opens
 * the preferences again for every read or write.
 */
package com.cyvolio.mobilepay.parser;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    
    public SharedPrefsHelper(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences("xl_share_sp", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    
    public static SharedPrefsHelper create(Context context) {
        return new SharedPrefsHelper(context);
    }
    
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
    
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
    
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    
    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
    
    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }
    
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
}
