package com.ixletec.protostyle.filter;

import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Handles creating {@link FilterElement} objects. It looks for the 'filterName' value in the given {@link Node}.
 * The value of 'filterName' should be a {@link FilterElement.FilterType} value. If it isn't valid and implemented by the {@link FilterElement.FilterType}
 * object, the FilterFactory will look at the {@link FilterRegistry} to see if there is a {@link FilterElementFactory} registered for it.
 */
public class FilterFactory {

    private static final String TAG = FilterFactory.class.getSimpleName();

    protected static String NAME = "filterName";

    /**
     * Creates a {@link FilterElement} from the given data
     */
    public static FilterElement createFilter(Node node) {
        NamedNodeMap attrs = node.getAttributes();
        String name = DOMUtil.getAttributeValue(attrs, NAME);

        // This only logs. The lookup below still runs with the empty or null name.
        if (StringUtil.isEmpty(name)) {
            ProtostyleLog.e(TAG, "A <filter> element must be defined with a '%s'.", NAME);
        }

        FilterElement.FilterType filterType = FilterElement.FilterType.typeForName(name);
        FilterElement filter = null;
        // Built-in types are tried first. A registered factory for the same name is consulted only
        // when the built-in path returns null, for example for a blur element without an id.
        if (filterType != null) {
            switch (filterType) {
                case BLUR:
                    filter = BlurFilterElement.createElement(node);
                    break;
                default:
                    break;
            }
        }

        // We didn't create a FilterElement from an enum type, so see if
        // one can be returned for a String name...
        if (filter == null) {
            FilterElementFactory factory = FilterRegistry.getFilterFactory(name);
            if (factory != null) {
                try {
                    filter = factory.createFilter(node);
                }
                catch (Exception e) {
                    // The exception is swallowed, so the caller just receives null.
                    ProtostyleLog.e(TAG, "Error while creating a filter for '%s'", name);
                }
            }
        }

        return filter;
    }
}
