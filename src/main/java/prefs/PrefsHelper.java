/*
 * Reads and writes strings in the private app_prefs file. getInstance builds a new wrapper on each
 * call, and writes use apply, so they reach disk asynchronously while reads see them at once.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** String values kept in the app's SharedPreferences. */
public class PrefsHelper {
    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    /** "" when missing. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void delete(String key) {
        prefs.edit().remove(key).apply();
    }
}
