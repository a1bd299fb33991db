/*
 * Panel that simulates an SPI device driven entirely by writeRegister calls carrying the current
 * pin levels. A falling *SS loads the shift register from the In field, trimmed to the bit count.
 * On each SCK change, the chosen edge shifts the register and inserts the last sampled MOSI bit,
 * while the other edge samples MOSI. After each load or shift, updateMisoLevel reports the
 * outgoing bit through readRegister, which stores it for getState and fires an inputOut property
 * change. A rising *SS shows the register in hex on the Out label.
 */
package emu.core;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReadOnlyToggle extends JPanel implements Device {
    private JLabel statusLabel = new JLabel();
    private JLabel bitsLabel = new JLabel();
    private HexField bitCountField = new HexField();
    private HexField valueField = new HexField();
    private JLabel inLabel = new JLabel();
    private JCheckBox rightShiftBox = new JCheckBox();
    private JCheckBox shiftOnRisingBox = new JCheckBox();
    private JLabel outLabel = new JLabel();
    private GridLayout gridLayout = new GridLayout();
    private JPanel topPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
	private transient PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	
	// inputs
	private int inputValue;

	private int outValue;
	
	// control signals
	private int unusedLabel;
	private int unusedValue;
	private int driveBits;
	private int inputBits;
	private int pinLevels;
	
	private String spiPort; // spi#
	
	/**
	 * These are pin positions in the value given to writeRegister; LEVEL_BIT is the bit set in the
	 * reported state when MISO is high.
	 */
	private static final int MOSI_BIT = 0x10; 
	private static final int SCK_BIT = 0x20; 
	private static final int LEVEL_BIT = 0x4; 
	private static final int SS_BIT = 0x8; 
	
	// simulation
	private int shiftRegister = 0;
	/**
	 * MOSI level sampled on the capture edge, which waits to enter the register on the next shift
	 * edge.
	 */
	private boolean pendingBit = false;
	
	private JLabel ssLabel = new JLabel();
	private JLabel sckLabel = new JLabel();
	private JLabel mosiLabel = new JLabel();
	private JLabel misoLabel = new JLabel();
	private GridBagLayout gridBagLayout = new GridBagLayout();

    public ReadOnlyToggle() {
		try {
			buildUi();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
     } // constructor

	// Component initialization
	private void buildUi() throws Exception {
        setLayout(gridLayout);
        statusLabel.setText("jLabel1");
        bitCountField.setToolTipText("If bit count isn't 8 then SS needs to be controlled manually");
        bitCountField.setText("");
        bitCountField.setColumns(4);
        // The field is set to accept 4 to 32 bits, and the shift code builds its masks in long
        // arithmetic so that 32 still gives a full int mask.
        bitCountField.setMinValue(4);
        bitCountField.setMaxValue(32);
        bitCountField.setDisplayValue(8);
        valueField.setToolTipText("Value read in through SPI, should not be more bits than specified");
        valueField.setText("");
        valueField.setColumns(10);
        inLabel.setText("In:");
        rightShiftBox.setToolTipText("Perform right shift if checked");
        rightShiftBox.setText("right shift");
        shiftOnRisingBox.setToolTipText("Shifts on this edge, captures on other");
        shiftOnRisingBox.setSelected(true);
        shiftOnRisingBox.setText("shift on rising");
        outLabel.setToolTipText("From the microcontroller");
        outLabel.setText("Out:        ");
        bitsLabel.setText("bits");
        gridLayout.setColumns(1);
        gridLayout.setRows(2);
        setBorder(BorderFactory.createEtchedBorder());
        ssLabel.setToolTipText("Red is \"1\", Black is \"0\"");
        ssLabel.setText("*SS");
        sckLabel.setToolTipText("Red is \"1\", Black is \"0\"");
        sckLabel.setText("SCK");
        mosiLabel.setToolTipText("Red is \"1\", Black is \"0\"");
        mosiLabel.setText("MOSI");
        misoLabel.setToolTipText("Red is \"1\", Black is \"0\"");
        misoLabel.setText("MISO");
        bottomPanel.setLayout(gridBagLayout);
        this.add(topPanel);
        topPanel.add(statusLabel);
        topPanel.add(bitCountField);
        topPanel.add(bitsLabel);
        topPanel.add(shiftOnRisingBox);
        topPanel.add(rightShiftBox);
        this.add(bottomPanel);
        bottomPanel.add(inLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(valueField,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(ssLabel,  new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 6, 6, 6), 0, 0));
        bottomPanel.add(sckLabel,  new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(mosiLabel,  new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(misoLabel,  new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(outLabel,  new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    public int getState() {
		return inputValue;
    }

	/**
	 * The outgoing bit is the one that leaves first: the LSB when shifting right, or bit (bit
	 * count - 1) when shifting left. Example: 8 bits, register 0xA5, left shift gives bit 7 = 1,
	 * so LEVEL_BIT is reported and the MISO label turns red.
	 */
	private void updateMisoLevel() {
		boolean miso;
		if (rightShiftBox.isSelected()) { // shifting to the right
			miso = (shiftRegister & 0x01) != 0; // return LSB
		} else {
			miso = (shiftRegister & (0x01 << (bitCountField.getValue()-1))) != 0; // return MSB
		}
	    this.readRegister((miso ? LEVEL_BIT : 0x00));
		misoLabel.setForeground(miso ? Color.red : Color.black);
	}
	
	/**
	 * Sets the level returned by getState, and listeners receive the old and new values as
	 * inputOut. PropertyChangeSupport sends nothing when old and new are equal.
	 */
	public void readRegister(int value) {
		int oldValue = inputValue;
		inputValue = value;
		propertySupport.firePropertyChange("inputOut", new Integer(oldValue), new Integer(inputValue));
	}

	public void writeControl(int value) {
		driveBits = value;
	}
		
	public void setChannel(int channelBits) { 
		inputBits = channelBits;
	}
	
	/**
	 * Edges are found by XOR with the previous write, so writing the same value twice only stores
	 * it. A *SS change takes priority: an SCK change in the same write is not treated as a clock
	 * edge.
	 */
	public void writeRegister(int value) {
		boolean ssChanged = ((pinLevels ^ value) & SS_BIT) != 0; // *SS changed?
		boolean sckChanged = ((pinLevels ^ value) & SCK_BIT) != 0; // SCK changed?
		boolean mosiChanged = ((pinLevels ^ value) & MOSI_BIT) != 0; // MOSI changed?
		pinLevels = value;
		
		if (ssChanged) {
			ssLabel.setForeground((value & SS_BIT) != 0 ? Color.red : Color.black);
		}
		if (sckChanged) {
			sckLabel.setForeground((value & SCK_BIT) != 0 ? Color.red : Color.black);
		}
		if (mosiChanged) {
			mosiLabel.setForeground((value & MOSI_BIT) != 0 ? Color.red : Color.black);
		}
		
		if (ssChanged) {
			if ((value & SS_BIT) != 0) { // *SS rising?
				if (sckChanged) { // SCK changed on *SS edge?
					outLabel.setForeground(Color.red);
				}
				// latch new output value from microcontroller
				String str = Integer.toHexString(shiftRegister);
				
				// Pads to one hex digit per 4 bits, rounding up: 12 bits with register 0x5 gives
				// len 3 and Out:005. The seven zeros cover the most padding needed, at 32 bits.
				int len = (bitCountField.getValue()+3)/4; // length to pad out (using 4-bit nibbles)
				if (str.length() == len) {
					outLabel.setText("Out: " + str);
				} else {
					outLabel.setText("Out:" + ("0000000".substring(7-(len-str.length()))) + str);
				}
			} else { // *SS low?
				// Built in long so that 32 bits gives 32 ones; in int arithmetic 1 << 32 is 1, and
				// the mask would be 0.
				int mask = (int)((1L << bitCountField.getValue()) - 1L);
				shiftRegister = valueField.getValue() & mask; // load input value
				updateMisoLevel();
				outLabel.setForeground(Color.black);
			}
		} else { // *SS has not changed
			if (sckChanged) {
				// With shift on rising checked, the shift happens when SCK is now high; unchecked,
				// it happens when SCK is now low. The XOR picks that edge, and the other branch
				// samples MOSI.
				if (((value & SCK_BIT) != 0) ^ !shiftOnRisingBox.isSelected()) {
					// shift on this edge
					if (rightShiftBox.isSelected()) { // shifting to the right
						// A right shift puts the sampled bit at the top, bit (count - 1); a left
						// shift masks to the bit count and puts it at bit 0. Example, 8 bits: 0xA5
						// shifted left with pending 1 gives 0x14A & 0xFF = 0x4A, plus 1, so 0x4B.
						shiftRegister = (shiftRegister >>> 1) + (pendingBit ? (1 << (bitCountField.getValue()-1)) : 0); // shift right 1 bit
					} else { // shifting to the left
						shiftRegister = ((shiftRegister << 1) & (int)((1L << bitCountField.getValue()) - 1L)) + (pendingBit ? 1 : 0); // shift left 1 bit
					}
					updateMisoLevel();
				} else { // accept on this edge
					// The Out label turns red when MOSI changes on a sample edge, or when SCK
					// changes together with a rising *SS. It goes black again when *SS falls.
					if (mosiChanged) {
						outLabel.setForeground(Color.red);
					}
					// want next MOSI value
					pendingBit = (value & MOSI_BIT) != 0;						
				}
			}
		}		
	}

	/**
	 * Stores the port name and shows it in the status line.
	 */
	public void setLabel(String label) {
		spiPort = label;
		statusLabel.setText("SPI0 on port " + label);
	} 

	/**
	 * Listeners are kept in both the component's own support and propertySupport, so they get
	 * inputOut from readRegister as well as the usual component property changes; removal takes
	 * them out of both.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
		propertySupport.removePropertyChangeListener(l);
	}   

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		super.addPropertyChangeListener(l);
		propertySupport.addPropertyChangeListener(l);
	}   
	
    public void reset() {
    }

    public void start() {
    }  
}
