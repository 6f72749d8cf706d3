/*
 * Builds a full-screen popup that offers taking a photo or picking one from the gallery. Both
 * choices go to the caller's listener. Cancel, or a tap on the blank strip above the option panel,
 * closes the popup.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Describe: 用于拍照上传头像时，弹出的PopWin
 */

public class PickPicturePopWin extends PopupWindow {
    private View view;
    private Context mContext;
    private TextView takePhoto;
    private TextView pickFromGallery;
    private TextView cancelView;

    /**
     * onClickListener gets the take_photo and pick_from_gallery clicks, so it must tell them apart
     * by view id; it never sees cancel, and the popup does not close itself when an option is
     * tapped.
     */
    public PickPicturePopWin(Context context, View.OnClickListener onClickListener) {
        view = LayoutInflater.from(context).inflate(R.layout.public_picker_picture, null);
        takePhoto = view.findViewById(R.id.take_photo);
        pickFromGallery = view.findViewById(R.id.pick_from_gallery);
        cancelView = view.findViewById(R.id.cancel_button);
        takePhoto.setOnClickListener(onClickListener);
        pickFromGallery.setOnClickListener(onClickListener);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOutsideTouchable(true);
        // 点击内容区域上方的空白处时关闭窗口
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The container's top within the root is the height of the blank strip above the
                // panel. It is read on each touch because positions exist only after layout. With
                // the panel at 1200px, a release at y=900 dismisses and one at y=1500 does not.
                int height = view.findViewById(R.id.public_pick_photo_container).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Every event is consumed, including ACTION_DOWN, which is what lets the later
                // ACTION_UP reach this listener.
                return true;
            }
        });

        // 设置view
        this.setContentView(view);
        // 设置窗体的宽和高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Both dimensions are MATCH_PARENT so the root covers the screen and the tappable strip
        // above the panel exists.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        // The drawable fills the part of the full-screen window not covered by the panel.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.take_photo_anim);
    }
}
