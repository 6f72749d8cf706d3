/*
 * Shows one article from the "article" intent extra and lets the user share its title to WeChat
 * (chat, timeline or favorites) or to the Weibo client. The share button opens a SharePopWin with
 * this activity as its click listener. Taps on the pop-up's targets therefore come back into
 * onClick, which routes them to shareToWeChat or shareToWeibo. Each share path dismisses the
 * pop-up only after a request was sent. When the target app is missing, it shows a toast and
 * leaves the pop-up open.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.Article;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 文章详情
public class ArticleActivity extends BaseActivity implements View.OnClickListener {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private Article article;
    private SharePopWin sharePopWin;
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // Every later method reads from this object, so callers must always supply this extra.
        article = (Article) getIntent().getSerializableExtra("article");

        ((TextView) findViewById(R.id.public_title)).setText(R.string.article);
        ((TextView) findViewById(R.id.article_title)).setText(article.getTitle());
        ((TextView) findViewById(R.id.article_date)).setText(Utility.formatUnixToDate(article.getCreateTime() * 1000));
        ((TextView) findViewById(R.id.article_content)).setText(article.getContent());

        // The API object is created and registered with the app id from resources once per
        // activity. isWXAppInstalled and sendReq both go through it later.
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        wxApi.registerApp(getString(R.string.wx_app_id));

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.share_button:
                // A new pop-up is built on each tap. This field keeps the latest one so the share
                // methods can dismiss it, which means those targets are only reachable after this
                // branch has run.
                sharePopWin = new SharePopWin(this, this);
                sharePopWin.showAtLocation((View) findViewById(R.id.article_container), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.target_scene_session:
                shareToWeChat(SendMessageToWX.Req.WXSceneSession);
                break;
            case R.id.target_scene_timeline:
                shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
                break;
            case R.id.target_scene_favorite:
                shareToWeChat(SendMessageToWX.Req.WXSceneFavorite);
                break;
            case R.id.target_scene_weibo:
                shareToWeibo();
                break;
            default:
                break;
        }
    }

    private void shareToWeChat(int scene) {
        if (!wxApi.isWXAppInstalled()) {
            toastMessage(getString(R.string.wechat_not_installed));
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(article.getTitle()));
        message.title = article.getTitle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is "text" followed by the current time in milliseconds, so each request gets its
        // own identifier.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        wxApi.sendReq(req);
        sharePopWin.dismiss();
    }

    /**
     * 微博的 SDK 需要本地库，这里直接把文字分享给微博客户端
     */
    private void shareToWeibo() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(WEIBO_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, article.getTitle());
        // resolveActivity returns null when no installed activity in that package accepts a
        // plain-text send, and that case is reported as Weibo not being installed.
        if (intent.resolveActivity(getPackageManager()) == null) {
            toastMessage(getString(R.string.weibo_not_installed));
            return;
        }
        startActivity(intent);
        sharePopWin.dismiss();
    }
}
