/*
 * Sends one book action to the server on a background thread and reports success as a boolean to
 * the subclass's callback on the UI thread. The action code chosen at construction selects the
 * endpoint. Only the book's non-empty id, name and description are posted with the token. A
 * successful add also writes the server-returned key into the given Book, so the caller sees the
 * updated object in its callback.
 */
package cn.com.telrino.www.yanguanredcloud.Task;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.telrino.www.yanguanredcloud.db.Book;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SaveBookTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "SaveBookTask";
    /**
     * Action codes for the constructor; STATUS_ADD, STATUS_DELETE and STATUS_READ each map to an
     * endpoint in doInBackground.
     */
    public static final int STATUS_ADD = 1;
    public static final int STATUS_UPDATE = 2;
    public static final int STATUS_DELETE = 3;
    public static final int STATUS_READ = 4;

    /**
     * Set in doInBackground from action before the request is built.
     */
    private String url;

    private Book book;

    private int action;

    protected SaveBookTask(Book book, int action) {
        this.book = book;
        this.action = action;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String token = params[0];

        switch (action) {
            case STATUS_ADD:
                url = "http://api.example/index.php?s=/Admin/Interface/add_book";
                break;
            case STATUS_DELETE:
                url = "http://api.example/index.php?s=/Admin/Interface/delete_book";
                break;
            case STATUS_READ:
                url = "http://api.example/index.php?s=/Admin/Interface/read";
                break;
            default:
                break;
        }

        FormBody.Builder builder = new FormBody.Builder()
                .add("token", token);
        // Empty fields are omitted rather than sent blank, e.g. a new book without a key posts
        // only token, name and description.
        if (!TextUtils.isEmpty(book.getUniqueKey())) {
            builder.add("id", book.getUniqueKey());
        }

        if (!TextUtils.isEmpty(book.getName())) {
            builder.add("name", book.getName());
        }

        if (!TextUtils.isEmpty(book.getDescription())) {
            builder.add("description", book.getDescription());
        }

        FormBody requestBody = builder.build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        // A new OkHttpClient is created for each task.
        OkHttpClient okHttpClient = new OkHttpClient();
        try {
            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int status = jsonObject.getInt("status");
                    String msg = jsonObject.getString("message");

                    // Any positive status is success. For an add, the data field holds the new
                    // key, which becomes the Book's uniqueKey, and its read flag is reset to 0.
                    if (status > 0) {
                        if (action == STATUS_ADD) {
                            String uniqueKey = jsonObject.getString("data");

                            book.setUniqueKey(uniqueKey);
                            book.setHasRead(0);
                        }
                        return true;
                    } else {
                        LogUtil.d(TAG, "doInBackground:" + msg + "code :" + response.code());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every failure (HTTP, IO, JSON or a non-positive status) collapses to false, so callers
        // cannot tell them apart.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        callback(success);
    }

    protected abstract void callback(Boolean result);
}
