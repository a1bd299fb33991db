/*
 * Draws a fixed grid of text lines into an off-screen image and copies that image to the screen on
 * each paint, so text stays until its line is rewritten. Cell size comes from the monospaced
 * font's metrics, and every drawing position is a column times charWidth or a row times
 * lineHeight. The cursor is shown by XOR-filling its cell; filling the same cell again restores
 * it, so cursorDrawn records whether the inversion is present and each erase must follow a draw.
 * Focus changes show or hide the cursor, mouse clicks move it, and writeLine and setCursor create
 * the back buffer on first use.
 */
package emu.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A monospaced character display of 75 columns by 5 lines,
 * drawn into a back buffer, with an XOR-drawn cursor.
 **/
public class CharacterDisplay extends JComponent implements FocusListener, MouseListener {

    /**
     * COLS and ROWS set the back buffer size, and COLS sets the width cleared for each line in
     * writeLine.
     */
    static final int COLS = 75;
    static final int ROWS = 5;
    /**
     * The width of 'A' is used for every column, which is correct only for a monospaced font.
     */
    int charWidth;      // Computed
    int ascent;         // Computed
    int descent;        // Computed
    /**
     * Font height plus 2 pixels, so line n starts at y = n * lineHeight.
     */
    int lineHeight;     // computed
    int leading;        // for line spacing

    /**
     * Used as both minimum and preferred size, and as the size of the back buffer.
     */
    Dimension displaySize = new Dimension(0, 0);
    Image backBuffer;
    /**
     * The cursor starts at column 7, row 1, which mouseClicked treats as the first editable column
     * and row.
     */
    int cursorCol = 7;
    int cursorRow = 1;
    /**
     * True while the XOR inversion is in the back buffer. A second fill on the same cell would
     * remove it, so this flag keeps draws and erases paired.
     */
    boolean cursorDrawn = false;
    /**
     * Set only by the focus listener methods. drawCursor does nothing while this is false, so the
     * cursor appears only when the component has focus.
     */
    boolean hasFocus = false;
    Color normalBackground;
    Color normalForeground;

    public CharacterDisplay() {
        super();
        // Temporary size, replaced below once the font metrics are known.
        setSize(560, 375);

        // Take the default font and colors from a plain panel
        Component c = new JPanel();
        // The text size is taken from a throwaway JPanel so the display matches the default text
        // size of the look and feel.
        int fontSize = c.getFont().getSize();
        Font f = new Font("Monospaced", Font.PLAIN, fontSize);

        setFont(f);
        FontMetrics fm = getFontMetrics(f);
        ascent = fm.getAscent();
        descent = fm.getDescent();
        leading = fm.getLeading();
        // Example: a font height of 15 gives lineHeight 17 and a display height of 5 * 17 = 85
        // pixels.
        lineHeight = fm.getHeight()+2;
        charWidth = fm.charWidth('A'); // Assume monospaced
        int displayHeight = ROWS * lineHeight;
        // Example: a charWidth of 7 gives 75 * 7 = 525 pixels.
        int displayWidth = COLS * charWidth;
        setSize(displayWidth, displayHeight);
        displaySize = new Dimension(displayWidth, displayHeight);

        addFocusListener(this);
        addMouseListener(this);
        setRequestFocusEnabled(true);
        normalBackground = c.getBackground();
        normalForeground = c.getForeground();
    }

