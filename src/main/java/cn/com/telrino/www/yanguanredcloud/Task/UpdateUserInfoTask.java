/*
 * Posts the user's changed profile fields to the server on a background thread. When the server
 * accepts them, it saves the same User over the locally stored rows that carry the token. The
 * token passed to execute is stamped onto the User first, which ties the local update to those
 * rows. The boolean result goes to callBack on the UI thread.
 */
package cn.com.telrino.www.yanguanredcloud.Task;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateUserInfoTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "UpdateUserInfoTask";
    private User user;

    protected UpdateUserInfoTask(User user) {
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String token = params[0];
        // Must precede updateAll below, whose condition matches on this token.
        user.setToken(token);
        String url = "http://api.example/index.php?s=/Admin/Interface/update_user";

        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("token", token);

        // Only non-empty fields are posted, under the server's names: mobile as phone, inPartyTime
        // as join_time, getPassward as password.
        if (!TextUtils.isEmpty(user.getMobile())) {
            formBodyBuilder.add("phone", user.getMobile());
        }

        if (!TextUtils.isEmpty(user.getNickname())) {
            formBodyBuilder.add("nickname", user.getNickname());
        }

        if (!TextUtils.isEmpty(user.getInPartyTime())) {
            formBodyBuilder.add("join_time", user.getInPartyTime());
        }

        if (!TextUtils.isEmpty(user.getPassward())) {
            formBodyBuilder.add("password", user.getPassward());
        }

        RequestBody requestBody = formBodyBuilder.build();

        Request request = new Request.Builder().url(url).post(requestBody).build();

        try {
            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int status = jsonObject.getInt("status");

                    if (status > 0) {
                        // The local save happens only after a positive status, so a rejected
                        // update leaves stored rows unchanged; it runs on the background thread.
                        user.updateAll("token = ?", user.getToken());

                        return true;
                    } else {
                        String msg = jsonObject.getString("message");
                        LogUtil.e(TAG, "doInBackground: " + msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Non-successful responses are closed here without reading the body.
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        callBack(success);
    }

    protected abstract void callBack(Boolean success);
}
