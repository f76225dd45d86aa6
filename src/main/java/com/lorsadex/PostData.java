/*
 * Holds one key and value posted with a message, fixed at construction and read through getters;
 * Serializable so it can be written out with its message.
 */
package com.lorsadex;

import java.io.Serializable;

/**
 * A named value posted with a queued message.
 */
public class PostData implements Serializable {
    private static final long serialVersionUID = -6118372468023515409L;
    
    private String key;
    private String value;
    
    public PostData(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return value;
    }
}
