/*
 * Builds the element for a <video> node by passing its ref attribute, the name of the video layer
 * it controls, to MediaElement; a missing ref is only logged and the element is still created.
 */
package com.ixletec.protostyle.element;

import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VideoElement extends MediaElement
{
  public static String ELEMENT_NAME = "video";

  private static final String TAG = VideoElement.class.getSimpleName();

  public static VideoElement create(Node node)
  {
    NamedNodeMap attrs = node.getAttributes();
    String ref = DOMUtil.getAttributeValue(attrs, REF);
    if (StringUtil.isEmpty(ref))
    {
      ProtostyleLog.e(TAG, "A non-empty 'ref' attribute must be defined in <video> elements.");
    }

    return new VideoElement(ref);
  }

  /**
   * The reference is handed unchanged to MediaElement.
   */
  public VideoElement(String videoLayerReference)
  {
    super(videoLayerReference);
  }

  @Override
  public String getElementName()
  {
    return ELEMENT_NAME;
  }
}
