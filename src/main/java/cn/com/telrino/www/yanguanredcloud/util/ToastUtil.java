/*
 * Shows a toast with a custom layout and cancels it after a caller-chosen number of milliseconds
 * through a main-looper Handler. The constructor prepares one reusable view and Toast, and each
 * show call only swaps the text.
 */
package cn.com.telrino.www.yanguanredcloud.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.telrino.www.yanguanredcloud.R;

/**
 * 自定义样式的提示，显示指定的毫秒数
 */
public class ToastUtil {
    private Toast toast;
    private TextView textView;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ToastUtil(Context context, ViewGroup root) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_custom_small, root);
        textView = view.findViewById(R.id.toast_text);
        toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        // LENGTH_LONG is the longest the system keeps it; the posted hide can only end it earlier.
        toast.setDuration(Toast.LENGTH_LONG);
    }

    public void show(String text, int duration) {
        textView.setText(text);
        toast.show();
        // Posted on the main looper; for example, show(text, 1500) cancels the toast 1.5 seconds
        // later, and hide can also be called sooner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, duration);
    }

    public void hide() {
        toast.cancel();
    }
}
