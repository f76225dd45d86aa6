/*
 * Holds one outgoing request as a serializable value: target URL, body, headers, post entries,
 * event type and an optional id. The constructor copies the given arrays into growable lists that
 * addHeader and addPost extend. The getters return fresh arrays built from those lists.
 */
package com.lorsadex;

import com.ixletec.protostyle.logging.LoggingEvent;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Message implements Serializable {
    private static final long serialVersionUID = -4986830638937732991L;
    
    /**
     * Null means no id is assigned; the shorter constructor always leaves it null.
     */
    private Long id = null;
    private String url;
    private String body;
    private LoggingEvent.EventType eventType;
    private List<Header> headers;
    private List<PostData> postData;
    
    public Message(String url, String body, Header[] headers, PostData[] postData, LoggingEvent.EventType eventType) {
        this(null, url, body, headers, postData, eventType);
    }
    
    public Message(Long id, String url, String body, Header[] headers, PostData[] postData,
            LoggingEvent.EventType eventType) {
        if (id != null) {
            this.id = id;
        }
        this.url = url;
        this.body = body;
        this.eventType = eventType;
        
        // Copy into resizable lists so addHeader and addPost work
        if (headers != null) {
            this.headers = new ArrayList<Header>(Arrays.asList(headers));
        } else {
            this.headers = new ArrayList<Header>();
        }
        if (postData != null) {
            this.postData = new ArrayList<PostData>(Arrays.asList(postData));
        } else {
            this.postData = new ArrayList<PostData>();
        }
    }
    
    public Long getId() {
        return id;
    }
    
    public String getUrl() {
        return url;
    }
    
    /**
     * Returns null when the URL is not valid URI syntax, for example one containing a space.
     */
    public URI getURI() {
        URI result = null;
        try {
            result = new URI(url);
        } catch (URISyntaxException exception) {
        }
        return result;
    }
    
    /**
     * Null headers are ignored; duplicates are kept in insertion order.
     */
    public void addHeader(Header header) {
        if (header != null) {
            headers.add(header);
        }
    }
    
    public void addPost(PostData post) {
        if (post != null) {
            this.postData.add(post);
        }
    }
    
    public String getBody() {
        return body;
    }
    
    /**
     * Each call returns a new array, so changing it does not change this message's list.
     */
    public Header[] getHeaders() {
        return headers.toArray(new Header[headers.size()]);
    }
    
    public PostData[] getPostData() {
        return postData.toArray(new PostData[postData.size()]);
    }
    
    public LoggingEvent.EventType getEventType() {
        return eventType;
    }
    
}
