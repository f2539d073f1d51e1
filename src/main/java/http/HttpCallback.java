package http;

import android.content.Context;
import android.util.ArrayMap;

import app.common.AppUtils;

public class HttpCallback {
    public void onSuccess(ArrayMap<String, Object> data) {
    }

    /** Non-zero code: the base shows the envelope's message. */
    public void onError(ArrayMap<String, Object> data, Context context) {
        if (data != null && context != null && !AppUtils.isEmpty(String.valueOf(data.get("message")))) {
            AppUtils.showToast(context, String.valueOf(data.get("message")));
        }
    }

    /** The request never got a parseable answer. */
    public void onFailure() {
    }

    /** Always last. */
    public void onFinish() {
    }
}
