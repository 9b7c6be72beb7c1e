/*
 * Plain holder for one whitelist row (id, url pattern, type), filled and read by WhiteListDao. It
 * has no checks, so any field may be left at its default.
 */
package jp.valvatro.entity;

/**
 * One row of the whitelist table: a URL pattern and the type that says how a matching URL opens.
 */
public class WhiteListEntity {

    private int id;
    private String url;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
