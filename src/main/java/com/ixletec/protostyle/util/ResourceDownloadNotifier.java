/*
 * Counts, per download type and item id, how many adds are still unmatched by removes, and tells
 * listeners when an id first appears in its type or finally leaves it. Adds and removes lock the
 * item map and update the inner id-to-count map. Only on those two transitions do they call each
 * listener with the number of distinct ids now held for that type. Null types are treated as
 * UNKNOWN and null ids are ignored. Listener callbacks run on the caller's thread while the item
 * map lock is still held.
 */
package com.ixletec.protostyle.util;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of how many times an item was initiated for download during the
 * lifetime of the application.
 */
public class ResourceDownloadNotifier {

    public static enum DownloadType {
        IMAGE, // images from somewhere
        MEDIA, // other types of media (audio, video, etc.)
        DATA, // other types of data (XML, JSON)

        UNKNOWN // used when no type is given
    }

    /**
     * The outer key is the type and the inner map goes from item id to outstanding add count.
     * Listeners and the count getters report an inner map's size, not the sum of its counts. Inner
     * maps stay in place once created, even when emptied.
     */
    private Map<DownloadType, Map<String, Integer>> downloadItems;
    /**
     * Being a set, registering the same listener twice stores it once; it is guarded by its own
     * lock, apart from the item map.
     */
    private Set<DownloadListener> listeners;

    public ResourceDownloadNotifier() {
        this.downloadItems = new HashMap<DownloadType, Map<String, Integer>>();
        this.listeners = new HashSet<DownloadListener>();
    }

    public void addDownloadItem(String itemId, DownloadType itemType) {

        if (itemId != null) {
            if (itemType == null) {
                itemType = DownloadType.UNKNOWN;
            }
            Map<String, Integer> subMap = null;

            // The per-type map is created and changed while holding the lock, so only one map is
            // ever stored per type and no add is lost.
            synchronized (this.downloadItems) {
                subMap = this.downloadItems.get(itemType);
                if (subMap == null) {
                    subMap = new HashMap<String, Integer>();
                    this.downloadItems.put(itemType, subMap);
                }

                // Example for type IMAGE: adding a gives a=1 and notifies with 1, adding a again
                // gives a=2 with no notice, and adding b notifies with 2.
                Integer count = subMap.get(itemId);
                if (count == null) {
                    subMap.put(itemId, 1);
                    notifyAdd(itemId, itemType, subMap.size());
                }
                else {
                    count += 1;
                    subMap.put(itemId, count);
                }
            }
        }
    }

    /**
     * Undoes one add. Ids that were never added, or are already gone, are ignored, and listeners
     * hear only when a count drops from 1 and the id leaves the map.
     */
    public void removeDownloadItem(String itemId, DownloadType itemType) {

        if (itemId != null) {
            if (itemType == null) {
                itemType = DownloadType.UNKNOWN;
            }
            synchronized (this.downloadItems) {
                Map<String, Integer> subMap = this.downloadItems.get(itemType);
                if (subMap != null) {
                    Integer count = subMap.get(itemId);
                    if (count != null) {
                        if (count == 1) {
                            subMap.remove(itemId);
                            // Continuing the add example, removing a twice goes from 2 to 1
                            // silently, then drops a and notifies with the remaining size 1.
                            notifyRemove(itemId, itemType, subMap.size());
                        }
                        else {
                            count -= 1;
                            subMap.put(itemId, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * With no types given, only UNKNOWN is cleared, not every type. Entries are dropped whatever
     * their counts, and no listener is told.
     */
    public void removeAllDownloadItems(DownloadType... downloadTypes) {

        if ((downloadTypes == null) || (downloadTypes.length == 0)) {
            downloadTypes = new DownloadType[] { DownloadType.UNKNOWN };
        }
        synchronized (this.downloadItems) {
            for (DownloadType dt : downloadTypes) {
                Map<String, Integer> subMap = this.downloadItems.get(dt);
                if (subMap != null) {
                    subMap.clear();
                }
            }
        }
    }

    /**
     * Sums distinct ids over the given types; types with no map add nothing, and a type repeated
     * in the arguments is counted again.
     */
    public int getItemCount(DownloadType downloadType, DownloadType... more) {

        if (downloadType == null) {
            downloadType = DownloadType.UNKNOWN;
        }
        int count = 0;

        synchronized (this.downloadItems) {
            if (this.downloadItems.containsKey(downloadType)) {
                count += this.downloadItems.get(downloadType).size();
            }
            if (!ArrayUtil.isEmpty(more)) {
                for (DownloadType dt : more) {
                    if (this.downloadItems.containsKey(dt)) {
                        count += this.downloadItems.get(dt).size();
                    }
                }
            }
        }
        return count;
    }

    public int getTotalItemsCount() {

        int count = 0;
        synchronized (this.downloadItems) {

            for (DownloadType dt : EnumSet.allOf(DownloadType.class)) {
                Map<String, Integer> subMap = this.downloadItems.get(dt);
                if (subMap != null) {
                    count += subMap.size();
                }
            }
        }
        return count;
    }

    public void addDownloadListener(DownloadListener listener) {

        if (listener != null) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeDownloadListener(DownloadListener listener) {

        if (listener != null) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
    }

    private void notifyAdd(String itemId, DownloadType itemType, int count) {

        for (DownloadListener listener : getListeners()) {
            listener.onDownloadAdded(itemId, itemType, count);
        }
    }

    private void notifyRemove(String itemId, DownloadType itemType, int count) {

        for (DownloadListener listener : getListeners()) {
            listener.onDownloadRemoved(itemId, itemType, count);
        }
    }

    /**
     * Listeners are called on a copy, outside the listeners' lock, so a listener may add or remove
     * listeners during a callback.
     */
    private DownloadListener[] getListeners() {

        synchronized (this.listeners) {
            DownloadListener[] allListeners = new DownloadListener[this.listeners.size()];
            this.listeners.toArray(allListeners);
            return allListeners;
        }
    }

    /**
     * Each callback gets the number of distinct ids held for that type after the change.
     */
    public static interface DownloadListener {

        public void onDownloadAdded(String itemId, DownloadType itemType, int typeItemCount);

        public void onDownloadRemoved(String itemId, DownloadType itemType, int typeItemCount);
    }
}
