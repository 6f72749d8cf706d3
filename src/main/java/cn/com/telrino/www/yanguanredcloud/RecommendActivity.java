/*
 * Shows the user's recommendations as a paged list fetched from the server ten at a time, with
 * pull-to-refresh and load-more. Each row can be opened for editing, published or deleted.
 * refreshRecommend reloads page 1 on every resume and pull; loadMoreRecommend appends the next
 * page when the adapter asks. Both share currentPage. Replies are parsed on the callback thread
 * and every adapter or view change is posted to the UI thread. Publish and delete share one task
 * field, so only one save runs at a time.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.Task.SaveRecommendTask;
import cn.com.telrino.www.yanguanredcloud.db.Recommend;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;
import cn.com.telrino.www.yanguanredcloud.util.NetUtil;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePalApplication;

/**
 * Describe: 推荐列表界面
 */

public class RecommendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RecommendActivity";
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recommendListView;
    /**
     * Guards loadMoreRecommend against overlapping requests. It is set before sending and cleared
     * when the reply or failure is handled, or at once when there is no network.
     */
    private Boolean loading = false;
    /**
     * Number of the next page to request. Refresh resets it to 1 and leaves it at 2 on success,
     * and each non-empty load-more adds one, so after a refresh and two loads it is 4.
     */
    private Integer currentPage = 1;
    /**
     * True only for a refresh started by the pull gesture, so the success toast is not shown for
     * the automatic refresh in onResume.
     */
    private Boolean isManual = false;

    RecommendAdapter mAdapter;
    String token;
    /**
     * Non-null while a publish or remove request is running; both actions are ignored while it is
     * set, and its callback clears it.
     */
    private SaveRecommendTask saveRecommendTask;
    TextView publicTitleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        // An empty token is only logged; the screen still loads and every request sends the token
        // as it is.
        token = HttpUtil.getToken(this, 2);
        if (TextUtils.isEmpty(token)) {
            LogUtil.e(TAG, "onCreate :" + getString(R.string.errcode_no_token));
        }
        publicTitleView = findViewById(R.id.public_title);
        publicTitleView.setText(R.string.recommend);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        recommendListView = findViewById(R.id.recommend_list);
        // The adapter starts empty; the first rows arrive from the refresh in onResume.
        mAdapter = new RecommendAdapter(R.layout
                .recommend_item, new ArrayList<Recommend>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recommendListView.setLayoutManager(layoutManager);
        recommendListView.setAdapter(mAdapter);
    }

    /**
     * Every return to this screen, including first open and coming back from AddRecommendActivity,
     * reloads page 1 and replaces the adapter data, so edits made elsewhere show up.
     */
    @Override
    protected void onResume() {
        // 每次切回页面时，都刷新推荐列表
        refreshRecommend();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is bound with recommendListView, the list whose scrolling triggers
        // loadMoreRecommend.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMoreRecommend();
            }
        }, recommendListView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before refreshing so that only this gesture-driven refresh shows the success
                // toast.
                isManual = true;
                refreshRecommend();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only back_button and add_button are acted on. Add opens AddRecommendActivity without the
        // recommend extra, unlike editRecommend.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.add_button:
                Intent intent = new Intent(RecommendActivity.this, AddRecommendActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 加载更多的推荐资讯
     */
    private void loadMoreRecommend() {
        String url = "http://api.example/index.php?s=/Admin/Interface/get_recommend_list";
        // While a page is in flight, further triggers return at once, which keeps the same page
        // from being fetched and appended twice.
        if (!loading) {
            loading = true;
            //判断网络状态
            if (NetUtil.checkNet(LitePalApplication.getContext()) >= 0) {
                // p is the page number, s is the page size of 10, and token identifies the user.
                RequestBody requestBody = new FormBody.Builder()
                        .add("p", "" + currentPage)
                        .add("token", token)
                        .add("s", "10")
                        .build();
                //发送OkHttp的Post请求
                HttpUtil.sendOkHttpRequest(
                        url,
                        requestBody,
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Clearing loading and completing load-more lets the adapter
                                // trigger another attempt. Both steps run on the UI thread because
                                // they touch adapter state.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading = false;
                                        mAdapter.loadMoreComplete();
                                    }
                                });
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read once; the same text becomes the IOException
                                // message when status is not 1.
                                final String responseText = response.body().string();
                                try {
                                    final JSONObject jsonObject = new JSONObject(responseText);
                                    // Only status 1 is success. Any other status, like a JSON
                                    // parse error, is routed to onFailure, so the same reset
                                    // applies.
                                    if (jsonObject.getInt("status") == 1) {
                                        JSONObject list = jsonObject.getJSONObject("list");
                                        final int pages = list.getInt("pages");

                                        // 新建一个List存储获取到的推荐
                                        final List<Recommend> addRecommendList = new ArrayList<>();

                                        // 按顺序保存推荐到该list中
                                        if (!list.isNull("rows")) {
                                            JSONArray recommendJsonArray = list.getJSONArray("rows");
                                            for (int i = 0; i < recommendJsonArray.length(); i++) {
                                                JSONObject itemJson = recommendJsonArray.getJSONObject(i);
                                                Recommend recommend = new Recommend();
                                                recommend.setId(itemJson.getString("id"));
                                                recommend.setTitle(itemJson.getString("title"));
                                                // create_time is multiplied by 1000 before
                                                // formatting, e.g. 1500000000 becomes 1500000000000.
                                                recommend.setCreateTime(Utility.formatUnixToDate(itemJson.getLong("create_time") * 1000));
                                                recommend.setStatus(itemJson.getInt("status"));
                                                addRecommendList.add(recommend);
                                            }
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loading = false;

                                                // Rows are appended only while currentPage is within
                                                // pages and the reply is non-empty; otherwise
                                                // loadMoreEnd stops further triggers. With pages=3
                                                // and currentPage=3, five rows are appended and
                                                // currentPage becomes 4. The next reply then fails
                                                // the check and ends loading.
                                                if (currentPage <= pages && addRecommendList.size() != 0) {
                                                    mAdapter.addData(addRecommendList);
                                                    mAdapter.loadMoreComplete();
                                                    currentPage++;
                                                } else {
                                                    mAdapter.loadMoreEnd();
                                                }
                                            }
                                        });
                                    } else {
                                        LogUtil.d(TAG, "loadMoreRecommend : 获取推荐列表失败!");
                                        onFailure(call, new IOException(responseText));
                                    }
                                } catch (JSONException e) {
                                    onFailure(call, new IOException(e));
                                }
                            }
                        });
            } else {
                loading = false;
                toastMessage(getString(R.string.no_network));
            }
        }
    }

    /**
     * 刷新推荐 (一次获取10个)
     */
    private void refreshRecommend() {
        // Reset before anything else, so even when there is no network the next load-more asks for
        // page 1.
        currentPage = 1;
        final String url = "http://api.example/index.php?s=/Admin/Interface/get_recommend_list";

        // The spinner shows for both the onResume refresh and the pull refresh.
        swipeRefreshLayout.setRefreshing(true);

        if (NetUtil.checkNet(LitePalApplication.getContext()) >= 0) {
            RequestBody requestBody = new FormBody.Builder()
                    .add("p", "" + currentPage)
                    .add("token", token)
                    .add("s", "10")
                    .build();
            //发送OkHttp的Post请求
            HttpUtil.sendOkHttpRequest(
                    url,
                    requestBody,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed refresh only stops the spinner; the rows already shown are
                            // kept.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String responseText = response.body().string();
                            try {
                                final JSONObject jsonObject = new JSONObject(responseText);
                                if (jsonObject.getInt("status") == 1) {
                                    JSONObject list = jsonObject.getJSONObject("list");
                                    list.getInt("pages");

                                    // 新建一个List存储获取到的推荐
                                    final List<Recommend> addRecommendList = new ArrayList<>();

                                    // 按顺序保存推荐到该list中
                                    if (!list.isNull("rows")) {
                                        JSONArray recommendJsonArray = list.getJSONArray("rows");
                                        for (int i = 0; i < recommendJsonArray.length(); i++) {
                                            JSONObject itemJson = recommendJsonArray.getJSONObject(i);
                                            Recommend recommend = new Recommend();
                                            recommend.setId(itemJson.getString("id"));
                                            recommend.setTitle(itemJson.getString("title"));
                                            recommend.setCreateTime(Utility.formatUnixToDate(itemJson.getLong("create_time") * 1000));
                                            recommend.setStatus(itemJson.getInt("status"));
                                            addRecommendList.add(recommend);
                                        }
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 关闭刷新动画
                                            swipeRefreshLayout.setRefreshing(false);
                                            // 设置新数据
                                            mAdapter.setNewData(addRecommendList);
                                            // 结束本次加载
                                            mAdapter.loadMoreComplete();
                                            // Page 1 is now shown, so the next load-more asks for
                                            // page 2.
                                            currentPage++;
                                            if (isManual) {
                                                toastMessage("刷新成功");
                                                isManual = false;
                                            }
                                        }
                                    });
                                } else {
                                    LogUtil.d(TAG, "refreshRecommend : 获取推荐列表失败!");
                                    onFailure(call, new IOException(responseText));
                                }
                            } catch (JSONException e) {
                                onFailure(call, new IOException(e));
                            }
                        }
                    });
        } else {
            // The spinner is turned off here because no callback will run to stop it.
            toastMessage(getString(R.string.no_network));
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Binds each Recommend to a recommend_item row and sends row actions back to the activity's
     * edit, publish and remove methods.
     */
    private class RecommendAdapter extends BaseQuickAdapter<Recommend, BaseViewHolder> {

        private RecommendAdapter(@LayoutRes int layoutResId, @Nullable List<Recommend> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, final Recommend recommend) {
            // 设置各项内容
            holder.setText(R.id.recommend_title, recommend.getTitle());
            holder.setText(R.id.recommend_create_time, recommend.getCreateTime());

            // 设置点击详情事件
            holder.getView(R.id.content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editRecommend(recommend);
                }
            });
            // 发布点击事件
            holder.getView(R.id.recommend_publish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    publishRecommend(recommend);
                }
            });
            // 修改点击事件
            holder.getView(R.id.recommend_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editRecommend(recommend);
                }
            });
            // 删除点击事件
            holder.getView(R.id.recommend_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation names the item's title; removeRecommend runs only from the
                    // positive button.
                    String confirmContent = "确定删除《" + recommend.getTitle() +
                            "》?该操作无法逆转。";
                    new MaterialDialog.Builder(RecommendActivity.this)
                            .content(confirmContent)
                            .positiveText(R.string.confirm)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    removeRecommend(recommend);
                                }
                            })
                            .negativeText(R.string.cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .contentColorRes(R.color.gray)
                            .positiveColorRes(R.color.darkRed)
                            .negativeColorRes(R.color.blue)
                            .show();
                }
            });
            // Status 2 shows the accept badge and locks the row. setClickable(false) must come
            // after the setOnClickListener calls above, because setting a listener makes a view
            // clickable again.
            if (recommend.getStatus() == 2){
                holder.getView(R.id.recommend_accept).setVisibility(View.VISIBLE);
                holder.getView(R.id.recommend_edit).setClickable(false);
                holder.getView(R.id.recommend_publish).setClickable(false);
                holder.getView(R.id.recommend_remove).setClickable(false);
                holder.getView(R.id.content).setClickable(false);
            }else {
                // Everything is unlocked here because a recycled row may still carry the lock from
                // a status-2 item.
                holder.getView(R.id.recommend_accept).setVisibility(View.INVISIBLE);
                holder.getView(R.id.recommend_edit).setClickable(true);
                holder.getView(R.id.recommend_publish).setClickable(true);
                holder.getView(R.id.recommend_remove).setClickable(true);
                holder.getView(R.id.content).setClickable(true);
            }
            // The stay badge for status 1 is separate from the lock, so status-1 rows stay
            // editable. Statuses other than 1 and 2 show neither badge.
            if (recommend.getStatus() == 1) {
                holder.getView(R.id.recommend_stay).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.recommend_stay).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 修改推荐
     */
    private void editRecommend(Recommend recommend) {
        Intent intent = new Intent(this, AddRecommendActivity.class);
        // putExtra compiles with a Recommend only because it is Serializable or Parcelable;
        // AddRecommendActivity reads it back under the "recommend" key.
        intent.putExtra("recommend", recommend);
        startActivity(intent);
    }

    /**
     * 发布推荐
     */
    private void publishRecommend(final Recommend recommend) {
        // This check compares with NO_NETWORK, while the list methods test checkNet(...) >= 0.
        if (NetUtil.checkNet(this) == NetUtil.NO_NETWORK) {
            toastMessage(getString(R.string.no_network));
            return;
        }
        // A tap while another publish or remove is running is ignored without a message.
        if (saveRecommendTask == null) {
            String id = recommend.getId();
            String sTitle = "";
            String sContent = "";
            String sStatus = "1";
            // Publishing sends the row's id with empty title and content and status "1".
            saveRecommendTask = new SaveRecommendTask(id, sTitle, sContent, sStatus) {
                @Override
                protected void callback(Boolean success) {
                    if (success) {
                        toastMessage(getString(R.string.publish_success));
                        // The status is updated locally instead of refetching. The row goes to 1,
                        // and the rebind from notifyItemChanged shows the stay badge.
                        recommend.setStatus(Integer.valueOf(sStatus));
                        // 查找到该条推荐在list中的位置
                        int position = mAdapter.getData().indexOf(recommend);
                        // 更新RecyclerView中的数据
                        mAdapter.getData().set(position, recommend);
                        // 更新子项
                        mAdapter.notifyItemChanged(position);

                        // 重置滑动菜单位置
                        EasySwipeMenuLayout easySwipeMenuLayout = (EasySwipeMenuLayout) mAdapter.getViewByPosition(position, R.id.recommend_item);
                        // The row view can be null, so the swipe menu is closed only when a view
                        // is returned.
                        if (easySwipeMenuLayout != null) {
                            easySwipeMenuLayout.resetStatus();
                        }
                    } else {
                        toastMessage(getString(R.string.publish_failed));
                    }
                    // Cleared on both success and failure so the next publish or remove can start.
                    saveRecommendTask = null;
                }
            };
            // The token is passed as the task argument instead of through the constructor.
            saveRecommendTask.execute(token);
        }
    }

    /**
     * 删除推荐
     */
    private void removeRecommend(final Recommend recommend) {
        if (NetUtil.checkNet(this) == NetUtil.NO_NETWORK) {
            toastMessage(getString(R.string.no_network));
            return;
        }
        if (saveRecommendTask == null) {
            String id = recommend.getId();
            // The single-argument constructor is the one used for deletion.
            saveRecommendTask = new SaveRecommendTask(id) {
                @Override
                protected void callback(Boolean success) {
                    if (success) {
                        toastMessage(getString(R.string.remove_success));
                        // 查找到该条推荐在list中的位置
                        int position = mAdapter.getData().indexOf(recommend);
                        // 更新Adapter中的数据
                        if (position >= 0) mAdapter.remove(position);
                    } else {
                        toastMessage(getString(R.string.remove_failed));
                    }
                    // Cleared on both outcomes so later actions are not blocked.
                    saveRecommendTask = null;
                }
            };
            saveRecommendTask.execute(token);
        }
    }
}
