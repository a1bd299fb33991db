/*
 * Emulates a board's switches and LEDs as a Swing panel bound to a RegisterBlock. Eight SW1 check
 * boxes and four push buttons build a byte that is written as port H input, and the panel reads
 * back port D, P and J register values to colour an eight-field LED bar and eight segmented
 * digits. setState attaches the device and registers the panel as its listener. refreshFromDevice
 * repaints only when its cached register values change, while refresh repaints every time and
 * drops any held button. Each switch change writes a byte built from the check boxes, with any
 * held button's bit cleared, and fires an event to PortListener objects. A device must be attached
 * before any handler or refresh method runs, since they call it without a null check.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Implements DeviceClient so that setState can hand this panel to the device through setListener.
 * The Swing fields below are only inputs and colour blocks. All live state sits in device, the
 * last* caches and pressedMask.
 */
public class LedDisplayPanel extends JPanel implements DeviceClient {
    GridBagLayout panelLayout = new GridBagLayout();
    JPanel switchPanel = new JPanel();
    GridBagLayout switchLayout = new GridBagLayout();
    /**
     * These fields stand for port D bits 7 down to 0 and act as an LED bar; the refresh methods
     * set their background colours.
     */
    JTextField pb7Field = new JTextField();
    JTextField pb6Field = new JTextField();
    JTextField pb5Field = new JTextField();
    JTextField pb4Field = new JTextField();
    JTextField pb3Field = new JTextField();
    JTextField pb2Field = new JTextField();
    JTextField pb1Field = new JTextField();
    JTextField pb0Field = new JTextField();
    /**
     * SW1-8 down to SW1-1 stand for port H input bits 7 down to 0, and a checked box gives a 1
     * bit.
     */
    JCheckBox sw18Check = new JCheckBox();
    JCheckBox sw17Check = new JCheckBox();
    JCheckBox sw16Check = new JCheckBox();
    JCheckBox sw15Check = new JCheckBox();
    JCheckBox sw14Check = new JCheckBox();
    JCheckBox sw13Check = new JCheckBox();
    JCheckBox sw12Check = new JCheckBox();
    JCheckBox sw11Check = new JCheckBox();
    JLabel sw1StateLabel = new JLabel();
    /**
     * SW2 to SW5 pull port H input bits 3, 2, 1 and 0 low only while the mouse is held on them.
     */
    JButton sw2Button = new JButton();
    JButton sw3Button = new JButton();
    JButton sw4Button = new JButton();
    JButton sw5Button = new JButton();
    JPanel ledPanel = new JPanel();
    GridBagLayout ledLayout = new GridBagLayout();
    /**
     * Digits 1 to 4 form the top row of ledPanel and digits 5 to 8 the row below. Digits 5 to 8
     * carry no north field, so the south field of the digit above sits between the two rows.
     */
    JPanel digit1Panel = new JPanel();
    JPanel digit2Panel = new JPanel();
    JTextField spacer1 = new JTextField();
    JPanel digit3Panel = new JPanel();
    JTextField spacer2 = new JTextField();
    JPanel digit4Panel = new JPanel();
    JPanel digit5Panel = new JPanel();
    JPanel digit6Panel = new JPanel();
    JPanel digit7Panel = new JPanel();
    JPanel digit8Panel = new JPanel();
    BorderLayout digit1Layout = new BorderLayout();
    BorderLayout digit5Layout = new BorderLayout();
    BorderLayout digit2Layout = new BorderLayout();
    BorderLayout digit6Layout = new BorderLayout();
    BorderLayout digit3Layout = new BorderLayout();
    BorderLayout digit7Layout = new BorderLayout();
    BorderLayout digit4Layout = new BorderLayout();
    BorderLayout digit8Layout = new BorderLayout();
    JTextField digit1EastSeg = new JTextField();
    JTextField digit1SouthSeg = new JTextField();
    JTextField digit1WestSeg = new JTextField();
    JTextField digit1NorthSeg = new JTextField();
    JTextField digit2EastSeg = new JTextField();
    JTextField digit2SouthSeg = new JTextField();
    JTextField digit2WestSeg = new JTextField();
    JTextField digit2NorthSeg = new JTextField();
    JTextField digit3EastSeg = new JTextField();
    JTextField digit3SouthSeg = new JTextField();
    JTextField digit3WestSeg = new JTextField();
    JTextField digit3NorthSeg = new JTextField();
    JTextField digit4EastSeg = new JTextField();
    JTextField digit4SouthSeg = new JTextField();
    JTextField digit4WestSeg = new JTextField();
    JTextField digit4NorthSeg = new JTextField();
    /**
     * spacer1 to spacer4 take port D bit 7, one per digit column, as a fourth field per column
     * outside the digit panels.
     */
    JTextField spacer3 = new JTextField();
    JTextField spacer4 = new JTextField();
    JTextField digit5EastSeg = new JTextField();
    JTextField digit5WestSeg = new JTextField();
    JTextField digit5SouthSeg = new JTextField();
    JTextField digit6EastSeg = new JTextField();
    JTextField digit6SouthSeg = new JTextField();
    JTextField digit6WestSeg = new JTextField();
    JTextField digit7EastSeg = new JTextField();
    JTextField digit7SouthSeg = new JTextField();
    JTextField digit7WestSeg = new JTextField();
    JTextField digit8EastSeg = new JTextField();
    JTextField digit8SouthSeg = new JTextField();
    JTextField digit8WestSeg = new JTextField();
    /**
     * The register model being displayed. It is null until setState runs, and every method that
     * reads or writes ports uses it directly.
     */
    private RegisterBlock device;

    /**
     * Attaches a device and resets its port H input to 0xff, with all eight bits high to match the
     * boxes' initial checked state. It then announces the attach to listeners with event id 608
     * and finally registers this panel as the device's listener. Passing null only clears the
     * reference.
     */
    public void setState(RegisterBlock dev) {
        device = dev;

        if (device != null) {
            device.setPortHInput(0xff);
            // Listeners are notified before setListener runs, so they learn of the attach before
            // the device holds a reference back to this panel.
            fireEvent(new PortEvent2(this, 608));
            device.setListener(this);
        }
    }

    public RegisterBlock getState() {
        return device;
    }

