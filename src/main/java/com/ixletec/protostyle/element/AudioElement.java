/*
 * Element for the <audio> tag, carrying only its ref through MediaElement.
 */
package com.ixletec.protostyle.element;

import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * {@link ProtostyleElement} that represents the &lt;audio&gt; element.
 */
public class AudioElement extends MediaElement {

    // Statics
    private final static String TAG = AudioElement.class.getSimpleName();
    public static String ELEMENT_NAME = "audio";

    // Factory

    public static AudioElement create(Node item) {
        NamedNodeMap atts = item.getAttributes();
        String ref = DOMUtil.getAttributeValue(atts, REF);
        // A missing ref is only logged; the element is still built with the empty or null ref.
        if (StringUtil.isEmpty(ref)) {
            ProtostyleLog.e(
                    TAG,
                    "A non-empty 'ref' attribute must be defined in <audio> elements.");
        }
        return new AudioElement(ref);
    }

    // Constructors

    public AudioElement(String ref) {
        super(ref);
    }

    // ProtostyleElement implementation

    public String getElementName() {
        return ELEMENT_NAME;
    }

}
