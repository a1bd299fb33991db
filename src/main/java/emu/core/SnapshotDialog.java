package emu.core;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * User-selectable options for taking a system snapshot.
 *
 */
public class SnapshotDialog extends JFrame {

    private JTextField messageField = new JTextField();
    private GridLayout gridLayout = new GridLayout();
    private JLabel titleLabel = new JLabel();
    private JPanel optionsPanel = new JPanel();
    private JPanel firstRangePanel = new JPanel();
    private JPanel secondRangeWrapper = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private FlowLayout optionsLayout = new FlowLayout();
    private JCheckBox showTimeBox = new JCheckBox();
    private JCheckBox showRegistersBox = new JCheckBox();
    private JCheckBox showNextInstructionBox = new JCheckBox();
    private JCheckBox showFirstRangeBox = new JCheckBox();
    private FlowLayout firstRangeLayout = new FlowLayout();
    private HexField fromField = new HexField();
    private JLabel toLabel = new JLabel();
    private HexField toField = new HexField();
    private JLabel toLabel2 = new JLabel();
    private HexField fromField2 = new HexField();
    private HexField toField2 = new HexField();
    private JPanel secondRangePanel = new JPanel();
    private FlowLayout secondRangeLayout = new FlowLayout();
    private JCheckBox showSecondRangeBox = new JCheckBox();
    private FlowLayout buttonLayout = new FlowLayout();
    private JButton copyButton = new JButton();
    private JButton logButton = new JButton();
    private Simulator simulator;
    private ConditionCodes cpu;
    private SignalPort memory;

