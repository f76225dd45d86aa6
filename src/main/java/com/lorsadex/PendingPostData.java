package com.lorsadex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds post data waiting to be sent, together with the ids of its messages.
 */
public class PendingPostData {
    private List<String> postData = new ArrayList<String>();
    /**
     * Duplicate ids collapse here, while postData keeps every entry, so the two counts can differ.
     */
    private Set<Integer> messageIds = new HashSet<>();

    public void addPostData(int messageId, String postJSON) {
        messageIds.add(messageId);
        postData.add(postJSON);
    }
    
    public String getPostJSON() {
        // List.toString joins the entries as a bracketed list: {"a":1} and {"b":2} give [{"a":1},
        // {"b":2}]. An empty list gives [].
        return postData.toString();
    }
    
    public Set<Integer> getMessageIds() {
        return messageIds;
    }
    
    public boolean isEmpty() {
        return postData.isEmpty();
    }
}
