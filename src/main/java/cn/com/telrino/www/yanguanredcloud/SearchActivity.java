/*
 * Shows a search box with a list of past searches and a hidden article-list fragment for results.
 * The history lives in one ArrayList. It is both the adapter's data and the source written back to
 * default shared preferences as a JSON array string under historyRecords. So every change edits
 * the list, saves it and calls notifyDataSetChanged. Submitting from the keyboard or tapping a
 * history item calls finishSearch, which hands the keyword to the fragment and swaps the history
 * container for the results container.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.util.LogUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends AppCompatActivity {
    TextView cancelView;
    EditText searchInputView;
    RecyclerView historyRecordsView;
    SearchAdapter mAdapter;
    ArrayList<String> historyRecordsArray;
    LinearLayout clearHistoryRecordView;
    LinearLayout searchResultContainer;
    LinearLayout historyContainer;
    ArticleListFragment articleListFragment;
    FragmentManager fm;
    private static final String TAG = "SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        cancelView = (TextView) findViewById(R.id.cancel_button);
        searchInputView = (EditText) findViewById(R.id.search_value);
        historyRecordsView = (RecyclerView) findViewById(R.id.history_records);
        searchResultContainer = (LinearLayout) findViewById(R.id.search_result_container);
        historyContainer = (LinearLayout) findViewById(R.id.history_container);
        clearHistoryRecordView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.clear_history_record, (ViewGroup) historyRecordsView.getParent(), false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means no history; it is also what clearing writes.
        String historyRecords = sharedPreferences.getString("historyRecords", "");
        LogUtil.d(TAG, "historyRecords :" + historyRecords);
        historyRecordsArray = new ArrayList<>();
        if (!TextUtils.isEmpty(historyRecords)) {
            try {
                // Each element becomes a string through String.valueOf, so non-string entries
                // still load. Unparsable JSON resets the saved value to empty and starts with an
                // empty list.
                JSONArray jsonArray = new JSONArray(historyRecords);
                for (int i = 0; i < jsonArray.length(); i++) {
                    historyRecordsArray.add(String.valueOf(jsonArray.get(i)));
                }
            } catch (JSONException e) {
                sharedPreferences.edit().putString("historyRecords", "").apply();
                e.printStackTrace();
            }
        }
        mAdapter = new SearchAdapter(R.layout.history_item, historyRecordsArray);
        // The clear-history row is a footer, so it stays below the items and is not part of the
        // list data.
        mAdapter.addFooterView(clearHistoryRecordView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        historyRecordsView.setLayoutManager(layoutManager);
        historyRecordsView.setAdapter(mAdapter);

        fm = getSupportFragmentManager();
        // Reuses a fragment already restored into the container after recreation; otherwise it
        // adds a new SEARCH fragment, hidden until the first search.
        articleListFragment = (ArticleListFragment) fm.findFragmentById(R.id.search_result_container);
        if (articleListFragment == null) {
            articleListFragment = ArticleListFragment.newInstance(ArticleListFragment.SEARCH);
            fm.beginTransaction().add(R.id.search_result_container, articleListFragment).hide(articleListFragment).commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are set in onStart, so they are reassigned each time the activity comes back
        // to the foreground.
        searchInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key on hardware keyboards, which reports no IME
                // action.
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_NULL) {
                    String searchValue = searchInputView.getText().toString();
                    if (!TextUtils.isEmpty(searchValue)) {
                        // Only new, non-empty keywords are appended at the end and saved; a
                        // repeated keyword keeps its original position. An empty keyword still
                        // reaches finishSearch.
                        if (!historyRecordsArray.contains(searchValue)) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).edit();
                            historyRecordsArray.add(searchValue);
                            LogUtil.d(TAG, "historyRecordsArray :" + historyRecordsArray.toString());
                            editor.putString("historyRecords", new JSONArray(historyRecordsArray).toString());
                            editor.apply();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    finishSearch(searchValue);
                    return true;
                }
                return false;
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearHistoryRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the list in place rather than replacing it, because the adapter holds
                // this same instance.
                historyRecordsArray.clear();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).edit();
                editor.putString("historyRecords", "");
                editor.apply();
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    private void finishSearch(String keyword) {
        // The add transaction from onCreate is committed asynchronously, so the keyword is passed
        // only once the fragment is attached.
        if (articleListFragment.isAdded()) {
            articleListFragment.searchArticles(keyword);
        }
        fm.beginTransaction().show(articleListFragment).commit();
        historyContainer.setVisibility(View.GONE);
        searchResultContainer.setVisibility(View.VISIBLE);
    }

    private class SearchAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        private SearchAdapter(@LayoutRes int layoutResId, @Nullable ArrayList<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final String search) {
            TextView historyRecord = helper.getView(R.id.history_record);
            historyRecord.setText(search);
            helper.getView(R.id.history_record).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a history entry fills the box and searches without adding it again,
                    // since it is already in the list.
                    searchInputView.setText(search);
                    finishSearch(search);
                }
            });
            helper.getView(R.id.history_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first entry equal to this text; the search path never adds
                    // duplicates, so this is the only one.
                    historyRecordsArray.remove(search);
                    PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).edit()
                            .putString("historyRecords", new JSONArray(historyRecordsArray).toString()).apply();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
