// Stand-in for the Wearable data layer's DataItemBuffer (not served as a jar): the stored data
// items, in the order they were first put.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class DataItemBuffer implements Result {

    private List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = new ArrayList<DataItem>(items);
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int index) {
        return items.get(index);
    }

    public void release() {
        items = new ArrayList<DataItem>();
    }

    @Override
    public Status getStatus() {
        return Status.SUCCESS;
    }
}