    /**
     * These hold the last register values seen, so refreshFromDevice can skip repainting when
     * nothing changed. They start at 0, which matches the initial UI: a direction of 0 leaves
     * every switch control enabled and every field gray. A first refresh with all-zero registers
     * therefore correctly paints nothing new.
     */
    private int lastSwitchBits, lastDdrbBits, lastDdrpBits, lastPBits, lastPtpBits, lastDdrj1Bit, lastPtj1Bit;
    /**
     * Created on the first addListener call. It is transient, so it is left out when the panel is
     * serialized.
     */
    protected transient Vector listeners = null;
    JLabel titleLabel = new JLabel();

    /**
     * Construct the panel
     */
    public LedDisplayPanel() {
        // Any exception from building the components is printed and swallowed, so construction
        // still succeeds but the panel can be left partly built.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Component initialization
     *
     * @throws Exception
     */
    void initComponents() throws Exception {
        // Apply the layout for this panel
        setLayout(panelLayout);

        // Apply layout for switchPanel
        switchPanel.setLayout(switchLayout);

        // Configure components

        // Portb bit field labels
        pb7Field.setBackground(Color.gray);
        // The PB fields are read-only, unfocusable fields whose background colour is the LED
        // state. Gray here matches what the refresh methods show for a bit that is not enabled.
        pb7Field.setForeground(Color.white);
        pb7Field.setEditable(false);
        pb7Field.setFocusable(false);
        pb7Field.setText("PB7");
        pb7Field.setColumns(4);
        pb7Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb6Field.setBackground(Color.gray);
        pb6Field.setForeground(Color.white);
        pb6Field.setEditable(false);
        pb6Field.setFocusable(false);
        pb6Field.setText("PB6");
        pb6Field.setColumns(4);
        pb6Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb5Field.setBackground(Color.gray);
        pb5Field.setForeground(Color.white);
        pb5Field.setEditable(false);
        pb5Field.setFocusable(false);
        pb5Field.setText("PB5");
        pb5Field.setColumns(4);
        pb5Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb4Field.setBackground(Color.gray);
        pb4Field.setForeground(Color.white);
        pb4Field.setEditable(false);
        pb4Field.setFocusable(false);
        pb4Field.setText("PB4");
        pb4Field.setColumns(4);
        pb4Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb3Field.setBackground(Color.gray);
        pb3Field.setForeground(Color.white);
        pb3Field.setEditable(false);
        pb3Field.setFocusable(false);
        pb3Field.setText("PB3");
        pb3Field.setColumns(4);
        pb3Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb2Field.setBackground(Color.gray);
        pb2Field.setForeground(Color.white);
        pb2Field.setEditable(false);
        pb2Field.setFocusable(false);
        pb2Field.setText("PB2");
        pb2Field.setColumns(4);
        pb2Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb1Field.setBackground(Color.gray);
        pb1Field.setForeground(Color.white);
        pb1Field.setEditable(false);
        pb1Field.setFocusable(false);
        pb1Field.setText("PB1");
        pb1Field.setColumns(4);
        pb1Field.setHorizontalAlignment(SwingConstants.CENTER);

        pb0Field.setBackground(Color.gray);
        pb0Field.setForeground(Color.white);
        pb0Field.setEditable(false);
        pb0Field.setFocusable(false);
        pb0Field.setText("PB0");
        pb0Field.setColumns(4);
        pb0Field.setHorizontalAlignment(SwingConstants.CENTER);

        // SW1 check boxes
        sw18Check.setSelected(true);
        // Every box starts checked, which gives the 0xff port H input that setState writes.
        sw18Check.setText("SW1-8");
        sw17Check.setSelected(true);
        sw17Check.setText("SW1-7");
        sw16Check.setSelected(true);
        sw16Check.setText("SW1-6");
        sw15Check.setSelected(true);
        sw15Check.setText("SW1-5");
        sw14Check.setSelected(true);
        sw14Check.setText("SW1-4");
        sw13Check.setSelected(true);
        sw13Check.setText("SW1-3");
        sw12Check.setSelected(true);
        sw12Check.setText("SW1-2");
        sw11Check.setSelected(true);
        sw11Check.setText("SW1-1");

        // SW1 status label
        sw1StateLabel.setText("SW1 checked is logic high (open switch)");

        // SW butons
        sw2Button.setText("SW2");
        // Press and release are tracked through a MouseAdapter rather than an action listener, so
        // the port bit stays low exactly as long as the mouse button is held. All four buttons
        // share onSwitchReleased.
        sw2Button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                LedDisplayPanel.this.onSw2Pressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                LedDisplayPanel.this.onSwitchReleased(e);
            }
        });

        sw3Button.setText("SW3");
        sw3Button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                LedDisplayPanel.this.onSw3Pressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                LedDisplayPanel.this.onSwitchReleased(e);
            }
        });

        sw4Button.setText("SW4");
        sw4Button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                LedDisplayPanel.this.onSw4Pressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                LedDisplayPanel.this.onSwitchReleased(e);
            }
        });

        sw5Button.setText("SW5");
        sw5Button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                LedDisplayPanel.this.onSw5Pressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                LedDisplayPanel.this.onSwitchReleased(e);
            }
        });

        // Apply layout to ledPanel
        ledPanel.setLayout(ledLayout);

        // spacer1 and spacer2 are set up here and spacer3 and spacer4 further down; all four are
        // display fields driven by port D bit 7.
        spacer1.setBackground(Color.gray);
        spacer1.setEditable(false);
        spacer1.setFocusable(false);

        spacer2.setBackground(Color.gray);
        spacer2.setEditable(false);
        spacer2.setFocusable(false);

        // Apply layout to digit panels
        digit1Panel.setLayout(digit1Layout);
        digit5Panel.setLayout(digit5Layout);
        digit2Panel.setLayout(digit2Layout);
        digit6Panel.setLayout(digit6Layout);
        digit3Panel.setLayout(digit3Layout);
        digit7Panel.setLayout(digit7Layout);
        digit4Panel.setLayout(digit4Layout);
        digit8Panel.setLayout(digit8Layout);

        // Digit 1 sements
        digit1EastSeg.setBackground(Color.gray);
        // East and west bars get two columns of width. North and south bars have no column count,
        // so BorderLayout stretches them across the digit instead.
        digit1EastSeg.setEditable(false);
        digit1EastSeg.setFocusable(false);
        digit1EastSeg.setColumns(2);

        digit1SouthSeg.setBackground(Color.gray);
        digit1SouthSeg.setEditable(false);
        digit1SouthSeg.setFocusable(false);

        digit1WestSeg.setBackground(Color.gray);
        digit1WestSeg.setEditable(false);
        digit1WestSeg.setFocusable(false);
        digit1WestSeg.setColumns(2);

        digit1NorthSeg.setBackground(Color.gray);
        digit1NorthSeg.setEditable(false);
        digit1NorthSeg.setFocusable(false);

        // Digit 2 segments
        digit2EastSeg.setBackground(Color.gray);
        digit2EastSeg.setEditable(false);
        digit2EastSeg.setFocusable(false);
        digit2EastSeg.setColumns(2);

        digit2SouthSeg.setBackground(Color.gray);
        digit2SouthSeg.setEditable(false);
        digit2SouthSeg.setFocusable(false);

        digit2WestSeg.setBackground(Color.gray);
        digit2WestSeg.setEditable(false);
        digit2WestSeg.setFocusable(false);
        digit2WestSeg.setColumns(2);

        digit2NorthSeg.setBackground(Color.gray);
        digit2NorthSeg.setEditable(false);
        digit2NorthSeg.setFocusable(false);

        // Digit 3 segments
        digit3EastSeg.setBackground(Color.gray);
        digit3EastSeg.setEditable(false);
        digit3EastSeg.setFocusable(false);
        digit3EastSeg.setColumns(2);

        digit3SouthSeg.setBackground(Color.gray);
        digit3SouthSeg.setEditable(false);
        digit3SouthSeg.setFocusable(false);

        digit3WestSeg.setBackground(Color.gray);
        digit3WestSeg.setEditable(false);
        digit3WestSeg.setFocusable(false);
        digit3WestSeg.setColumns(2);

        digit3NorthSeg.setBackground(Color.gray);
        digit3NorthSeg.setEditable(false);
        digit3NorthSeg.setFocusable(false);

        // Digit 4 segments
        digit4EastSeg.setBackground(Color.gray);
        digit4EastSeg.setEditable(false);
        digit4EastSeg.setFocusable(false);
        digit4EastSeg.setColumns(2);

        digit4SouthSeg.setBackground(Color.gray);
        digit4SouthSeg.setEditable(false);
        digit4SouthSeg.setFocusable(false);

        digit4WestSeg.setBackground(Color.gray);
        digit4WestSeg.setEditable(false);
        digit4WestSeg.setFocusable(false);
        digit4WestSeg.setColumns(2);

        digit4NorthSeg.setBackground(Color.gray);
        digit4NorthSeg.setEditable(false);
        digit4NorthSeg.setFocusable(false);

        // Center spacers
        spacer3.setBackground(Color.gray);
        spacer3.setEditable(false);
        spacer3.setFocusable(false);

        spacer4.setBackground(Color.gray);
        spacer4.setEditable(false);
        spacer4.setFocusable(false);

        // Digit 5 segments
        digit5EastSeg.setBackground(Color.gray);
        digit5EastSeg.setEditable(false);
        digit5EastSeg.setFocusable(false);
        digit5EastSeg.setColumns(2);

        digit5WestSeg.setBackground(Color.gray);
        digit5WestSeg.setEditable(false);
        digit5WestSeg.setFocusable(false);
        digit5WestSeg.setColumns(2);

        digit5SouthSeg.setBackground(Color.gray);
        digit5SouthSeg.setEditable(false);
        digit5SouthSeg.setFocusable(false);

        // Digit 6 segments
        digit6EastSeg.setBackground(Color.gray);
        digit6EastSeg.setEditable(false);
        digit6EastSeg.setFocusable(false);
        digit6EastSeg.setColumns(2);

        digit6SouthSeg.setBackground(Color.gray);
        digit6SouthSeg.setEditable(false);
        digit6SouthSeg.setFocusable(false);

        digit6WestSeg.setBackground(Color.gray);
        digit6WestSeg.setEditable(false);
        digit6WestSeg.setFocusable(false);
        digit6WestSeg.setColumns(2);

        // Digit 7 segments
        digit7EastSeg.setBackground(Color.gray);
        digit7EastSeg.setEditable(false);
        digit7EastSeg.setFocusable(false);
        digit7EastSeg.setColumns(2);

        digit7SouthSeg.setBackground(Color.gray);
        digit7SouthSeg.setEditable(false);
        digit7SouthSeg.setFocusable(false);

        digit7WestSeg.setBackground(Color.gray);
        digit7WestSeg.setEditable(false);
        digit7WestSeg.setFocusable(false);
        digit7WestSeg.setColumns(2);

        // Digit 8 segments
        digit8EastSeg.setBackground(Color.gray);
        digit8EastSeg.setEditable(false);
        digit8EastSeg.setFocusable(false);
        digit8EastSeg.setColumns(2);

        digit8SouthSeg.setBackground(Color.gray);
        digit8SouthSeg.setEditable(false);
        digit8SouthSeg.setFocusable(false);

        digit8WestSeg.setBackground(Color.gray);
        digit8WestSeg.setEditable(false);
        digit8WestSeg.setFocusable(false);
        digit8WestSeg.setColumns(2);

        // Panel background colors
        ledPanel.setBackground(Color.black);
        ledPanel.setToolTipText("LED 7 segment display");
        digit1Panel.setBackground(Color.black);
        digit5Panel.setBackground(Color.black);
        digit6Panel.setBackground(Color.black);
        digit2Panel.setBackground(Color.black);
        digit3Panel.setBackground(Color.black);
        digit7Panel.setBackground(Color.black);
        digit4Panel.setBackground(Color.black);
        digit8Panel.setBackground(Color.black);

        // Keeps the label's current font size and changes only the family and the bold style.
        titleLabel.setFont(new Font("Sans Serif", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setAlignmentY(0.0F);
        titleLabel.setToolTipText("");
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        titleLabel.setText("Wytec Dragon12" + '\u2122' + " ");
        setForeground(Color.black);

        // The outer grid stacks three rows in column 0: the title in row 0, ledPanel in row 1 and
        // switchPanel in row 2. Only ledPanel has vertical weight, so it takes any extra height.
        this.add(switchPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));

        // Row 0 of switchPanel holds the PB fields in columns 1 to 8 with PB7 leftmost, so each
        // sits above the SW1 box for the same bit in row 1.
        switchPanel.add(pb7Field, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        switchPanel.add(pb6Field, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(pb5Field, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(pb4Field, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(pb3Field, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(pb2Field, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(pb1Field, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(pb0Field, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // A weight of 1.0 on each box spreads the eight columns evenly across the panel width.
        switchPanel.add(sw18Check, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw17Check, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw16Check, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw15Check, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw14Check, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw13Check, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw12Check, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw11Check, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Row 2 puts the SW1 note across columns 1 to 4 and SW2 to SW5 in columns 5 to 8. Each
        // button sits under the box for bit 3, 2, 1 or 0, the bit it shares.
        switchPanel.add(sw1StateLabel, new GridBagConstraints(1, 2, 4, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw2Button, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw3Button, new GridBagConstraints(6, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw4Button, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        switchPanel.add(sw5Button, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.add(ledPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Digit 1 spans one grid row while digits 2 to 4 span two. Columns 2, 4 and 6 between them
        // hold the spacers.
        ledPanel.add(digit1Panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit1Panel.add(digit1EastSeg, BorderLayout.EAST);
        digit1Panel.add(digit1SouthSeg, BorderLayout.SOUTH);
        digit1Panel.add(digit1WestSeg, BorderLayout.WEST);
        digit1Panel.add(digit1NorthSeg, BorderLayout.NORTH);

        ledPanel.add(digit2Panel, new GridBagConstraints(3, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit2Panel.add(digit2EastSeg, BorderLayout.EAST);
        digit2Panel.add(digit2SouthSeg, BorderLayout.SOUTH);
        digit2Panel.add(digit2WestSeg, BorderLayout.WEST);
        digit2Panel.add(digit2NorthSeg, BorderLayout.NORTH);

        ledPanel.add(spacer1, new GridBagConstraints(4, 0, 1, 2, 0.25, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        ledPanel.add(digit3Panel, new GridBagConstraints(5, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit3Panel.add(digit3EastSeg, BorderLayout.EAST);
        digit3Panel.add(digit3SouthSeg, BorderLayout.SOUTH);
        digit3Panel.add(digit3WestSeg, BorderLayout.WEST);
        digit3Panel.add(digit3NorthSeg, BorderLayout.NORTH);

        ledPanel.add(spacer2, new GridBagConstraints(6, 0, 1, 2, 0.25, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        ledPanel.add(digit4Panel, new GridBagConstraints(7, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit4Panel.add(digit4EastSeg, BorderLayout.EAST);
        digit4Panel.add(digit4SouthSeg, BorderLayout.SOUTH);
        digit4Panel.add(digit4WestSeg, BorderLayout.WEST);
        digit4Panel.add(digit4NorthSeg, BorderLayout.NORTH);

        // The bottom row, at grid row 2, gets digits 5 to 8 in the same grid columns as digits 1
        // to 4, each with only west, south and east fields.
        ledPanel.add(digit5Panel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit5Panel.add(digit5WestSeg, BorderLayout.WEST);
        digit5Panel.add(digit5SouthSeg, BorderLayout.SOUTH);
        digit5Panel.add(digit5EastSeg, BorderLayout.EAST);

        // Digits 6 to 8 have zero weight, unlike digits 1 to 5, so extra space in ledPanel goes to
        // the weighted cells.
        ledPanel.add(digit6Panel, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit6Panel.add(digit6WestSeg, BorderLayout.WEST);
        digit6Panel.add(digit6SouthSeg, BorderLayout.SOUTH);
        digit6Panel.add(digit6EastSeg, BorderLayout.EAST);

        ledPanel.add(digit7Panel, new GridBagConstraints(5, 2, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit7Panel.add(digit7WestSeg, BorderLayout.WEST);
        digit7Panel.add(digit7SouthSeg, BorderLayout.SOUTH);
        digit7Panel.add(digit7EastSeg, BorderLayout.EAST);

        ledPanel.add(digit8Panel, new GridBagConstraints(7, 2, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        digit8Panel.add(digit8WestSeg, BorderLayout.WEST);
        digit8Panel.add(digit8SouthSeg, BorderLayout.SOUTH);
        digit8Panel.add(digit8EastSeg, BorderLayout.EAST);

        // spacer3 and spacer4 are anchored to the south of their cells, while spacer1 and spacer2
        // in row 0 are anchored north.
        ledPanel.add(spacer3, new GridBagConstraints(2, 2, 1, 2, 0.25, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        ledPanel.add(spacer4, new GridBagConstraints(4, 2, 1, 2, 0.25, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        this.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0));

        // Register event handlers for switch controls
        ItemListener switchFlipped = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                LedDisplayPanel.this.onSwitchToggled(e);
            }
        };

        // The item listener is attached only after the setSelected(true) calls above, so building
        // the panel fires no toggle event. Otherwise onSwitchToggled would reach device before
        // setState has set it.
        sw11Check.addItemListener(switchFlipped);
        sw12Check.addItemListener(switchFlipped);
        sw13Check.addItemListener(switchFlipped);
        sw14Check.addItemListener(switchFlipped);
        sw15Check.addItemListener(switchFlipped);
        sw16Check.addItemListener(switchFlipped);
        sw17Check.addItemListener(switchFlipped);
        sw18Check.addItemListener(switchFlipped);

    }

    /**
     * Adds without checking for duplicates, so a listener added twice is notified twice and needs
     * two removeListener calls.
     */
    public void addListener(PortListener listener) {
        if (this.listeners == null)
            this.listeners = new Vector();
        this.listeners.addElement(listener);
    }

    /**
     * Notifies listeners in insertion order, synchronously on the calling thread. It returns at
     * once when no listener was ever added.
     */
    protected void fireEvent(PortEvent2 evt) {
        if (this.listeners == null)
            return;

        PortListener l = null;
        int i, n = this.listeners.size();

        for (i = 0; i < n; i++) {
            l = (PortListener) this.listeners.elementAt(i);
            // Null entries in the Vector are skipped rather than called.
            if ((l != null))
                l.onChanged(evt);
        }
    }

    /**
     * Does nothing if no listener was ever added; otherwise it removes the first matching entry.
     */
    public void removeListener(PortListener listener) {
        if (this.listeners != null)
            this.listeners.removeElement(listener);
    }

    //~ Event Handlers ===========================================================================

    private int pressedMask = 0;

    /**
     * Sets pressedMask first, so that applySwitchMask keeps bit 3 low as well if a toggle or a
     * refresh runs it while the button is held.
     */
    void onSw2Pressed(MouseEvent e) {
        pressedMask = 0x08;
        // Because + binds tighter than &, the whole sum is masked, not just the last term. The
        // terms are distinct bits, so the sum equals their OR. With every box checked the sum is
        // 0xFF, and & ~8 gives 0xF7, which pulls bit 3 low whatever SW1-4 shows.
        int mask = (sw18Check.isSelected() ? 0x80 : 0x00)
                + (sw17Check.isSelected() ? 0x40 : 0x00)
                + (sw16Check.isSelected() ? 0x20 : 0x00)
                + (sw15Check.isSelected() ? 0x10 : 0x00)
                + (sw14Check.isSelected() ? 0x08 : 0x00)
                + (sw13Check.isSelected() ? 0x04 : 0x00)
                + (sw12Check.isSelected() ? 0x02 : 0x00)
                + (sw11Check.isSelected() ? 0x01 : 0x00) & ~8;
        // Writes the input and then fires event id 609, the same id used for every switch change.
        device.setPortHInput(mask);
        fireEvent(new PortEvent2(this, 609));
    }

    /**
     * Works the same as onSw2Pressed, but for bit 2: with all boxes checked the input becomes
     * 0xFB.
     */
    void onSw3Pressed(MouseEvent e) {
        pressedMask = 0x04;
        int mask = (sw18Check.isSelected() ? 0x80 : 0x00)
                + (sw17Check.isSelected() ? 0x40 : 0x00)
                + (sw16Check.isSelected() ? 0x20 : 0x00)
                + (sw15Check.isSelected() ? 0x10 : 0x00)
                + (sw14Check.isSelected() ? 0x08 : 0x00)
                + (sw13Check.isSelected() ? 0x04 : 0x00)
                + (sw12Check.isSelected() ? 0x02 : 0x00)
                + (sw11Check.isSelected() ? 0x01 : 0x00) & ~4;
        device.setPortHInput(mask);
        fireEvent(new PortEvent2(this, 609));
    }

    /**
     * Works the same for bit 1: with all boxes checked the input becomes 0xFD.
     */
    void onSw4Pressed(MouseEvent e) {
        pressedMask = 0x02;
        int mask = (sw18Check.isSelected() ? 0x80 : 0x00)
                + (sw17Check.isSelected() ? 0x40 : 0x00)
                + (sw16Check.isSelected() ? 0x20 : 0x00)
                + (sw15Check.isSelected() ? 0x10 : 0x00)
                + (sw14Check.isSelected() ? 0x08 : 0x00)
                + (sw13Check.isSelected() ? 0x04 : 0x00)
                + (sw12Check.isSelected() ? 0x02 : 0x00)
                + (sw11Check.isSelected() ? 0x01 : 0x00) & ~2;
        device.setPortHInput(mask);
        fireEvent(new PortEvent2(this, 609));
    }

    /**
     * Works the same for bit 0: with all boxes checked the input becomes 0xFE.
     */
    void onSw5Pressed(MouseEvent e) {
        pressedMask = 0x01;
        int mask = (sw18Check.isSelected() ? 0x80 : 0x00)
                + (sw17Check.isSelected() ? 0x40 : 0x00)
                + (sw16Check.isSelected() ? 0x20 : 0x00)
                + (sw15Check.isSelected() ? 0x10 : 0x00)
                + (sw14Check.isSelected() ? 0x08 : 0x00)
                + (sw13Check.isSelected() ? 0x04 : 0x00)
                + (sw12Check.isSelected() ? 0x02 : 0x00)
                + (sw11Check.isSelected() ? 0x01 : 0x00) & ~1;
        device.setPortHInput(mask);
        fireEvent(new PortEvent2(this, 609));
    }

    /**
     * Shared by all four buttons. It clears pressedMask and writes the plain check-box byte, so a
     * release restores whatever SW1 shows for the released bit.
     */
    void onSwitchReleased(MouseEvent e) {
        pressedMask = 0;
        int mask = (sw18Check.isSelected() ? 0x80 : 0x00)
                + (sw17Check.isSelected() ? 0x40 : 0x00)
                + (sw16Check.isSelected() ? 0x20 : 0x00)
                + (sw15Check.isSelected() ? 0x10 : 0x00)
                + (sw14Check.isSelected() ? 0x08 : 0x00)
                + (sw13Check.isSelected() ? 0x04 : 0x00)
                + (sw12Check.isSelected() ? 0x02 : 0x00)
                + (sw11Check.isSelected() ? 0x01 : 0x00);
        device.setPortHInput(mask);
        fireEvent(new PortEvent2(this, 609));
    }

    /**
     * Repaints incrementally: each block runs only when its cached register values differ from the
     * current ones. In every case it then writes the switch mask to port H again. Unlike the
     * switch handlers, it fires no event.
     */
    public void refreshFromDevice() {
        // Get the device and apply the settings to
        // the UI controls to refresh the display
        int switchBits = device.getPortHDirection();
        // A port H direction bit of 1 disables that bit's check box and any button sharing the
        // bit. For example, a direction of 0x0F disables SW1-4 to SW1-1 and all four buttons,
        // while SW1-8 to SW1-5 stay usable.
        if (lastSwitchBits != switchBits) {
            lastSwitchBits = switchBits;

            sw18Check.setEnabled((switchBits & 0x80) == 0x00);
            sw17Check.setEnabled((switchBits & 0x40) == 0x00);
            sw16Check.setEnabled((switchBits & 0x20) == 0x00);
            sw15Check.setEnabled((switchBits & 0x10) == 0x00);
            sw14Check.setEnabled((switchBits & 0x08) == 0x00);
            sw13Check.setEnabled((switchBits & 0x04) == 0x00);
            sw12Check.setEnabled((switchBits & 0x02) == 0x00);
            sw11Check.setEnabled((switchBits & 0x01) == 0x00);

            // The buttons follow the direction of bits 3 to 0, the same bits as SW1-4 to SW1-1.
            sw2Button.setEnabled((switchBits & 0x08) == 0x00);
            sw3Button.setEnabled((switchBits & 0x04) == 0x00);
            sw4Button.setEnabled((switchBits & 0x02) == 0x00);
            sw5Button.setEnabled((switchBits & 0x01) == 0x00);
        }

        // Six values feed the display: port D direction and data for the segment bits, port P data
        // and direction for the digit columns, and bit 1 of port J direction and data for the PB
        // bar. Masking port J to 0x02 means changes in its other bits do not trigger a repaint.
        int ddrbBits = device.getPortDDirection();
        int pBits = device.getPortDDriven();
        int ptpBits = device.getPortPDriven();
        int ddrpBits = device.getPortPDirection();
        int ddrj1Bit = device.getPortJDirection() & 0x02;
        int ptj1Bit = device.getPortJDriven() & 0x02;
        // A change in any one of the six values repaints every field, and all six caches are then
        // updated together.
        if (ddrbBits != lastDdrbBits || pBits != lastPBits || ddrpBits != lastDdrpBits
                || ptpBits != lastPtpBits || ddrj1Bit != lastDdrj1Bit || ptj1Bit != lastPtj1Bit) {
            lastDdrbBits = ddrbBits;
            lastDdrpBits = ddrpBits;
            lastPBits = pBits;
            lastPtpBits = ptpBits;
            lastDdrj1Bit = ddrj1Bit;
            lastPtj1Bit = ptj1Bit;

            // disable and vOff test port J bit 1. cbN is true when port D direction bit N is 0,
            // pbN when port D data bit N is 1, lbN when port P data bit N is 0, and nbN when port
            // P direction bit N is 0.
            boolean disable = ddrj1Bit == 0;
            boolean vOff = ptj1Bit == 0;
            boolean cb0 = (ddrbBits & 0x01) == 0;
            boolean cb1 = (ddrbBits & 0x02) == 0;
            boolean cb2 = (ddrbBits & 0x04) == 0;
            boolean cb3 = (ddrbBits & 0x08) == 0;
            boolean cb4 = (ddrbBits & 0x10) == 0;
            boolean cb5 = (ddrbBits & 0x20) == 0;
            boolean cb6 = (ddrbBits & 0x40) == 0;
            boolean cb7 = (ddrbBits & 0x80) == 0;
            boolean pb0 = (pBits & 0x01) != 0;
            boolean pb1 = (pBits & 0x02) != 0;
            boolean pb2 = (pBits & 0x04) != 0;
            boolean pb3 = (pBits & 0x08) != 0;
            boolean pb4 = (pBits & 0x10) != 0;
            boolean pb5 = (pBits & 0x20) != 0;
            boolean pb6 = (pBits & 0x40) != 0;
            boolean pb7 = (pBits & 0x80) != 0;
            boolean lb0 = (ptpBits & 0x01) == 0;
            boolean lb1 = (ptpBits & 0x02) == 0;
            boolean lb2 = (ptpBits & 0x04) == 0;
            boolean lb3 = (ptpBits & 0x08) == 0;
            boolean nb0 = (ddrpBits & 0x01) == 0;
            boolean nb1 = (ddrpBits & 0x02) == 0;
            boolean nb2 = (ddrpBits & 0x04) == 0;
            boolean nb3 = (ddrpBits & 0x08) == 0;

            // Each PB field is gray when its port D direction bit is 0 or port J direction bit 1
            // is 0. Otherwise it is red when port J data bit 1 is 0 and its port D data bit is 1,
            // and black in all other cases. For example, port D direction 0xFF, port J direction
            // 0x02, port J data 0x00 and port D data 0x81 turn PB7 and PB0 red and leave PB6 to
            // PB1 black.
            pb0Field.setBackground(cb0 || disable ? Color.gray : vOff && pb0 ? Color.red : Color.black);
            pb1Field.setBackground(cb1 || disable ? Color.gray : vOff && pb1 ? Color.red : Color.black);
            pb2Field.setBackground(cb2 || disable ? Color.gray : vOff && pb2 ? Color.red : Color.black);
            pb3Field.setBackground(cb3 || disable ? Color.gray : vOff && pb3 ? Color.red : Color.black);
            pb4Field.setBackground(cb4 || disable ? Color.gray : vOff && pb4 ? Color.red : Color.black);
            pb5Field.setBackground(cb5 || disable ? Color.gray : vOff && pb5 ? Color.red : Color.black);
            pb6Field.setBackground(cb6 || disable ? Color.gray : vOff && pb6 ? Color.red : Color.black);
            pb7Field.setBackground(cb7 || disable ? Color.gray : vOff && pb7 ? Color.red : Color.black);

            // Digit segments
            digit1NorthSeg.setBackground(cb0 || nb0 ? Color.gray : pb0 && lb0 ? Color.red : Color.black);
            // Each segment uses the same three-way rule with port P in place of port J. It is gray
            // when port D direction bit N or port P direction bit k is 0, red when port D data bit
            // N is 1 and port P data bit k is 0, and black otherwise; k runs from 0 to 3 for digit
            // columns 1 to 4. Here bit 0 drives the north bars of digits 1 to 4.
            digit2NorthSeg.setBackground(cb0 || nb1 ? Color.gray : pb0 && lb1 ? Color.red : Color.black);
            digit3NorthSeg.setBackground(cb0 || nb2 ? Color.gray : pb0 && lb2 ? Color.red : Color.black);
            digit4NorthSeg.setBackground(cb0 || nb3 ? Color.gray : pb0 && lb3 ? Color.red : Color.black);

            // Bit 1 drives the east bars of digits 1 to 4. Worked case: port D direction 0xFF,
            // port P direction 0x0F, port P data 0x0E and port D data 0x02 turn digit 1's east bar
            // red. Digits 2 to 4 stay black because their port P data bits are 1.
            digit1EastSeg.setBackground(cb1 || nb0 ? Color.gray : pb1 && lb0 ? Color.red : Color.black);
            digit2EastSeg.setBackground(cb1 || nb1 ? Color.gray : pb1 && lb1 ? Color.red : Color.black);
            digit3EastSeg.setBackground(cb1 || nb2 ? Color.gray : pb1 && lb2 ? Color.red : Color.black);
            digit4EastSeg.setBackground(cb1 || nb3 ? Color.gray : pb1 && lb3 ? Color.red : Color.black);

            // Bit 2 drives the east bars of digits 5 to 8, which share port P columns 0 to 3 with
            // the digits above them.
            digit5EastSeg.setBackground(cb2 || nb0 ? Color.gray : pb2 && lb0 ? Color.red : Color.black);
            digit6EastSeg.setBackground(cb2 || nb1 ? Color.gray : pb2 && lb1 ? Color.red : Color.black);
            digit7EastSeg.setBackground(cb2 || nb2 ? Color.gray : pb2 && lb2 ? Color.red : Color.black);
            digit8EastSeg.setBackground(cb2 || nb3 ? Color.gray : pb2 && lb3 ? Color.red : Color.black);

            // Bit 3 drives the south bars of digits 5 to 8.
            digit5SouthSeg.setBackground(cb3 || nb0 ? Color.gray : pb3 && lb0 ? Color.red : Color.black);
            digit6SouthSeg.setBackground(cb3 || nb1 ? Color.gray : pb3 && lb1 ? Color.red : Color.black);
            digit7SouthSeg.setBackground(cb3 || nb2 ? Color.gray : pb3 && lb2 ? Color.red : Color.black);
            digit8SouthSeg.setBackground(cb3 || nb3 ? Color.gray : pb3 && lb3 ? Color.red : Color.black);

            // Bit 4 drives the west bars of digits 5 to 8.
            digit5WestSeg.setBackground(cb4 || nb0 ? Color.gray : pb4 && lb0 ? Color.red : Color.black);
            digit6WestSeg.setBackground(cb4 || nb1 ? Color.gray : pb4 && lb1 ? Color.red : Color.black);
            digit7WestSeg.setBackground(cb4 || nb2 ? Color.gray : pb4 && lb2 ? Color.red : Color.black);
            digit8WestSeg.setBackground(cb4 || nb3 ? Color.gray : pb4 && lb3 ? Color.red : Color.black);

            // Bit 5 drives the west bars of digits 1 to 4.
            digit1WestSeg.setBackground(cb5 || nb0 ? Color.gray : pb5 && lb0 ? Color.red : Color.black);
            digit2WestSeg.setBackground(cb5 || nb1 ? Color.gray : pb5 && lb1 ? Color.red : Color.black);
            digit3WestSeg.setBackground(cb5 || nb2 ? Color.gray : pb5 && lb2 ? Color.red : Color.black);
            digit4WestSeg.setBackground(cb5 || nb3 ? Color.gray : pb5 && lb3 ? Color.red : Color.black);

            // Bit 6 drives the south bars of digits 1 to 4.
            digit1SouthSeg.setBackground(cb6 || nb0 ? Color.gray : pb6 && lb0 ? Color.red : Color.black);
            digit2SouthSeg.setBackground(cb6 || nb1 ? Color.gray : pb6 && lb1 ? Color.red : Color.black);
            digit3SouthSeg.setBackground(cb6 || nb2 ? Color.gray : pb6 && lb2 ? Color.red : Color.black);
            digit4SouthSeg.setBackground(cb6 || nb3 ? Color.gray : pb6 && lb3 ? Color.red : Color.black);

            // Bit 7 goes to the spacers rather than to digit panels. The order for port P bits 0
            // to 3 is spacer3, spacer4, spacer1, spacer2.
            spacer3.setBackground(cb7 || nb0 ? Color.gray : pb7 && lb0 ? Color.red : Color.black);
            spacer4.setBackground(cb7 || nb1 ? Color.gray : pb7 && lb1 ? Color.red : Color.black);
            spacer1.setBackground(cb7 || nb2 ? Color.gray : pb7 && lb2 ? Color.red : Color.black);
            spacer2.setBackground(cb7 || nb3 ? Color.gray : pb7 && lb3 ? Color.red : Color.black);
        }

        // Runs on every call, even when nothing changed, so the port H input is rewritten from the
        // boxes and any held button.
        applySwitchMask();
    }

    /**
     * Builds the port H input from the boxes and clears whatever bit pressedMask holds, so a held
     * button stays low. With SW1-8 unchecked, the other boxes checked and SW3 held, the sum 0x7F
     * is masked with ~0x04 to give 0x7B.
     */
    private void applySwitchMask() {
        int mask = (sw18Check.isSelected() ? 0x80 : 0x00)
                + (sw17Check.isSelected() ? 0x40 : 0x00)
                + (sw16Check.isSelected() ? 0x20 : 0x00)
                + (sw15Check.isSelected() ? 0x10 : 0x00)
                + (sw14Check.isSelected() ? 0x08 : 0x00)
                + (sw13Check.isSelected() ? 0x04 : 0x00)
                + (sw12Check.isSelected() ? 0x02 : 0x00)
                + (sw11Check.isSelected() ? 0x01 : 0x00)
                & ~pressedMask;
        // Only writes the value; callers decide whether to fire an event.
        device.setPortHInput(mask);
    }

    /**
     * Runs for both checking and unchecking, since an ItemEvent arrives for either state change.
     * It then announces the change with event id 609.
     */
    public void onSwitchToggled(ItemEvent e) {
        applySwitchMask();
        // Tell my listeners that something changed
        fireEvent(new PortEvent2(this, 609));
    }

    /**
     * Repaints fully, with the same colour rules as refreshFromDevice but no change test. It
     * overwrites all seven caches, so a later refreshFromDevice compares against what is now
     * shown.
     */
    public void refresh() {
        int switchBits = device.getPortHDirection();
        // Unlike refreshFromDevice, this block runs even when the port H direction is unchanged.
        lastSwitchBits = switchBits;

        sw18Check.setEnabled((switchBits & 0x80) == 0x00);
        sw17Check.setEnabled((switchBits & 0x40) == 0x00);
        sw16Check.setEnabled((switchBits & 0x20) == 0x00);
        sw15Check.setEnabled((switchBits & 0x10) == 0x00);
        sw14Check.setEnabled((switchBits & 0x08) == 0x00);
        sw13Check.setEnabled((switchBits & 0x04) == 0x00);
        sw12Check.setEnabled((switchBits & 0x02) == 0x00);
        sw11Check.setEnabled((switchBits & 0x01) == 0x00);

        sw2Button.setEnabled((switchBits & 0x08) == 0x00);
        sw3Button.setEnabled((switchBits & 0x04) == 0x00);
        sw4Button.setEnabled((switchBits & 0x02) == 0x00);
        sw5Button.setEnabled((switchBits & 0x01) == 0x00);

        int ddrbBits = device.getPortDDirection();
        int pBits = device.getPortDDriven();
        int ptpBits = device.getPortPDriven();
        int ddrpBits = device.getPortPDirection();
        int ddrj1Bit = device.getPortJDirection() & 0x02;
        int ptj1Bit = device.getPortJDriven() & 0x02;

        lastDdrbBits = ddrbBits;
        lastDdrpBits = ddrpBits;
        lastPBits = pBits;
        lastPtpBits = ptpBits;
        lastDdrj1Bit = ddrj1Bit;
        lastPtj1Bit = ptj1Bit;

        boolean disable = ddrj1Bit == 0;
        boolean vOff = ptj1Bit == 0;
        boolean cb0 = (ddrbBits & 0x01) == 0;
        boolean cb1 = (ddrbBits & 0x02) == 0;
        boolean cb2 = (ddrbBits & 0x04) == 0;
        boolean cb3 = (ddrbBits & 0x08) == 0;
        boolean cb4 = (ddrbBits & 0x10) == 0;
        boolean cb5 = (ddrbBits & 0x20) == 0;
        boolean cb6 = (ddrbBits & 0x40) == 0;
        boolean cb7 = (ddrbBits & 0x80) == 0;
        // These equal-to-mask tests give the same result as the not-zero tests in
        // refreshFromDevice.
        boolean pb0 = (pBits & 0x01) == 0x01;
        boolean pb1 = (pBits & 0x02) == 0x02;
        boolean pb2 = (pBits & 0x04) == 0x04;
        boolean pb3 = (pBits & 0x08) == 0x08;
        boolean pb4 = (pBits & 0x10) == 0x10;
        boolean pb5 = (pBits & 0x20) == 0x20;
        boolean pb6 = (pBits & 0x40) == 0x40;
        boolean pb7 = (pBits & 0x80) == 0x80;
        boolean lb0 = (ptpBits & 0x01) == 0;
        boolean lb1 = (ptpBits & 0x02) == 0;
        boolean lb2 = (ptpBits & 0x04) == 0;
        boolean lb3 = (ptpBits & 0x08) == 0;
        boolean nb0 = (ddrpBits & 0x01) == 0;
        boolean nb1 = (ddrpBits & 0x02) == 0;
        boolean nb2 = (ddrpBits & 0x04) == 0;
        boolean nb3 = (ddrpBits & 0x08) == 0;

        pb0Field.setBackground(cb0 || disable ? Color.gray : vOff && pb0 ? Color.red : Color.black);
        pb1Field.setBackground(cb1 || disable ? Color.gray : vOff && pb1 ? Color.red : Color.black);
        pb2Field.setBackground(cb2 || disable ? Color.gray : vOff && pb2 ? Color.red : Color.black);
        pb3Field.setBackground(cb3 || disable ? Color.gray : vOff && pb3 ? Color.red : Color.black);
        pb4Field.setBackground(cb4 || disable ? Color.gray : vOff && pb4 ? Color.red : Color.black);
        pb5Field.setBackground(cb5 || disable ? Color.gray : vOff && pb5 ? Color.red : Color.black);
        pb6Field.setBackground(cb6 || disable ? Color.gray : vOff && pb6 ? Color.red : Color.black);
        pb7Field.setBackground(cb7 || disable ? Color.gray : vOff && pb7 ? Color.red : Color.black);

        // Digit segments
        digit1NorthSeg.setBackground(cb0 || nb0 ? Color.gray : pb0 && lb0 ? Color.red : Color.black);
        digit2NorthSeg.setBackground(cb0 || nb1 ? Color.gray : pb0 && lb1 ? Color.red : Color.black);
        digit3NorthSeg.setBackground(cb0 || nb2 ? Color.gray : pb0 && lb2 ? Color.red : Color.black);
        digit4NorthSeg.setBackground(cb0 || nb3 ? Color.gray : pb0 && lb3 ? Color.red : Color.black);

        digit1EastSeg.setBackground(cb1 || nb0 ? Color.gray : pb1 && lb0 ? Color.red : Color.black);
        digit2EastSeg.setBackground(cb1 || nb1 ? Color.gray : pb1 && lb1 ? Color.red : Color.black);
        digit3EastSeg.setBackground(cb1 || nb2 ? Color.gray : pb1 && lb2 ? Color.red : Color.black);
        digit4EastSeg.setBackground(cb1 || nb3 ? Color.gray : pb1 && lb3 ? Color.red : Color.black);

        digit5EastSeg.setBackground(cb2 || nb0 ? Color.gray : pb2 && lb0 ? Color.red : Color.black);
        digit6EastSeg.setBackground(cb2 || nb1 ? Color.gray : pb2 && lb1 ? Color.red : Color.black);
        digit7EastSeg.setBackground(cb2 || nb2 ? Color.gray : pb2 && lb2 ? Color.red : Color.black);
        digit8EastSeg.setBackground(cb2 || nb3 ? Color.gray : pb2 && lb3 ? Color.red : Color.black);

        digit5SouthSeg.setBackground(cb3 || nb0 ? Color.gray : pb3 && lb0 ? Color.red : Color.black);
        digit6SouthSeg.setBackground(cb3 || nb1 ? Color.gray : pb3 && lb1 ? Color.red : Color.black);
        digit7SouthSeg.setBackground(cb3 || nb2 ? Color.gray : pb3 && lb2 ? Color.red : Color.black);
        digit8SouthSeg.setBackground(cb3 || nb3 ? Color.gray : pb3 && lb3 ? Color.red : Color.black);

        digit5WestSeg.setBackground(cb4 || nb0 ? Color.gray : pb4 && lb0 ? Color.red : Color.black);
        digit6WestSeg.setBackground(cb4 || nb1 ? Color.gray : pb4 && lb1 ? Color.red : Color.black);
        digit7WestSeg.setBackground(cb4 || nb2 ? Color.gray : pb4 && lb2 ? Color.red : Color.black);
        digit8WestSeg.setBackground(cb4 || nb3 ? Color.gray : pb4 && lb3 ? Color.red : Color.black);

        digit1WestSeg.setBackground(cb5 || nb0 ? Color.gray : pb5 && lb0 ? Color.red : Color.black);
        digit2WestSeg.setBackground(cb5 || nb1 ? Color.gray : pb5 && lb1 ? Color.red : Color.black);
        digit3WestSeg.setBackground(cb5 || nb2 ? Color.gray : pb5 && lb2 ? Color.red : Color.black);
        digit4WestSeg.setBackground(cb5 || nb3 ? Color.gray : pb5 && lb3 ? Color.red : Color.black);

        digit1SouthSeg.setBackground(cb6 || nb0 ? Color.gray : pb6 && lb0 ? Color.red : Color.black);
        digit2SouthSeg.setBackground(cb6 || nb1 ? Color.gray : pb6 && lb1 ? Color.red : Color.black);
        digit3SouthSeg.setBackground(cb6 || nb2 ? Color.gray : pb6 && lb2 ? Color.red : Color.black);
        digit4SouthSeg.setBackground(cb6 || nb3 ? Color.gray : pb6 && lb3 ? Color.red : Color.black);

        spacer3.setBackground(cb7 || nb0 ? Color.gray : pb7 && lb0 ? Color.red : Color.black);
        spacer4.setBackground(cb7 || nb1 ? Color.gray : pb7 && lb1 ? Color.red : Color.black);
        spacer1.setBackground(cb7 || nb2 ? Color.gray : pb7 && lb2 ? Color.red : Color.black);
        spacer2.setBackground(cb7 || nb3 ? Color.gray : pb7 && lb3 ? Color.red : Color.black);

        // Clearing pressedMask drops a button that is still held down. After a full refresh the
        // port H input is exactly the check-box byte until the next press.
        pressedMask = 0x00;
        applySwitchMask();
    }
}
