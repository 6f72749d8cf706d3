/*
 * Shows and edits the user's profile: nickname, avatar, age, inPartyTime and mobile number, with
 * rows leading to edit screens, logout and an update check. onCreate seeds a User from the extras
 * sent by PersonalActivity so the screen fills at once. Each onResume then refetches the full
 * record through GetUserInfoTask, which overwrites both the field and the views. Avatar changes
 * run through the TakePhoto library: lifecycle, result and permission callbacks are forwarded to a
 * lazily built TakePhoto instance, takeSuccess uploads the compressed file, and a successful
 * upload triggers a second request that saves the returned URL before the new image is shown.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;

import ezy.boost.update.UpdateUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PersonalDetailActivity extends BaseActivity
        implements View.OnClickListener, TakePhoto.TakeResultListener,InvokeListener {
    private static final String TAG = "PersonalDetailActivity";
    TextView usernameView;
    TextView ageView;
    TextView partyTimeView;
    TextView mobileView;
    TextView logoutView;
    TextView checkUpdateView;
    TextView passwordView;

    RelativeLayout modifyUsernameLayout;
    RelativeLayout modifyPartyTimeLayout;
    RelativeLayout modifyMobileLayout;
    ImageView headImageView;

    private Button backButton;
    TextView publicTitleView;

    /**
     * Created on each avatar tap and kept so that updateHeadImgUrl can dismiss it once the new
     * image is saved.
     */
    PickPicturePopWin pickPicturePopWin;

    /**
     * Starts as the copy built from the intent extras and is replaced by each successful fetch.
     * The click handlers read it for the current nickname and inPartyTime.
     */
    private User user;
    private  String token;

    /**
     * Built lazily by getTakePhoto. Because onCreate calls that first, the field is set before any
     * click uses it directly.
     */
    private TakePhoto takePhoto;
    /**
     * Held only while a permission request is pending, so that onRequestPermissionsResult can
     * resume the original call.
     */
    private InvokeParam invokeParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TakePhoto must restore its saved state before the activity's own onCreate. This call
        // also creates the instance that the take_photo and pick_from_gallery cases use through
        // the field.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_detail);

        token = HttpUtil.getToken(this, 2);

        Intent intent = getIntent();
        user = new User();
        user.setHeadimgurl(intent.getStringExtra("headImageUrl"));
        // A missing age extra defaults to 0.
        user.setAge(intent.getIntExtra("age", 0));
        user.setNickname(intent.getStringExtra("nickname"));
        user.setInPartyTime(intent.getStringExtra("partyTime"));

        backButton = (Button)findViewById(R.id.back_button);
        publicTitleView = (TextView)findViewById(R.id.public_title);
        headImageView = (ImageView)findViewById(R.id.person_detail_head_image);
        usernameView = (TextView)findViewById(R.id.person_detail_username);
        ageView = (TextView)findViewById(R.id.person_detail_age);
        partyTimeView = (TextView)findViewById(R.id.person_detail_party_time);
        mobileView = (TextView)findViewById(R.id.person_detail_mobile);
        logoutView = (TextView)findViewById(R.id.person_logout);
        checkUpdateView = (TextView)findViewById(R.id.person_check_update);
        passwordView = (TextView)findViewById(R.id.person_modify_password);

        modifyPartyTimeLayout = (RelativeLayout)findViewById(R.id.person_modify_party_time);
        modifyUsernameLayout = (RelativeLayout)findViewById(R.id.person_modify_username);
        modifyMobileLayout = (RelativeLayout)findViewById(R.id.person_modify_mobile);

        publicTitleView.setText(R.string.personal_center);

        usernameView.setText(user.getNickname());
        Glide.with(this).load(Uri.parse("http://app-server.example" + user.getHeadimgurl())).into(headImageView);
        ageView.setText(String.valueOf(user.getAge()));
        // inPartyTime is a Unix time in seconds held as a string, converted to milliseconds for
        // formatting: 1500000000 becomes 1500000000000. The extra must hold a numeric string,
        // since Long.valueOf throws on null or non-digits.
        partyTimeView.setText(Utility.formatUnixToSimpleDate(Long.valueOf(user.getInPartyTime()) * 1000));

        // An empty nickname is treated as not signed in: the login screen opens and this one
        // finishes, even though the views above have already been filled.
        if(TextUtils.isEmpty(user.getNickname())) {
            Intent intent1 = new Intent(this, LoginActivity.class);
            startActivity(intent1);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto keep its pending capture state across recreation.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so that camera and gallery results reach takeSuccess, takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Translates the grant result. Using the invokeParam saved in invoke, the library can then
        // continue or report the denied call.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        modifyUsernameLayout.setOnClickListener(this);
        modifyPartyTimeLayout.setOnClickListener(this);
        modifyMobileLayout.setOnClickListener(this);
        passwordView.setOnClickListener(this);
        checkUpdateView.setOnClickListener(this);
        headImageView.setOnClickListener(this);

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout deletes every locally stored User row. NEW_TASK with CLEAR_TASK empties
                // the back stack, so Back cannot return to signed-in screens.
                DataSupport.deleteAll(User.class);
                Intent intent = new Intent(PersonalDetailActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The type code tells PersonalModifyActivity which field is being edited, and content prefills
     * it; the password case passes an empty string.
     */
    public void showModifyPage(int type, String text) {
        Intent intent = new Intent( this, PersonalModifyActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("content", text);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetched on every resume, so edits made on the modify screens or the mobile screen
        // appear on return.
        String path = "/index.php?s=/Admin/Interface/get_user//token/" ;

        String address = "http://app-server.example" + path + token;
        new GetUserInfoTask().execute(address);
        LogUtil.d(TAG, "onResume");

    }

    @Override
    public void onClick(View v) {
        LogUtil.d(TAG, "id is" + v.getId());
        // A fresh timestamped file under temp on external storage is prepared on every click,
        // whichever view was tapped; only the take_photo case uses its Uri. mkdirs creates the
        // folder the first time.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Uri imageUri = Uri.fromFile(file);
        switch(v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.person_detail_head_image:
                pickPicturePopWin = new PickPicturePopWin(this,this);
                // A new popup is built on every tap and centred over the detail container.
                pickPicturePopWin.showAtLocation((View) findViewById(R.id.person_detail_container), Gravity.CENTER,0,0);
                break;
            case R.id.person_modify_username:
                showModifyPage(1, user.getNickname());
                break;
            case R.id.person_modify_party_time:
                // The modify screen receives the formatted date string, not the raw seconds.
                showModifyPage(3, Utility.formatUnixToSimpleDate(Long.valueOf(user.getInPartyTime())*1000));
                break;
            case R.id.person_modify_mobile:
                Intent intent = new Intent(this,ConMobileActivity.class);
                startActivity(intent);
                break;
            case R.id.person_modify_password:
                showModifyPage(4, "");
                break;
            case R.id.person_check_update:
                UpdateUtil.clean(this);
                checkUpdate(true, 999);
                break;
            case R.id.take_photo:
                // Compression is configured before each pick, so takeSuccess can read
                // getCompressPath from the result.
                configCompress(takePhoto);
                takePhoto.onPickFromCapture(imageUri);
                break;
            case R.id.pick_from_gallery:
                configCompress(takePhoto);
                takePhoto.onPickFromGallery();
                break;
            default:break;
        }
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // The implementation is wrapped by the invocation handler, so each call first goes
            // through invoke for a permission check.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        String path = result.getImage().getCompressPath();
        LogUtil.d(TAG, "takeSuccess：" + path);
        // fileName keeps the leading slash: for /a/b/c.jpg it is /c.jpg, and that string becomes
        // the multipart filename.
        String fileName = path.substring(path.lastIndexOf("/"));
        uploadHeadImage(fileName, path);
    }

    @Override
    public void takeFail(TResult result, String msg) {
        LogUtil.d(TAG,  "takeFail:" + msg);
    }

    @Override
    public void takeCancel() {
        LogUtil.d(TAG,  "操作取消");
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        // On WAIT the call is parked in invokeParam until the permission dialog answers. Other
        // results are returned without being stored.
        if(PermissionManager.TPermissionType.WAIT.equals(type)){
            this.invokeParam = invokeParam;
        }
        return type;
    }

    protected void uploadHeadImage(String fileName, String filePath) {
        File file = new File(filePath);
        // Sent with the image/png type whatever the file's extension is.
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
        // The file part carries an explicit Content-Disposition header that names the field
        // imgFile; the token goes as an ordinary form field.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"imgFile\"; filename=\"" + fileName + "\""),
                        fileBody)
                .addFormDataPart("token", token).build();

        Request request = new Request.Builder().url("http://app-server.example" + "/index.php?s=/Admin/Interface/upload_image").post(requestBody).build();

        OkHttpClient okHttpClient = new OkHttpClient();

        // enqueue runs the callback on an OkHttp background thread, so updateHeadImgUrl is started
        // from there. A network failure leaves the old avatar in place and shows nothing.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    LogUtil.d(TAG, "response" + result);
                    JSONObject object = new JSONObject(result);
                    int status = object.getInt("status");
                    String message = object.getString("message");
                    if (status > 0) {
                        // On a positive status the response holds a relative url, which the next
                        // step saves on the user record.
                        String url = object.getString("url");
                        LogUtil.d(TAG, "upload image success, image url is" + url);
                        updateHeadImgUrl(url);
                    } else {
                        LogUtil.d(TAG, "upload image failed :" + message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void updateHeadImgUrl(final String headImgUrl) {
        // Second step: the uploaded image's url is sent as head_image together with the token, so
        // the user record points at the new avatar.
        RequestBody body = new FormBody.Builder().add("token", token).add("head_image", headImgUrl).build() ;
        HttpUtil.sendOkHttpRequest("http://app-server.example" + "/index.php?s=/Admin/Interface/update_user", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject object = new JSONObject(result);
                    int status = object.getInt("status");
                    String message = object.getString("message");
                    if (status > 0) {
                        // Views may be touched only on the main thread, hence runOnUiThread. The
                        // popup is dismissed only after the save succeeds, so on failure it stays
                        // open.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(PersonalDetailActivity.this).load("http://app-server.example" + headImgUrl).into(headImageView);
                                if(pickPicturePopWin != null) {
                                    pickPicturePopWin.dismiss();
                                }
                            }
                        });
                    } else {
                        LogUtil.d(TAG, "update headImgUrl failed :" + message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Same request and parsing as in PersonalActivity, except that an IOException sets the timeout
     * text. A non-2xx code or unparseable JSON leaves message null.
     */
    private class GetUserInfoTask extends AsyncTask<String, Void, Boolean> {
        private String message;

        @Override
        protected Boolean doInBackground(String... params) {
            String url = params[0] ;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = client.newCall(request).execute() ;
                if(response.isSuccessful()) {
                    String result = response.body().string();
                    try{
                        JSONObject object = new JSONObject(result);
                        int status = object.getInt("status");
                        if(status > 0) {
                            user = new Gson().fromJson(object.getJSONObject("user").toString(), User.class) ;
                            return true ;
                        } else {
                            message = object.getString("message");
                            return false ;
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.d(TAG, "GetUserInfoTask :" + response.code());
                }
            } catch (IOException e) {
                message = getString(R.string.network_connect_timeout);
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Overwrites every view, including mobile, which the intent extras never carried.
                // The avatar is loaded through the application context and the relative path is
                // prefixed with the server base.
                usernameView.setText(user.getNickname());
                Glide.with(getApplicationContext()).load(Uri.parse("http://app-server.example" + user.getHeadimgurl())).into(headImageView);
                ageView.setText(String.valueOf(user.getAge()));
                partyTimeView.setText(Utility.formatUnixToSimpleDate(Long.valueOf(user.getInPartyTime()) * 1000));
                mobileView.setText(user.getMobile());
            } else {
                // toastMessage comes from BaseActivity.
                toastMessage(message);
            }
        }
    }

}
