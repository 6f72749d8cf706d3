/*
 * Lets the user create a recommendation, or edit one passed in as the "recommend" intent extra,
 * then posts it through SaveRecommendTask and closes the screen on success. The title field is
 * prefilled from the extra. The save button checks that the trimmed title is non-empty, then sends
 * the extra's id (empty for a new one) with status "0". The task's Boolean result goes to
 * showSaveResult.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.Task.SaveRecommendTask;
import cn.com.telrino.www.yanguanredcloud.db.Recommend;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;

/**
 * 新建或修改一条推荐
 */
public class AddRecommendActivity extends BaseActivity {
    EditText titleText;
    EditText contentText;
    private Recommend recommend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_recommend);
        ((TextView) findViewById(R.id.public_title)).setText(R.string.recommend);
        titleText = (EditText) findViewById(R.id.recommend_title_input);
        contentText = (EditText) findViewById(R.id.recommend_content_input);

        // Null when the screen was opened without a recommendation. That null later makes save()
        // pass an empty id, which SaveRecommendTask leaves out of the form.
        recommend = (Recommend) getIntent().getSerializableExtra("recommend");
        if (recommend != null) {
            titleText.setText(recommend.getTitle());
        }

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.recommend_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String title = titleText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            toastMessage(getString(R.string.content_can_not_be_null));
            return;
        }
        String id = recommend == null ? "" : recommend.getId();
        new SaveRecommendTask(id, title, contentText.getText().toString(), "0") {
            @Override
            protected void callback(Boolean success) {
                showSaveResult(success);
            }
        }.execute(HttpUtil.getToken(this, 2));
    }
}
