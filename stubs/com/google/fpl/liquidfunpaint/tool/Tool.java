/*
 * Stand-in for the liquidfun paint tools: one shared tool a type, keeping the colour that it
 * would paint particles in.
 */
package com.google.fpl.liquidfunpaint.tool;

import java.util.EnumMap;

public class Tool {

    public enum ToolType {
        WATER
    }

    private static final EnumMap<ToolType, Tool> sTools = new EnumMap<>(ToolType.class);

    private int mColor;

    public static Tool getTool(ToolType type) {
        if (!sTools.containsKey(type)) {
            sTools.put(type, new Tool());
        }
        return sTools.get(type);
    }

    public void setColor(int color) {
        mColor = color;
    }
}
