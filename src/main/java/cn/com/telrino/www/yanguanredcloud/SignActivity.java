/*
 * Shows sign records fetched from the server as a paged RecyclerView list, and opens the matching
 * locally stored article when a row is tapped. onCreate builds the list and, if a token exists,
 * requests page 1. Later pages come from the adapter's load-more listener, which is wired up in
 * onStart. loadMoreSign posts the page number and token and parses the reply on OkHttp's
 * background thread. It then hands every change to the list, loading and currentPage back to the
 * UI thread. The loading flag keeps at most one page request in flight.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.db.Article;
import cn.com.telrino.www.yanguanredcloud.db.Sign;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;
import cn.com.telrino.www.yanguanredcloud.util.NetUtil;
import cn.com.telrino.www.yanguanredcloud.util.ToastUtil;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

public class SignActivity extends AppCompatActivity{

    private static final String TAG = "SignActivity";

    TextView publicTitleView;

    private Button backButton;

    String token;

    private RecyclerView signListView;

    /**
     * True while a page request is in flight. loadMoreSign ignores calls while it is set, and
     * every outcome of a sent request clears it on the UI thread.
     */
    private Boolean loading = false;

    /**
     * Shared failure path for HTTP errors, a non-1 status and JSON errors. It clears loading and
     * tells the adapter this load round finished, so the footer can trigger another attempt
     * without advancing currentPage.
     */
    private Runnable loadFailed = new Runnable() {
        @Override
        public void run() {
            loading = false;
            mAdapter.loadMoreComplete();
        }
    };

    /**
     * Next page to request, starting at 1. It advances only after a page's rows were added, so a
     * failed page is asked for again on the next load.
     */
    private Integer currentPage = 1;

    /**
     * Backing list handed to the adapter; the item click handler reads the tapped Sign from it by
     * position.
     */
    private List<Sign> signListArray = new ArrayList<>();

    SignAdapter mAdapter;

    private ToastUtil toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        // Token read once and reused by every page request; it is also passed on to
        // ArticleActivity.
        token = HttpUtil.getToken(this, 2);

        publicTitleView = (TextView) findViewById(R.id.public_title);
        backButton = (Button) findViewById(R.id.back_button);

        publicTitleView.setText(R.string.tab_sign);

        signListView = (RecyclerView) findViewById(R.id.sign_list);
        mAdapter = new SignAdapter(R.layout.sign_item, signListArray);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        signListView.setLayoutManager(layoutManager);
        signListView.setAdapter(mAdapter);

        // Without a token the first page is not requested and only an error is logged, so the list
        // stays empty.
        if (TextUtils.isEmpty(token)) {
            LogUtil.e(TAG, "onCreate :" + getString(R.string.errcode_no_token));
        } else {
            loadMoreSign();
        }
    }

    /**
     * Binds each Sign to a row by setting its title and its already formatted sign time as text.
     */
    private class SignAdapter extends BaseQuickAdapter<Sign, BaseViewHolder> {

        private SignAdapter(@LayoutRes int layoutResId, @Nullable List<Sign> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Sign signItem) {
            holder.setText(R.id.sign_item_title, signItem.getTitle());
            holder.setText(R.id.sign_item_time, signItem.getSignTime());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These listeners are set in onStart, so they are set again each time the activity returns
        // to the foreground. The load-more listener drives every page after the first.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMoreSign();
            }
        }, signListView);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Sign sign = signListArray.get(position);

                // The article is looked up only in the local LitePal table, by a uniqueKey string
                // built from the Sign's article id. Rows whose article is not stored locally do
                // nothing when tapped.
                Article article = DataSupport.where("uniqueKey = ?", "" + sign.getArticleId()).findFirst(Article.class);

                if (article != null) {
                    Intent intent = new Intent(LitePalApplication.getContext(), ArticleActivity.class);
                    intent.putExtra("token", token);
                    intent.putExtra("article", article);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 加载更多签到的文章
     */
    private void loadMoreSign() {
        String url = "http://api.example/index.php?s=/Admin/Interface/get_sign_list";

        // Skips the call entirely when a request is already running, which stops a
        // scroll-triggered load from racing the initial one.
        if (!loading) {
            loading = true;

            // A non-negative NetUtil.checkNet result is treated as having a network.
            if (NetUtil.checkNet(LitePalApplication.getContext()) >= 0) {
                RequestBody requestBody = new FormBody.Builder()
                        .add("p", "" + currentPage)
                        .add("token", token)
                        .build();

                HttpUtil.sendOkHttpRequest(url, requestBody, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(loadFailed);
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseText = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(responseText);

                            int result = jsonObject.getInt("status");

                            // Only status 1 counts as success; any other status goes through
                            // loadFailed.
                            if (result == 1) {
                                JSONObject list = jsonObject.getJSONObject("list");
                                final int pages = list.getInt("pages");

                                JSONArray signJsonArray = list.getJSONArray("rows");
                                final List<Sign> addSignList = new ArrayList<Sign>();

                                for (int i = 0; i < signJsonArray.length(); i++) {
                                    JSONObject itemJson = signJsonArray.getJSONObject(i);

                                    Sign sign = new Sign();
                                    sign.setArticleId(itemJson.getInt("document_id"));
                                    sign.setTitle(itemJson.getString("title"));
                                    // sign_time arrives in seconds and is multiplied by 1000 to
                                    // give milliseconds for formatting, e.g. 1500000000 becomes
                                    // 1500000000000.
                                    sign.setSignTime(Utility.formatUnixToSimpleDate(itemJson.getLong("sign_time") * 1000));

                                    addSignList.add(sign);
                                }

                                // Rows are parsed here on the background thread, but the adapter
                                // and the paging fields are touched only inside this UI-thread
                                // Runnable.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading = false;
                                        // pages is the total page count from the server. loading
                                        // is cleared first so the next trigger can send a request.
                                        // With pages = 3, requests p=1 to 3 add rows and move
                                        // currentPage to 4. The next reply finds 4 > 3, drops its
                                        // rows and calls loadMoreEnd, so no further loads are
                                        // requested.
                                        if (currentPage > pages) {
                                            mAdapter.loadMoreEnd();
                                        } else {
                                            mAdapter.addData(addSignList);
                                            mAdapter.loadMoreComplete();
                                            currentPage++;
                                        }
                                    }
                                });
                            } else {
                                LogUtil.d(TAG, "loadMoreSign : 获取签到列表失败!");
                                runOnUiThread(loadFailed);
                            }
                        } catch (JSONException e) {
                            runOnUiThread(loadFailed);
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // no request was sent, so allow a later retry
                loading = false;
                toastMessage("没有网络连接");
            }
        }
    }

    /**
     * 给用户提示信息
     *
     * @param content 需要提示信息
     */
    private void toastMessage(String content) {
        if (toast != null) {
            toast.hide();
        }
        // Any toast still on screen is hidden first, so messages replace each other rather than
        // stack; a new ToastUtil is built for each message.
        toast = new ToastUtil(this, (ViewGroup) findViewById(R.id.toast_custom_small));
        toast.show(content, 2000);
    }
}
