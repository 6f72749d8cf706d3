/*
 * Shows articles in a RecyclerView, either fetched page by page through LoadArticleTask or, in
 * search mode, loaded from local results by searchArticles. newInstance stores the category id in
 * the arguments. onCreateView reads that id and the type-2 token, wires item clicks to
 * ArticleActivity and, unless the id is SEARCH, registers the load-more listener and loads the
 * first page. Each successful load appends to the adapter and advances currentPage. An
 * invalid-credential result clears the stored User and restarts at LoginActivity in a fresh task.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.telrino.www.yanguanredcloud.Task.LoadArticleTask;
import cn.com.telrino.www.yanguanredcloud.db.Article;
import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 文章列表：categoryId 为空时是首页列表，"-1" 时只显示本地搜索结果，其他为该栏目的文章
 */
public class ArticleListFragment extends Fragment {
    private static final String ARG_CATEGORY_ID = "categoryId";
    public static final String SEARCH = "-1";
    private String categoryId;
    private String token;
    /**
     * Always the next page to request. It increases only after a status-1 result, so an ended or
     * failed load leaves it unchanged.
     */
    private int currentPage = 1;
    private ArticleAdapter mAdapter;

    public static ArticleListFragment newInstance(String categoryId) {
        ArticleListFragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView articleListView = (RecyclerView) inflater.inflate(R.layout.fragment_article_list, container, false);
        categoryId = getArguments().getString(ARG_CATEGORY_ID);
        token = HttpUtil.getToken(getContext(), 2);

        mAdapter = new ArticleAdapter(R.layout.article_item, new ArrayList<Article>());
        articleListView.setLayoutManager(new LinearLayoutManager(getContext()));
        articleListView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent(getContext(), ArticleActivity.class);
                intent.putExtra("token", token);
                intent.putExtra("article", mAdapter.getData().get(position));
                startActivity(intent);
            }
        });

        // In search mode nothing is fetched and load-more is never enabled; the list stays empty
        // until searchArticles fills it.
        if (!SEARCH.equals(categoryId)) {
            mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    loadArticles();
                }
            }, articleListView);
            loadArticles();
        }
        return articleListView;
    }

    private void loadArticles() {
        // Example: the first call has currentPage 1, so loadType is 1; after one successful page
        // currentPage is 2, and later calls pass 2. itemType is 2 for the home list (empty
        // categoryId) and 1 for a category.
        int loadType = currentPage == 1 ? 1 : 2;
        int itemType = TextUtils.isEmpty(categoryId) ? 2 : 1;
        new LoadArticleTask(categoryId, currentPage, loadType, itemType) {
            @Override
            protected void callback(Integer status, List<Article> articleList) {
                // The task can finish after the fragment has been detached. Without this check,
                // getContext() and startActivity below would run on a fragment with no host.
                if (!isAdded()) {
                    return;
                }
                if (status == 1) {
                    mAdapter.addData(articleList);
                    mAdapter.loadMoreComplete();
                    currentPage++;
                } else if (status == 0) {
                    // Status 0 is handled as the end of the list; loadMoreEnd stops the adapter
                    // from asking for more.
                    mAdapter.loadMoreEnd();
                } else if (status == -1) {
                    // 登录凭证失效，重新登录
                    DataSupport.deleteAll(User.class);
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Any other status only resets the load-more state, so the next scroll to the
                    // bottom requests the same page again.
                    mAdapter.loadMoreComplete();
                }
            }
        }.execute(token);
    }

    /**
     * 在本地保存的文章中查找标题含有关键字的文章
     */
    public void searchArticles(String keyword) {
        // Replaces the whole list with matching rows from the local table. The keyword is wrapped
        // in % wildcards, so an empty keyword matches every stored title.
        mAdapter.setNewData(DataSupport.where("title like ?", "%" + keyword + "%").find(Article.class));
    }

    private class ArticleAdapter extends BaseQuickAdapter<Article, BaseViewHolder> {

        private ArticleAdapter(@LayoutRes int layoutResId, @Nullable List<Article> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Article article) {
            holder.setText(R.id.article_item_title, article.getTitle());
            holder.setText(R.id.article_item_date, Utility.formatUnixToSimpleDate(article.getCreateTime() * 1000));
        }
    }
}
