/*
 * Drives the home, article, share and search screens. Home loading scrolls to the end until every
 * page is in. A fresh MainActivity then loads again to show that stored rows are updated, not
 * duplicated. Share runs first with no sharing apps installed, then with a resolvable weibo
 * package. Search works on articles stored directly through Utility.handleArticle and checks the
 * history kept in default preferences.
 */
package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.Article;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Home list, reading an article, sharing it, search. */
public class ArticleTest extends AppTest {

    private RecyclerView homeList(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.article_list);
        waitFor(() -> {
            // Scrolling to the last row on every poll triggers the next page load; 12 is the total
            // the loop waits for across all pages.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 12;
        });
        return list;
    }

    @Test
    public void homeListLoadsEveryPageStoresEachArticleOnceAndOpensThem() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = homeList(main);
        // A second home screen loads the same pages, and the stored count must stay 12.
        homeList(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(12, DataSupport.findAll(Article.class).size());

        // Back to the top, so row 0 is laid out before it is clicked.
        list.scrollToPosition(0);
        row(list, 0).performClick();
        Intent article = nextStarted(main);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The article reaches ArticleActivity as a Serializable extra.
        assertEquals("文章1", ((Article) article.getSerializableExtra("article")).getTitle());
        main.findViewById(R.id.search_button).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.mine_button).performClick();
        assertEquals(PersonalActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void refusedTokenSignsOut() throws Exception {
        signIn();
        // Changing the server's token makes the stored one unknown to it, so the next request is
        // refused.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("token", "expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refusal deletes the stored user before the login screen is started.
        waitFor(() -> storedUser() == null);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private ArticleActivity article() {
        Article article = new Article();
        article.setTitle("标题");
        article.setContent("正文");
        // Seconds; the screen shows the date for this value times 1000.
        article.setCreateTime(1700000000);
        // Never saved; it is passed only as an extra, together with a token.
        return start(ArticleActivity.class, new Intent().putExtra("article", article).putExtra("token", "t"));
    }

    @Test
    public void articleShowsTitleDateAndContent() {
        ArticleActivity activity = article();
        assertEquals("标题", text(activity, R.id.article_title));
        // The date text comes from formatUnixToDate on milliseconds, hence the three extra zeros.
        assertEquals(Utility.formatUnixToDate(1700000000000L), text(activity, R.id.article_date));
        assertEquals("正文", text(activity, R.id.article_content));
    }

    @Test
    public void shareSaysWhatIsMissingSendsToWeiboAndCloses() throws Exception {
        ArticleActivity activity = article();
        activity.findViewById(R.id.share_button).performClick();
        // The share sheet is a PopupWindow, and Robolectric records the latest one on the
        // application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With nothing installed to receive them, each of the session, timeline and favourite
        // targets shows 未安装微信.
        for (int id : new int[]{R.id.target_scene_session, R.id.target_scene_timeline, R.id.target_scene_favorite}) {
            popup.getContentView().findViewById(id).performClick();
            assertEquals("未安装微信", lastToast());
        }
        popup.getContentView().findViewById(R.id.target_scene_weibo).performClick();
        assertEquals("未安装微博", lastToast());

        // Registering an activity for text/plain ACTION_SEND in the weibo package makes it
        // resolvable, so the next click shares instead of warning.
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.sina.weibo"), weibo);
        popup.getContentView().findViewById(R.id.target_scene_weibo).performClick();
        Intent sent = nextStarted(activity);
        assertEquals("com.sina.weibo", sent.getPackage());
        // Only the title is sent as the shared text, and the popup closes after sending.
        assertEquals("标题", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(popup.isShowing());

        activity.findViewById(R.id.share_button).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Cancel also dismisses the reopened popup.
        popup.getContentView().findViewById(R.id.cancel_button).performClick();
        assertFalse(popup.isShowing());

    }

    @Test
    public void searchKeepsHistoryAndShowsStoredArticlesWithTheKeyword() throws Exception {
        // Stores two articles directly; only stored titles containing the keyword are listed, so
        // 党课 matches just 党课通知.
        Utility.handleArticle("[{\"id\":1,\"title\":\"党课通知\"},{\"id\":2,\"title\":\"会议\"}]", 1, 2);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.search_value);
        input.setText("党课");
        // The keyboard's search action runs the search; no button is clicked.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.article_list);
        assertEquals("党课通知", ((TextView) row(results, 0).findViewById(R.id.article_item_title)).getText());
        assertEquals(1, results.getAdapter().getItemCount());
        input.setText("会议");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // History is a JSON array string in default preferences, in search order.
        assertEquals("[\"党课\",\"会议\"]", PreferenceManager.getDefaultSharedPreferences(search).getString("historyRecords", ""));

        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView history = search.findViewById(R.id.history_records);
        // Closing the second record still leaves two rows, so the history list shows one row
        // beyond its records.
        row(history, 1).findViewById(R.id.history_close).performClick();
        assertEquals(2, history.getAdapter().getItemCount());
        // Tapping the remaining record repeats its search.
        row(history, 0).findViewById(R.id.history_record).performClick();
        results = search.findViewById(R.id.article_list);
        assertEquals("党课通知", ((TextView) row(results, 0).findViewById(R.id.article_item_title)).getText());

        // recreate() checks that restoring the activity does not stack a second fragment.
        search = Robolectric.buildActivity(SearchActivity.class).setup().recreate().get();
        assertEquals(1, search.getSupportFragmentManager().getFragments().size());
        history = search.findViewById(R.id.history_records);
        // Row 1 is now the extra row; tapping it clears every record, leaving only that row and an
        // empty preference string.
        row(history, 1).performClick();
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(search).getString("historyRecords", null));
        // Cancel closes the search screen.
        search.findViewById(R.id.cancel_button).performClick();
        assertTrue(search.isFinishing());
    }
}
