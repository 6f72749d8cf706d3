/*
 * Plain holder for one suggestion entry. It is Serializable, so it can pass through Intent extras,
 * but it does not extend DataSupport, so LitePal never stores it. createTime stays as the server's
 * text and is not parsed.
 */
package cn.com.telrino.www.yanguanredcloud.db;

import java.io.Serializable;

public class Recommend implements Serializable {
    private String id;
    private String title;
    private String createTime;
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