    /**
     * Acts only if the cursor is drawn. It must run while cursorCol and cursorRow still hold the
     * old position, because it inverts that cell again to restore it.
     */
    private void eraseCursor(Graphics g) {
        if (cursorDrawn) {
            cursorDrawn = false;
            g.setColor(getBackground());
            g.setXORMode(Color.red);
            g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
            repaint(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
            g.setPaintMode();
            g.setColor(getForeground());
        }
    }

    /**
     * Does not check cursorDrawn, so callers erase first. Otherwise a second XOR on the same cell
     * would remove the inversion.
     */
    private void drawCursor(Graphics g) {
        if (hasFocus) {
            cursorDrawn = true;
            g.setColor(getBackground());
            g.setXORMode(Color.red);
            g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
            repaint(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
            g.setPaintMode();
            g.setColor(getForeground());
        }
    }

    public void focusGained(FocusEvent e) {
        if (!hasFocus) {
            this.hasFocus = true;
            // If the cursor is already drawn, another XOR fill would hide it, so the method stops
            // here.
            if (this.cursorDrawn) return;
            this.cursorDrawn = true;
            Graphics g = backBuffer.getGraphics();
            g.setColor(getBackground());
            g.setXORMode(Color.red);
            g.fillRect(this.cursorCol * charWidth, this.cursorRow * lineHeight, charWidth, lineHeight);
            repaint(this.cursorCol * charWidth, this.cursorRow * lineHeight, charWidth, lineHeight);
            g.setPaintMode();
            g.setColor(this.getForeground());
            g.dispose();
        }
    }

    public void focusLost(FocusEvent e) {
        if (this.hasFocus) {
            this.hasFocus = false;
            // Nothing is inverted, so there is nothing to undo.
            if (!this.cursorDrawn) return;
            this.cursorDrawn = false;
            Graphics g = backBuffer.getGraphics();
            g.setColor(getBackground());
            g.setXORMode(Color.red);
            g.fillRect(this.cursorCol * charWidth, this.cursorRow * lineHeight, charWidth, lineHeight);
            repaint(this.cursorCol * charWidth, this.cursorRow * lineHeight, charWidth, lineHeight);
            g.setPaintMode();
            g.setColor(this.getForeground());
            paint(g);
            g.dispose();
        }
    }

    /**
     * Integer division maps a pixel to a cell. Example: with charWidth 7 and lineHeight 17, point
     * (60, 40) becomes column 8, row 2.
     */
    public Point toCell(Point point) {
        int col = point.x/charWidth;
        int row = point.y/lineHeight;
        return new Point(col, row);
    }

    public Point getCursorPosition() {
        return new Point(this.cursorCol, this.cursorRow);
    }

    public Dimension getMinimumSize() {
        return displaySize;
    }

    public Dimension getPreferredSize() {
        return displaySize;
    }

    public boolean isFocused(){
        return hasFocus;
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Runs only once. The hidden Frame gets a native peer through addNotify, because createImage
     * returns an image only from a displayable component. The buffer is filled with the background
     * color, and the cursor is drawn only if focus is already held.
     */
    public void createBackBuffer() {
        if (backBuffer != null) return;
        int width = displaySize.width;
        int height = displaySize.height;
        // Allocate an Image to back the display
        Frame f = new Frame();
        f.addNotify();
        f.setFont(getFont());
        backBuffer = f.createImage(width, height);
        Graphics g = backBuffer.getGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
        this.drawCursor(g);
        g.setColor(getForeground());
        g.dispose();
        f.dispose();
        requestFocus();
    }

    /** Draws the back buffer.
     * Don't clear the image, it might have residual text.
     */
    public void paintComponent(Graphics g) {
        if (backBuffer == null) createBackBuffer();
        // The buffer is copied without clearing first, so text written earlier stays visible.
        g.drawImage(backBuffer, 0, 0, null);
    }

    public void writeLine(String s, int line) {
        if (backBuffer == null) createBackBuffer();
        Graphics g = backBuffer.getGraphics();
        eraseCursor(g);
        if (line == 0) g.setColor(normalBackground);
        else           g.setColor(getBackground());
        g.fillRect(0, line * lineHeight, charWidth * COLS, lineHeight);
        if (line == 0) g.setColor(normalForeground);
        else           g.setColor(getForeground());
        g.drawString(s, 0, line * lineHeight + ascent);
        repaint(0, line * lineHeight, charWidth * COLS, lineHeight);
        drawCursor(g);
        g.dispose();
    }

    /**
     * Does nothing if the position is unchanged. The order of erase at the old cell, move, then
     * draw at the new cell is required for the XOR cursor.
     */
    public void setCursor(int col, int row) {
        if (col != this.cursorCol || row != this.cursorRow) {
            if (backBuffer == null) createBackBuffer();
            Graphics g = backBuffer.getGraphics();
            eraseCursor(g);
            this.cursorCol = col;
            this.cursorRow = row;
            drawCursor(g);
            g.dispose();
        }
    }

    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Focus is requested for every click, even one that leaves the cursor where it is.
     */
    public void mouseClicked(MouseEvent evt) {
        Point p = toCell(evt.getPoint());
        evt.consume();
        requestFocus();
        if (p.y < 1 || p.y > 4) return;  // only rows 1 to 4 are editable

        // Snap the cursor to a writable column.
        int rawcol = p.x - 7;
        int col = p.x;  // For cursor
        // Columns are counted from 7. Relative columns 23 and 24 move the cursor one column right;
        // later ones count one less, and a relative column with remainder 2 moves right again.
        // Example: column 30 gives rawcol 23, so the cursor goes to 31, then 32 because 23 % 3 ==
        // 2.
        if (rawcol == 23 || rawcol == 24) col++;
        else if (rawcol > 24) rawcol--;
        if (rawcol % 3 == 2) col++;
        // The range check comes after snapping. Example: column 55 gives rawcol 48, reduced to 47,
        // so the click is ignored.
        if (rawcol < 0 || rawcol >= 47) return;  // outside the editable columns
        setCursor(col, p.y);
    }

    public void mouseEntered(MouseEvent evt) {}

    public void mouseExited(MouseEvent evt) {}

    /**
     * Requesting focus lets focusGained draw the cursor.
     */
    public void mousePressed(MouseEvent evt) {
        evt.consume();
        this.requestFocus();
    }

    public void mouseReleased(MouseEvent evt) {}

}
