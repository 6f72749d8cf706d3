/*
 * Builds a full-screen popup with four share targets and a cancel button over a translucent dark
 * background. All four targets report to the caller's listener, which tells them apart by view id.
 * The popup itself handles only dismissal, either from the cancel button or from a tap released
 * above the share panel.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SharePopWin extends PopupWindow {

    private View view;
    private LinearLayout shareToSession;
    private LinearLayout shareToWeibo;
    private LinearLayout shareToFavorite;
    private LinearLayout shareToTimeline;
    private TextView cancelView;
    private Context mContext;

    public SharePopWin(Context context, View.OnClickListener onClickListener) {
        view = LayoutInflater.from(context)
                .inflate(R.layout.public_share, null);
        shareToSession = (LinearLayout) view.findViewById(R.id.target_scene_session);
        shareToTimeline = (LinearLayout) view.findViewById(R.id.target_scene_timeline);
        shareToFavorite = (LinearLayout) view.findViewById(R.id.target_scene_favorite);
        shareToWeibo = (LinearLayout) view.findViewById(R.id.target_scene_weibo);
        cancelView = (TextView) view.findViewById(R.id.cancel_button);

        shareToSession.setOnClickListener(onClickListener);
        shareToWeibo.setOnClickListener(onClickListener);
        shareToFavorite.setOnClickListener(onClickListener);
        shareToTimeline.setOnClickListener(onClickListener);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Lets touches outside the window dismiss it. Because the window fills the screen, the
        // touch listener below handles taps on the dimmed area.
        this.setOutsideTouchable(true);

        // Dismiss when the touch is released above the share panel
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The panel's top edge relative to its parent. A release with y above it, e.g. y
                // 300 against a top of 900, counts as a tap on the dimmed area.
                int height = view.findViewById(R.id.public_share_container).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root, including presses that do not
                // dismiss.
                return true;
            }
        });
        setContentView(view);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // ARGB 0xb0000000 is black at alpha 0xb0 (176 of 255), dimming the screen behind the
        // panel.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.take_photo_anim);
    }

}
