package com.evrirex.musicplayernew.tinytunes.data;

import java.util.Date;

/**
 * A chart feed: its RSS url and when its items were last stored (null when never).
 */
public class Feed {
    private int id;
    private String url;
    private Date lastUpdated;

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

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
