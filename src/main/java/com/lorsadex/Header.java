/*
 * Holds one header key and value, fixed at construction and read through getters; Serializable so
 * it can be written out with its message.
 */
package com.lorsadex;

import java.io.Serializable;

/**
 * An HTTP header of a queued message.
 */
public class Header implements Serializable {
    private static final long serialVersionUID = 3371520339125734170L;
    
    private String key;
    private String value;
    
    public Header(String key, String value) {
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
