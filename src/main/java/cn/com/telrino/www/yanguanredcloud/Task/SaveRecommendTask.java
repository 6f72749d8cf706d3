/*
 * Posts a recommendation to the server on a background thread and reports a Boolean to the
 * subclass's callback on the UI thread. The four-argument constructor builds a save request; the
 * one-argument constructor builds a delete request to a different endpoint. execute must be given
 * the token as its first parameter. Success requires an HTTP success code and a JSON body whose
 * status is above 0; every other outcome, exceptions included, yields false.
 */
package cn.com.telrino.www.yanguanredcloud.Task;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存 (新建、修改、发布) 或删除一条推荐
 */
public abstract class SaveRecommendTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "SaveRecommendTask";

    private String id;
    private String title;
    private String content;
    private String status;
    /**
     * Set only by the delete constructor. title, content and status then stay null and are left
     * out of the form.
     */
    private boolean delete;

    // 保存推荐，只发送非空的字段；id 为空时新建
    protected SaveRecommendTask(String id, String title, String content, String status) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.status = status;
    }

    // 删除推荐
    protected SaveRecommendTask(String id) {
        this.id = id;
        this.delete = true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String token = params[0];
        String url = delete ? "http://api.example/index.php?s=/Admin/Interface/delete_recommend"
                : "http://api.example/index.php?s=/Admin/Interface/save_recommend";

        FormBody.Builder builder = new FormBody.Builder()
                .add("token", token);
        // Each field is added only when it is non-null and non-empty. An empty id from
        // AddRecommendActivity or an empty content field is therefore not sent at all.
        if (!TextUtils.isEmpty(id)) {
            builder.add("id", id);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.add("title", title);
        }

        if (!TextUtils.isEmpty(content)) {
            builder.add("content", content);
        }

        if (!TextUtils.isEmpty(status)) {
            builder.add("status", status);
        }

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        try {
            Response response = HttpUtil.getOkHttpClient().newCall(request).execute();

            if (response.isSuccessful()) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getInt("status") > 0) {
                        return true;
                    }
                    LogUtil.d(TAG, "doInBackground:" + jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Closing the unsuccessful response releases its connection. The successful branch
                // frees it by reading the body with string().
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
        callback(success);
    }

    protected abstract void callback(Boolean success);
}
