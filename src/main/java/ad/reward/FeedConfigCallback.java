/*
 * Handles the backend reply to FeedAdLoader's config request. A non-empty aid becomes the loader's
 * codeId, tid is copied alongside, and the feed ad is loaded. An error reply either stops, is
 * passed to the base HttpCallback handling, or loads with a fixed fallback code, and every error
 * is reported.
 */
package ad.reward;

import http.HttpCallback;

import android.content.Context;
import android.util.ArrayMap;

import app.common.AnalyticsEvents;
import app.common.AppUtils;

class FeedConfigCallback extends HttpCallback {

    final FeedAdLoader feedAdLoader;

    FeedConfigCallback(FeedAdLoader feedAdLoader) {
        this.feedAdLoader = feedAdLoader;
    }

    @Override
    public void onSuccess(ArrayMap<String, Object> map) {
        if (map.containsKey("aid") && !AppUtils.isEmpty(String.valueOf(map.get("aid")))) {
            // String.valueOf turns a missing tid into the text "null", which the loader then sends
            // in its reports.
            feedAdLoader.tid = String.valueOf(map.get("tid"));
            feedAdLoader.codeId = String.valueOf(map.get("aid"));
            feedAdLoader.loadFeedAd();
        } else {
            AnalyticsEvents.reportXxlAd(feedAdLoader.context, false, "onLoadApi", 222, "load接口返回aid为空");
        }
    }

    @Override
    public void onError(ArrayMap<String, Object> map, Context context) {
        // Without a code the value stays -1 and takes the default branch, so the fallback ad is
        // still loaded. A non-numeric code makes parseInt throw.
        int code = -1;
        if (map.containsKey("code")) {
            code = Integer.parseInt(String.valueOf(map.get("code")));
        }
        switch (code) {
            case 40303:
                break;
            case 40304:
                super.onError(map, context);
                break;
            default:
                feedAdLoader.codeId = "YOUR_FEED_CODE_ID";
                feedAdLoader.loadFeedAd();
                break;
        }
        AnalyticsEvents.reportXxlAd(feedAdLoader.context, false, "onLoadApi", code, "load接口报错");
    }
}
