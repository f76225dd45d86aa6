/*
 * Maps element type names to the ProtostyleHandler that processes them, held in one lazily created
 * shared instance. initialize fills the map with a handler for each built-in element name. On a
 * miss, getHandler resolves the type to a class, trying the bare name and then a fixed list of
 * package prefixes. It then walks that class's superclasses for a handler registered under a class
 * name. A type that matches nothing gets NULL_ADAPTER, cached under that type, so the reflection
 * runs once per name.
 */
package com.ixletec.protostyle;

import com.ixletec.protostyle.element.AccelerationElement;
import com.ixletec.protostyle.element.ActionElement;
import com.ixletec.protostyle.element.AudioElement;
import com.ixletec.protostyle.element.AudioLayerElement;
import com.ixletec.protostyle.element.ChooseElement;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.element.KeyElement;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.OtherwiseElement;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.element.RangeElement;
import com.ixletec.protostyle.element.RangesElement;
import com.ixletec.protostyle.element.ScrollElement;
import com.ixletec.protostyle.element.SetElement;
import com.ixletec.protostyle.element.SpringElement;
import com.ixletec.protostyle.element.TweenElement;
import com.ixletec.protostyle.element.VideoElement;
import com.ixletec.protostyle.element.VideoLayerElement;
import com.ixletec.protostyle.element.WhenElement;
import com.ixletec.protostyle.gesture.DragGestureElement;
import com.ixletec.protostyle.gesture.LongPressGestureElement;
import com.ixletec.protostyle.gesture.PanGestureElement;
import com.ixletec.protostyle.gesture.ResizeGestureElement;
import com.ixletec.protostyle.gesture.RotateGestureElement;
import com.ixletec.protostyle.gesture.ScrollGestureElement;
import com.ixletec.protostyle.gesture.TapGestureElement;
import com.ixletec.protostyle.handler.AccelerationHandler;
import com.ixletec.protostyle.handler.ActionHandler;
import com.ixletec.protostyle.handler.AudioHandler;
import com.ixletec.protostyle.handler.AudioLayerHandler;
import com.ixletec.protostyle.handler.ChooseHandler;
import com.ixletec.protostyle.handler.FilterHandler;
import com.ixletec.protostyle.handler.GestureHandler;
import com.ixletec.protostyle.handler.KeyHandler;
import com.ixletec.protostyle.handler.LayerHandler;
import com.ixletec.protostyle.handler.NullProtostyleHandler;
import com.ixletec.protostyle.handler.OnHandler;
import com.ixletec.protostyle.handler.OtherwiseHandler;
import com.ixletec.protostyle.handler.ProtostyleHandler;
import com.ixletec.protostyle.handler.ProtostyleRootHandler;
import com.ixletec.protostyle.handler.RangeHandler;
import com.ixletec.protostyle.handler.RangesHandler;
import com.ixletec.protostyle.handler.ScrollHandler;
import com.ixletec.protostyle.handler.SetHandler;
import com.ixletec.protostyle.handler.SpringHandler;
import com.ixletec.protostyle.handler.TweenHandler;
import com.ixletec.protostyle.handler.VideoHandler;
import com.ixletec.protostyle.handler.VideoLayerHandler;
import com.ixletec.protostyle.handler.WhenHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TypeRegistry {
  // ===========================================================================
  // Constants and Statics
  // ===========================================================================

  public final static ProtostyleHandler NULL_ADAPTER = new NullProtostyleHandler();

  /**
   * Prefixes tried in this order when the type does not load as given. The first that yields a
   * class wins, so Button resolves to android.widget.Button before the later packages are tried.
   */
  private final static List<String> CLASS_PREFIXES = Arrays.asList(
      "android.widget.",
      "android.app.",
      "android.view.",
      "android.view.animation.",
      "com.ixletec.protostyle.animation."
  );

  /**
   * Created on the first getInstance call. The constructor fills the registry, so handlers are in
   * place before the instance is returned.
   */
  private static TypeRegistry instance;

  // ===========================================================================
  // Instance Attributes
  // ===========================================================================

  private Map<String, ProtostyleHandler> registry;

  // ===========================================================================
  // Methods
  // ===========================================================================

  public static TypeRegistry getInstance() {
    // The class lock makes concurrent first calls create only one instance. The return after the
    // block reads the field set inside it.
    synchronized (TypeRegistry.class) {
      if (TypeRegistry.instance == null) {
        TypeRegistry.instance = new TypeRegistry();
      }
    }

    return TypeRegistry.instance;
  }

  /**
   * Protected, so only getInstance and subclasses create instances. Each new instance gets a fresh
   * map of the built-in handlers.
   */
  protected TypeRegistry() {
    this.initialize();
  }

  /**
   * Returns null only for a null type. Any other type gets a handler, which is NULL_ADAPTER when
   * nothing matches.
   */
  public static ProtostyleHandler getHandler(String type) {
    TypeRegistry typeRegistry = TypeRegistry.getInstance();
    ProtostyleHandler handler = null;
    if (type == null) {
      return null;
    }

    // An exact name matches first, which covers every built-in element name and any type already
    // looked up.
    handler = typeRegistry.registry.get(type);
    if (handler == null) {
      Class<?> typeClass = resolveTypeClass(type);
      if (typeClass != null) {
        // Walks up to Object and stops at the first class name registered. For
        // android.widget.Button the lookups are android.widget.Button, android.widget.TextView,
        // android.view.View, then java.lang.Object.
        while (typeClass != null) {
          handler = typeRegistry.registry.get(typeClass.getName());
          if (handler != null) {
            typeRegistry.registerHandler(typeClass.getName(), handler);
            break;
          }

          typeClass = typeClass.getSuperclass();
        }
      }

      // Caching the fallback under the original type string lets later calls for that name skip
      // class resolution. A handler registered under that name afterwards replaces the cached
      // fallback.
      if (handler == null) {
        handler = TypeRegistry.NULL_ADAPTER;
        typeRegistry.registerHandler(type, handler);
      }
    }

    return handler;
  }

  /**
   * Returns null when neither the name as given nor any prefixed form loads.
   * ClassNotFoundException is swallowed on each attempt.
   */
  public static Class<?> resolveTypeClass(String type) {
    Class<?> result = null;
    try {
      // try just the name; this will resolve fully qualified names correctly
      result = Class.forName(type);
    } catch (ClassNotFoundException e) {
      /* ignored */
    }

    if (result == null) {
      Iterator<String> iterator = CLASS_PREFIXES.iterator();
      while (iterator.hasNext()) {
        String prefix = iterator.next();
        try {
          result = Class.forName(prefix + type);
        } catch (ClassNotFoundException e) {
          /* ignored */
        }

        if (result != null) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * Each built-in element name gets its own handler instance. Each gesture name receives a
   * separate GestureHandler rather than sharing one.
   */
  private void initialize() {
    this.registry = new HashMap<String, ProtostyleHandler>();

    // register the handlers
    this.registerHandler(ProtostyleRootElement.ELEMENT_NAME, new ProtostyleRootHandler());
    this.registerHandler(PanGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(DragGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(ScrollGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(TapGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(ResizeGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(LongPressGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(RotateGestureElement.ELEMENT_NAME, new GestureHandler());
    this.registerHandler(OnElement.ELEMENT_NAME, new OnHandler());
    this.registerHandler(ChooseElement.ELEMENT_NAME, new ChooseHandler());
    this.registerHandler(WhenElement.ELEMENT_NAME, new WhenHandler());
    this.registerHandler(OtherwiseElement.ELEMENT_NAME, new OtherwiseHandler());
    this.registerHandler(LayerElement.ELEMENT_NAME, new LayerHandler());
    this.registerHandler(TweenElement.ELEMENT_NAME, new TweenHandler());
    this.registerHandler(SetElement.ELEMENT_NAME, new SetHandler());
    this.registerHandler(AccelerationElement.ELEMENT_NAME, new AccelerationHandler());
    this.registerHandler(SpringElement.ELEMENT_NAME, new SpringHandler());
    this.registerHandler(FilterElement.ELEMENT_NAME, new FilterHandler());
    this.registerHandler(ScrollElement.ELEMENT_NAME, new ScrollHandler());
    this.registerHandler(ActionElement.ELEMENT_NAME, new ActionHandler());
    this.registerHandler(VideoLayerElement.ELEMENT_NAME, new VideoLayerHandler());
    this.registerHandler(AudioLayerElement.ELEMENT_NAME, new AudioLayerHandler());
    this.registerHandler(VideoElement.ELEMENT_NAME, new VideoHandler());
    this.registerHandler(AudioElement.ELEMENT_NAME, new AudioHandler());
    this.registerHandler(RangesElement.ELEMENT_NAME, new RangesHandler());
    this.registerHandler(RangeElement.ELEMENT_NAME, new RangeHandler());
    this.registerHandler(KeyElement.ELEMENT_NAME, new KeyHandler());
  }

  /**
   * Adds the handler for a type, or replaces the one already there. Keys can be element names or
   * fully qualified class names, and through getHandler's superclass walk a class-name key also
   * matches subclasses.
   */
  public void registerHandler(String type, ProtostyleHandler handler) {
    this.registry.put(type, handler);
  }
}
