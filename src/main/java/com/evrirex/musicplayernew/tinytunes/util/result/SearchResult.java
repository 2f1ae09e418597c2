package com.evrirex.musicplayernew.tinytunes.util.result;

import java.util.Map;

/**
 * The outcome of one provider search: success and the data map ("songs" and, on success, "total"
 * pages). The error message a provider sets is not kept, as nothing reads it.
 */
public class SearchResult {
    private boolean success;
    private Map data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setError(String error) {
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }
}
