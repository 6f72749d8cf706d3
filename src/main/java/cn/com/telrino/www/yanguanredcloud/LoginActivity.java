/*
 * Signs the user in and forwards to MainActivity, skipping the form when getToken(this, 2) already
 * returns a non-empty value. login posts the name and password with getToken(this, 1). On a
 * positive status, the JSON "user" object is parsed with Gson and becomes the only stored User
 * row, and the screen switches to MainActivity. Network callbacks run off the UI thread, so every
 * toast and the page switch are posted through runOnUiThread.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class LoginActivity extends BaseActivity {
    EditText usernameText;
    EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after showMainPage skips setContentView, so the login views are never
        // inflated for a user who is already signed in.
        if (!TextUtils.isEmpty(HttpUtil.getToken(this, 2))) {
            showMainPage();
            return;
        }
        setContentView(R.layout.activity_login);
        usernameText = (EditText) findViewById(R.id.login_username);
        passwordText = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, but the password is sent exactly as typed.
                login(usernameText.getText().toString().trim(), passwordText.getText().toString());
            }
        });
        findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RecoverPasswordActivity.class));
            }
        });
    }

    private void login(String name, String password) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            toastMessage(getString(R.string.login_field_empty));
            return;
        }
        RequestBody body = new FormBody.Builder()
                .add("token", HttpUtil.getToken(this, 1))
                .add("name", name)
                .add("password", password)
                .build();
        HttpUtil.sendOkHttpRequest("http://api.example/index.php?s=/Admin/Interface/login", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showMessage(getString(R.string.network_connect_timeout));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // Any status above 0 counts as success; 0 or below shows the server's
                    // "message" text.
                    if (object.getInt("status") > 0) {
                        User user = new Gson().fromJson(object.getJSONObject("user").toString(), User.class);
                        // Deleting all rows before saving keeps exactly one User in the table.
                        DataSupport.deleteAll(User.class);
                        user.save();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMainPage();
                            }
                        });
                    } else {
                        showMessage(object.getString("message"));
                    }
                } catch (JSONException e) {
                    // A body that is not the expected JSON gets the same network-timeout message
                    // as a failed connection.
                    showMessage(getString(R.string.network_connect_timeout));
                }
            }
        });
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastMessage(message);
            }
        });
    }

    /**
     * finish removes the login screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    private void showMainPage() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
