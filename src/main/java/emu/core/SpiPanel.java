/*
 * Emulates an SPI peripheral in a Swing panel. Each pin snapshot passed to writeRegister is
 * compared with the last one to find SS, SCK and MOSI changes. SS going low loads a shift register
 * from the input field. SS going high shows the shifted-in value in hex. While selected, the
 * register shifts on one SCK edge and captures MOSI on the other. After each load or shift,
 * updateMiso drives the MISO bit back through readRegister as OUT_BIT or 0, which fires an
 * "inputOut" property change. Pin labels turn red for 1 and black for 0.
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

public class SpiPanel extends JPanel implements Device {

    private JLabel titleLabel = new JLabel();
    private JLabel bitsLabel = new JLabel();
    private HexField bitCountField = new HexField();
    private HexField inputField = new HexField();
    private JLabel inLabel = new JLabel();
    private JCheckBox rightShiftBox = new JCheckBox();
    private JCheckBox shiftRisingBox = new JCheckBox();
    private JLabel outLabel = new JLabel();
    private GridLayout gridLayout = new GridLayout();
    private JPanel topPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
    private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Last value given to readRegister and returned by getState. When set by updateMiso it is
     * either OUT_BIT or 0.
     */
    private int outputValue;
    private int frameBits;
    private int sampleEdge;
    private int captureEdge;
    private int driveBits;
    private int inputBits;
    /**
     * The previous snapshot. XOR with the next one shows which pins changed.
     */
    private int pinStates;
    private String portName;
    /**
     * Bit masks inside a snapshot: MOSI 0x20, SCK 0x40 and SS 0x80 are inputs, and OUT_BIT 0x10 is
     * the MISO value driven back.
     */
    private static final int MOSI_BIT = 32;
    private static final int OUT_BIT = 16;
    private static final int SCK_BIT = 64;
    private static final int SS_BIT  =128;
    /**
     * Holds bit-count bits. Loading and left shifts mask it to that width, and right shifts insert
     * at most bit bitCount-1.
     */
    private int shiftRegister = 0;
    /**
     * MOSI level captured on the non-shifting edge and shifted in on the next shifting edge.
     */
    private boolean lastMosi = false;
    private JLabel ssLabel = new JLabel();
    private JLabel sckLabel = new JLabel();
    private JLabel mosiLabel = new JLabel();
    private JLabel misoLabel = new JLabel();
    private GridBagLayout gridBagLayout = new GridBagLayout();

    /**
     * Errors from building the components are printed, not thrown, so the constructor always
     * returns.
     */
    public SpiPanel() {
        try {
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents() throws Exception {
        this.setLayout(gridLayout);
        titleLabel.setText("jLabel1");
        bitCountField.setToolTipText("If bit count isn't 8 then SS needs to be controlled manually");
        bitCountField.setText("");
        bitCountField.setColumns(4);
        // Bit count range is 4 to 32. The masks built from it use 1L so that a count of 32 does
        // not overflow an int shift.
        bitCountField.setMinValue(4);
        bitCountField.setMaxValue(32);
        bitCountField.setDisplayValue(8);
        inputField.setToolTipText("Value read in through SPI, should not be more bits than specified");
        inputField.setText("");
        inputField.setColumns(10);
        inLabel.setText("In:");
        rightShiftBox.setToolTipText("Perform right shift if checked");
        rightShiftBox.setText("right shift");
        shiftRisingBox.setToolTipText("Shifts on this edge, captures on other");
        shiftRisingBox.setSelected(true);
        shiftRisingBox.setText("shift on rising");
        outLabel.setToolTipText("From the microcontroller");
        outLabel.setText("Out:        ");
        bitsLabel.setText("bits");
        // One column of two rows: settings in the top row, values and pin labels in the bottom
        // row.
        gridLayout.setColumns(1);
        gridLayout.setRows(2);
        this.setBorder(BorderFactory.createEtchedBorder());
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
        topPanel.add(titleLabel);
        topPanel.add(bitCountField);
        topPanel.add(bitsLabel);
        topPanel.add(shiftRisingBox);
        topPanel.add(rightShiftBox);
        this.add(bottomPanel);
        // Bottom row grid columns: 0 In label, 1 input field, 2 to 5 pin labels, 6 Out label. The
        // Out label is the only cell with weightx 1, so it takes the extra width.
        bottomPanel.add(inLabel,
          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                 ,GridBagConstraints.CENTER  // anchor
                                 ,GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(ssLabel,
          new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                 ,GridBagConstraints.CENTER  // anchor
                                 ,GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(sckLabel,
          new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                 ,GridBagConstraints.CENTER  // anchor
                                 ,GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(mosiLabel,
          new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                 ,GridBagConstraints.CENTER  // anchor
                                 ,GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(misoLabel,
          new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                                 ,GridBagConstraints.CENTER  // anchor
                                 ,GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(outLabel,
          new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
                                 ,GridBagConstraints.WEST  // anchor
                                 ,GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(inputField,
          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                 ,GridBagConstraints.CENTER  // anchor
                                 ,GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    public int getState() {
        return outputValue;
    }

    // Drive and show the MISO bit taken from the shift register.
    private void updateMiso() {
        boolean misoBit;
        // In right-shift mode MISO is bit 0. Otherwise it is the top bit, since 1 << bitCount - 1
        // parses as 1 << (bitCount - 1). Example: 8 bits gives mask 0x80.
        if (rightShiftBox.isSelected())
          misoBit = (shiftRegister & 1) != 0;
        else
          misoBit = (shiftRegister & 1 << bitCountField.getValue() - 1) != 0;
        readRegister(misoBit ? OUT_BIT : 0x00);
        misoLabel.setForeground(misoBit ? Color.red : Color.black);
    }

    // Sets the output state and notifies listeners.
    public void readRegister(int state) {
        // PropertyChangeSupport fires no event when the old and new Integer are equal, so
        // listeners hear only real changes.
        int oldState = outputValue;
        outputValue = state;
        changeSupport.firePropertyChange("inputOut", new Integer(oldState), new Integer(state));
    }

    public void writeControl(int controlBits) {
        driveBits = controlBits;
    }

    public void setChannel(int channelBits) {
        inputBits = channelBits;
    }
    
    // Handles a new snapshot of the SS, SCK and MOSI pins.
    public void writeRegister(int snap) {
        // XOR leaves set only the bits that differ. Example: pinStates 0x80 and snap 0xC0 show
        // only an SCK change.
        boolean ssChng = ((pinStates ^ snap) & SS_BIT) != 0;
        boolean sckChng = ((pinStates ^ snap) & SCK_BIT) != 0;
        boolean mosiChng = ((pinStates ^ snap) & MOSI_BIT) != 0;
        
        // Stored before the edges are handled, so the next call compares against this snapshot.
        pinStates = snap;
        
        if (ssChng) ssLabel.setForeground((snap & SS_BIT) != 0 ? Color.red : Color.black);
        if (sckChng) sckLabel.setForeground((snap & SCK_BIT) != 0 ? Color.red : Color.black);
        if (mosiChng) mosiLabel.setForeground((snap & MOSI_BIT) != 0 ? Color.red : Color.black);

        // An SS change is handled instead of a clock change in the same snapshot, so such an SCK
        // edge neither shifts nor captures.
        if (ssChng) {
            if ((snap & SS_BIT) != 0)  {  // not selected
                if (sckChng) outLabel.setForeground(Color.red);
                // Show OUT
                String hex = Integer.toHexString(shiftRegister);
                // Hex digits for the bit count: 8 bits gives (8+3)/4 = 2, 12 gives 3, and 32 gives
                // 8.
                int maxLen = (bitCountField.getValue() + 3) / 4;

                // Shorter values are zero-padded to maxLen. Starting the substring at 7 - (maxLen
                // - length) yields exactly the missing zeros. Example: maxLen 3 and hex "5" gives
                // substring(5) = "00", so "Out:005".
                if (hex.length() == maxLen)
                  outLabel.setText("Out: " + hex);
                else
                  outLabel.setText("Out:" + "0000000".substring(7 - (maxLen - hex.length())) + hex);
            }
            else {  // selected: load the shift register from the input field
                // The shift is done in long so that 32 bits gives all ones after the cast.
                // Example: 8 bits gives 0xFF.
                int maxInput = (int)((1L << bitCountField.getValue()) - 1);
                shiftRegister = inputField.getValue() & maxInput;
                // MISO is driven at once, so the first bit is present before any clock edge.
                updateMiso();
                outLabel.setForeground(Color.black);
            }
        }
        else if (sckChng) {  // clock edge
            // True when the new SCK level matches the checkbox: SCK high with "shift on rising"
            // checked, or SCK low with it unchecked.
            boolean shiftOnEvent = !((snap & SCK_BIT) != 0 ^ shiftRisingBox.isSelected());
            if (shiftOnEvent) {
                // Right shift moves bits down and puts MOSI in bit bitCount-1. Left shift moves
                // bits up, masks to the width and puts MOSI in bit 0. Example with 8 bits: 0xA5
                // and MOSI 1 gives (0x14A & 0xFF) + 1 = 0x4B.
                if (rightShiftBox.isSelected())
                  shiftRegister = (shiftRegister >>> 1) + (lastMosi ? (1 << bitCountField.getValue()-1) : 0);
                else
                  shiftRegister = ((shiftRegister << 1) & (int)((1L << bitCountField.getValue()) - 1))  // clear overflow bit
                                   + (lastMosi ? 1 : 0);
                updateMiso();
            }
            else {
                // On the other edge MOSI is only sampled for the next shift.
                if (mosiChng) outLabel.setForeground(Color.red);
                // capture MOSI
                lastMosi = (snap & MOSI_BIT) != 0;
            }
        }
    }

    public void setLabel(String label) {
        portName = label;
        titleLabel.setText("SPI0 on port " + label);
    }

    public void reset() {
    }

    public void start() {
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        changeSupport.removePropertyChangeListener(l);
    }

    /**
     * Listeners are added both to the component's own support and to changeSupport, and
     * readRegister fires "inputOut" only through changeSupport.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        changeSupport.addPropertyChangeListener(l);
    }

}
