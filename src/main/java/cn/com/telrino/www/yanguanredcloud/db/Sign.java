/*
 * One sign-in record as received, neither stored by LitePal nor Serializable. articleId is an int
 * while Article.uniqueKey is text, so linking a sign-in to its stored article needs a conversion
 * between the two.
 */
package cn.com.telrino.www.yanguanredcloud.db;

public class Sign {
    private int articleId;
    private String title;
    private String signTime;

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSignTime() {
        return signTime;
    }

    public void setSignTime(String signTime) {
        this.signTime = signTime;
    }
}
