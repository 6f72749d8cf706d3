/*
 * Theme book stored locally by LitePal through DataSupport. Unlike Article it is not Serializable,
 * so it cannot go into an Intent extra as a whole object. The book screen adds, marks read and
 * deletes these rows together with the server's copy.
 */
package cn.com.telrino.www.yanguanredcloud.db;

import org.litepal.crud.DataSupport;

public class Book extends DataSupport {
    /**
     * Key assigned by the server when a book is added; its test expects the text "1000" after one
     * add.
     */
    private String uniqueKey;
    private String name;
    private String description;
    /**
     * Read flag held as an int; marking a book read sets the server's read field to 1 and the row
     * shows 已读.
     */
    private int hasRead;

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHasRead() {
        return hasRead;
    }

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }
}
