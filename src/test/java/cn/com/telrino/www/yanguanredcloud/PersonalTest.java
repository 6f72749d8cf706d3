/*
 * Exercises the personal pages. These are the summary screen with its counts and links, and the
 * detail page refreshed from the server. They also include the edit screens for nickname, party
 * date, password and mobile, the head-image photo upload, sign-out and the update check. Edits are
 * confirmed on the server's JSON copy of the user through serverUser and, where the app keeps the
 * value, on the stored User.
 */
package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import com.google.gson.JsonObject;

import ezy.boost.update.UpdateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** My red cloud, personal detail, its changes, head image, sign out, update. */
public class PersonalTest extends AppTest {

    /**
     * The first user in the server data is the seed's tester.
     */
    private static JsonObject serverUser() {
        return server.data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static PersonalDetailActivity detail() {
        // The extras prefill a nickname and a party time of 0, values the page later refreshes
        // from the server.
        return start(PersonalDetailActivity.class, new Intent().putExtra("nickname", "测试员").putExtra("partyTime", "0"));
    }

    @Test
    public void myRedCloudShowsTheUserWithCountsAndOpensEachEntry() throws Exception {
        signIn();
        // One instance is built and destroyed first; the one under test must then load normally.
        Robolectric.buildActivity(PersonalActivity.class).setup().destroy();
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        waitFor(() -> text(personal, R.id.person_username).equals("测试员"));
        // Counts come from the server with units appended: 次 for sign-ins, 分 for score, 份 for
        // books.
        assertEquals("2次", text(personal, R.id.person_sign));
        assertEquals("8分", text(personal, R.id.person_score));
        assertEquals("1份", text(personal, R.id.person_book));
        // The date line starts with the current year and a slash.
        assertTrue(text(personal, R.id.person_date).startsWith(Calendar.getInstance().get(Calendar.YEAR) + "/"));
        int[] entries = {R.id.person_detail, R.id.person_sign_container, R.id.person_book_container,
                R.id.calendar_container, R.id.suggestion_container};
        Class<?>[] screens = {PersonalDetailActivity.class, SignActivity.class, BookActivity.class,
                CalendarActivity.class, RecommendActivity.class};
        // entries and screens pair by index: clicking each entry starts the matching activity.
        for (int i = 0; i < entries.length; i++) {
            personal.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(personal).getComponent().getClassName());
        }

        // With the server's token changed, the next summary screen's request is refused and the
        // user is told to sign in again.
        serverUser().addProperty("token", "expired");
        Robolectric.buildActivity(PersonalActivity.class).setup();
        waitForToast("登录已失效，请重新登录");
    }

    @Test
    public void detailIsRefreshedFromTheServer() throws Exception {
        signIn();
        PersonalDetailActivity detail = detail();
        // The mobile arriving means the reply was applied; age and party date come from the same
        // reply.
        waitFor(() -> text(detail, R.id.person_detail_mobile).equals("13800000001"));
        assertEquals("30", text(detail, R.id.person_detail_age));
        // The party date arrives as seconds and is shown through formatUnixToSimpleDate on the
        // millisecond value.
        assertEquals(Utility.formatUnixToSimpleDate(1372608000000L), text(detail, R.id.person_detail_party_time));
    }

    /**
     * Starts an edit screen with its type extra, types the value and taps save without waiting, so
     * only locally checked errors show right away.
     */
    private static Activity save(Class<? extends Activity> screen, int type, int input, int button, String value) {
        Activity activity = start(screen, new Intent().putExtra("type", type));
        ((TextView) activity.findViewById(input)).setText(value);
        activity.findViewById(button).performClick();
        return activity;
    }

    private static void modify(int type, String value) throws Exception {
        // A valid edit closes the screen after the server accepts it and shows 保存成功.
        waitFor(save(PersonalModifyActivity.class, type, R.id.modify_content, R.id.modify_save, value)::isFinishing);
        assertEquals("保存成功", lastToast());
    }

    @Test
    public void nicknamePartyDateAndPasswordReachTheServerAndTheStoredUser() throws Exception {
        signIn();
        // Type 1 edits the nickname, 3 the party date and 4 the password; each check below fails
        // before any request.
        save(PersonalModifyActivity.class, 1, R.id.modify_content, R.id.modify_save, "");
        assertEquals("内容不能为空", lastToast());
        // Month 13 is rejected as an invalid date.
        save(PersonalModifyActivity.class, 3, R.id.modify_content, R.id.modify_save, "2020-13-01");
        assertEquals("日期格式应为yyyy-MM-dd", lastToast());
        save(PersonalModifyActivity.class, 4, R.id.modify_content, R.id.modify_save, "12345");
        assertEquals("密码至少6位", lastToast());

        modify(1, "新名字");
        assertEquals("新名字", serverUser().get("nickname").getAsString());
        modify(3, "2020-07-01");
        // The date is saved as epoch seconds, parsed in the default time zone, on both the server
        // and the local User.
        String seconds = String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse("2020-07-01").getTime() / 1000);
        assertEquals(seconds, serverUser().get("join_time").getAsString());
        assertEquals(seconds, storedUser().getInPartyTime());
        modify(4, "abcdef");
        // The stored user is deleted so the login screen stays open instead of forwarding to the
        // home page.
        DataSupport.deleteAll(User.class);
        waitFor(signIn("tester", "abcdef")::isFinishing);
    }

    @Test
    public void mobileNeedsElevenDigits() throws Exception {
        signIn();
        // Seven digits are refused, and an 11-digit number reaches the server's phone field.
        save(ConMobileActivity.class, 0, R.id.new_mobile, R.id.mobile_save, "1391111");
        assertEquals("请输入11位手机号", lastToast());
        waitFor(save(ConMobileActivity.class, 0, R.id.new_mobile, R.id.mobile_save, "13911112222")::isFinishing);
        assertEquals("13911112222", serverUser().get("phone").getAsString());
    }

    @Test
    public void photoTakenAfterPermissionIsUploadedAsTheHeadImage() throws Exception {
        signIn();
        PersonalDetailActivity detail = detail();
        detail.findViewById(R.id.person_detail_head_image).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Taking a photo first asks for the camera and storage permissions.
        popup.getContentView().findViewById(R.id.take_photo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, with both grants as 0, which is PERMISSION_GRANTED.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});

        Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The camera intent names an output file, and the test writes the picture there itself.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 1600 by 1200 PNG is written as the photo.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK starts the upload; once it finishes, the popup closes and the server's head
        // image path changes.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitFor(() -> !popup.isShowing());
        assertNotEquals("/Uploads/head.png", serverUser().get("head_image").getAsString());
    }

    @Test
    public void signOutDeletesTheUserAndClearsTheTask() throws Exception {
        signIn();
        PersonalDetailActivity detail = detail();
        // Sign-out deletes the stored user synchronously, before any wait.
        detail.findViewById(R.id.person_logout).performClick();
        assertNull(storedUser());
        Intent login = nextStarted(detail);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the earlier screens, so back does not return to them.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void newerVersionIsShownDownloadedAndOpened() throws Exception {
        PersonalDetailActivity detail = detail();
        // An apk left in the update library's download folder must be removed as soon as checking
        // starts.
        File old = new File(UpdateUtil.getDownloadDir(detail), "old.apk");
        assertTrue(old.createNewFile());
        detail.findViewById(R.id.person_check_update).performClick();
        assertFalse(old.exists());
        // The update dialog appears after the server's version reply, with the release note as its
        // message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新增会议日历", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming downloads the apk and then starts the installer intent for it.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent install = nextStarted(detail);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must not be empty.
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }
}
