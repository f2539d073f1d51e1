package app.common;

import android.content.Context;

/** The application context, set by CustomApplication. */
public class ContextHolder {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
