package com.ixletec.protostyle.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * A Registry for {@link FilterElementFactory} implementations. This allows custom filter elements to be created and used within Protostyle.
 */
public class FilterRegistry {

    /**
     * The singleton is created lazily on first use by any static method.
     */
    private static FilterRegistry instance;

    /**
     * Keys are compared exactly, so they must match the filterName attribute's case.
     */
    private Map<String, FilterElementFactory> filterFactories;

    private FilterRegistry() {
        filterFactories = new HashMap<String, FilterElementFactory>();
    }

    /**
     * @return the FilterRegistry singleton.
     */
    public static FilterRegistry getInstance() {
        // Locking on the class ensures that only one instance is ever created when several threads
        // call this at once.
        synchronized (FilterRegistry.class) {
            if (instance == null) {
                instance = new FilterRegistry();
            }
        }

        return instance;
    }

    /**
     * Allows adding a FilterElementFactory for a specific type.
     *
     * @param key     the key associated with the type generated from the given factory.
     * @param factory the factory to use if parsing occurs on elements that correspond to the given key.
     */
    public static void addFilterFactory(String key, FilterElementFactory factory) {
        // Registering again under the same key replaces the earlier factory.
        FilterRegistry.getInstance().filterFactories.put(key, factory);
    }

    /**
     * Removes the FilterElementFactory registered for the given key.
     *
     * @param key the name of the key associated with the factory that should be removed.
     */
    public static void removeFilterFactory(String key) {
        FilterRegistry.getInstance().filterFactories.remove(key);
    }

    /**
     * Gets the factory registered for a given key.
     *
     * @param key the name of the key associated with the factory that should be returned.
     * @return the {@link FilterElementFactory} registered for the given key.
     */
    public static FilterElementFactory getFilterFactory(String key) {
        // Returns null when nothing is registered, which FilterFactory treats as "no custom
        // filter".
        return FilterRegistry.getInstance().filterFactories.get(key);
    }
}
