/*
 * Drives RecommendActivity and AddRecommendActivity through their screens, then checks both the
 * views and the records the test server holds. Each test calls list() first. It signs in, opens
 * the list, pages it to the expected count and stores the activity in a field that later steps
 * read. Checks on stored data go through recommend(id), which reads the server's "recommends"
 * array directly, so they test what was saved rather than what is shown. With eleven records shown
 * newest first, row i holds id 11 - i.
 */
package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.Recommend;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The list, publish, delete, add and edit; rows are newest first, status = [0, 1, 2][id % 3]. */
public class RecommendTest extends AppTest {
    /**
     * Set only by list(), so any lookup through it must come after list() has run.
     */
    private RecommendActivity activity;

    private RecyclerView list(int rows) throws Exception {
        signIn();
        activity = start(RecommendActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recommend_list);
        // Each poll scrolls to the last row, which makes the list ask for its next page, and the
        // wait stops once exactly rows items are loaded; a count that overshoots rows never
        // satisfies it.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == rows;
        });
        // Back to the top so the first rows are on screen for the checks that follow.
        list.scrollToPosition(0);
        return list;
    }

    /**
     * Linear search on the id field; gives null when no record has that id, which deleteAsksFirst
     * uses to prove removal.
     */
    private static JsonObject recommend(int id) {
        for (JsonElement row : server.data().getAsJsonArray("recommends")) {
            if (row.getAsJsonObject().get("id").getAsInt() == id) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void listPagesShowsBadgesRefreshesWhenPulledAndCloses() throws Exception {
        // Opened before signIn(); all that is required of this load is that its spinner stops.
        SwipeRefreshLayout refused = start(RecommendActivity.class, new Intent()).findViewById(R.id.swipe_refresh);
        waitFor(() -> !refused.isRefreshing());
        // Row 0 is id 11 with status [0, 1, 2][11 % 3] = 2, which gets the accept badge. Row 1 is
        // id 10, with 10 % 3 = 1, which gets the stay badge. Row 2 is id 9, with status 0, whose
        // stay badge is invisible.
        RecyclerView list = list(11);
        View accepted = row(list, 0);
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.recommend_accept).getVisibility());
        // An accepted row's content view must not take clicks.
        assertFalse(accepted.findViewById(R.id.content).isClickable());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.recommend_stay).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.recommend_stay).getVisibility());
        // No toast so far, so the one awaited after the refresh can only come from it.
        assertNull(lastToast());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // what a pull calls once the spinner's animation ends (it runs only when drawn)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so it has to be made accessible before get()
        // can return the activity's listener.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForToast("刷新成功");
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void publishKeepsTitleAndShowsTheBadge() throws Exception {
        RecyclerView list = list(11);
        // Row 2 is id 9, a draft with status 0.
        row(list, 2).findViewById(R.id.recommend_publish).performClick();
        // The badge change may lag the click, so it is polled rather than checked at once.
        waitFor(() -> row(list, 2).findViewById(R.id.recommend_stay).getVisibility() == View.VISIBLE);
        // Status is stored as the string "1", and the title must come through the update
        // unchanged.
        assertEquals("1", recommend(9).get("status").getAsString());
        assertEquals("建议9", recommend(9).get("title").getAsString());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        RecyclerView list = list(11);
        row(list, 2).findViewById(R.id.recommend_remove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        row(list, 2).findViewById(R.id.recommend_remove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming drops one row from the adapter, and the server array shrinks from 11 to 10
        // with only id 9 gone.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertNull(recommend(9));
        assertEquals(10, server.data().getAsJsonArray("recommends").size());
    }

    @Test
    public void addAndEditSaveAsDrafts() throws Exception {
        // Only opens the list and waits for its eleven rows; the adapter itself is not used.
        list(11).getAdapter();
        activity.findViewById(R.id.add_button).performClick();
        // The add button only issues the intent; Robolectric records started activities without
        // launching them, so the screen is started by hand next.
        assertEquals(AddRecommendActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        AddRecommendActivity add = start(AddRecommendActivity.class, new Intent());
        add.findViewById(R.id.recommend_save).performClick();
        assertEquals("内容不能为空", lastToast());
        ((TextView) add.findViewById(R.id.recommend_title_input)).setText("新建议");
        ((TextView) add.findViewById(R.id.recommend_content_input)).setText("多开会");
        add.findViewById(R.id.recommend_save).performClick();
        waitFor(add::isFinishing);
        // The new record is expected under id 1000, clear of the seeded ids 1 to 11.
        assertEquals("新建议", recommend(1000).get("title").getAsString());
        assertEquals("多开会", recommend(1000).get("content").getAsString());

        // The extra carries only id and title, with no content or status.
        Recommend recommend = new Recommend();
        recommend.setId("3");
        recommend.setTitle("建议3");
        AddRecommendActivity edit = start(AddRecommendActivity.class, new Intent().putExtra("recommend", recommend));
        assertEquals("建议3", ((TextView) edit.findViewById(R.id.recommend_title_input)).getText().toString());
        ((TextView) edit.findViewById(R.id.recommend_title_input)).setText("改过的");
        edit.findViewById(R.id.recommend_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("改过的", recommend(3).get("title").getAsString());
        // Content and status (3 % 3 = 0, still a draft) match the stored record, so the fields the
        // extra lacked survive the edit.
        assertEquals("内容3", recommend(3).get("content").getAsString());
        assertEquals("0", recommend(3).get("status").getAsString());
    }
}
