/*
 * Image fill modes, each keyed by a name; getMode matches names exactly, so "aspectFit" gives
 * ASPECT_FIT while "AspectFit" and null give null.
 */
package com.ixletec.protostyle.view;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ImageFillMode {

    FILL("fill"), ASPECT_FIT("aspectFit"),
    ASPECT_FILL("aspectFill"), NONE("none");

    private static Map<String, ImageFillMode> modeByName = new HashMap<String, ImageFillMode>();
    static {
        for (ImageFillMode mode : EnumSet.allOf(ImageFillMode.class)) {
            modeByName.put(mode.name, mode);
        }
    }

    private String name;

    private ImageFillMode(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static ImageFillMode getMode(String name) {
        return modeByName.get(name);
    }

}
