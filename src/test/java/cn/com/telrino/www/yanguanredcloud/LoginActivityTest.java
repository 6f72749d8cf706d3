package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void signInStoresTheUserAndOpensTheHomePage() throws Exception {
        Activity login = signIn();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(1, DataSupport.findAll(cn.com.telrino.www.yanguanredcloud.db.User.class).size());
        assertNotNull(storedUser().getToken());
        assertEquals("测试员", storedUser().getNickname());

        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void emptyFieldOrWrongPasswordIsToldAndNothingStored() throws Exception {
        signIn("tester", "");
        assertEquals("用户名和密码不能为空", lastToast());
        signIn("tester", "wrong!");
        waitForToast("用户名或密码错误");
        assertNull(storedUser());
    }

    @Test
    public void forgetPasswordOpensRecovery() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        Intent next = nextStarted(login);
        assertEquals(RecoverPasswordActivity.class.getName(), next.getComponent().getClassName());
    }
}
