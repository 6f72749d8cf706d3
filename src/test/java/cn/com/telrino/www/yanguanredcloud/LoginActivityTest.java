/*
 * Checks sign-in against the seed's tester account. Success stores one User and opens the home
 * page, and later login screens skip straight to it. Empty fields, a wrong password and the
 * forgot-password link are checked as well.
 */
package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.com.telrino.www.yanguanredcloud.db.User;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void signInStoresTheUserAndOpensTheHomePage() throws Exception {
        Activity login = signIn("tester", "123456");
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(1, DataSupport.findAll(User.class).size());
        assertNotNull(storedUser().getToken());
        assertEquals("测试员", storedUser().getNickname());

        // With a user stored, a new login screen finishes at once and forwards to MainActivity.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void emptyFieldOrWrongPasswordIsToldAndNothingStored() throws Exception {
        signIn("tester", "");
        // Empty fields are rejected before any request, so the toast is there without waiting.
        assertEquals("用户名和密码不能为空", lastToast());
        Activity login = signIn("tester", "wrong!");
        // A wrong password is only known from the server's reply, hence the wait.
        waitForToast("用户名或密码错误");
        assertNull(storedUser());
        login.findViewById(R.id.forget_password).performClick();
        assertEquals(RecoverPasswordActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

}
