/*
 * Stand-in for the JBuilder absolute layout (XYLayout) that ChatFrame uses. Each component sits
 * at the place its XYConstraints constraint gives; -1 for a width or height means its preferred size.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {
    private int width = 0;
    private int height = 0;
    private final Map<Component, XYConstraints> places = new HashMap<>();

    /** Sets the preferred width of the container. */
    public void setWidth(int width) {
        this.width = width;
    }

    /** Sets the preferred height of the container. */
    public void setHeight(int height) {
        this.height = height;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        places.put(comp, constraints instanceof XYConstraints ? (XYConstraints) constraints : new XYConstraints(0, 0, -1, -1));
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    public void removeLayoutComponent(Component comp) {
        places.remove(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        for (Component c : parent.getComponents()) {
            XYConstraints p = places.get(c);
            if (p == null) continue;
            Dimension pref = c.getPreferredSize();
            c.setBounds(in.left + p.x, in.top + p.y, p.width < 0 ? pref.width : p.width, p.height < 0 ? pref.height : p.height);
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }
}
