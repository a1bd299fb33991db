package app.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.Serializable;

/**
 * A FlowLayout variant that stacks components top to bottom and starts a
 * new column when the height of the container is used up.
 * <br>
 * Difference from FlowLayout:
 * <ul>
 *   <li>Components are arranged vertically.</li>
 *   <li>Components are wrapped into columns.</li>
 *   <li>Components are centered horizontally within their column.</li>
 *   <li>The vertical spacing between componenets is equidistant.</li>
 * </ul>
 */

public class WrapFlowLayout extends FlowLayout implements Serializable {

    public static final int
            ALIGN_START = 0,
            ALIGN_MIDDLE = 1,
            ALIGN_END = 2;
    int hgap;
    int vgap;
    boolean stretchWidth;
    boolean stretchLastRow;

    /** no args. */
    public WrapFlowLayout() {
        this(ALIGN_START, 5, 5, true, false);
    }

    /**
     * set stretchWidth and stretchLastRow.
     *
     * @param stretchWidth    set <code>true</code> to stretch the containing
     *                        component to the width of the registered <code>Container</code>.
     * @param stretchLastRow set <code>true</code> to stretch the last
     *                        component to the remaining height of the registered <code>Container</code>.
     */
    public WrapFlowLayout(boolean stretchWidth, boolean stretchLastRow) {
        this(ALIGN_START, 5, 5, stretchWidth, stretchLastRow);
    }

    /**
     * arg is alignment.  Set stretchWidth true, stretchLastRow false.
     */
    public WrapFlowLayout(int alignment) {
        this(alignment, 5, 5, true, false);
    }

    /** alignment, stretchWidth, stretchLastRow. */
    public WrapFlowLayout(int alignment, boolean stretchWidth, boolean stretchLastRow) {
        this(alignment, 5, 5, stretchWidth, stretchLastRow);
    }

    /**
     * alignment, hgap, vgap, stretchWidth, stretchLastRow
     *
     * @param alignment       1 for centered, 2 for aligned to the bottom
     * @param hgap            horizontal gap
     * @param vgap            vertical gap
     * @param stretchWidth    set <code>true</code> to stretch the containing
     *                        component to the width of the registered <code>Container</code>.
     * @param stretchLastRow set <code>true</code> to stretch the last
     *                        component to the remaining height of the registered <code>Container</code>.
     */
    public WrapFlowLayout(int alignment, int hgap, int vgap, boolean stretchWidth, boolean stretchLastRow) {
        setAlignment(alignment);
        this.hgap = hgap;
        this.vgap = vgap;
        this.stretchWidth = stretchWidth;
        this.stretchLastRow = stretchLastRow;
    }

    public int getHgap() {
        return hgap;
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
        super.setHgap(hgap);  // Not really used, but keep it correct.
    }

    public int getVgap() {
        return vgap;
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
        super.setVgap(vgap);  // Not really used, but keep it correct.
    }

    public Dimension preferredLayoutSize(Container target) {
        Dimension dim = new Dimension(0, 0);
        for (int i = 0; i < target.getComponentCount(); i++) {
            Component m = target.getComponent(i);
            if (m.isVisible()) {
                Dimension d = m.getPreferredSize();
                dim.width = Math.max(dim.width, d.width);
                if (i > 0) {
                    dim.height += vgap;
                }
                dim.height += d.height;
            }
        }
        Insets insets = target.getInsets();
        dim.width += insets.left + insets.right + hgap * 2;
        dim.height += insets.top + insets.bottom + vgap * 2;

        return dim;
    }

    public Dimension minimumLayoutSize(Container target) {
        Dimension dim = new Dimension(0, 0);
        for (int i = 0; i < target.getComponentCount(); i++) {
            Component m = target.getComponent(i);
            if (m.isVisible()) {
                Dimension d = m.getMinimumSize();
                dim.width = Math.max(dim.width, d.width);
                if (i > 0) {
                    dim.height += vgap;
                }
                dim.height += d.height;
            }
        }
        Insets insets = target.getInsets();
        dim.width += insets.left + insets.right + hgap * 2;
        dim.height += insets.top + insets.bottom + vgap * 2;

        return dim;
    }

    public void setStretchLastRow(boolean stretchLastRow) {
        this.stretchLastRow = stretchLastRow;
    }

    public boolean getStretchLastRow() {
        return stretchLastRow;
    }

    public void setStretchWidth(boolean stretchWidth) {
        this.stretchWidth = stretchWidth;
    }

    public boolean getStretchWidth() {
        return stretchWidth;
    }

    private void layoutColumn(Container target, int xoffset, int yoffset, int width, int extraHeight, int first, int last) {
        int alignment = getAlignment();
        Insets insets = target.getInsets();
        yoffset += (alignment == ALIGN_MIDDLE) ? extraHeight / 2 : 0;
        yoffset += (alignment == ALIGN_END) ? extraHeight : 0;

        // Process the components in the column to layout
        for (int i = first; i < last; i++) {
            Component m = target.getComponent(i);
            Dimension d = m.getSize();
            if (m.isVisible()) {
                m.setLocation(xoffset + (width - d.width) / 2, yoffset);
                yoffset += vgap + d.height;
            }
        }
    }

    public void layoutContainer(Container target) {
        Insets insets = target.getInsets();
        int maxheight = target.getSize().height - (insets.top + insets.bottom + vgap * 2);
        int maxwidth = target.getSize().width - (insets.left + insets.right + hgap * 2);
        int numcomps = target.getComponentCount();
        int x = insets.left + hgap;
        int height = 0;
        int width = 0;   // Column width
        int first = 0;
        for (int i = 0; i < numcomps; i++) {
            Component m = target.getComponent(i);
            if (m.isVisible()) {
                Dimension d = m.getPreferredSize();
                int gap = height > 0 ? vgap : 0; // none above the first in a column
                if (stretchLastRow && i == numcomps - 1) {
                    // Fill the remaining height, but never less than the preferred size.
                    d.height = Math.max(maxheight - height - gap, m.getPreferredSize().height);
                }
                // Set the component's size.
                if (stretchWidth) {
                    m.setSize(maxwidth, d.height);
                    d.width = maxwidth;
                } else {
                    m.setSize(d.width, d.height);
                }
                if (height + gap + d.height > maxheight) {
                    // wrap to a new column
                    layoutColumn(target, x, insets.top + vgap, width, maxheight - height, first, i);
                    height = d.height;
                    x += hgap + width;
                    width = d.width;
                    first = i;
                } else {
                    height += gap + d.height;
                    width = Math.max(width, d.width);
                }
            }
        }
        layoutColumn(target, x, insets.top + vgap, width, maxheight - height, first, numcomps);
    }
}
