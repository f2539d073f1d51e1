/*
 * Wraps a GET of the profile URL. On success it stores the data in AppConfig.userInfo before
 * forwarding it, and it passes each other outcome straight to the optional callback.
 */
package profile;

import android.content.Context;
import android.util.ArrayMap;

import config.AppConfig;
import http.HttpCallback;
import http.HttpRequest;

/** Fetches the user's profile into AppConfig.userInfo, then hands it to the callback (may be null). */
public class ProfileUpdater {
    public static final String URL = "https://api.service.example/earn/app/v1/user/profile";
    private final Context context;
    private final HttpCallback callback;

    public ProfileUpdater(Context context, HttpCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void update() {
        new HttpRequest(context, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // Stored even when the callback is null.
                AppConfig.userInfo = data;
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onError(ArrayMap<String, Object> data, Context ctx) {
                // Forwarding replaces the base toast: a null callback shows nothing, and a
                // caller's callback shows it only if it keeps HttpCallback's default onError.
                if (callback != null) callback.onError(data, ctx);
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onFailure();
            }

            @Override
            public void onFinish() {
                if (callback != null) callback.onFinish();
            }
        }, "GET").request(URL, null);
    }
}
