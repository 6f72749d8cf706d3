/*
 * Stand-in for the ezy.boost.update library (not served): asks the update address, shows a newer version's notes in
 * a dialog, downloads its APK into UpdateUtil's folder under a notification and opens it for install.
 */
package ezy.boost.update;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UpdateManager {
    private static final String CHANNEL = "update";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private boolean manual;
    private int notifyId;
    private IUpdateParser parser;

    private UpdateManager(Context context) {
        this.context = context;
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }

    public UpdateManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateManager setManual(boolean manual) {
        this.manual = manual;
        return this;
    }

    public UpdateManager setNotifyId(int notifyId) {
        this.notifyId = notifyId;
        return this;
    }

    public UpdateManager setParser(IUpdateParser parser) {
        this.parser = parser;
        return this;
    }

    public void check() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateInfo info = parser.parse(new String(fetch(url), "UTF-8"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            prompt(info);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void prompt(final UpdateInfo info) {
        if (!info.hasUpdate) {
            if (manual) {
                Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The dialog here has only an update button; the library's own dialog also lets the user
        // put the update off or ignore a version that is not forced.
        new AlertDialog.Builder(context).setTitle(info.versionName).setMessage(info.updateContent)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(info);
                    }
                })
                .show();
    }

    private void download(final UpdateInfo info) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
        }
        // One fixed notification covers the whole download in this stub, while the library keeps
        // updating it with the download's progress.
        manager.notify(notifyId, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(info.versionName).build());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = new File(UpdateUtil.getDownloadDir(context), info.versionCode + ".apk");
                try (OutputStream out = new FileOutputStream(apk)) {
                    out.write(fetch(info.url));
                } catch (IOException e) {
                    apk.delete();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        manager.cancel(notifyId);
                        if (apk.exists()) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive"));
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] fetch(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
