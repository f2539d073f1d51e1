/*
 * Posts a JSON body with an API-key header through AppLog's network client on the calling thread.
 * The outcome goes to the main thread as a success or failure runnable.
 */
package upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apm.applog.AppLog;
import com.bytedance.common.utility.NetworkUtils;

import transport.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class ReportUploadTask implements Runnable {
    public String url;
    public String apiKey;
    public String body;
    public final ReportCallback callback;
    public Context context;

    /**
     * One handler on the main looper, shared by all tasks, so outcome runnables run on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());


    public ReportUploadTask(String url, String apiKey, String body, ReportCallback callback, Context context) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void run() {
        try {

            //判断网络情况，若断网则不需要联网
            if (!NetworkUtils.isNetworkAvailable(context)){
                // Kind 0 is posted when no network is available, and kind 1 below for any thrown
                // error, including a failed cast.
                mainHandler.post(new ReportFailureRunnable(this,0));
                return;
            }


            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("X-APIKEY", apiKey);
            ((HttpClient) AppLog.getNetClient()).post(url, body.getBytes(), headers);
            // Reached only when post returns without throwing.
            mainHandler.post(new ReportSuccessRunnable(this));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            mainHandler.post(new ReportFailureRunnable(this,1));
        }

    }

}
