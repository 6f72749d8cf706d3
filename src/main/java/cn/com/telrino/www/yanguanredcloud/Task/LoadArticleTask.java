/*
 * Fetches one page of articles on a background thread and reports the outcome to a subclass as an
 * integer code plus the parsed list. doInBackground picks the endpoint from itemType and posts the
 * token, page and optional category. It maps each result to a code: 1 rows parsed, 0 past the last
 * page or no rows, -1 server status -1, -8 any other non-positive status, -9 unparsable JSON, -2
 * HTTP error or IO failure. onPostExecute then calls callback on the UI thread; articleList is set
 * only for code 1 and is null otherwise.
 */
package cn.com.telrino.www.yanguanredcloud.Task;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.telrino.www.yanguanredcloud.db.Article;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoadArticleTask extends AsyncTask<String, Void, Integer> {
    private static final String TAG = "LoadArticleTask";
    private String categoryId;
    private int currentPage;
    private int loadType;
    private int itemType;
    private List<Article> articleList;

    protected LoadArticleTask(String categoryId, int currentPage, int loadType, int itemType) {
        this.categoryId = categoryId;
        this.currentPage = currentPage;
        this.loadType = loadType;
        this.itemType  = itemType;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // The token must be the first argument to execute.
        String token = params[0];
        String url;
        // itemType 2 selects the home-list endpoint; itemType and loadType are also passed to
        // Utility.handleArticle.
        if (itemType == 2) {
            url = "http://api.example/index.php?s=/Admin/Interface/get_home_list";
        } else {
            url = "http://api.example/index.php?s=/Admin/Interface/get_document_list";
        }

        FormBody.Builder builder = new FormBody.Builder()
                .add("token", token)
                .add("p", "" + currentPage);

        // cid is sent only for a non-empty categoryId, so a null or empty id asks for an
        // unfiltered list.
        if (!TextUtils.isEmpty(categoryId)) {
            builder.add("cid", categoryId);
        }
        FormBody requestBody = builder.build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        OkHttpClient okHttpClient = HttpUtil.getOkHttpClient();

        try {
            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int status = jsonObject.getInt("status");
                    // The value is not used, but a reply without a message key throws here and
                    // ends as -9.
                    jsonObject.getString("message");

                    if (status > 0) {
                        JSONObject list = jsonObject.getJSONObject("list");
                        int pages = list.getInt("pages");

                        // Paging end: with pages = 4, a request for page 5 returns 0 without
                        // reading rows.
                        if (currentPage > pages) {
                            return 0;
                        }

                        if (list.isNull("rows")) {
                            return 0;
                        } else {
                            articleList = Utility.handleArticle(list.getString("rows"), loadType, itemType);
                        }

                        return 1;
                    } else if (status == -1){
                        return -1;
                    } else {
                        LogUtil.e(TAG, "LoadArticleTask :err message is" + response.code());
                        return -8;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -9;
                }
            } else {
                LogUtil.e(TAG, "LoadArticleTask : responseCode is" + response.code());
                response.close();
                return -2;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        callback(status, articleList);
    }

    protected abstract void callback(Integer status, List<Article> articleList);
}
