/*
 * Lists the user's books from the local LitePal table and lets the user add a book, mark one as
 * read by tapping it, or delete one. Every change goes to the server first through SaveBookTask.
 * Only when the task reports success does the callback apply the same change to the local table
 * and the adapter, so a change the server rejects never reaches the list.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telrino.www.yanguanredcloud.Task.SaveBookTask;
import cn.com.telrino.www.yanguanredcloud.db.Book;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

// 我的主题书籍
public class BookActivity extends BaseActivity {
    EditText nameText;
    EditText descriptionText;
    BookAdapter mAdapter;
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        token = HttpUtil.getToken(this, 2);
        ((TextView) findViewById(R.id.public_title)).setText(R.string.my_book);
        nameText = (EditText) findViewById(R.id.book_name_input);
        descriptionText = (EditText) findViewById(R.id.book_description_input);

        RecyclerView bookListView = (RecyclerView) findViewById(R.id.book_list);
        // The adapter starts with all stored Book rows. Later adds, removals and updates go
        // through this same list.
        mAdapter = new BookAdapter(R.layout.book_item, DataSupport.findAll(Book.class));
        bookListView.setLayoutManager(new LinearLayoutManager(this));
        bookListView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping a row always sends STATUS_READ, even for a book already marked as read.
                saveBook(mAdapter.getData().get(position), SaveBookTask.STATUS_READ);
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.book_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name must be non-empty; the description may be empty.
                if (TextUtils.isEmpty(nameText.getText().toString().trim())) {
                    toastMessage(getString(R.string.content_can_not_be_null));
                    return;
                }
                Book book = new Book();
                book.setName(nameText.getText().toString().trim());
                book.setDescription(descriptionText.getText().toString().trim());
                saveBook(book, SaveBookTask.STATUS_ADD);
            }
        });
    }

    /**
     * action picks the callback branch: STATUS_ADD, STATUS_DELETE, or any other value treated as a
     * read mark. book is the same object the adapter holds, so indexOf below can find it.
     */
    private void saveBook(final Book book, final int action) {
        new SaveBookTask(book, action) {
            @Override
            protected void callback(Boolean result) {
                if (!result) {
                    toastMessage(getString(R.string.save_failed));
                    return;
                }
                // Looked up before any change, while the book is still in the list. For STATUS_ADD
                // the book is not in the list yet, and the value goes unused.
                int position = mAdapter.getData().indexOf(book);
                if (action == STATUS_ADD) {
                    book.save();
                    // Appended only after book.save(), so the new row is also in the local table.
                    // The inputs are cleared only on this successful path.
                    mAdapter.addData(Collections.singletonList(book));
                    nameText.setText("");
                    descriptionText.setText("");
                } else if (action == STATUS_DELETE) {
                    book.delete();
                    mAdapter.remove(position);
                } else {
                    // Example: a book with hasRead 0 is tapped and the server accepts. hasRead
                    // becomes 1, and convert redraws the row with R.string.book_read.
                    book.setHasRead(1);
                    book.save();
                    mAdapter.notifyItemChanged(position);
                }
            }
        }.execute(token);
    }

    private class BookAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {

        private BookAdapter(@LayoutRes int layoutResId, @Nullable List<Book> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, final Book book) {
            holder.setText(R.id.book_name, book.getName());
            holder.setText(R.id.book_description, book.getDescription());
            holder.setText(R.id.book_read, getString(book.getHasRead() == 1 ? R.string.book_read : R.string.book_unread));
            // The listener is set on every bind, replacing the one from the row's previous book. A
            // recycled view therefore always deletes the book it currently shows.
            holder.getView(R.id.book_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBook(book, SaveBookTask.STATUS_DELETE);
                }
            });
        }
    }
}
