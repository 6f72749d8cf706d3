/*
 * Resets a forgotten password in two network steps. Clicking the code button posts the entered
 * identity and mobile number to the check_user endpoint on a background thread. A positive status
 * stores the returned signature in the activity. Back on the main thread, it then calls
 * singleSendSmsOnServer and starts a 60-second countdown that locks the button. A submit click is
 * accepted only once a signature exists; it posts identity, mobile, signature, verification code
 * and new password to reset_password and finishes the activity on success. Each task field is
 * non-null only while its request runs, which blocks duplicate requests.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "RecoverPasswordActivity";
    EditText identityText;
    EditText mobileText;
    EditText verifyCodeText;
    EditText newPasswordText;
    EditText confirmPasswordText;
    Button getCodeButton;
    CheckUserInfoTask checkUserInfoTask;
    UpdatePasswordTask updatePasswordTask;
    /**
     * Fetched once in onCreate and passed to both tasks as their only execute argument.
     */
    String token;
    /**
     * Written by CheckUserInfoTask on its worker thread when the check succeeds; while it is null
     * or empty, a submit click does nothing.
     */
    String signature;
    /**
     * Counts down 60000 ms in 1000 ms ticks. onTick shows whole seconds left, e.g. 42500 ms gives
     * 42 followed by the remain_seconds text, and keeps the button unclickable until onFinish
     * restores it with the get_code_again label.
     */
    private CountDownTimer downTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            getCodeButton.setClickable(false);
            getCodeButton.setBackgroundResource(R.drawable.get_code_btn);
            getCodeButton.setText(millisUntilFinished / 1000 + getString(R.string.remain_seconds));
        }

        @Override
        public void onFinish() {
            getCodeButton.setClickable(true);
            getCodeButton.setBackgroundResource(R.drawable.get_code_btn_active);
            getCodeButton.setText(getString(R.string.get_code_again));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        // When no token comes back, only an error is logged; none of the views or the
        // mobile-number watcher are bound.
        token = HttpUtil.getToken(this, 1);
        if (TextUtils.isEmpty(token)) {
            LogUtil.e(TAG, getString(R.string.errcode_no_token));
        } else {
            identityText = (EditText) findViewById(R.id.identity);
            mobileText = (EditText) findViewById(R.id.mobile);
            verifyCodeText = (EditText) findViewById(R.id.verify_code);
            newPasswordText = (EditText) findViewById(R.id.new_password);
            confirmPasswordText = (EditText) findViewById(R.id.confirm_password);
            getCodeButton = (Button) findViewById(R.id.get_verify_code);
            // Starts disabled; the watcher below enables it once the mobile field holds eleven
            // digits.
            getCodeButton.setClickable(false);

            mobileText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Requires exactly eleven digits and nothing else, so ten digits or a leading
                    // plus sign keeps the button disabled and grey.
                    if (mobileText.getText().toString().matches("^\\d{11}$")) {
                        getCodeButton.setClickable(true);
                        getCodeButton.setBackgroundResource(R.drawable.get_code_btn_active);
                    } else {
                        getCodeButton.setClickable(false);
                        getCodeButton.setBackgroundResource(R.drawable.get_code_btn);
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        // All four fields are read up front on every click, including the back button.
        String mobile = mobileText.getText().toString();
        String identity = identityText.getText().toString();
        String newPassword = newPasswordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.get_verify_code:
                // Ignores clicks while a check is still running. onPostExecute clears the field so
                // a fresh task can be made, since an AsyncTask instance can be executed only once.
                if (checkUserInfoTask == null) {
                    checkUserInfoTask = new CheckUserInfoTask(identity, mobile);
                    checkUserInfoTask.execute(token);
                }
                break;
            case R.id.submit_button:
                // Submitting does nothing until a successful user check has stored a signature.
                if (!TextUtils.isEmpty(signature)) {
                    String verifyCode = verifyCodeText.getText().toString();
                    if (TextUtils.isEmpty(verifyCode)) {
                        toastMessage(getString(R.string.verify_code_can_not_be_null));
                    } else {
                        if (updatePasswordTask == null) {
                            // Checks run in this order: code present, length at least six (so
                            // 12345 is rejected), then confirmation equal to the new password.
                            // Each failure shows one toast and sends nothing.
                            if (newPassword.length() < 6) {
                                toastMessage(getString(R.string.password_incorrect_error));
                                break;
                            }
                            if (!confirmPassword.equals(newPassword)) {
                                toastMessage(getString(R.string.confirm_Password_error));
                                break;
                            }
                            // The current signature is copied into the task, so a later check
                            // cannot change what this request sends.
                            updatePasswordTask = new UpdatePasswordTask(identity, mobile, signature, newPassword, verifyCode);
                            updatePasswordTask.execute(token);
                        }
                    }
                }
            default:
                break;
        }

    }



    /**
     * Posts the identity and mobile number for checking and reports whether the server accepted
     * them; the outer signature field is its side output.
     */
    private class CheckUserInfoTask extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "CheckUserInfoTask";
        private String identity;
        private String mobile;

        private CheckUserInfoTask(String identity, String mobile) {
            this.identity = identity;
            this.mobile = mobile;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String token = params[0];
            String url = "http://api.test.example/index.php?s=/Admin/Interface/check_user";
            OkHttpClient okHttpClient = new OkHttpClient();
            FormBody.Builder builder = new FormBody.Builder()
                    .add("token", token)
                    .add("name", identity)
                    .add("phone", mobile);
            RequestBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            try {
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread.
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    String jsonStr = response.body().string();
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(jsonStr);
                        int status = jsonObj.getInt("status");
                        // A positive status counts as success; zero or negative logs the server
                        // message. A missing status or signature key throws JSONException and ends
                        // in false.
                        if (status > 0) {
                            signature = jsonObj.getString("signature");
                            return true;
                        } else {
                            String message = jsonObj.getString("message");
                            LogUtil.e(TAG, "doInBackground: " + message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Non-2xx responses, network failures and malformed JSON all fall through to false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread, so the SMS call and the countdown start only after the
            // signature has been set.
            if (success) {
                singleSendSmsOnServer(mobile);
                downTimer.start();
            } else {
                // Every failure, including network errors, shows the same fixed message.
                toastMessage("未绑定手机号或者与绑定手机号不符合");
            }
            checkUserInfoTask = null;
        }
    }

    /**
     * Sends the reset request with the values captured at click time and reports the outcome,
     * keeping the server's message for the failure toast.
     */
    private class UpdatePasswordTask extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "UpdatePasswordTask";
        private String identity;
        private String signature;
        private String newPassword;
        private String verifyCode;
        private String mobile;
        /**
         * Stays null unless the server answers with a non-positive status; that decides between
         * this text and the generic save_failed toast.
         */
        private String message;

        private UpdatePasswordTask(String identity, String mobile, String signature, String password, String verifyCode) {
            this.identity = identity;
            this.signature = signature;
            this.newPassword = password;
            this.verifyCode = verifyCode;
            this.mobile = mobile;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String token = params[0];
            String url = "http://api.test.example/index.php?s=/Admin/Interface/reset_password";
            OkHttpClient okHttpClient = new OkHttpClient();
            // The new password is sent under the form key n.
            FormBody.Builder builder = new FormBody.Builder()
                    .add("token", token)
                    .add("name", identity)
                    .add("verify_code", verifyCode)
                    .add("phone", mobile)
                    .add("signature", signature)
                    .add("n", newPassword);
            RequestBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    String jsonStr = response.body().string();
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(jsonStr);
                        int status = jsonObj.getInt("status");
                        if (status > 0) {
                            return true;
                        } else {
                            message = jsonObj.getString("message");
                            LogUtil.e(TAG, "doInBackground: " + message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                toastMessage(getString(R.string.save_success));
                // Finishing on success returns the user to the previous screen.
                finish();
            } else {
                if (TextUtils.isEmpty(message)) {
                    toastMessage(getString(R.string.save_failed));
                } else {
                    toastMessage(message);
                }
            }
            // Cleared after every outcome so the user can submit again.
            updatePasswordTask = null;
        }
    }

}
