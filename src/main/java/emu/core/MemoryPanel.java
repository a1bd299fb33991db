/*
 * Swing panel that shows a 64-byte window of a SignalPort as four rows of sixteen hex bytes plus
 * their printable characters. The user can scroll it, jump to an address, fill a range with one
 * value, and edit bytes by typing hex digits at a cursor. Every view change goes through
 * setBaseAddress, which aligns the start to 16 bytes within a 20-bit space and then calls
 * updateDump. updateDump asks formatRow for each row and redraws only rows whose cached bytes or
 * address differ. Writes made here are announced to memory listeners as PortEvent2s, and
 * onMemoryChanged redraws when writes from elsewhere touch the window.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MemoryPanel extends JPanel {
    private BorderLayout borderLayout = new BorderLayout();
    
    // cache of currently displayed memory values; index 16 holds the row address
    private Integer firstRowCache[] = new Integer[16+1], 
    				secondRowCache[] = new Integer[16+1], 
    				thirdRowCache[] = new Integer[16+1],
					fourthRowCache[] = new Integer[16+1];

    /**
     * Device that is read for display and written by fills and key edits; it starts null until
     * setMemory is called.
     */
    private SignalPort memory;
    
    /** Start address of display */
    private int baseAddress = 0x1000;
    
    /** Has initial display already been written? */
    private boolean initialized = false;
    
    private JPanel northPanel = new JPanel();
    private JLabel titleLabel = new JLabel();
    private JLabel addressLabel = new JLabel();
    private HexField addressField = new HexField();
    private JButton showButton = new JButton();
    
    private JPanel buttonPanel = new JPanel();
    private GridBagLayout gridBagLayout = new GridBagLayout();
    private JButton downPageButton = new JButton();
    private JButton downLineButton = new JButton();
    private JButton upLineButton = new JButton();
    private JButton upPageButton = new JButton();
    
    private JPanel southPanel = new JPanel();
    private JLabel fillStartLabel = new JLabel();
    private HexField fillStartField = new HexField();
    private JLabel fillEndLabel = new JLabel();
    private HexField fillEndField = new HexField();
    private JLabel valueLabel = new JLabel();
    private HexField valueField = new HexField();
    private JButton fillButton = new JButton();
    
    private CharacterDisplay dumpView = new CharacterDisplay();

    // memory panel listeners
    protected transient PortListener memoryListener = null;

    /**
     * Add the specified listener to receive memory panel events from
     * this component.
     */
    public void addMemoryListener(PortListener l) {
	// The chained result replaces the stored listener, and fireMemoryEvent sends each event to
	// that one object.
	memoryListener = ListenerChain.chain(memoryListener, l);
    }

    /** 
     * Fire an event to the listeners.
     */
    protected void fireMemoryEvent(PortEvent2 event) {
	// With no listener added, the event is dropped.
	if (memoryListener == null)
	    return;
	memoryListener.onChanged(event);
    }

    /** 
     * Remove the specified listener so it will no longer receive
     * any events from this model.
     */
    public void removeMemoryListener(PortListener l) {
	memoryListener = ListenerChain.remove(memoryListener, l);
    }

    /**
     * Any failure while building the UI is printed and swallowed, which leaves a partly built
     * panel.
     */
    public MemoryPanel() {
        try {
            buildUi();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void buildUi() throws Exception {
        this.setLayout(borderLayout);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setText("Memory Display");

        addressLabel.setText("Address");

        addressField.setToolTipText("Enter memory starting address or label and click on Show");
        addressField.setText("1000");
        addressField.setColumns(5);
        addressField.setRadix(4);
        addressField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(FocusEvent e) {
                onAddressFocusLost(e);
            }
        });
		// The 0xfffff limit matches the 20-bit mask applied to every address in this class.
		addressField.setMaxValue(0xfffff);
        // Both the field's action event and losing focus move the view, so the dump follows the
        // entry without pressing Show.
        addressField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onGotoClicked(e);
            }
        });

        showButton.setToolTipText("Display memory starting at address");
        showButton.setText("Show");
        showButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onShowClicked(e);
            }
        });

        buttonPanel.setLayout(gridBagLayout);
        downPageButton.setFont(new Font("Dialog", Font.BOLD, downPageButton.getFont().getSize()));
        downPageButton.setToolTipText("Move down one screen (64 bytes)");
        downPageButton.setHorizontalTextPosition(SwingConstants.CENTER);
        downPageButton.setMargin(new Insets(1, 1, 1, 1));
        downPageButton.setText("v");
        downPageButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPageDownClicked(e);
            }
        });
        
        downLineButton.setToolTipText("Move down one line");
        downLineButton.setHorizontalTextPosition(SwingConstants.CENTER);
        downLineButton.setMargin(new Insets(1, 1, 1, 1));
        downLineButton.setText("v");
        downLineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLineDownClicked(e);
            }
        });
        
        upLineButton.setToolTipText("Move up one line");
        upLineButton.setHorizontalTextPosition(SwingConstants.CENTER);
        upLineButton.setMargin(new Insets(1, 1, 1, 1));
        upLineButton.setMnemonic('0');
        upLineButton.setText("^");
        upLineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLineUpClicked(e);
            }
        });
        
        upPageButton.setFont(new Font("Dialog", Font.BOLD, upPageButton.getFont().getSize()));
        upPageButton.setToolTipText("move up one screen (64 bytes)");
        upPageButton.setFocusPainted(true);
        upPageButton.setHorizontalTextPosition(SwingConstants.CENTER);
        upPageButton.setMargin(new Insets(1, 1, 1, 1));
        upPageButton.setText("^");
        upPageButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPageUpClicked(e);
            }
        });

        fillStartLabel.setText("Fill Start");
        
        fillStartField.setToolTipText("Fill memory from this location");
        fillStartField.setText("1000");
        fillStartField.setColumns(5);
        fillStartField.setRadix(4);
		fillStartField.setMaxValue(0xfffff);
        
        fillEndLabel.setText("Fill End");
        
        fillEndField.setToolTipText("Fill memory to this location");
        fillEndField.setText("1000");
        fillEndField.setColumns(5);
        fillEndField.setRadix(4);
		fillEndField.setMaxValue(0xfffff);
        
        valueLabel.setText("Value");
        
        valueField.setToolTipText("Fill memory with this value");
        valueField.setText("00");
        valueField.setColumns(2);
        valueField.setRadix(2);
        valueField.setMaxValue(0xff);
        
        fillButton.setToolTipText("Perform the fill of memory locations");
        fillButton.setText("Fill");
        fillButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFillClicked(e);
            }
        });
        
        dumpView.setBackground(Color.white);
        dumpView.setToolTipText("Click and type here to change values");
        // Arrow keys arrive as keyPressed and move the cursor, while hex digits arrive as keyTyped
        // and edit memory.
        dumpView.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                onKeyTyped(e);
            }
            public void keyPressed(KeyEvent e) {
                onKeyPressed(e);
            }
        });
        this.add(northPanel, BorderLayout.NORTH);
        northPanel.add(titleLabel, null);
        northPanel.add(addressLabel, null);
        northPanel.add(addressField, null);
        northPanel.add(showButton, null);
        this.add(buttonPanel, BorderLayout.EAST);
        this.add(southPanel, BorderLayout.SOUTH);
        southPanel.add(fillStartLabel, null);
        southPanel.add(fillStartField, null);
        southPanel.add(fillEndLabel, null);
        southPanel.add(fillEndField, null);
        southPanel.add(valueLabel, null);
        southPanel.add(valueField, null);
        southPanel.add(fillButton, null);
        this.add(dumpView, BorderLayout.CENTER);
        buttonPanel.add(upPageButton,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Only the up-line button has vertical weight, so spare height collects below it and the
        // two down buttons sit at the bottom of the column.
        buttonPanel.add(upLineButton,  new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(downLineButton,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(downPageButton,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

	public SignalPort getMemory() {
		return memory;
	}
	
	public HashMap getLabels() {
		return addressField.getSymbols();
	}
	
	/**
	 * Symbols are handed to the address field, so a label typed there can stand for an address;
	 * getLabels returns the map from the same field.
	 */
	public void setLabels(HashMap labels) {
		addressField.setSymbols(labels);
	}
	
    /** 
     * Set device to be viewed/edited in panel 
     */ 
    public void setMemory(SignalPort memory) {
        int address;
        this.memory = memory;

        // The starting address is chosen by the device's class. The field is loaded too, so a
        // later Show, action or focus loss keeps this address rather than the field's old text.
        if (memory instanceof SimMemory) {
        	address = 0x1000;
        } else {
			if (memory instanceof PortMemory) {
        		address = 0x3000;
			} else {
				address = 0x3800;
			}
        }
        
        // load the address field as well as the window
        addressField.setDisplayValue(address);
        this.setBaseAddress(address);        
    }
  
	/**
	 * Returns the display string for the 16 bytes at address, or null when neither the address nor
	 * any byte differs from the cache; on null the caller leaves that screen line alone. The cache
	 * is updated as a side effect, so a second call for an unchanged row returns null. A cell that
	 * reads as null goes through formatNullableByteHex and shows as a space in the text column.
	 */
	private String formatRow(int address, Integer cache[]) {
		boolean dirty = false;
		
		// first check if the row address has shifted
		if (!((Integer)address).equals(cache[16])) {
			// A changed row address forces a redraw even when the new bytes happen to equal the
			// cached ones.
			cache[16] = new Integer(address);
			dirty = true;
		}

		// then check if any cell has changed
		for (int i = 0; i < 16; i++) {
			Integer value = getMemory().readRegister(address+i);
			if (value == null) {
				if (cache[i] != null) {
					dirty = true;
					cache[i] = value;
				}
			} else if (!value.equals(cache[i])) {
				dirty = true;
				cache[i] = value;
			}
		}
		
		// if no change, then return null
		if (!dirty) {
			return null;
		} else {
			// otherwise build and return the string
			StringBuffer buffer = new StringBuffer(TextFormat.formatIntHex(address));
			// The row is the hex address, two spaces, bytes 0 to 7 each followed by a space, one
			// extra space, bytes 8 to 15, then the 16 characters between bars.
			StringBuffer text = new StringBuffer();
			buffer.append("  ");
			for (int i = 0; i < 8; i++) {
				buffer.append(TextFormat.formatNullableByteHex(cache[i]));
				buffer.append(' ');
				if (cache[i] != null) {
					// byteValue sign-extends, so bytes 0x80 to 0xff become chars above 0x7e and
					// print as spaces, just like the control codes below 0x20.
					char c = (char)cache[i].byteValue();
					if (c >= 0x20 && c <= 0x7e) {
						text.append(c);
					} else {
						text.append(' ');
					}
				} else {
					text.append(' ');
				}
			}
			buffer.append(" ");
			for (int i = 8; i < 16; i++) {
				buffer.append(TextFormat.formatNullableByteHex(cache[i]));
				buffer.append(' ');
				if (cache[i] != null) {
					char c = (char)cache[i].byteValue();
					if (c >= 0x20 && c <= 0x7e) {
						text.append(c);
					} else {
						text.append(' ');
					}
				} else {
					text.append(' ');
				}
			}
			buffer.append(" |");
			buffer.append(text);
			buffer.append('|');
			return buffer.toString();
		}
	}
	
	/**
	 * On the bottom row the window scrolls down 16 bytes instead, and the cursor stays on row 4 at
	 * the same column, so it lands on the byte just below.
	 */
	private void cursorDown() {
		Point pt = dumpView.getCursorPosition();
		if (pt.y == 4) { // on bottom line?
			this.setBaseAddress(this.baseAddress+16);
			dumpView.setCursor(pt.x, 4);
		} else {
			dumpView.setCursor(pt.x, pt.y + 1);
		}
	}
		
	/**
	 * Column x is taken relative to the first byte column, and above 24 one is subtracted to
	 * remove the group gap; x % 3 is then 0 on a high nibble and 1 on a low nibble. Example: from
	 * byte 8's high nibble (raw 32, adjusted 24) the cursor jumps 3 to raw 29, which is byte 7's
	 * low nibble; from byte 3's high nibble it moves 2 to byte 2's low nibble.
	 */
	private void cursorLeft() {
		Point pt = dumpView.getCursorPosition();
		int x = pt.x - 7;
		if (x == 0) { // at left end?
			// From byte 0's high nibble the cursor wraps to column 54, which is byte 15's low
			// nibble on the previous row, scrolling if it is already on row 1.
			dumpView.setCursor(54, pt.y);
			cursorUp();
		} else {
			x = x > 24 ? x - 1 : x;
			if (x % 3 == 1) {
				dumpView.setCursor(pt.x-1, pt.y);
			} else {
				if (x == 24) {
					dumpView.setCursor(pt.x-3, pt.y);
				} else {
					dumpView.setCursor(pt.x-2, pt.y);
				}
			}
		}
	}		
		
	/**
	 * Mirror of cursorLeft: a high nibble steps 1 to its low nibble, a low nibble steps 2 to the
	 * next byte, and byte 7's low nibble (raw 29) steps 3 across the gap to raw 32.
	 */
	private void cursorRight() {
		Point pt = dumpView.getCursorPosition();
		int x = pt.x - 7;
		// Adjusted 47 is byte 15's low nibble; the cursor wraps to byte 0 on the next row,
		// scrolling if it is on row 4.
		if (x == 47) { // at right end?
			dumpView.setCursor(7, pt.y);
			cursorDown();
		} else {
			x = x > 24 ? x - 1 : x;
			if (x % 3 == 0) {
				dumpView.setCursor(pt.x+1, pt.y);
			} else {
				if (x == 22) {
					dumpView.setCursor(pt.x+3, pt.y);
				} else {
					dumpView.setCursor(pt.x+2, pt.y);
				}
			}
		}
	}		
		
	private void cursorUp() {
		Point pt = dumpView.getCursorPosition();
		// On the top row the window scrolls up 16 bytes instead. From base 0x00000, setBaseAddress
		// masks -16 to 0xffff0, so the view wraps to the top of the 20-bit space.
		if (pt.y == 1) { // on top line?
			this.setBaseAddress(this.baseAddress-16);
			dumpView.setCursor(pt.x, 1);
		} else {
			dumpView.setCursor(pt.x, pt.y - 1);
		}
	}
	
	/**
     * Update the display to show from the specified location.
     */
	void onShowClicked(ActionEvent e) {
		this.setBaseAddress(addressField.getValue());
	}
    
	/**
	 * Does nothing unless all three fields hold valid values. Addresses wrap at 20 bits, so start
	 * 0xffffe and end 0x00001 write 0xffffe, 0xfffff, 0x00000 and 0x00001. A write that throws
	 * SimulatorException is skipped and the loop goes on, and one event covering start to end is
	 * fired afterwards.
	 */
	void onFillClicked(ActionEvent e) {
			if (fillStartField.isValidValue() && fillEndField.isValidValue() && valueField.isValidValue()) {
				int start = fillStartField.getValue();
				int end = fillEndField.getValue();
				int value = valueField.getValue();
			
				int i = start;
				// The loop must execute at least once, this algorithm
				// ensures that the do...while loop executes once even
				// if start = ((end + 1) & 0x000fffff).
				do {
					try {
						memory.writePort(i, value);
					} catch (SimulatorException se) {
					}
					i = (i + 1) & 0x000fffff;
				} while (i != ((end + 1) & 0x000fffff));
				
				fireMemoryEvent(new PortEvent2(this, start, end));
			}
	}
	
	void onPageUpClicked(ActionEvent e) {
		this.setBaseAddress(this.baseAddress-64);
	}
	
	/**
	 * The window moves up a line while the cursor moves down a row, so the cursor stays on the
	 * same byte; on row 4 that byte scrolls out and the cursor stays where it is.
	 */
	void onLineUpClicked(ActionEvent e) {
		this.setBaseAddress(this.baseAddress-16);
		Point pt = dumpView.getCursorPosition();
		if (pt.y < 4) {
			dumpView.setCursor(pt.x, pt.y+1);
		}
	}
	
	/**
	 * Mirror of onLineUpClicked: the cursor moves up a row to follow its byte unless it is already
	 * on row 1.
	 */
	void onLineDownClicked(ActionEvent e) {
		this.setBaseAddress(this.baseAddress+16);
		Point pt = dumpView.getCursorPosition();
		if (pt.y > 1) {
			dumpView.setCursor(pt.x, pt.y-1);
		}
	}
	
	void onPageDownClicked(ActionEvent e) {
		this.setBaseAddress(this.baseAddress+64);
	}
	
	void onKeyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				cursorLeft();
				break;
			case KeyEvent.VK_UP:
				cursorUp();
				break;
			case KeyEvent.VK_RIGHT:
				cursorRight();
				break;
			case KeyEvent.VK_DOWN:
				cursorDown();
				break;
		}
	}
	
	/**
	 * The event is consumed first so the character never reaches the display as text. Anything
	 * other than 0-9, A-F or a-f beeps and changes nothing.
	 */
	void onKeyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		e.consume();
		
		// is it a value key ?
		int value = 0;
		if (c >= '0' && c <= '9') {
			value = c - '0';
		} else {
			if (c >= 'A' && c <= 'F') {
				value = c - 'A' + 10;
			} else {
				if (c >= 'a' && c <= 'f') {
					value = c - 'a' + 10;
				} else {
					// c is not a valid hex value so beep
					this.getToolkit().beep();
					return;
				}
			}
		}
		
		// update the memory address at the cursor
		Point pt = dumpView.getCursorPosition();
		// This uses the same column mapping as the cursor methods: oddEven is 0 on a high nibble
		// and 1 on a low nibble, x / 3 is the byte within the row, and each row adds 16. Example:
		// base 0x1000 with the cursor at raw column 36 on row 2 gives adjusted 28, so byte 9's low
		// nibble at address 0x1019.
		int x = pt.x - 7;
		x = x > 24 ? x - 1 : x;
		int oddEven = x % 3;
		x = x / 3;
		x = (baseAddress + (x + 16 * (pt.y - 1))) & 0x000fffff;
		try {
			// A cell that reads as null cannot be edited; throwing here reuses the beep path
			// below.
			Integer current = memory.readRegister(x);
			if (current == null) {
				throw new SimulatorException();
			}
			
			int updated = current.intValue();
			// Only the nibble under the cursor changes. Typing 7 on the high nibble of 0x3A gives
			// 0x0A + 0x70 = 0x7A; on the low nibble it gives 0x30 + 7 = 0x37.
			if (oddEven == 1) {
				updated = (updated & 0x00f0) + value;
			} else {
				updated = (updated & 0x000f) + (16 * value);
			}
			memory.writePort(x, updated);
			fireMemoryEvent(new PortEvent2(this, x));
		} catch (SimulatorException se) {
			this.getToolkit().beep();
		}
		
		// now figure out where to move the cursor to
		if (oddEven == 0) {
			// The cursor advances even when the write failed and beeped.
			dumpView.setCursor(pt.x + 1, pt.y);
			// update the display
			updateDump();
		} else {
			// calculate the next cursor position across/down
			x = 3 * (x % 16) + 3;
			// x now becomes the next byte's adjusted column. Because the base is 16-aligned, the
			// edited address's x % 16 is its byte index, so byte 2 gives 9, which is byte 3's high
			// nibble. A result of 48 or more means byte 15 was edited, and the cursor goes to byte
			// 0 of the next row, scrolling the window if it is on row 4.
			if (x >= 48) { // if next is past RHS
				if (pt.y == 4) { // on bottom line?
					this.setBaseAddress(this.baseAddress+16);
					dumpView.setCursor(7, 4);
				} else {
					// update the display
					updateDump();
					dumpView.setCursor(7, pt.y + 1);
				}
			} else {
				// This re-inserts the group gap: byte 10 gives 33, which becomes 34, raw column
				// 41, byte 11's high nibble.
				x = x >= 24 ? x + 1 : x;
				// update the display
				updateDump();
				dumpView.setCursor(7 + x, pt.y);
			}
		}
	}   
	
	/**
     * Update the display to show from the specified location.
     */
	void onGotoClicked(ActionEvent e) {
		this.setBaseAddress(addressField.getValue());
	}   
	  
	/**
     * Refresh the Memory view from memory.
     */ 
    public void refresh() {
		updateDump();
    }

    /**
     * Catch the memory changed event so we can update the display.
     */
    public void onMemoryChanged(PortEvent2 event) {
		// A fill's event holds its first address in the flags and its last in the value (one
		// address in both for a typed byte). The view redraws when the range overlaps the 64-byte
		// window, or when either the first address or the window start is at 0xc0000 or above;
		// all other events are ignored. Since updateDump rewrites only rows that differ, a redraw
		// that finds no change costs only the reads.
		int first = event.getFlags(); // first address changed
		if ((event.getValue() >= baseAddress && first < (baseAddress + 0x040)) ||
		    (first >= 0x0c0000 || baseAddress >= 0x0c0000)) {
			updateDump();
		}
    }

	/**
	 * Render the dump display contents; the first call also writes the header line.
	 */
    private void updateDump() {
		String next;
		// Any exception, including the one from a null memory before setMemory, ends the update
		// silently and leaves the later rows as they were.
		try {
			if (!initialized) {
				dumpView.writeLine(" ADDR   0  1  2  3  4  5  6  7   8  9  A  B  C  D  E  F   0123456789ABCDEF", 0);
				initialized = true;
			}
			
			if ((next = formatRow(baseAddress, firstRowCache)) != null) {
				dumpView.writeLine(next, 1);
			}
			// Rows 2 to 4 mask their addresses to 20 bits, so a window at 0xfffe0 shows 0xfffe0,
			// 0xffff0, 0x00000 and 0x00010.
			if ((next = formatRow((baseAddress+16) & 0x000fffff, secondRowCache)) != null) {
				dumpView.writeLine(next, 2);
			}
			if ((next = formatRow((baseAddress+32) & 0x000fffff, thirdRowCache)) != null) {
				dumpView.writeLine(next, 3);
			}
			if ((next = formatRow((baseAddress+48) & 0x000fffff, fourthRowCache)) != null) {
				dumpView.writeLine(next, 4);
			}
		} catch (Throwable t) {
		}
    }
    
    /**
     * Calculate and show the base address of the dump
     */
     
    private void setBaseAddress(int startAddress) {
    	// Example: 0x1234 becomes 0x1230 and -16 becomes 0xffff0. Every path that moves the view
    	// passes through here, so baseAddress always stays 16-aligned and below 0x100000.
    	this.baseAddress = (startAddress & 0x000ffff0);
    	updateDump();
    }

	/** User has completed entry in address field so 
	 *  we should reload the memory dump window with data starting at 
	 *  this address.
	 */
    public void onAddressFocusLost(FocusEvent e) {
		// Reads the field's value and moves the window, the same as Show.
		this.setBaseAddress(addressField.getValue());
	}
}
