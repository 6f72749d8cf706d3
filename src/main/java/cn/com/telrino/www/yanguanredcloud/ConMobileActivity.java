/*
 * Takes a new mobile number, checks that it is exactly eleven digits, and sends it to the server
 * through UpdateUserInfoTask. The screen closes when the save succeeds.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.Task.UpdateUserInfoTask;
import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;

// 更换手机号
public class ConMobileActivity extends BaseActivity {
    EditText mobileText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_con_mobile);
        ((TextView) findViewById(R.id.public_title)).setText(R.string.mobile);
        mobileText = (EditText) findViewById(R.id.new_mobile);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.mobile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileText.getText().toString().trim();
                // Requires exactly 11 digits and nothing else: "12345678901" passes, while a
                // 10-digit string or one with dashes fails. Trimming happens first, so surrounding
                // spaces are accepted.
                if (!mobile.matches("^\\d{11}$")) {
                    toastMessage(getString(R.string.mobile_format_error));
                    return;
                }
                // Only the mobile field is set on this fresh User, and the object is not saved
                // locally here.
                User user = new User();
                user.setMobile(mobile);
                new UpdateUserInfoTask(user) {
                    @Override
                    protected void callBack(Boolean success) {
                        showSaveResult(success);
                    }
                }.execute(HttpUtil.getToken(ConMobileActivity.this, 2));
            }
        });
    }
}
