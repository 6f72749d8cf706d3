/*
 * Network helpers. getToken supplies either a per-install device id or the signed-in user's
 * credential. sendOkHttpRequest posts a body to a URL through one shared OkHttpClient. Responses
 * arrive on OkHttp's worker threads through the Callback, so callers must move view work to the
 * main thread themselves.
 */
package cn.com.telrino.www.yanguanredcloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.telrino.www.yanguanredcloud.db.User;

import java.util.UUID;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.litepal.crud.DataSupport;

public class HttpUtil {
    /**
     * Built lazily by getOkHttpClient and reused by every request, so connections and threads are
     * pooled only once.
     */
    private static OkHttpClient okHttpClient;

    // type 1: 本机的设备凭证，2: 登录用户的凭证；没有时返回 ""
    public static String getToken(Context context, int type) {
        // The device id is made once: 32 hex characters from a random UUID with its hyphens
        // removed. It is saved in default preferences and returned unchanged on later calls.
        if (type == 1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceToken = preferences.getString("deviceToken", "");
            if (deviceToken.isEmpty()) {
                deviceToken = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("deviceToken", deviceToken).apply();
            }
            return deviceToken;
        }
        if (type == 2) {
            // The first stored User is the session; when there is none, or its token is null,
            // control falls through to the empty string.
            User user = DataSupport.findFirst(User.class);
            if (user != null && user.getToken() != null) {
                return user.getToken();
            }
        }
        // Any type other than 1 or 2 also ends here.
        return "";
    }

    public static void sendOkHttpRequest(String address, RequestBody requestBody, Callback callback) {
        // Always a POST. enqueue returns at once, and the callback runs later off the calling
        // thread.
        Request request = new Request.Builder().url(address).post(requestBody).build();
        getOkHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * synchronized keeps two first callers from each building a client.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