    public SnapshotDialog() {
        try {
            this.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void initComponents()
            throws Exception {
        messageField.setToolTipText("This message is written as part of the snapshot");
        messageField.setText("Snapshot Message");
        this.getContentPane().setLayout(gridLayout);
        gridLayout.setColumns(1);
        gridLayout.setRows(6);
        titleLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setText("Snapshot");
        this.setResizable(false);
        this.setTitle("68HCS12 Simulator");
        optionsPanel.setLayout(optionsLayout);
        showTimeBox.setToolTipText("Write the simulation time to snapshot");
        showTimeBox.setText("Show Time");
        showRegistersBox.setToolTipText("Write register contents to snapshot");
        showRegistersBox.setText("Show Registers");
        showNextInstructionBox.setToolTipText("Write the next instruction to snapshot");
        showNextInstructionBox.setText("Show Next Instruction");
        showFirstRangeBox.setToolTipText("Write first range of memory locations to snapshot");
        showFirstRangeBox.setText("Show Memory, from");
        firstRangePanel.setLayout(firstRangeLayout);
        fromField.setOpaque(true);
        fromField.setRequestFocusEnabled(true);
        fromField.setToolTipText("");
        fromField.setText("0");
        fromField.setColumns(5);
        fromField.setMaxValue(65535);
        fromField.setDefaultBackground(Color.white);
        toLabel.setText("to");
        toField.setDefaultBackground(Color.white);
        toField.setMaxValue(65535);
        toField.setColumns(5);
        toField.setText("3ff");
        toField.setRequestFocusEnabled(true);
        toField.setSelectionStart(3);
        toField.setOpaque(true);
        toLabel2.setText("to");
        fromField2.setDefaultBackground(Color.white);
        fromField2.setMaxValue(65535);
        fromField2.setColumns(5);
        fromField2.setText("1000");
        fromField2.setRequestFocusEnabled(true);
        fromField2.setOpaque(true);
        toField2.setOpaque(true);
        toField2.setRequestFocusEnabled(true);
        toField2.setToolTipText("");
        toField2.setText("1100");
        toField2.setColumns(5);
        toField2.setMaxValue(65535);
        toField2.setDefaultBackground(Color.white);
        secondRangePanel.setLayout(secondRangeLayout);
        showSecondRangeBox.setToolTipText("Write second range of memory locations to snapshot");
        showSecondRangeBox.setText("Show Memory, from");
        buttonPanel.setLayout(buttonLayout);
        copyButton.setToolTipText("Click here to be able to paste snapshot into other applications");
        copyButton.setText("Copy to Clipboard");
        copyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                SnapshotDialog.this.copyToClipboard();
            }
        });
        logButton.setToolTipText("Click here to write snapshot to log file");
        logButton.setText("Write to Log");
        logButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                SnapshotDialog.this.writeToLog();
            }
        });
        getContentPane().add(titleLabel, null);
        getContentPane().add(messageField, null);
        getContentPane().add(optionsPanel, null);
        optionsPanel.add(showTimeBox, null);
        optionsPanel.add(showRegistersBox, null);
        optionsPanel.add(showNextInstructionBox, null);
        getContentPane().add(firstRangePanel, null);
        getContentPane().add(secondRangeWrapper, null);
        getContentPane().add(buttonPanel, null);
        firstRangePanel.add(showFirstRangeBox, null);
        firstRangePanel.add(fromField, null);
        firstRangePanel.add(toLabel, null);
        firstRangePanel.add(toField, null);
        secondRangePanel.add(showSecondRangeBox, null);
        secondRangePanel.add(fromField2, null);
        secondRangePanel.add(toLabel2, null);
        secondRangePanel.add(toField2, null);
        secondRangeWrapper.add(secondRangePanel, null);
        buttonPanel.add(copyButton, null);
        buttonPanel.add(logButton, null);
    }

    public Simulator getSimulator() {
        return simulator;
    }

    /**
     * Sets the simulator.
     *
     * @param simulator The simulator to set
     */
    public void setSimulator(Simulator simulator) {
        this.simulator = simulator;
        cpu = simulator.getCcr();
        memory = simulator.getCore();
    }

    /**
     * Based on user selections, create the snapshot text
     */
    private String buildSnapshotText() {
        String eol = System.getProperties().getProperty("line.separator");
        String blankLine = eol + eol;
        // Build the text which we will send to the clipboard
        StringBuffer snapshotText = new StringBuffer();
        // Put the message on the first one.
        snapshotText.append(messageField.getText());
        snapshotText.append(eol);
        // Time
        if (showTimeBox.isSelected()) {
            double time = getSimulator().getSerial().getTime();
            snapshotText.append("Time=");
            snapshotText.append(TextFormat.formatWithSiPrefix(time, 0, false) + "s");
            snapshotText.append(blankLine);
        } else {
            snapshotText.append(eol);
        }
        // Registers
        if (showRegistersBox.isSelected()) {
            // register values
            snapshotText.append("A=");
            snapshotText.append(TextFormat.formatByteHex(cpu.getA()));
            snapshotText.append(" B=");
            snapshotText.append(TextFormat.formatByteHex(cpu.getB()));
            snapshotText.append(" (D=");
            snapshotText.append(TextFormat.formatHexWord(cpu.getD()));
            snapshotText.append(") X=");
            snapshotText.append(TextFormat.formatHexWord(cpu.getIx()));
            snapshotText.append(" Y=");
            snapshotText.append(TextFormat.formatHexWord(cpu.getIy()));
            snapshotText.append(" PC=");
            snapshotText.append(TextFormat.formatHexWord(cpu.getPc()));
            snapshotText.append(" SP=");
            snapshotText.append(TextFormat.formatHexWord(cpu.getSp()));
            // condition code flags
            snapshotText.append(" FLAGS=");
            snapshotText.append(cpu.isStopDisable() ? "S" : "-");
            snapshotText.append(cpu.isXirqMask() ? "X" : "-");
            snapshotText.append(cpu.isHalfCarry() ? "H" : "-");
            snapshotText.append(cpu.isIrqMask() ? "I" : "-");
            snapshotText.append(cpu.isNegative() ? "N" : "-");
            snapshotText.append(cpu.isZero() ? "Z" : "-");
            snapshotText.append(cpu.isOverflow() ? "V" : "-");
            snapshotText.append(cpu.isCarry() ? "C" : "-");
            snapshotText.append(blankLine);
        }
        // Next Instruction
        if (showNextInstructionBox.isSelected()) {
            // Be sure disassembler is attached to memory
            DisplayFormatter disassembler = new DisplayFormatter();
            disassembler.setMemory(memory);
            disassembler.setRegisters(cpu);
            disassembler.setPc(cpu.getPc());
            snapshotText.append(disassembler.formatLine());
            snapshotText.append(blankLine);
        }
        // First Range of Memory
        if (showFirstRangeBox.isSelected()) {
            if (fromField.isValidValue() && toField.isValidValue()) {
                // align the bounds to 16-byte rows
                int startAddress = fromField.getValue() & 0xFFF0;
                int endAddress = (toField.getValue() & 0xFFF0) + 15;
                // column header for the 16 bytes of each row
                snapshotText.append("Addr  0  1  2  3  4  5  6  7   8  9  A  B  C  D  E  F   '0123456789ABCDEF'");
                snapshotText.append(eol);
                // one row at a time
                while (startAddress < endAddress) {
                    snapshotText.append(formatMemoryLine(startAddress));
                    snapshotText.append(eol);
                    startAddress += 16;
                }
                snapshotText.append(eol);
            }
        }
        // Second Range of Memory
        if (showSecondRangeBox.isSelected()) {
            if (fromField2.isValidValue() && toField2.isValidValue()) {
                // align the bounds to 16-byte rows
                int startAddress = fromField2.getValue() & 0xFFF0;
                int endAddress = (toField2.getValue() & 0xFFF0) + 15;
                // column header for the 16 bytes of each row
                snapshotText.append("Addr  0  1  2  3  4  5  6  7   8  9  A  B  C  D  E  F   '0123456789ABCDEF'");
                snapshotText.append(eol);
                // one row at a time
                while (startAddress < endAddress) {
                    snapshotText.append(formatMemoryLine(startAddress));
                    snapshotText.append(eol);
                    startAddress += 16;
                }
                snapshotText.append(eol);
            }
        }
        // Extract complete text from buffer

        return snapshotText.toString();
    }

    /**
     * Writes the snapshot data to the clipboard
     */
    private void copyToClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Create the selectable transferrable data
        StringSelection clipboardSelection = new StringSelection(buildSnapshotText());
        // the selection also serves as the clipboard owner
        clipboard.setContents(clipboardSelection, clipboardSelection);

    }

    /**
     * Writes the snapshot out to the current log file.
     */
    private void writeToLog() {
        Simulator.debugFlag.println("*****Snapshot*****");
        Simulator.debugFlag.print(buildSnapshotText());
        Simulator.debugFlag.println("*****End of Snapshot*****");
        Simulator.debugFlag.flush();
    }

    /**
     * Produces a line of sixteen hex byte values preceded by their address and followed by a column of their
     * printable characters.
     *
     * @param address
     *            address of first of sixteen values shown
     * @return text line: hex address and values with ascii column on right
     */
    private String formatMemoryLine(int address) {
        StringBuffer buffer = new StringBuffer(TextFormat.formatHexWord(address));
        // value is used both for the hex column and for the ascii column
        Integer value;
        // ascii letters collected into this buffer
        StringBuffer ascii = new StringBuffer();
        // left eight locations
        buffer.append("  ");
        for (int i = 0; i < 8; i++) {
            buffer.append(TextFormat.formatNullableByteHex(value = memory.readRegister(address + i)));
            buffer.append(' ');
            if (value != null) {
                // the byte is signed, so values above 0x7f never fall in the printable range
                char hexChar = (char) (int) value.byteValue();
                // ascii letters from 0x20 to tilde
                if ((hexChar >= 0x20) && (hexChar <= '~')) {
                    ascii.append(hexChar);
                } else {
                    // show invalid chars as spaces
                    ascii.append(' ');
                }
            } else {
                // also show null locations as invalid and thus spaces
                ascii.append(' ');
            }
        }
        // right eight locations
        buffer.append(" ");
        for (int i = 8; i < 16; i++) {
            buffer.append(TextFormat.formatNullableByteHex(value = memory.readRegister(address + i)));
            buffer.append(' ');
            if (value != null) {
                // the byte is signed, so values above 0x7f never fall in the printable range
                char hexChar = (char) (int) value.byteValue();
                // ascii letters from 0x20 to tilde
                if ((hexChar >= 0x20) && (hexChar <= '~')) {
                    ascii.append(hexChar);
                } else {
                    ascii.append(' ');
                }
            } else {
                // nulls shown as spaces
                ascii.append(' ');
            }
        }
        // left edge of ascii column
        buffer.append(" |");
        // append the collected ascii column
        buffer.append(ascii);
        // right edge of ascii column
        buffer.append('|');
        return buffer.toString();
    }
}
