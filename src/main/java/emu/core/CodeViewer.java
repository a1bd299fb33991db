/*
 * Shows eight consecutive disassembled instructions from simulated memory and lets the user
 * scroll, choose a start address and toggle breakpoints by clicking a line. The addresses list
 * caches the start address of each line from the chosen start onward. updateLine formats one entry
 * and stores the formatter's resulting pc as the next entry, so the list only grows forward from
 * startAddress, and offset picks which eight entries are shown. setProgram must run before a start
 * is set or a checkbox changes, and setSession before any refresh, because breakpoints and symbols
 * come from the session.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CodeViewer extends JFrame {
    private BorderLayout borderLayout = new BorderLayout();
    private JPanel topPanel = new JPanel();
    private FlowLayout topLayout = new FlowLayout();
    private JPanel eastPanel = new JPanel();
    private GridBagLayout eastLayout = new GridBagLayout();
    private JPanel centerPanel = new JPanel();
    private GridLayout centerLayout = new GridLayout();
    private JPanel southPanel = new JPanel();
    private GridLayout southLayout = new GridLayout();
    private JLabel line0Label = new JLabel();
    private JLabel line1Label = new JLabel();
    private JLabel line2Label = new JLabel();
    private JLabel line3Label = new JLabel();
    private JLabel line4Label = new JLabel();
    private JLabel line5Label = new JLabel();
    private JLabel line6Label = new JLabel();
    private JLabel line7Label = new JLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel addressLabel = new JLabel();
    private HexField addressField = new HexField();
    private JButton setStartButton = new JButton();
    private JButton pageUpButton = new JButton();
    private JButton lineUpButton = new JButton();
    private JButton lineDownButton = new JButton();
    private JButton pageDownButton = new JButton();
    private JLabel southLabel = new JLabel();
    private JCheckBox decimalCheckBox = new JCheckBox();
    private JLabel statusLabel = new JLabel();
    private JCheckBox sourceCheckBox = new JCheckBox();

    /**
     * Memory the formatter reads; set through setProgram.
     */
    private SignalPort program;
    /**
     * Address of entry 0 in addresses; onExecuted compares event bounds against it.
     */
    private int startAddress;
    /**
     * Index in addresses of the entry shown on the top label; it never goes negative because the
     * up handlers stop or clamp at 0.
     */
    private int offset;
    /**
     * Start address of each line, with entry 0 equal to startAddress; null until a start is set,
     * which the handlers treat as nothing to show. After refreshLines it holds at least offset + 9
     * entries, because the bottom label writes entry offset + 8.
     */
    private ArrayList addresses;
    /**
     * Rebuilt by each setProgram call; its pc is moved to a line's address before that line is
     * formatted.
     */
    private DisplayFormatter formatter;
    /**
     * Supplies the breakpoint set, the watch map used for source lines and the symbols given to
     * the address field.
     */
    private SimulatorPanel session;
    //Construct the frame
    public CodeViewer() {
        try {
            // A failure while building the components is only printed, so the frame can still
            // appear partly built.
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Component initialization
    private void initComponents() throws Exception {
        this.getContentPane().setLayout(borderLayout);
        centerPanel.setLayout(centerLayout);
        eastPanel.setLayout(eastLayout);
        // One column of eight rows, one per line label; the page handlers use the same step of
        // eight.
        centerLayout.setColumns(1);
        centerLayout.setRows(8);
        this.setResizable(false);
        this.setTitle("68HCS12 Simulator");
        titleLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setText("Code Viewer");
        addressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        addressLabel.setText("Address");
        addressField.setToolTipText("Starting address or label to display");
        // The start used when nothing else has been entered; the field accepts values up to
        // 0xffff.
        addressField.setText("2000");
        addressField.setColumns(6);
        addressField.setMaxValue(0xffff);
        addressField.setRadix(4);
        // Leaving the field, pressing Enter in it and a change in its validity each route to a
        // handler; the first two apply the address only when it is valid.
        addressField.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    CodeViewer.this.onAddressFocusLost(e);
                }
            }
        );
        addressField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CodeViewer.this.onAddressAction(e);
                }
            }
        );
        addressField.addPropertyChangeListener(
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    CodeViewer.this.onAddressValidChanged(e);
                }
            }
        );
        setStartButton.setToolTipText("");
        setStartButton.setMnemonic('S');
        setStartButton.setText("Set Start");
        setStartButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CodeViewer.this.onSetStart(e);
                }
            }
        );
        pageUpButton.setFont(new java.awt.Font("Dialog", Font.BOLD, pageUpButton.getFont().getSize()));
        pageUpButton.setMaximumSize(new Dimension(23, 25));
        pageUpButton.setToolTipText("View up one screenful");
        pageUpButton.setMargin(new Insets(2, 5, 2, 5));
        pageUpButton.setText("^");
        pageUpButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CodeViewer.this.onPageUp(e);
                }
            }
        );
        lineUpButton.setFont(new java.awt.Font("Dialog", 0, lineUpButton.getFont().getSize()));
        lineUpButton.setToolTipText("View up one line");
        lineUpButton.setMargin(new Insets(2, 5, 2, 5));
        lineUpButton.setSelected(false);
        lineUpButton.setText("^");
        lineUpButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CodeViewer.this.onLineUp(e);
                }
            }
        );
        lineDownButton.setMaximumSize(new Dimension(41, 25));
        lineDownButton.setToolTipText("View down one line");
        lineDownButton.setMargin(new Insets(2, 5, 2, 5));
        lineDownButton.setText("v");
        lineDownButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CodeViewer.this.onLineDown(e);
                }
            }
        );
        pageDownButton.setFont(new java.awt.Font("Dialog", Font.BOLD, pageDownButton.getFont().getSize()));
        pageDownButton.setToolTipText("View down one screenful");
        pageDownButton.setMargin(new Insets(2, 5, 2, 5));
        pageDownButton.setText("v");
        pageDownButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CodeViewer.this.onPageDown(e);
                }
            }
        );
        southLayout.setColumns(2);
        southLayout.setRows(2);
        southLayout.setVgap(0);
        southLabel.setText("Red=breakpoint set, click to set/reset");
        decimalCheckBox.setMaximumSize(new Dimension(113, 23));
        decimalCheckBox.setToolTipText("Values are decimal instead of hexadecimal");
        decimalCheckBox.setMnemonic('D');
        decimalCheckBox.setText("Decimal Operands");
        decimalCheckBox.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    CodeViewer.this.onDecimalChanged(e);
                }
            }
        );
        statusLabel.setRequestFocusEnabled(true);
        statusLabel.setText(" ");
        sourceCheckBox.setToolTipText("View source code rather than disassembled source, if available");
        sourceCheckBox.setMnemonic('V');
        sourceCheckBox.setText("View Source");
        sourceCheckBox.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    CodeViewer.this.onSourceChanged(e);
                }
            }
        );
        // Each line label passes its fixed row index, so a click maps to addresses entry offset
        // plus that index.
        line0Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 0);
                }
            }
        );
        line1Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 1);
                }
            }
        );
        line2Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 2);
                }
            }
        );
        line3Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 3);
                }
            }
        );
        line4Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 4);
                }
            }
        );
        line5Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 5);
                }
            }
        );
        line6Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 6);
                }
            }
        );
        line7Label.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CodeViewer.this.toggleBreakpoint(e, 7);
                }
            }
        );
        // A monospaced font keeps the columns of the formatted lines aligned.
        Font labelFont = new java.awt.Font("Monospaced", Font.PLAIN, line0Label.getFont().getSize());
        line0Label.setFont(labelFont);
        line0Label.setToolTipText("Click on line to set/reset breakpoint");
        line1Label.setFont(labelFont);
        line2Label.setFont(labelFont);
        line3Label.setFont(labelFont);
        line4Label.setFont(labelFont);
        line5Label.setFont(labelFont);
        line6Label.setFont(labelFont);
        line7Label.setFont(labelFont);
        this.getContentPane().add(eastPanel, BorderLayout.EAST);
        line0Label.setText("?");
        line1Label.setText("?");
        line2Label.setText("?");
        line3Label.setText("?");
        line4Label.setText("?");
        line5Label.setText("?");
        line6Label.setText("?");
        line7Label.setText("?");
        centerPanel.setBackground(Color.white);
        southPanel.setLayout(southLayout);
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(line0Label);
        centerPanel.add(line1Label);
        centerPanel.add(line2Label);
        centerPanel.add(line3Label);
        centerPanel.add(line4Label);
        centerPanel.add(line5Label);
        centerPanel.add(line6Label);
        centerPanel.add(line7Label);
        topPanel.setLayout(topLayout);
        this.getContentPane().add(topPanel, BorderLayout.NORTH);
        topPanel.add(titleLabel);
        topPanel.add(addressLabel);
        topPanel.add(addressField);
        topPanel.add(setStartButton, null);
        this.getContentPane().add(southPanel, BorderLayout.SOUTH);
        // The east column from top to bottom is page up (row 0), line up (1), line down (2) and
        // page down (3); only line up has weighty 1, so it takes any spare height.
        eastPanel.add(
            pageDownButton,
            new GridBagConstraints(
                0,
                3,
                1,
                1,
                0,
                0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        southPanel.add(southLabel, null);
        southPanel.add(statusLabel, null);
        southPanel.add(decimalCheckBox, null);
        southPanel.add(sourceCheckBox, null);
        eastPanel.add(
            lineUpButton,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                0,
                1,
                GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        eastPanel.add(
            lineDownButton,
            new GridBagConstraints(
                0,
                2,
                1,
                1,
                0,
                0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        eastPanel.add(
            pageUpButton,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                0,
                0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
    }
    //Get the program
    public SignalPort getProgram() {
        return program;
    }
    //Set the program
    public void setProgram(SignalPort p) {
        // Each call builds a fresh formatter bound to the new memory; the decimal setting reaches
        // the new formatter only when the checkbox next changes.
        program = p;
        formatter = new DisplayFormatter();
        formatter.setNoLookup(true);
        formatter.setMemory(program);
    }

    /**
     * Clicks before a start address exists do nothing. The address is the label's row plus offset,
     * so it matches the line on screen, and the label is recolored at once rather than on the next
     * refresh.
     */
    void toggleBreakpoint(MouseEvent e, int line) {
        if (addresses == null)
            return;
        // The event source is the clicked line label, whose color mirrors the breakpoint state.
        JLabel lbl = (JLabel)e.getComponent();
        int address = ((Integer)addresses.get(offset + line)).intValue();
        if (session.containsBreakpoint(address)) {
            session.removeBreakpoint(address);
            lbl.setForeground(Color.black);
        }
        else {
            session.addBreakpoint(address);
            lbl.setForeground(Color.red);
        }
    }

    /**
     * Formats the instruction at addresses entry i into the label and records where the next line
     * starts. Entry i must already exist; refreshLines calls this in increasing order from offset,
     * so each call creates or overwrites entry i + 1. Example: if entry 3 holds 0x2004 and
     * formatting leaves the pc at 0x2006, entry 4 becomes 0x2006.
     */
    private void updateLine(int i, JLabel line) {
        Object addressObject = addresses.get(i);
        // A null entry ends the update and leaves entry i + 1 untouched.
        if (null == addressObject) {
            line.setText("I am lost!");
            return;
        }
        int address = ((Integer)addressObject).intValue();
        // Red marks a breakpoint at this line, black marks none.
        boolean hasBreakpoint = session.containsBreakpoint(address);
        formatter.setPc(address);
        line.setForeground(hasBreakpoint ? Color.red : Color.black);
        String symbol = null;
        String text;
        // In source mode, a watch map entry for the address replaces the disassembly with the hex
        // address followed by that text; addresses without an entry still show disassembly.
        if (sourceCheckBox.isSelected()) {
            symbol = (String)session.getCpu().getWatchMap().get(new Integer(address));
            if (symbol != null)
                symbol = TextFormat.formatHexWord(address) + " " + symbol;
        }
        // Formatting runs even when a source line is shown, because the pc it leaves behind
        // supplies the next line's address.
        text = formatter.formatLine();
        line.setText(symbol != null ? symbol : text);
        // Appends when i is the last entry and otherwise overwrites, so later start addresses
        // follow any change in an earlier instruction.
        if (i + 1 == addresses.size()) {
            addresses.add(new Integer(formatter.getPc()));
        }
        else {
            addresses.set(i + 1, new Integer(formatter.getPc()));
        }
    }

    /**
     * Discards all cached addresses and restarts from the field's value at the top line. refresh
     * and the focus handler also call this with a null event, which is never read.
     */
    void onSetStart(ActionEvent e) {
        startAddress = addressField.getValue();
        offset = 0;
        addresses = new ArrayList();
        addresses.add(new Integer(startAddress));
        refreshLines();
    }

    void onPageUp(ActionEvent e) {
        if (0 == offset)
            return;
        // Clamps at the first line: offset 5 goes to 0 rather than -3.
        offset -= 8;
        if (offset < 0)
            offset = 0;
        refreshLines();
    }

    void onLineUp(ActionEvent e) {
        // Stops at the first cached line, because no addresses before startAddress are ever
        // computed.
        if (0 == offset)
            return;
        offset--;
        refreshLines();
    }

    void onLineDown(ActionEvent e) {
        // No upper bound is checked; the previous refresh already stored entry offset + 8, so the
        // new top entry exists and refreshLines computes the rest.
        offset++;
        refreshLines();
    }

    void onPageDown(ActionEvent e) {
        // Entry offset + 8 from the last refresh becomes the new top line, and the seven below are
        // computed from it.
        offset += 8;
        refreshLines();
    }

    void onDecimalChanged(ItemEvent e) {
        // Needs the formatter from setProgram.
        formatter.setDecimal(decimalCheckBox.isSelected());
        refresh();
    }

    void onSourceChanged(ItemEvent e) {
        // Decimal operands are disabled while source lines are shown.
        decimalCheckBox.setEnabled(!sourceCheckBox.isSelected());
        refresh();
    }

    /**
     * Redraws the eight labels from offset downward; the order matters because each call supplies
     * the next label's address.
     */
    public void refreshLines() {
        if (addresses == null)
            return;
        updateLine(offset, line0Label);
        updateLine(offset + 1, line1Label);
        updateLine(offset + 2, line2Label);
        updateLine(offset + 3, line3Label);
        updateLine(offset + 4, line4Label);
        updateLine(offset + 5, line5Label);
        updateLine(offset + 6, line6Label);
        updateLine(offset + 7, line7Label);
    }

    public void refresh() {
        // With no start yet, the address field's current value becomes the start.
        if (addresses == null)
            onSetStart((ActionEvent)null);
        refreshLines();
    }

    /**
     * Updates the displayed lines when the event's range touches them
     */
    public void onExecuted(PortEvent2 e) {
        if (addresses == null)
            return;
        // If flags is below the top line's address and value reaches startAddress, the cache is
        // rebuilt with the current top line as the new start. Otherwise the labels are redrawn
        // only when flags is below entry offset + 8 and value is at least the top address.
        // Example: top 0x2010, entry offset + 8 0x2020, flags 0x2018, value 0x201A gives a redraw
        // only.
        if (e.getFlags() < ((Integer)addresses.get(offset)).intValue() && e.getValue() >= startAddress) {
            startAddress = ((Integer)addresses.get(offset)).intValue();
            offset = 0;
            addresses = new ArrayList();
            addresses.add(new Integer(startAddress));
            refreshLines();
        }
        else if (
            e.getFlags() < ((Integer)addresses.get(offset + 8)).intValue()
                && e.getValue() >= ((Integer)addresses.get(offset)).intValue()) {
            refreshLines();
        }
    }
    //Getter for the property "session"
    public SimulatorPanel getSession() {
        return session;
    }
    //Setter for the property "session"
    public void setSession(SimulatorPanel s) {
        session = s;
        // The address field receives its symbols from the CPU's break map.
        addressField.setSymbols(s.getCpu().getBreakMap());
    }

    void onAddressValidChanged(PropertyChangeEvent e) {
        // Only the validValue property counts; Set Start stays enabled exactly while the field
        // holds a valid value.
        if (e.getPropertyName().equals("validValue")) {
            setStartButton.setEnabled(addressField.isValidValue());
        }
    }

    void onAddressAction(ActionEvent e) {
        if (addressField.isValidValue())
            onSetStart(e);
    }
    /** A focus listener to set the start address if it's valid */
    public void onAddressFocusLost(FocusEvent e) {
        // The address is applied as soon as focus leaves the field, without pressing Set Start.
        if (addressField.isValidValue())
            this.onSetStart((ActionEvent)null);
    }
}
