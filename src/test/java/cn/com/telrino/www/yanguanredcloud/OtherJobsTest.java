/*
 * Covers password recovery, the sign-in list, theme books and the meeting calendar. Each case
 * waits on server-driven results through waitFor. It then checks the screen and, where relevant,
 * the server's data or the local LitePal rows.
 */
package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CalendarView;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.Article;
import cn.com.telrino.www.yanguanredcloud.db.Book;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import org.junit.Test;
import org.litepal.crud.DataSupport;

/** Recover password, my sign-ins, my theme books, meeting calendar. */
public class OtherJobsTest extends AppTest {

    /**
     * Sets a text field by id; no editor action is sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void recoveryChecksTheMobileSendsACodeAndResetsThePassword() throws Exception {
        RecoverPasswordActivity recover = start(RecoverPasswordActivity.class, new Intent());
        // The code button stays unclickable until both identity and mobile have text.
        assertFalse(recover.findViewById(R.id.get_verify_code).isClickable());
        type(recover, R.id.identity, "tester");
        type(recover, R.id.mobile, "13800000002");
        assertTrue(recover.findViewById(R.id.get_verify_code).isClickable());
        recover.findViewById(R.id.get_verify_code).performClick();
        // The server compares the number with the account's bound mobile and refuses a mismatch.
        waitForToast("未绑定手机号或者与绑定手机号不符合");
        type(recover, R.id.mobile, "13800000001");
        recover.findViewById(R.id.get_verify_code).performClick();
        // Success shows twice: the server has recorded a code for the number, and the button
        // counts down.
        waitFor(() -> server.smsCode("13800000001") != null && text(recover, R.id.get_verify_code).endsWith("秒后重新获取"));

        // Each row holds code, new password, confirmation and the expected toast. "1" with "abc"
        // passes the empty-code check and fails on length. The last row passes every field check
        // and fails only on the code's value.
        String[][] mistakes = {{"", "abcdef", "abcdef", "验证码不能为空"}, {"1", "abc", "abc", "密码至少6位"},
                {"1", "abcdef", "abcdeg", "两次输入的密码不一致"}, {"x", "abcdef", "abcdef", "验证码错误"}};
        for (String[] mistake : mistakes) {
            type(recover, R.id.verify_code, mistake[0]);
            type(recover, R.id.new_password, mistake[1]);
            type(recover, R.id.confirm_password, mistake[2]);
            recover.findViewById(R.id.submit_button).performClick();
            waitForToast(mistake[3]);
        }
        // The real code is read from the server, so the reset succeeds and the screen closes.
        type(recover, R.id.verify_code, server.smsCode("13800000001"));
        recover.findViewById(R.id.submit_button).performClick();
        waitFor(recover::isFinishing);
        // Signing in with the new password proves the reset reached the account.
        waitFor(signIn("tester", "abcdef")::isFinishing);
    }

    @Test
    public void signInsPageAndOpenTheirStoredArticle() throws Exception {
        // Opened before sign-in with no stored user, it must still start.
        start(SignActivity.class, new Intent());
        signIn();
        // Stores article 1, so the first sign-in row has a stored article to open.
        Utility.handleArticle("[{\"id\":1,\"title\":\"文章1\"}]", 1, 2);
        SignActivity signs = start(SignActivity.class, new Intent());
        RecyclerView list = signs.findViewById(R.id.sign_list);
        assertEquals("文章1", ((TextView) row(list, 0).findViewById(R.id.sign_item_title)).getText());
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row starts nothing, while the first opens its stored article as a
        // Serializable extra.
        row(list, 1).performClick();
        assertNull(nextStarted(signs));
        row(list, 0).performClick();
        assertEquals("文章1", ((Article) nextStarted(signs).getSerializableExtra("article")).getTitle());
    }

    @Test
    public void booksAreAddedReadAndDeleted() throws Exception {
        signIn();
        BookActivity books = start(BookActivity.class, new Intent());
        books.findViewById(R.id.book_add_button).performClick();
        // Empty name and description are refused locally, so the toast shows without waiting.
        assertEquals("内容不能为空", lastToast());
        type(books, R.id.book_name_input, "新书");
        type(books, R.id.book_description_input, "简介");
        books.findViewById(R.id.book_add_button).performClick();
        RecyclerView list = books.findViewById(R.id.book_list);
        assertEquals("新书", ((TextView) row(list, 0).findViewById(R.id.book_name)).getText());
        // The local row takes its key from the server, which now holds two books.
        assertEquals("1000", DataSupport.findFirst(Book.class).getUniqueKey());
        assertEquals(2, server.data().getAsJsonArray("books").size());

        row(list, 0).performClick();
        // Tapping a row marks it read; the label changes only after the server answers, hence the
        // wait.
        waitFor(() -> "已读".equals(((TextView) row(list, 0).findViewById(R.id.book_read)).getText()));
        assertEquals(1, server.data().getAsJsonArray("books").get(1).getAsJsonObject().get("read").getAsInt());
        row(list, 0).findViewById(R.id.book_delete).performClick();
        // Delete removes the book from the list, the local table and the server.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(DataSupport.findAll(Book.class).isEmpty());
        assertEquals(1, server.data().getAsJsonArray("books").size());
    }

    @Test
    public void calendarOpensOnToday() {
        CalendarActivity calendar = start(CalendarActivity.class, new Intent());
        assertEquals("我的会议日历", text(calendar, R.id.public_title));
        long date = ((CalendarView) calendar.findViewById(R.id.calendar_view)).getDate();
        // The calendar opens within a minute of the real clock.
        assertTrue(Math.abs(System.currentTimeMillis() - date) < 60000);
        calendar.findViewById(R.id.back_button).performClick();
        assertTrue(calendar.isFinishing());
    }
}
