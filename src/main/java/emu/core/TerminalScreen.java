/*
 * Text terminal of 80 by 25 characters, drawn into an offscreen image that paintComponent copies
 * to the screen. writeChar updates both the character buffer and the image, handles wrapping,
 * scrolling and a few control codes, and collects a dirty rectangle so only that area is
 * repainted. The cursor is an XOR-filled cell, visible only while the component has focus and
 * setCursorActive(true) is in effect; drawing the same fill again erases it. Focus and mouse-press
 * events drive the focused state.
 */
package emu.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TerminalScreen extends JComponent implements FocusListener, MouseListener {

  /**
   * These set the buffer size, the pixel size, and where text wraps and scrolls.
   */
  private final static int COLUMNS     = 80;
  private final static int ROWS        = 25;
  /**
   * The dirty rectangle is in pixels, and a negative dirtyWidth means it is empty; the font
   * metrics are cached once in the constructor.
   */
  private int dirtyX, dirtyY, dirtyWidth, dirtyHeight, charWidth,
              ascent, descent, lineHeight, leading;
  
  private Dimension preferredSize = new Dimension(0, 0);
  private Image     offscreenImage;
  private int       cursorCol, cursorRow;
  private boolean   cursorDrawn = false, focused = false,
                    active = false;
  /**
   * Indexed [row][column], with a space meaning an empty cell; writeChar reads it to decide
   * whether a cell must be cleared before drawing, and shifts it when scrolling.
   */
  private char      screenBuffer[][] = new char[ROWS][COLUMNS];

  /**
   * Uses a monospaced font at the default panel font size; for example, a character width of 7 and
   * a line height of 15 give a 560 by 375 pixel area.
   */
  public TerminalScreen() {
    // Setup sizing
    Font f = new JPanel().getFont();
    int size = f.getSize();
    f = new Font("Monospaced", Font.PLAIN, size);
    this.setFont(f);
    FontMetrics fm = getFontMetrics(f);
    ascent     = fm.getAscent();
    descent    = fm.getDescent();
    leading    = fm.getLeading();
    lineHeight = fm.getHeight();
    // In a monospaced font every character has this width, so one value positions every column.
    charWidth  = fm.charWidth('A');
    int height = ROWS * lineHeight;
    int width  = COLUMNS * charWidth;
    this.setSize(width, height);
    preferredSize = new Dimension(width, height);

    // Initialize to space characters
    for (int y=0; y<ROWS; y++)
      for (int x=0; x<COLUMNS; x++)
        screenBuffer[y][x] = ' ';

    // Initialize cursor to 0, 0
    cursorRow = cursorCol = 0;

    // Hook into focus events to show and hide the cursor
    addFocusListener(this);
    
    // Mouse clicks will bring keyboard focus to buffer
    addMouseListener(this);
    
    // We need keyboard focus
    setRequestFocusEnabled(true);
  }

  /**
   * Marks the whole grid dirty; it is used after a scroll or clear, when every pixel may have
   * changed.
   */
  private void resetDirty() {
    dirtyY = 0;
    dirtyX = 0;
    dirtyWidth = COLUMNS * charWidth;
    dirtyHeight = ROWS * lineHeight;
  }

  /**
   * Grows the dirty rectangle to cover the new one, or adopts it when empty. Example: dirty
   * (0,0,8,16) plus (8,0,8,16) has right edge 16 > 8, so the width becomes 16.
   */
  private void markDirty(int x, int y, int w, int h) {
    if (dirtyWidth < 0) {
      dirtyX = x;
      dirtyY = y;
      dirtyWidth = w;
      dirtyHeight = h;
      return;
    }
    if (x < dirtyX) {
      dirtyWidth += dirtyX - x;
      dirtyX = x;
    }
    if (y < dirtyY) {
      dirtyHeight += dirtyY - y;
      dirtyY = y;
    }
    if (x + w > dirtyX + dirtyWidth) {
      dirtyWidth = x + w - dirtyX;
    }
    if (y + h > dirtyY + dirtyHeight) {
      dirtyHeight = y + h - dirtyY;
    }
  }

  /**
   * The focused flag blocks a repeated event, since a second XOR fill would erase the cursor.
   */
  public void focusGained(FocusEvent fe) {
    if (!focused) {
      focused = true;
      showCursor();
    }
  }

  public Dimension getMinimumSize() {
    return preferredSize;
  }

  public Dimension getPreferredSize() {
    return preferredSize;
  }

  public void focusLost(FocusEvent fe) {
    if (focused) {
      focused = false;
      hideCursor();
    }
  }

  /**
   * Creates the offscreen image once. A throwaway Frame with addNotify supplies the peer that
   * createImage needs, and it is disposed once the image exists.
   */
  public void ensureImage() {
    if (offscreenImage != null) return;
    int width = preferredSize.width;
    int height = preferredSize.height;
    Frame f = new Frame();
    f.addNotify();
    f.setFont(getFont());
    offscreenImage = f.createImage(width, height);
    Graphics g = offscreenImage.getGraphics();
    g.setColor(getBackground());
    g.fillRect(0, 0, width, height);
    // When focused and active, XORs a cursor into the top-left cell and sets cursorDrawn so a later
    // hide erases that same cell.
    if (focused && active) {
      cursorDrawn = true;
      g.setXORMode(Color.red);
      g.fillRect(0, 0, charWidth, lineHeight);
      repaint(0, 0, charWidth, lineHeight);
      g.setPaintMode();
      g.setColor(getForeground());
    }
    g.dispose();
    f.dispose();
    requestFocus();
  }

  /**
   * Returns while the component is both focused and active, so the cursor stays up then; focusLost
   * and setCursorActive clear their flag first, so their calls get through. Needs offscreenImage
   * to exist already.
   */
  public void hideCursor() {
    if (focused && active) return;
    if (!cursorDrawn) return;
    cursorDrawn = false;
    Graphics g = offscreenImage.getGraphics();
    g.setColor(getBackground());
    g.setXORMode(Color.red);
    g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
    g.setPaintMode();
    g.setColor(getForeground());
    g.dispose();
    repaint(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
  }

  /**
   * Draws the cursor only when focused and active and not already drawn, so the XOR fills stay
   * paired with hideCursor.
   */
  public void showCursor() {
    if ((!focused) || (!active)) return;
    if (cursorDrawn) return;
    cursorDrawn = true;
    Graphics g = offscreenImage.getGraphics();
    g.setColor(getBackground());
    g.setXORMode(Color.red);
    g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
    g.setPaintMode();
    g.setColor(getForeground());
    g.dispose();
    repaint(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
  }

  /**
   * Copies the whole image; repaint calls with a rectangle restrict the area actually updated.
   */
  public void paintComponent(Graphics g) {
    if (offscreenImage == null) ensureImage();
    g.drawImage(offscreenImage, 0, 0, null);
  }

  /**
   * Printable characters (space and above) are stored and drawn, and the cursor advances. Codes 8,
   * 26, 7, \r, \n, 11 and 12 move the cursor, clear the screen or beep, and other control codes
   * are ignored.
   */
  public void writeChar(int chx) {
    char c = (char)chx;
    if (offscreenImage == null) ensureImage();
    Graphics g = offscreenImage.getGraphics();

    // Negative width means nothing needs repainting yet
    dirtyWidth = -1;

    // The old cursor is XORed away first so the glyph and the moved cursor are not mixed with
    // leftover cursor pixels.
    if (cursorDrawn) {
      cursorDrawn = false;
      g.setColor(getBackground());
      g.setXORMode(Color.red);
      g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
      markDirty(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
      g.setPaintMode();
      g.setColor(getForeground());
    }

    if (c >= ' ') {
      // drawChars paints only glyph pixels, so a cell holding a visible character is filled with
      // background before the new one is drawn.
      if (screenBuffer[cursorRow][cursorCol] > ' ') {
        g.setColor(getBackground());
        g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
        g.setColor(getForeground());
      }
      screenBuffer[cursorRow][cursorCol] = c;
      // The glyph's baseline is at the top of the row plus the ascent.
      g.drawChars(screenBuffer[cursorRow], cursorCol, 1, cursorCol * charWidth, cursorRow * lineHeight + ascent);
      markDirty(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
      cursorCol++;
      // Example: writing at column 79 moves the cursor to column 0 of the next row, and past row
      // 24 the screen scrolls.
      if (cursorCol == COLUMNS) {
        cursorCol = 0;
        cursorRow++;
        if (cursorRow == ROWS) {
          // Scrolling moves the image up one line, blanks the bottom line, shifts the buffer rows
          // to match, and marks the whole screen dirty.
          g.copyArea(0, lineHeight, COLUMNS * charWidth, (ROWS-1) * lineHeight, 0, -lineHeight);
          g.setColor(getBackground());
          g.fillRect(0, (ROWS-1) * lineHeight, COLUMNS * charWidth, lineHeight);
          g.setColor(getForeground());
          cursorRow = ROWS-1;
          for (int y=0; y<ROWS-1; y++) {
            System.arraycopy(screenBuffer[y+1], 0, screenBuffer[y], 0, COLUMNS);
          }
          for (int x=0; x<COLUMNS; x++) {
            screenBuffer[cursorRow][x] = ' ';
          }
          resetDirty();
        }
      }
    } else if (c == 8) {
      // Backspace moves the cursor left
      if (cursorCol > 0) cursorCol--;
    } else if (c == 26) {
      // Clear the screen and home the cursor
      for (int y=0; y<ROWS; y++)
        for (int x=0; x<COLUMNS; x++)
          screenBuffer[y][x] = ' ';
      // Clears both the buffer and the image, then homes the cursor.
      g.setColor(getBackground());
      g.fillRect(0, 0, preferredSize.width, preferredSize.height);
      g.setColor(getForeground());
      resetDirty();
      cursorRow = cursorCol = 0;
    } else if (c == 7) {
      getToolkit().beep();
    } else if (c == '\r') {
      cursorCol = 0;
    } else if (c == '\n') {
      // The column is kept, so starting a new line at its left edge needs \r as well.
      cursorRow++;
      if (cursorRow == ROWS) {
        g.copyArea(0, lineHeight, COLUMNS * charWidth, (ROWS-1) * lineHeight, 0, -lineHeight);
        g.setColor(getBackground());
        g.fillRect(0, (ROWS-1) * lineHeight, COLUMNS * charWidth, lineHeight);
        g.setColor(getForeground());
        cursorRow = ROWS-1;
        for (int y=0; y<ROWS-1; y++) {
          System.arraycopy(screenBuffer[y+1], 0, screenBuffer[y], 0, COLUMNS);
        }
        for (int x=0; x<COLUMNS; x++) {
          screenBuffer[cursorRow][x] = ' ';
        }
        resetDirty();
      }
    } else if (c == 11) {
      // Moves the cursor up
      if (cursorRow > 0) cursorRow--;
    } else if (c == 12) {
      // Moves the cursor right
      if (cursorCol < COLUMNS-1) cursorCol++;
    }

    // Redraws the cursor at its new position and adds that cell to the dirty area.
    if ((focused) && (active))  {
      cursorDrawn = true;
      g.setColor(getBackground());
      g.setXORMode(Color.red);
      g.fillRect(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
      markDirty(cursorCol * charWidth, cursorRow * lineHeight, charWidth, lineHeight);
      g.setPaintMode();
      g.setColor(getForeground());
    }

    g.dispose();

    // When nothing was drawn, such as for an ignored control code with no cursor showing, no
    // repaint is requested.
    if (dirtyWidth >= 0) repaint(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
  }
 
  /**
   * Does nothing when the state is unchanged, which keeps the XOR show and hide calls paired.
   */
  public void setCursorActive(boolean change) {
    if (active == change) return;
    active = change;
    if (active) showCursor();
    else hideCursor();
  }
  
  /**
   * A mouse press takes keyboard focus, and the resulting focusGained shows the cursor.
   */
  public void mousePressed(MouseEvent me) {
    requestFocus();
  }
  
  public void mouseClicked(MouseEvent me) { }
  public void mouseEntered(MouseEvent me) { }
  public void mouseExited(MouseEvent me)  { }
  public void mouseReleased(MouseEvent me) { }
}
