/*
 * Lazily created singleton over a private SharedPreferences file called "outerId_pref", opened
 * from the application context. A single editor is made at construction and reused for every
 * write. Each put commits straight away, so a value can be read back as soon as the put returns.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norlelia.wz.view.custom.CustomApplication;

public class OuterIdPrefs {
    private static OuterIdPrefs mInstance;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    private OuterIdPrefs() {
        mPrefs = CustomApplication.getAppContext().getSharedPreferences("outerId_pref", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    public static OuterIdPrefs getInstance() {
        // Double-checked: the outer check skips locking once the instance exists, and the inner
        // one stops two threads that both saw null from each building an instance.
        if(mInstance == null) {
            synchronized (OuterIdPrefs.class) {
                if(mInstance == null)
                    mInstance = new OuterIdPrefs();
            }
        }
        return mInstance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        // commit writes synchronously before returning; its success result is not used.
        mEditor.commit();
    }

    public void putInt(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.commit();
    }
}
