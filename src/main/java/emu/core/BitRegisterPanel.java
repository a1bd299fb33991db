package emu.core;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * BitRegisterPanel is a GUI class that displays the data on an 8 bit
 * input/output port by showing the state of the pins as toggle buttons.
 */
public class BitRegisterPanel
    extends JPanel implements Device
{  
    private GridBagLayout layout = new GridBagLayout();
    private JCheckBox bit7Box = new JCheckBox();
    private JCheckBox bit6Box = new JCheckBox();
    private JCheckBox bit5Box = new JCheckBox();
    private JCheckBox bit4Box = new JCheckBox();
    private JCheckBox bit3Box = new JCheckBox();
    private JCheckBox bit2Box = new JCheckBox();
    private JCheckBox bit1Box = new JCheckBox();
    private JCheckBox bit0Box = new JCheckBox();
    private JTextField bit7Text = new JTextField();
    private JTextField bit6Text = new JTextField();
    private JTextField bit5Text = new JTextField();
    private JTextField bit4Text = new JTextField();
    private JTextField bit3Text = new JTextField();
    private JTextField bit2Text = new JTextField();
    private JTextField bit1Text = new JTextField();
    private JTextField bit0Text = new JTextField();
    private transient PropertyChangeSupport changeSupport=new PropertyChangeSupport(this);
    private int inputOut;                             // last value output
    // values shown by the last reset or start call
    private int lastStateBits;
    private int lastValueBits;
    private int lastDriveMask;
    // current values set by the controlling device
    private int driveMask;
    private int stateBits;
    private int valueBits;
    private String labelPrefix;
    private boolean middleBitsFixed=false;            // are the middle bits fixed?
    private boolean topBitsFixed=false;               // are the top bits fixed?
    private boolean lowBitsFixed=false;               // are the bottom bits fixed?

    public BitRegisterPanel()
    {
        try
        {
            buildLayout();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    void buildLayout() throws Exception
    {
        bit7Box.setText("7");
        this.setLayout(layout);
        bit6Box.setText("6");
        bit5Box.setText("5");
        bit4Box.setText("4");
        bit3Box.setText("3");
        bit2Box.setText("2");
        bit1Box.setText("1");
        bit0Box.setText("0");
        bit7Text.setFocusable(false);
        bit7Text.setEditable(false);
        bit7Text.setText("Z");
        bit7Text.setColumns(2);
        bit7Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit6Text.setColumns(2);
        bit6Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit6Text.setFocusable(false);
        bit6Text.setEditable(false);
        bit6Text.setText("Z");
        bit5Text.setColumns(2);
        bit5Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit5Text.setFocusable(false);
        bit5Text.setEditable(false);
        bit5Text.setText("Z");
        bit4Text.setColumns(2);
        bit4Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit4Text.setFocusable(false);
        bit4Text.setEditable(false);
        bit4Text.setText("Z");
        bit3Text.setColumns(2);
        bit3Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit3Text.setFocusable(false);
        bit3Text.setEditable(false);
        bit3Text.setText("Z");
        bit2Text.setColumns(2);
        bit2Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit2Text.setFocusable(false);
        bit2Text.setEditable(false);
        bit2Text.setText("Z");
        bit1Text.setColumns(2);
        bit1Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit1Text.setFocusable(false);
        bit1Text.setEditable(false);
        bit1Text.setText("Z");
        bit0Text.setColumns(2);
        bit0Text.setHorizontalAlignment(SwingConstants.CENTER);
        bit0Text.setFocusable(false);
        bit0Text.setEditable(false);
        bit0Text.setText("Z");
        this.add(bit7Box, new GridBagConstraints(0, 0, 1, 7, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit6Box, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit5Box, new GridBagConstraints(2, 0, 1, 2, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit4Box, new GridBagConstraints(3, 0, 1, 3, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit3Box, new GridBagConstraints(4, 0, 1, 4, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit1Box, new GridBagConstraints(6, 0, 1, 5, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit0Box, new GridBagConstraints(7, 0, 1, 6, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit7Text, new GridBagConstraints(0, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit6Text, new GridBagConstraints(1, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit5Text, new GridBagConstraints(2, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit4Text, new GridBagConstraints(3, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit3Text, new GridBagConstraints(4, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit2Text, new GridBagConstraints(5, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit2Box, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit1Text, new GridBagConstraints(6, 7, 1, 1, .0, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bit0Text, new GridBagConstraints(7, 7, 1, 1, .0, .0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        addBitListeners();
    }

    public void fixLowBits()
    {
        lowBitsFixed=true;
        bit0Box.setEnabled(false);
        bit1Box.setEnabled(false);
        bit0Text.setVisible(false);
        bit1Text.setVisible(false);
        fixMiddleBits();
    }

    public void fixMiddleBits()
    {
        middleBitsFixed=true;
        bit2Box.setEnabled(false);
        bit3Box.setEnabled(false);
        bit4Box.setEnabled(false);
        bit5Box.setEnabled(false);
        bit2Text.setVisible(false);
        bit3Text.setVisible(false);
        bit4Text.setVisible(false);
        bit5Text.setVisible(false);
    }

    public void fixTopBits()
    {
        topBitsFixed=true;
        bit7Box.setEnabled(false);
        bit6Box.setEnabled(false);
        bit7Text.setVisible(false);
        bit6Text.setVisible(false);
    }

    /**
     * return the last state of the pins set through readRegister
     * @return int
     */
    public int getState()
    {
        return inputOut;
    }

    /**
     * allow register outside of this peripheral to set state of pins
     * property listeners are updated with the change value and last value
     * @param newState int
     */
    public void readRegister(int newState)
    {
        int oldInput=inputOut;
        inputOut=newState;
        changeSupport.firePropertyChange("inputOut",new Integer(oldInput),new Integer(newState));
    }

    /**
     * This allows multiple bits to be selectively determined between controlling
     * devices and the graphical interface. A set bit in the mask means the bit
     * is driven by the device; it is applied by the reset and start methods
     * @param enableMask int
     */
    public void writeControl(int enableMask)
    {
        driveMask=enableMask;
    }

    /**
     * sets the actual state of the bits in this port, shown by the check boxes
     * @param channelState int
     */
    public void setChannel(int channelState)
    {
        stateBits=channelState;
    }

    /**
     * sets the actual values to be driven on the port bits if under emulator ctrl.
     * the values are shown by the next reset or start call
     * @param value int
     */
    public void writeRegister(int value)
    {
        valueBits=value;
    }

    /**
     * set the prefix to all the pin labels, ie PA for port A
     * @param prefix String
     */
    public void setLabel(String prefix)
    {
        labelPrefix=prefix;
        bit0Box.setText("P"+prefix+"0");
        bit1Box.setText("P"+prefix+"1");
        bit2Box.setText("P"+prefix+"2");
        bit3Box.setText("P"+prefix+"3");
        bit4Box.setText("P"+prefix+"4");
        bit5Box.setText("P"+prefix+"5");
        bit6Box.setText("P"+prefix+"6");
        bit7Box.setText("P"+prefix+"7");
    }

    /**
     * remove a property change listener from the panel
     * @param l PropertyChangeListener
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        changeSupport.removePropertyChangeListener(l);
    }

    /**
     * add a property change listener to the panel, allowing the panel to set the
     * pins high or low which affects levels elsewhere to the panel
     * @param l PropertyChangeListener
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l)
    {
        super.addPropertyChangeListener(l);
        changeSupport.addPropertyChangeListener(l);
    }

    /**
     * sets pins to match the values set to drive the ports
     */
    public void reset()
    {
        // remember the values shown so that start only updates on a change
        lastDriveMask=driveMask;
        lastStateBits=stateBits;
        lastValueBits=valueBits;

        // set the actual port values based on these states
        if (!topBitsFixed)
        {
            bit7Box.setEnabled((driveMask&0x80)==0);
            bit7Box.setSelected((stateBits&0x80)!=0);
            bit7Text.setText((driveMask&0x80)!=0?(valueBits&0x80)!=0?"1":"0":"Z");
            bit6Box.setEnabled((driveMask&0x40)==0);
            bit6Box.setSelected((stateBits&0x40)!=0);
            bit6Text.setText((driveMask&0x40)!=0?(valueBits&0x40)!=0?"1":"0":"Z");
        }

        if (!middleBitsFixed)
        {
            bit5Box.setEnabled((driveMask&0x20)==0);
            bit5Box.setSelected((stateBits&0x20)!=0);
            bit5Text.setText((driveMask&0x20)!=0?(valueBits&0x20)!=0?"1":"0":"Z");
            bit4Box.setEnabled((driveMask&0x10)==0);
            bit4Box.setSelected((stateBits&0x10)!=0);
            bit4Text.setText((driveMask&0x10)!=0?(valueBits&0x10)!=0?"1":"0":"Z");
            bit3Box.setEnabled((driveMask&0x08)==0);
            bit3Box.setSelected((stateBits&0x08)!=0);
            bit3Text.setText((driveMask&0x08)!=0?(valueBits&0x08)!=0?"1":"0":"Z");
            bit2Box.setEnabled((driveMask&0x04)==0);
            bit2Box.setSelected((stateBits&0x04)!=0);
            bit2Text.setText((driveMask&0x04)!=0?(valueBits&0x04)!=0?"1":"0":"Z");
        }

        if (!lowBitsFixed)
        {
            bit1Box.setEnabled((driveMask&0x02)==0);
            bit1Box.setSelected((stateBits&0x02)!=0);
            bit1Text.setText((driveMask&0x02)!=0?(valueBits&0x02)!=0?"1":"0":"Z");
            bit0Box.setEnabled((driveMask&0x01)==0);
            bit0Box.setSelected((stateBits&0x01)!=0);
            bit0Text.setText((driveMask&0x01)!=0?(valueBits&0x01)!=0?"1":"0":"Z");
        }
    }

    /**
     * updates the pins only if the drive mask, states or values changed since
     * they were last shown
     */
    public void start()
    {
        if (lastDriveMask!=driveMask||lastStateBits!=stateBits||lastValueBits!=valueBits)
        {
            lastDriveMask=driveMask;
            lastStateBits=stateBits;
            lastValueBits=valueBits;

            // set the actual port values based on these states
            if (!topBitsFixed)
            {
                bit7Box.setEnabled((driveMask&0x80)==0);
                bit7Box.setSelected((stateBits&0x80)!=0);
                bit7Text.setText((driveMask&0x80)!=0?(valueBits&0x80)!=0?"1":"0":"Z");
                bit6Box.setEnabled((driveMask&0x40)==0);
                bit6Box.setSelected((stateBits&0x40)!=0);
                bit6Text.setText((driveMask&0x40)!=0?(valueBits&0x40)!=0?"1":"0":"Z");
            }

            if (!middleBitsFixed)
            {
                bit5Box.setEnabled((driveMask&0x20)==0);
                bit5Box.setSelected((stateBits&0x20)!=0);
                bit5Text.setText((driveMask&0x20)!=0?(valueBits&0x20)!=0?"1":"0":"Z");
                bit4Box.setEnabled((driveMask&0x10)==0);
                bit4Box.setSelected((stateBits&0x10)!=0);
                bit4Text.setText((driveMask&0x10)!=0?(valueBits&0x10)!=0?"1":"0":"Z");
                bit3Box.setEnabled((driveMask&0x08)==0);
                bit3Box.setSelected((stateBits&0x08)!=0);
                bit3Text.setText((driveMask&0x08)!=0?(valueBits&0x08)!=0?"1":"0":"Z");
                bit2Box.setEnabled((driveMask&0x04)==0);
                bit2Box.setSelected((stateBits&0x04)!=0);
                bit2Text.setText((driveMask&0x04)!=0?(valueBits&0x04)!=0?"1":"0":"Z");
            }

            if (!lowBitsFixed)
            {
                bit1Box.setEnabled((driveMask&0x02)==0);
                bit1Box.setSelected((stateBits&0x02)!=0);
                bit1Text.setText((driveMask&0x02)!=0?(valueBits&0x02)!=0?"1":"0":"Z");
                bit0Box.setEnabled((driveMask&0x01)==0);
                bit0Box.setSelected((stateBits&0x01)!=0);
                bit0Text.setText((driveMask&0x01)!=0?(valueBits&0x01)!=0?"1":"0":"Z");
            }
        }
    }

/**
 * reports the pin states whenever one of the check boxes changes
 */

    private void addBitListeners()
    {
        javax.swing.event.ChangeListener bitPress=new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                readRegister((bit7Box.isSelected()?0x80:0)+
                             (bit6Box.isSelected()?0x40:0)+
                             (bit5Box.isSelected()?0x20:0)+
                             (bit4Box.isSelected()?0x10:0)+
                             (bit3Box.isSelected()?0x08:0)+
                             (bit2Box.isSelected()?0x04:0)+
                             (bit1Box.isSelected()?0x02:0)+
                             (bit0Box.isSelected()?0x01:0));
            }
        };
        bit0Box.addChangeListener(bitPress);
        bit1Box.addChangeListener(bitPress);
        bit2Box.addChangeListener(bitPress);
        bit3Box.addChangeListener(bitPress);
        bit4Box.addChangeListener(bitPress);
        bit5Box.addChangeListener(bitPress);
        bit6Box.addChangeListener(bitPress);
        bit7Box.addChangeListener(bitPress);
    }
}
