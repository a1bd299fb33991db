/*
 * Plays the terminal end of the SCI serial link in a fixed 426 by 240 window. Keys typed on the
 * screen are stored as the input character, shown in hex on a label and announced to listeners as
 * a "characterIn" property change; a caller reading getInputChar resets the label and turns the
 * screen cursor back on. Characters passed to setOutputChar are drawn on the Swing event thread,
 * either as they are or as two hex digits when Binary Display is ticked. The Turbo box is
 * published as a "turbo" property, and both properties reach only listeners registered through
 * this class's addPropertyChangeListener.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This window emulates the terminal side of the SCI communication link.
 * <p>
 * Typed characters are offered as input to the SCI interface, and characters
 * written by the program are shown on the screen.
 *
 */
public class TerminalFrame extends JFrame {
    private BorderLayout borderLayout = new BorderLayout();
    private JPanel controlPanel = new JPanel();
    private GridBagLayout controlLayout = new GridBagLayout();
    private JLabel titleLabel = new JLabel();
    private JLabel inputLabel = new JLabel();
    private JButton clearButton = new JButton();
    private JCheckBox binaryCheckBox = new JCheckBox();
    private JCheckBox turboCheckBox = new JCheckBox();
    private TerminalScreen screen = new TerminalScreen();

    /**
     * -1 until the first key is typed; reading it does not reset it, so repeated getInputChar
     * calls return the last key again.
     */
    private int inputChar = -1;
    //the input character and turbo properties are bound
    private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Last character handed to setOutputChar; outputRunnable reads it, so it is stored before that
     * runnable runs.
     */
    private int outputChar = -1;
    private boolean turbo = false;
    private boolean binary = false;
    private JLabel baudLabel = new JLabel();

