/*
 * Edits one profile field chosen by the "type" extra, sends it through UpdateUserInfoTask and
 * closes on success. The title, the input type and the validation in save all branch on the same
 * type value. Any value other than 3 or 4 is treated as the nickname, including the default 1 used
 * when the extra is absent.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.Task.UpdateUserInfoTask;
import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 修改个人信息：type 1 昵称，3 入党时间 (yyyy-MM-dd)，4 密码
 */
public class PersonalModifyActivity extends BaseActivity {
    private int type;
    EditText contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_modify);
        type = getIntent().getIntExtra("type", 1);
        contentText = (EditText) findViewById(R.id.modify_content);
        contentText.setText(getIntent().getStringExtra("content"));

        ((TextView) findViewById(R.id.public_title))
                .setText(type == 3 ? R.string.party_time : type == 4 ? R.string.modify_password : R.string.nickname);
        // Only the password type masks the input; other types keep the layout's input type.
        if (type == 4) {
            contentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.modify_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(contentText.getText().toString().trim());
            }
        });
    }

    private void save(String content) {
        if (TextUtils.isEmpty(content)) {
            toastMessage(getString(R.string.content_can_not_be_null));
            return;
        }
        User user = new User();
        if (type == 3) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // Strict parsing rejects out-of-range parts, such as a month of 13 or a day 30 in
            // February, instead of rolling them over.
            format.setLenient(false);
            try {
                // Stored as whole seconds in a string. getTime() gives milliseconds at midnight in
                // the device time zone, and the division by 1000 turns them into seconds.
                user.setInPartyTime(String.valueOf(format.parse(content).getTime() / 1000));
            } catch (ParseException e) {
                toastMessage(getString(R.string.date_format_error));
                return;
            }
        } else if (type == 4) {
            // Example: "12345" (5 characters) is rejected and "123456" passes; the length is of
            // the trimmed text.
            if (content.length() < 6) {
                toastMessage(getString(R.string.password_incorrect_error));
                return;
            }
            user.setPassward(content);
        } else {
            user.setNickname(content);
        }
        new UpdateUserInfoTask(user) {
            @Override
            protected void callBack(Boolean success) {
                showSaveResult(success);
            }
        }.execute(HttpUtil.getToken(this, 2));
    }
}
