package com.evrirex.musicplayernew.tinytunes.util.result;

import java.util.Map;

/**
 * The outcome of one provider search: success, an error message, and the data map ("songs" and,
 * on success, "total" pages).
 */
public class SearchResult {
    private boolean success;
    private String error;
    private Map data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }
}
