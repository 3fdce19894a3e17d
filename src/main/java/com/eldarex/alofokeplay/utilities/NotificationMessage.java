package com.eldarex.alofokeplay.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * The data map of a received push message, as handed to NotificationHandler.
 */
public class NotificationMessage {
    private Map<String, String> data = new HashMap<>();

    public void setData(Map<String, String> data) {
        // A null map reads back as empty.
        this.data = data != null ? data : new HashMap<String, String>();
    }

    public Map<String, String> getData() {
        return data;
    }
}
