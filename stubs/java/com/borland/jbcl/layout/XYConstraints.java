/*
 * Stand-in for the JBuilder absolute layout constraint (XYConstraints): a component's place,
 * where -1 for width or height means the component's preferred size.
 */
package com.borland.jbcl.layout;

public class XYConstraints {
    public int x;
    public int y;
    public int width;
    public int height;

    public XYConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
