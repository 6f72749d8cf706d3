/*
 * Date formatting and JSON parsing helpers. handleArticle turns a server response array into
 * Article rows, updating each by its id so reloading a page adds no duplicates. It returns the
 * articles in response order for the lists.
 */
package cn.com.telrino.www.yanguanredcloud.util;

import cn.com.telrino.www.yanguanredcloud.db.Article;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class Utility {

    /**
     * Takes epoch milliseconds, not seconds, and formats in the device's default time zone;
     * Locale.CHINA only fixes the symbols used.
     */
    public static String formatUnixToSimpleDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    public static String formatUnixToDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * 解析服务器返回的文章列表，并按 uniqueKey 保存或更新到本地
     */
    public static List<Article> handleArticle(String response, int loadType, int itemType) throws JSONException {
        List<Article> articleList = new ArrayList<>();
        // The response must be a bare JSON array; any other shape throws JSONException before
        // anything is saved.
        JSONArray rows = new JSONArray(response);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            // getString also accepts a numeric id and returns its text, so an id of 1 gives the
            // key "1".
            String uniqueKey = item.getString("id");
            // Reusing the stored row makes save() update it instead of inserting a duplicate.
            Article article = DataSupport.where("uniqueKey = ?", uniqueKey).findFirst(Article.class);
            if (article == null) {
                article = new Article();
                article.setUniqueKey(uniqueKey);
            }
            // title is required and throws when absent; content defaults to an empty string and
            // create_time to 0.
            article.setTitle(item.getString("title"));
            article.setContent(item.optString("content"));
            article.setCreateTime(item.optLong("create_time"));
            // Each article is written as the loop goes, so a failure later in the array leaves the
            // earlier ones stored.
            article.save();
            articleList.add(article);
        }
        LogUtil.d("Utility", "handleArticle: " + articleList.size() + " articles, loadType " + loadType + ", itemType " + itemType);
        return articleList;
    }
}
