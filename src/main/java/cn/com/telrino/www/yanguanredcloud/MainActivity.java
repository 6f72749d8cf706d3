/*
 * Home screen that holds the article list and opens SearchActivity or PersonalActivity from its
 * two buttons.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.mine_button).setOnClickListener(this);
        // The home list is created with an empty category id, and only on a fresh start. After
        // recreation, the fragment manager restores the existing fragment, so this check prevents
        // a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.article_list_container, ArticleListFragment.newInstance(""))
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.mine_button:
                startActivity(new Intent(this, PersonalActivity.class));
                break;
            default:
                break;
        }
    }
}