    public TerminalFrame() {
        try {
            initComponents();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only updates the label text, e.g. 9600 shows as "9600 bits/second"; nothing else in this
     * class uses the rate.
     */
    public void showBaudRate(int baud){
        baudLabel.setText(Integer.toString(baud) + " bits/second");
    }

    /**
     * Controls sit in a GridBag panel at the top and the screen fills the rest; the key listener
     * is on the screen, so typing reaches onKeyTyped only while the screen has focus.
     */
    void initComponents() throws Exception{
        this.getContentPane().setLayout(borderLayout);
        this.setSize(426, 240);
        controlPanel.setLayout(controlLayout);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setText("SCI Terminal Emulator");
        inputLabel.setToolTipText("The character appearing here is being transmitted to the SCI interface");
        inputLabel.setText("Input Character (none)");
        clearButton.setText("Clear");
        clearButton.setToolTipText("Clear the display");
        clearButton.setMnemonic('C');
        clearButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                onClearPressed(event);
            }
        });
        binaryCheckBox.setText("Binary Display");
        binaryCheckBox.addItemListener(new ItemListener(){

            public void itemStateChanged(ItemEvent event) {
                onBinaryToggled(event);
            }
        });
        binaryCheckBox.setToolTipText("Display values in hexadecimal rather than ASCII characters");
        binaryCheckBox.setMnemonic('B');
        turboCheckBox.setText("Turbo");
        turboCheckBox.addItemListener(new ItemListener(){

            public void itemStateChanged(ItemEvent event) {
                onTurboToggled(event);
            }
        });
        turboCheckBox.setToolTipText("Interface runs instantly rather than at baud rate");
        turboCheckBox.setMnemonic('T');
        screen.setBackground(Color.white);
        this.setResizable(false);
        baudLabel.setToolTipText("");
        this.getContentPane().add(controlPanel, BorderLayout.NORTH);
        controlPanel.add(titleLabel,       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        controlPanel.add(inputLabel,       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(clearButton,       new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        controlPanel.add(binaryCheckBox,       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 15), 0, 0));
        controlPanel.add(turboCheckBox,       new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        controlPanel.add(baudLabel,       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(screen, BorderLayout.CENTER);
        screen.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent e) {
                onKeyTyped(e);
            }
        });
    }

    /**
     * Runs clearLabelRunnable on the event thread, directly if already there and through
     * invokeAndWait otherwise, so the label and cursor are reset before the value is returned; any
     * exception, an interrupt included, is swallowed and the value is returned anyway.
     */
    public int getInputChar() {
        try {
            if (EventQueue.isDispatchThread()) {
                clearLabelRunnable.run();
            }
            else {
                SwingUtilities.invokeAndWait(clearLabelRunnable);
            } 
        } catch (Exception e) {
        }
        return inputChar;
    }

    private void setInputChar(int inputChar) {
        int oldInputChar = this.inputChar;
        this.inputChar = inputChar;
        // The cursor stays off from here until a reader calls getInputChar.
        inputLabel.setText("Input Character " + TextFormat.formatByteHex(this.inputChar));
        screen.setCursorActive(false);
        // The old value is always passed as -1, which no char can equal, so listeners are told
        // even when the same key is typed twice in a row.
        changeSupport.firePropertyChange("characterIn", -1, this.inputChar);
    }

    /**
     * Removes from both supports, mirroring addPropertyChangeListener.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener p) {
        super.removePropertyChangeListener(p);
        changeSupport.removePropertyChangeListener(p);
    }

    /**
     * Registers with both the component's own support and changeSupport; only changeSupport fires
     * "characterIn" and "turbo", so this override is what delivers those two properties.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener p) {
        super.addPropertyChangeListener(p);
        changeSupport.addPropertyChangeListener(p);
    }

    public int getOutputChar() {
        return outputChar;
    }

    /**
     * Stores the character first, then draws it synchronously on the event thread, so on a normal
     * return the screen already shows it; exceptions from invokeAndWait are swallowed.
     */
    public void setOutputChar(int outputChar) {
        this.outputChar = outputChar;
        try {
            if (EventQueue.isDispatchThread()) {
                outputRunnable.run();
            }
            else {
                SwingUtilities.invokeAndWait(outputRunnable);
            } 
        } catch (Exception e) {
        }
    }


    public boolean isTurbo() {
        return turbo;
    }

    private void setTurbo(boolean turbo) {
        boolean oldTurbo = this.turbo;
        this.turbo = turbo;
        // PropertyChangeSupport fires only when old and new differ, so setting the same state
        // again sends nothing.
        changeSupport.firePropertyChange("turbo", new Boolean(oldTurbo), new Boolean(this.turbo));
    }

    public boolean isBinary() {
        return binary;
    }

    /**
     * No event is fired for binary; outputRunnable just reads the flag for each character.
     */
    private void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * Records every typed key, control characters included, as the new input character; consume
     * marks the key as handled so later listeners and default processing can skip it.
     */
    void onKeyTyped(KeyEvent event)
    {
        char inchar = event.getKeyChar();
        //a plain Enter is sent as carriage return, Ctrl+Enter keeps the line feed
        if(inchar == '\n' && (event.getModifiers() & 2) == 0) {
            inchar = '\r';
        }
        event.consume();
        setInputChar(inchar);
    }

    void onClearPressed(ActionEvent event)
    {
        // Clearing goes through the same writeChar path as program output, passing code 26 rather
        // than calling a separate clear method.
        screen.writeChar(26);
    }

    void onBinaryToggled(ItemEvent event)
    {
        setBinary(binaryCheckBox.isSelected());
    }

    void onTurboToggled(ItemEvent event)
    {
        setTurbo(turboCheckBox.isSelected());
    }

    //GUI helpers
    private final Runnable clearLabelRunnable = new Runnable() {
      // Holds the enclosing frame so run can reach its private fields.
      private final TerminalFrame outer;
      {
        outer = TerminalFrame.this;
      }

      public void run() {
        // Used only by getInputChar, so the label returns to (none) and the cursor is shown once
        // the program has read the typed character.
        outer.inputLabel.setText("Input character (none)");
        outer.screen.setCursorActive(true);
      }
    }
;

    private final Runnable outputRunnable = new Runnable() {

        private final TerminalFrame outer;
        {
            outer = TerminalFrame.this;
        }

        public void run() {
            // outputChar 0x3C gives high nibble 3, written as 48+3 = '3', and low nibble 12,
            // written as 12-10+65 = 'C', so the screen shows "3C  "; only the low 8 bits are
            // shown, and the initial -1 would appear as FF.
            if(outer.binary)
            {
                //two hex digits followed by two spaces
                int hiNibble = (outer.outputChar & 240) >> 4;
                outer.screen.writeChar(hiNibble > 9 ? hiNibble - 10 + 65 : hiNibble + 48);
                int loNibble = outer.outputChar & 15;
                outer.screen.writeChar(loNibble > 9 ? loNibble - 10 + 65 : loNibble + 48);
                outer.screen.writeChar(32);
                outer.screen.writeChar(32);
            } else
            {
                // Text mode passes the code through unchanged, so how control codes appear is left
                // to TerminalScreen.
                outer.screen.writeChar(outer.outputChar);
            }
        }
    };


}
