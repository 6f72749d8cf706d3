/*
 * Base for the app's screens. It offers a toast helper that replaces any visible toast, a
 * save-result handler, an update check, a server-side SMS request and TakePhoto compression
 * settings. Subclasses call these from their listeners and task callbacks. toastMessage touches
 * views, so it must run on the UI thread; subclasses with network callbacks post back through
 * runOnUiThread before calling it.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;
import cn.com.telrino.www.yanguanredcloud.util.ToastUtil;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;

import ezy.boost.update.IUpdateParser;
import ezy.boost.update.UpdateInfo;
import ezy.boost.update.UpdateManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Holds the last shown toast so the next toastMessage can hide it first instead of stacking
     * messages.
     */
    private ToastUtil toast;

    /**
     * 给用户提示信息
     *
     * @param content 需要提示信息
     */
    protected void toastMessage(String content) {
        if (toast != null) {
            toast.hide();
        }
        // Built on this activity's R.id.toast_custom_small view group and shown for 2000 ms.
        toast = new ToastUtil(this, (ViewGroup) findViewById(R.id.toast_custom_small));
        toast.show(content, 2000);
    }

    // 保存后的提示，成功时关闭页面
    protected void showSaveResult(Boolean success) {
        toastMessage(getString(success ? R.string.save_success : R.string.save_failed));
        if (success) {
            finish();
        }
    }

    // 检查新版本：手动检查时没有新版本也提示；notifyId 是下载时通知栏的 id
    protected void checkUpdate(boolean isManual, int notifyId) {
        // Stays 0 if the package lookup fails. In that case any server version code above 0 counts
        // as an update.
        int currentVersionCode = 0;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "checkUpdate: " + e.getMessage());
        }
        final int versionCode = currentVersionCode;
        UpdateManager.create(this)
                .setUrl("http://api.example/index.php?s=/Admin/Interface/get_version/token/" + HttpUtil.getToken(this, 1))
                .setManual(isManual)
                .setNotifyId(notifyId)
                .setParser(new IUpdateParser() {
                    @Override
                    public UpdateInfo parse(String source) throws Exception {
                        JSONObject version = new JSONObject(source).getJSONObject("version");
                        UpdateInfo info = new UpdateInfo();
                        info.versionCode = version.getInt("version_code");
                        info.versionName = version.getString("version_name");
                        info.updateContent = version.getString("content");
                        info.url = version.getString("url");
                        // Example: an installed versionCode of 5 and a server version_code of 6
                        // gives hasUpdate true; equal or lower codes give false. A missing key
                        // makes parse throw, and the exception goes to the update library.
                        info.hasUpdate = info.versionCode > versionCode;
                        return info;
                    }
                })
                .check();
    }

    // 通过服务器给手机发送验证码
    protected void singleSendSmsOnServer(String mobile) {
        FormBody body = new FormBody.Builder()
                .add("token", HttpUtil.getToken(this, 1))
                .add("phone", mobile)
                .build();
        HttpUtil.sendOkHttpRequest("http://api.test.example/index.php?s=/Admin/Interface/send_sms", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "singleSendSmsOnServer: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is only logged, on OkHttp's callback thread; callers get no result.
                LogUtil.d(TAG, "singleSendSmsOnServer: " + response.body().string());
            }
        });
    }

    // 上传头像前压缩图片：最长边 800 像素，最大 100KB
    protected void configCompress(TakePhoto takePhoto) {
        CompressConfig config = new CompressConfig.Builder()
                .setMaxSize(100 * 1024)
                .setMaxPixel(800)
                .create();
        // The config caps the output at 100 × 1024 = 102400 bytes.
        takePhoto.onEnableCompress(config, false);
    }
}
