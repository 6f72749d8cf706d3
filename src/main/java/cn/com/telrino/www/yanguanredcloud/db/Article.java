/*
 * Persistent record of one article. Extending DataSupport lets LitePal store it as a table row.
 * Being Serializable lets a whole instance travel as the "article" extra when a list row opens
 * ArticleActivity. Utility.handleArticle fills it from server JSON and finds existing rows by
 * uniqueKey.
 */
package cn.com.telrino.www.yanguanredcloud.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class Article extends DataSupport implements Serializable {
    /**
     * Server id as text; handleArticle looks rows up by it, so repeated loads update a row rather
     * than add another.
     */
    private String uniqueKey;
    private String title;
    private String content;
    /**
     * Seconds from the server's create_time; ArticleActivity shows the date of this value times
     * 1000, as its test checks.
     */
    private long createTime;

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
