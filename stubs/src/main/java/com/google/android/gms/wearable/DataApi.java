// Stand-in for the Wearable data layer (not served as a jar; no watch is paired here). The data
// items are kept in this process, so what one screen puts (the phone player) another reads and
// hears about (the watch screen). Listeners are called on the main thread.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult implements Result {

        private final DataItem dataItem;

        DataItemResult(DataItem dataItem) {
            this.dataItem = dataItem;
        }

        public DataItem getDataItem() {
            return dataItem;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    public static class GetFdForAssetResult implements Result {

        private final byte[] data;

        GetFdForAssetResult(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return data == null ? null : new ByteArrayInputStream(data);
        }

        @Override
        public Status getStatus() {
            return data == null ? new Status(4005, "Asset unavailable") : Status.SUCCESS;
        }
    }

    private final Map<String, DataItem> items = new LinkedHashMap<String, DataItem>();
    private final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DataApi() {
    }

    /**
     * The client argument is ignored. The real data layer returns a PendingResult for the
     * registration, but this adds the listener at once and returns nothing. Adding the same
     * listener twice keeps one entry.
     */
    public void addListener(GoogleApiClient client, DataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = new DataItem(request.getPath(), request.getDataMap());
        synchronized (items) {
            items.put(request.getPath(), item);
        }
        // Listeners hear of every put, even one that repeats the stored data, whereas the real
        // data layer reports only actual changes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : listeners) {
                    listener.onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            }
        });
        return new PendingResult<DataItemResult>(new DataItemResult(item));
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        synchronized (items) {
            return new PendingResult<DataItemBuffer>(new DataItemBuffer(new ArrayList<DataItem>(items.values())));
        }
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(asset.getData()));
    }
}
