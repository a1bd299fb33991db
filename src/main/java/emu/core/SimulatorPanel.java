/*
 * Builds a Swing control panel that drives a CPU simulator. Step, and Step Over when no call or
 * wait is pending, execute instructions directly in the button handler. Go, To Return and the
 * other Step Over cases start a minimum-priority thread that runs run(). That loop steps the
 * simulator until one of its stop conditions ends it, then resets the pending-run flags and
 * re-enables the buttons. Breakpoints are kept in a synchronized list that the worker reads,
 * mirrored index for index by the list model shown in a separate breakpoint frame. Debug listeners
 * get a start signal before each run and a change event after it, followed by a refresh of the
 * Next and State fields.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SimulatorPanel extends JPanel implements Runnable {
    /**
     * When true, run() blocks on invokeAndWait until each periodic display update finishes; when
     * false it posts the update with invokeLater and keeps executing.
     */
    public boolean waitForUpdates;
    /**
     * Holds Integer addresses with no duplicates. It is synchronized because the worker thread
     * calls contains on it while event handlers add and remove entries. Its order must match the
     * breakpointList model, since removals use one side's index on the other.
     */
    private List breakpoints;
    private Hc11Cpu processor;
    private Simulator cpu;
    private SignalPort decoder;
    /**
     * Set by Step Over when the processor is in WAIT; run() then stops after the first step that
     * leaves the processor in a state other than WAIT.
     */
    private boolean stepOverPending;
    /**
     * Address at which run() stops before executing the instruction there; -1 means no target, and
     * run() resets it to -1 when it ends.
     */
    private int runToPc;
    /**
     * Set by To Return. run() then inspects the code at each new PC and uses callDepth to decide
     * when to stop.
     */
    private boolean returnPending;
    /**
     * Net count of call codes minus return codes seen since To Return was pressed; a return code
     * seen while this is 0 ends the run.
     */
    private int callDepth;
    /**
     * Captured by To Return when the processor was in WAIT; it makes code 11 count as a return as
     * well.
     */
    private boolean waiPending;
    private GridLayout mainLayout;
    private JPanel controlPanel;
    private JPanel buttonPanel;
    private JPanel statusPanel;
    private FlowLayout controlFlow;
    private FlowLayout buttonLayout;
    private GridBagLayout statusLayout;
    private JButton stepButton;
    private JLabel countLabel;
    private HexField countField;
    private JLabel memoryErrorLabel;
    /**
     * The index of each choice (0 Ignore, 1 Log, 2 Abort) is what onMemoryErrorChanged passes to
     * the decoder's error mode.
     */
    private String[] memoryErrorChoices;
    private JComboBox memoryErrorCombo;
    private JLabel stateLabel;
    private JTextField stateField;
    private JButton stepOverButton;
    private JButton goButton;
    private JButton stopButton;
    private JCheckBox displayUpdatesBox;
    private JCheckBox tracingBox;
    private JButton breakpointsButton;
    private JLabel nextLabel;
    private JTextField nextField;
    private JCheckBox decimalBox;
    private JCheckBox sourceBox;
    /**
     * Volatile because the event thread sets it through the Stop button while the worker thread
     * polls it at the top of every loop pass.
     */
    private volatile boolean stopped;
    public JFrame frame;
    private BorderLayout frameLayout;

    /**
   * Receives display update events while the simulation runs
   */
    protected transient StatusListener simListener;

    /**
   * Receives events when execution starts and when it ends
   */
    protected transient SignalListener debugListener;

    private JList breakpointList;
    private JPanel registerPanel;
    private GridBagLayout registerLayout;
    private HexField registerField;
    private JButton addButton;
    private JButton deleteButton;
    private JButton deleteAllButton;
    private JButton closeButton;
    private JScrollPane scrollPane;
    private JButton toReturnButton;
    /**
     * Volatile flag shared by the worker and the event thread. It is set when a display update is
     * posted and cleared once that update has run, so at most one update waits in the event queue.
     */
    private volatile boolean updateQueued;

    /**
   * Add a listener for display update events
   * 
   * @param listener
   */
    public void addSimListener(StatusListener listener) {
        // The combined result replaces the field, so every registered listener receives the same
        // event through the single simListener reference.
        simListener = ListenerMulticaster.combine(simListener, listener);
    }

    /**
   * Add a listener for execution start and end events
   * 
   * @param listener
   */
    public void addDebugListener(SignalListener listener) {
        debugListener = DebugListeners.chain(debugListener, listener);
    }

    /**
   * Send a display update event to listeners
   * 
   * @param event
   */
    protected void notifyListener(PortEvent event) {
        // With no listener registered the event is dropped rather than built up anywhere.
        if (simListener == null) {
            return;
        }
        simListener.handleEvent(event);
    }

    /**
   * Send an 'execution ended' event to listeners
   * 
   * @param event
   */
    protected void fireDebugEvent(TerminalEvent event) {
        // Called once a run or step has finished, before the display is refreshed.
        if (debugListener == null) {
            return;
        }
        debugListener.onChange(event);
    }

    /**
   * Send an 'execution started' event to listeners
   * 
   * @param event
   */
    protected void fireDebugStep(TerminalEvent event) {
        // Called before any instructions execute, from the Go, Step, Step Over and To Return
        // handlers.
        if (debugListener == null) {
            return;
        }
        debugListener.onSignal(event);
    }

    /**
   * Remove listener for display update events
   * 
   * @param listener
   */
    public void removeSimListener(StatusListener listener) {
        simListener = ListenerMulticaster.removeListener(simListener, listener);
    }

    /**
   * Remove listener for execution start and end events
   * 
   * @param listener
   */
    public void removeDebugListener(SignalListener listener) {
        debugListener = DebugListeners.remove(debugListener, listener);
    }

    /**
     * Creates every widget and sets the initial run state before buildUi wires and lays them out.
     * runToPc starts at -1 so no target address is active. Any exception from buildUi is only
     * printed, so the panel may exist with an incomplete layout.
     */
    public SimulatorPanel() {
        super();
        // Wrapped so single calls from the worker and event threads do not interleave inside the
        // list.
        breakpoints = Collections.synchronizedList(new ArrayList());
        decoder = null;
        mainLayout = new GridLayout();
        controlPanel = new JPanel();
        buttonPanel = new JPanel();
        statusPanel = new JPanel();
        controlFlow = new FlowLayout();
        buttonLayout = new FlowLayout();
        statusLayout = new GridBagLayout();
        stepButton = new JButton();
        countLabel = new JLabel();
        countField = new HexField();
        memoryErrorLabel = new JLabel();
        memoryErrorChoices = new String[] { "Ignore", "Log", "Abort" };
        memoryErrorCombo = new JComboBox(memoryErrorChoices);
        stateLabel = new JLabel();
        stateField = new JTextField();
        stepOverButton = new JButton();
        goButton = new JButton();
        stopButton = new JButton();
        displayUpdatesBox = new JCheckBox();
        tracingBox = new JCheckBox();
        breakpointsButton = new JButton();
        nextLabel = new JLabel();
        nextField = new JTextField();
        decimalBox = new JCheckBox();
        sourceBox = new JCheckBox();
        stopped = false;
        // The breakpoint editor is a separate window; it is built here but shown only when the
        // Breakpoints button is pressed.
        frame = new JFrame();
        frameLayout = new BorderLayout();
        breakpointList = new JList(new DefaultListModel());
        registerPanel = new JPanel();
        registerLayout = new GridBagLayout();
        registerField = new HexField();
        addButton = new JButton();
        deleteButton = new JButton();
        deleteAllButton = new JButton();
        closeButton = new JButton();
        scrollPane = new JScrollPane();
        toReturnButton = new JButton();
        breakpointsLabel = new JLabel();
        simListener = null;
        debugListener = null;
        runToPc = -1;
        stepOverPending = false;
        returnPending = false;
        callDepth = 0;
        waiPending = false;
        updateQueued = false;
        try {
            // Must run after all fields above are assigned, since it configures and adds those
            // objects.
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays the panel out as one column of three rows: run controls, run buttons and checkboxes,
     * then the Next-instruction status line. It also fills the breakpoint frame. Each anonymous
     * listener stores SimulatorPanel.this in an instance initializer and forwards its event to the
     * matching on... handler.
     */
    void buildUi() throws Exception {
        mainLayout.setColumns(1);
        mainLayout.setRows(3);
        setLayout(mainLayout);
        controlPanel.setLayout(controlFlow);
        buttonPanel.setLayout(buttonLayout);
        statusPanel.setLayout(statusLayout);
        // Tooltip text passed to Swing: "Execute 'Count' CPU instructions".
        stepButton.setToolTipText("Execute 'Count' CPU instructions");
        stepButton.setText("Step");
        stepButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onStepClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        countLabel.setText("Count");
        countField.setToolTipText("Number of instructions to execute with Step");
        countField.setText("1");
        countField.setColumns(5);
        // Limits the Step count to 1 through 100000 (0x186a0); onStepClicked ignores the click
        // when the field holds a value outside this range.
        countField.setMaxValue(0x186a0);
        countField.setMinValue(1);
        memoryErrorLabel.setText("Memory Errors");
        stateLabel.setText("State");
        stateField.setToolTipText("Processor is either Running, Stopped, or Waiting for interrupt");
        stateField.setEditable(false);
        stateField.setText("Run");
        stateField.setColumns(6);
        stepOverButton.setToolTipText("Step over subroutines or through WAI");
        stepOverButton.setText("Step Over");
        stepOverButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onStepOverClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        goButton.setToolTipText("Execute until error, manual Stop, or BGND instruction");
        goButton.setText("Go");
        goButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onGoClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        // Stop starts disabled and is enabled only while a run is in progress.
        stopButton.setEnabled(false);
        stopButton.setToolTipText("Stop execution");
        stopButton.setText("Stop");
        stopButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onStopClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        displayUpdatesBox.setToolTipText("This window updates while executing (may be slow)");
        displayUpdatesBox.setText("Display Updates");
        tracingBox.setToolTipText("Trace instruction execution to log file");
        tracingBox.setText("Tracing");
        tracingBox.addItemListener(new ItemListener() {

            private final SimulatorPanel owner;

            public void itemStateChanged(ItemEvent e) {
                owner.onTracingToggled(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        breakpointsButton.setToolTipText("Set/remove program breakpoints");
        breakpointsButton.setText("Breakpoints...");
        breakpointsButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onBreakpointsClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        nextLabel.setText("Next");
        nextField.setToolTipText("The next CPU instruction to be executed");
        nextField.setEditable(false);
        nextField.setColumns(42);
        decimalBox.setToolTipText("Display in decimal instead of hexadecimal");
        decimalBox.setText("Decimal");
        decimalBox.addItemListener(new ItemListener() {

            private final SimulatorPanel owner;

            public void itemStateChanged(ItemEvent e) {
                owner.onDecimalToggled(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        sourceBox.setToolTipText("Display source code rather than disassembled code");
        sourceBox.setText("Source");
        sourceBox.addItemListener(new ItemListener() {

            private final SimulatorPanel owner;

            public void itemStateChanged(ItemEvent e) {
                owner.onSourceToggled(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        frame.setTitle("68HCS12 Simulator");
        frame.getContentPane().setLayout(frameLayout);
        registerPanel.setLayout(registerLayout);
        registerField.setText("0");
        registerField.setColumns(4);
        registerField.setMaxValue(0xffff);
        // Only addresses up to 0xffff are accepted, and the value is shown in hexadecimal by the
        // list entries that addBreakpoint creates.
        registerField.setDefaultBackground(Color.white);
        registerField.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onRegisterEntered(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        registerField.addPropertyChangeListener(new PropertyChangeListener() {

            private final SimulatorPanel owner;

            public void propertyChange(PropertyChangeEvent e) {
                owner.onPropertyChange(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onAddClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        deleteButton.setText("Delete");
        deleteButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onDeleteClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        deleteAllButton.setText("Delete All");
        deleteAllButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onDeleteAllClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onCloseClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        breakpointList.setFixedCellWidth(60);
        // Selection mode 0 is single selection, so onDeleteClicked only has to handle one selected
        // index.
        breakpointList.setSelectionMode(0);
        memoryErrorCombo.setToolTipText("Action to take on memory access errors");
        memoryErrorCombo.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onMemoryErrorChanged(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        toReturnButton.setToolTipText("Run until return from this subroutine");
        toReturnButton.setSelectedIcon(null);
        toReturnButton.setText("To Return");
        toReturnButton.addActionListener(new ActionListener() {

            private final SimulatorPanel owner;

            public void actionPerformed(ActionEvent e) {
                owner.onToReturnClicked(e);
            }

            {
                owner = SimulatorPanel.this;
            }
        });
        breakpointsLabel.setText("Breakpoints");
        // Style 1 is bold, keeping the current font size.
        breakpointsLabel.setFont(new Font("Dialog", 1, breakpointsLabel.getFont().getSize()));
        add(controlPanel, null);
        controlPanel.add(stepOverButton, null);
        controlPanel.add(stepButton, null);
        add(buttonPanel, null);
        add(statusPanel, null);
        controlPanel.add(countLabel, null);
        controlPanel.add(countField, null);
        controlPanel.add(memoryErrorLabel, null);
        controlPanel.add(memoryErrorCombo, null);
        controlPanel.add(stateLabel, null);
        controlPanel.add(stateField, null);
        buttonPanel.add(goButton, null);
        buttonPanel.add(toReturnButton, null);
        buttonPanel.add(stopButton, null);
        buttonPanel.add(displayUpdatesBox, null);
        buttonPanel.add(tracingBox, null);
        buttonPanel.add(breakpointsButton, null);
        // gridx fixes the column order label, field, Decimal, Source, whatever the add order;
        // anchor 13 right-aligns the label and 10 centres the others.
        statusPanel.add(nextLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(decimalBox, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(sourceBox, new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(nextField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        frame.getContentPane().add(registerPanel, "East");
        // Each register-panel control takes its own row in column 0, with fill 2 stretching it
        // horizontally.
        registerPanel.add(registerField, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        registerPanel.add(addButton, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        registerPanel.add(deleteButton, new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        registerPanel.add(deleteAllButton, new GridBagConstraints(0, 3, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        registerPanel.add(closeButton, new GridBagConstraints(0, 4, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        // Layout of the breakpoint frame: the list sits in a scroll pane in the centre, the title
        // label on top, and the entry field with its buttons on the east side.
        frame.getContentPane().add(scrollPane, "Center");
        frame.getContentPane().add(breakpointsLabel, "North");
        scrollPane.getViewport().add(breakpointList, null);
    }

    public Hc11Cpu getProcessor() {
        return processor;
    }

    public void setProcessor(Hc11Cpu processor) {
        this.processor = processor;
    }

    public Simulator getCpu() {
        return cpu;
    }

    /**
     * Derives the decoder and processor from the simulator and gives the address field the
     * simulator's break map as symbols. Passing null stores null but leaves the decoder, processor
     * and symbols as they were.
     */
    public void setCpu(Simulator cpu) {
        this.cpu = cpu;
        if (cpu != null) {
            setDecoder(cpu.getCore());
            setProcessor(cpu.getCpu());
            registerField.setSymbols(cpu.getBreakMap());
        }
    }

    public SignalPort getDecoder() {
        return decoder;
    }

    public void setDecoder(SignalPort decoder) {
        this.decoder = decoder;
    }

    /**
     * Matches by Integer value, so any int equal to a stored address is found.
     */
    public boolean containsBreakpoint(int bkpt) {
        return breakpoints.contains(new Integer(bkpt));
    }

    private boolean isStopped() {
        return stopped;
    }

    private void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * A duplicate address is ignored, so each address appears once in both the list and the
     * display model. A new address is appended to both, which keeps their indexes aligned; for
     * example, adding 0x1000 then 0x2000 gives index 0 and index 1 on each side.
     */
    public void addBreakpoint(int bkpt) {
        Integer bkptInt = new Integer(bkpt);
        if (breakpoints.contains(bkptInt)) {
            return;
        } else {
            breakpoints.add(bkptInt);
            ((DefaultListModel) breakpointList.getModel()).addElement(TextFormat.formatHexWord(bkpt));
            return;
        }
    }

    /**
     * Finds the index in the breakpoints list and removes that same index from the display model,
     * which relies on the two lists being kept in the same order.
     */
    public void removeBreakpoint(int bkpt) {
        if (!containsBreakpoint(bkpt)) {
            return;
        } else {
            int idx = breakpoints.indexOf(new Integer(bkpt));
            ((DefaultListModel) breakpointList.getModel()).removeElementAt(idx);
            breakpoints.remove(idx);
            return;
        }
    }

    /**
     * Worker-thread body for Go, Step Over and To Return. Each pass steps one instruction, then
     * checks in order for errors, breakpoints, the step-over wait exit, the To Return depth rule,
     * and whether a display refresh is due. The loop condition also stops on a Stop request, on
     * the processor's STOP state, or when the PC reaches runToPc. Afterwards it resets every
     * pending flag and re-enables the buttons. It then posts the end event and a display refresh
     * to the event thread.
     */
    public void run() {
        // Countdown for periodic refreshes. It is decremented only on passes where Display Updates
        // is checked and the processor is in RUN; starting at 101, the 102nd such pass takes it to
        // -1 and triggers an update.
        int displayCount = 101;
        Runnable display = new Runnable() {

            private final SimulatorPanel owner;

            public void run() {
                owner.notifyListener(new PortEvent(this));
                // Cleared on the event thread once the listeners have run, which lets the worker
                // queue the next update.
                owner.updateQueued = false;
            }

            {
                owner = SimulatorPanel.this;
            }
        };
        // Posted to the event thread so the end event and the display refresh run there.
        Runnable action = new Runnable() {

            private final SimulatorPanel owner;

            public void run() {
                owner.fireDebugEvent(new TerminalEvent(this));
                owner.updateDisplay();
            }

            {
                owner = SimulatorPanel.this;
            }
        };
        // The runToPc test reads the PC before each step. A Step Over target therefore stops the
        // loop before the instruction at that address executes.
        while (!isStopped() && processor.getState() != Hc11Cpu.STOP && runToPc != cpu.getCcr().getPc()) {
            try {
                cpu.step();
            } catch (Exception ex) {
                // The end event is posted first. The worker then waits in invokeAndWait until the
                // error dialog is dismissed, and leaves the loop whether or not that wait
                // succeeds.
                SwingUtilities.invokeLater(action);
                String mesg = "Simulation Halted\n" + ex.getMessage();
                Runnable msg = new Runnable() {

                    private final SimulatorPanel owner;

                    private final String message;

                    public void run() {
                        JOptionPane.showMessageDialog(owner, message, "68HCS12 Simulator", 0);
                    }

                    {
                        owner = SimulatorPanel.this;
                        message = mesg;
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(msg);
                } catch (Exception iex) {
                    break;
                }
                break;
            }
            // Tested against the PC after the step. Starting Go while the PC sits on a breakpoint
            // therefore executes that instruction before any breakpoint can stop the run.
            if (!breakpoints.isEmpty() && breakpoints.contains(new Integer(cpu.getCcr().getPc()))) {
                SwingUtilities.invokeLater(action);
                Runnable msg = new Runnable() {

                    private final SimulatorPanel owner;

                    public void run() {
                        JOptionPane.showMessageDialog(owner, "Simulation Halted\nBreakpoint Reached", "68HCS12 Simulator", 1);
                    }

                    {
                        owner = SimulatorPanel.this;
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(msg);
                } catch (Exception _ex) {
                    break;
                }
                break;
            }
            // With stepOverPending set, the run ends after the first step, unless the processor is
            // still in WAIT, in which case stepping continues until it leaves WAIT.
            if (stepOverPending && getProcessor().getState() != Hc11Cpu.WAIT) {
                break;
            }
            if (returnPending) {
                // track call depth so the run ends at the return of the starting subroutine
                int op = decoder.readRegister(cpu.getCcr().getPc());
                boolean ret = op == 0x3d || op == 10;
                if (waiPending && op == 11) {
                    ret = true;
                }
                // For example, starting at depth 0, one call code raises the depth to 1, the first
                // return code lowers it back to 0, and the next return code ends the run.
                if (callDepth == 0 && ret) {
                    break;
                }
                if (ret) {
                    callDepth--;
                } else if (op == 7 || (op >= 21 && op <= 23) || op == 74 || op == 75) {
                    callDepth++;
                }
            }
            // The countdown decrement happens before updateQueued is checked. If an update is
            // still queued, the count keeps falling, and the next pass after the flag clears
            // triggers a new update at once.
            if (displayUpdatesBox.isSelected() && getProcessor().getState() == Hc11Cpu.RUN && --displayCount < 0 && !updateQueued) {
                updateQueued = true;
                if (waitForUpdates) {
                    try {
                        // Both exceptions are ignored, so a failed update neither stops the run
                        // nor leaves the loop.
                        SwingUtilities.invokeAndWait(display);
                    } catch (InvocationTargetException _ex) {
                    } catch (InterruptedException _ex) {
                    }
                } else {
                    SwingUtilities.invokeLater(display);
                }
                displayCount = 101;
            }
        }
        // Reached on every exit path, so each run leaves no pending target, step-over, return or
        // depth state behind for the next one.
        stepOverPending = false;
        runToPc = -1;
        returnPending = false;
        callDepth = 0;
        waiPending = false;
        stepButton.setEnabled(true);
        stopButton.setEnabled(false);
        stepOverButton.setEnabled(true);
        goButton.setEnabled(true);
        toReturnButton.setEnabled(true);
        // Clears any Stop request so the next run does not end immediately.
        setStopped(false);
        SwingUtilities.invokeLater(action);
    }

    /**
     * Fills the Next field and maps the processor state to the text Run, Stop or Wait, using ??
     * for any other value. In source mode it looks up the source line for the current PC in the
     * watch map and falls back to disassembly when that PC has no entry. The disassembler reads
     * the core memory and registers at the current PC and honours the Decimal checkbox.
     */
    public void updateDisplay() {
        boolean skipDisassembler = false;
        if (sourceBox.isSelected()) {
            String src = (String) getCpu().getWatchMap().get(new Integer(getCpu().getCcr().getPc()));
            if (src != null) {
                nextField.setText(src);
                skipDisassembler = true;
            }
        }
        if (!skipDisassembler) {
            DisplayFormatter dis = new DisplayFormatter();
            dis.setMemory(getCpu().getCore());
            dis.setRegisters(getCpu().getCcr());
            dis.setPc(getCpu().getCcr().getPc());
            dis.setDecimal(decimalBox.isSelected());
            nextField.setText(dis.disassemble());
        }
        String state;
        switch(getProcessor().getState()) {
            case Hc11Cpu.RUN:
                state = "Run";
                break;
            case Hc11Cpu.STOP:
                state = "Stop";
                break;
            case Hc11Cpu.WAIT:
                state = "Wait";
                break;
            default:
                state = "??";
                break;
        }
        stateField.setText(state);
        Simulator.debugFlag.flush();
    }

    /**
     * Invalid field contents are ignored. Unlike pressing Enter in the field, the text is left in
     * place after adding.
     */
    void onAddClicked(ActionEvent e) {
        if (registerField.isValidValue()) {
            addBreakpoint(registerField.getValue());
        }
    }

    /**
     * Removes the selected row from the model and the same index from the breakpoints list,
     * relying on both lists having the same order. With nothing selected, getSelectedIndex returns
     * -1 and nothing changes.
     */
    void onDeleteClicked(ActionEvent e) {
        int selected = breakpointList.getSelectedIndex();
        if (selected == -1) {
            return;
        } else {
            ((DefaultListModel) breakpointList.getModel()).remove(selected);
            breakpoints.remove(selected);
            return;
        }
    }

    void onDeleteAllClicked(ActionEvent e) {
        clearBreakpoints();
    }

    /**
     * Empties both the display model and the breakpoint list, so they stay matched at size zero.
     */
    public void clearBreakpoints() {
        ((DefaultListModel) breakpointList.getModel()).removeAllElements();
        breakpoints.clear();
    }

    void onCloseClicked(ActionEvent e) {
        frame.hide();
    }

    void onPropertyChange(PropertyChangeEvent e) {
    }

    /**
     * pack sizes the frame to its components each time before it is shown.
     */
    void onBreakpointsClicked(ActionEvent e) {
        frame.pack();
        frame.show();
    }

    void onTracingToggled(ItemEvent e) {
        cpu.setTracing(tracingBox.isSelected());
    }

    /**
     * Decimal is disabled while Source is checked, but the disassembly fallback in updateDisplay
     * still reads its selected state.
     */
    void onSourceToggled(ItemEvent e) {
        decimalBox.setEnabled(!sourceBox.isSelected());
        updateDisplay();
    }

    /**
     * Sends the start event and disables every run button except Stop before starting the thread,
     * so no second run can begin while run() is executing. The thread runs at the minimum
     * priority, 1.
     */
    void onGoClicked(ActionEvent e) {
        Thread thread = new Thread(this);
        thread.setPriority(1);
        fireDebugStep(new TerminalEvent(this));
        stepButton.setEnabled(false);
        stopButton.setEnabled(true);
        stepOverButton.setEnabled(false);
        goButton.setEnabled(false);
        toReturnButton.setEnabled(false);
        thread.start();
    }

    /**
     * A plain instruction is stepped right here on the event thread and the buttons are restored
     * at once. For a call code it sets runToPc to the address after the instruction and runs to
     * it. When the processor is in WAIT it sets stepOverPending and runs until the processor
     * leaves WAIT.
     */
    void onStepOverClicked(ActionEvent e) {
        int pc = cpu.getCcr().getPc();
        int op = cpu.getCore().readRegister(pc);
        // These are the same codes that run() counts as calls for To Return.
        boolean callPending = op == 7 || (op >= 21 && op <= 23) || op == 74 || op == 75;
        // This local only chooses the path. The WAIT case reaches run() through stepOverPending,
        // and the waiPending field is left unchanged.
        boolean waiPending = getProcessor().getState() == Hc11Cpu.WAIT;
        fireDebugStep(new TerminalEvent(this));
        stopButton.setEnabled(true);
        goButton.setEnabled(false);
        stepButton.setEnabled(false);
        stepOverButton.setEnabled(false);
        toReturnButton.setEnabled(false);
        if (!callPending && !waiPending) {
            try {
                cpu.step();
            } catch (Exception ex) {
                // The error dialog appears, but the button reset, end event and display refresh
                // below still run.
                JOptionPane.showMessageDialog(this, "Simulation Halted\n" + ex.getMessage(), "68HCS12 Simulator", 0);
            }
            stepButton.setEnabled(true);
            stepOverButton.setEnabled(true);
            stopButton.setEnabled(false);
            goButton.setEnabled(true);
            toReturnButton.setEnabled(true);
            setStopped(false);
            fireDebugEvent(new TerminalEvent(this));
            updateDisplay();
            return;
        }
        if (callPending) {
            // run until the instruction following the call
            DisplayFormatter dis = new DisplayFormatter();
            dis.setMemory(decoder);
            dis.setRegisters(cpu.getCcr());
            dis.setPc(pc);
            // The disassembled text is discarded; the call is made for the PC the formatter
            // reaches after decoding the instruction at pc.
            dis.disassemble();
            runToPc = dis.getPc();
        } else {
            stepOverPending = true;
        }
        Thread thread = new Thread(this);
        thread.setPriority(1);
        thread.start();
    }

    /**
     * Only sets the flag; the worker sees it at its next loop check and does its own cleanup.
     */
    void onStopClicked(ActionEvent e) {
        setStopped(true);
    }

    /**
     * Enter in the address field adds a valid address and clears the field for the next entry;
     * invalid text is left as it is.
     */
    void onRegisterEntered(ActionEvent e) {
        if (registerField.isValidValue()) {
            addBreakpoint(registerField.getValue());
            registerField.setText("");
        }
    }

    /**
     * Runs the whole count synchronously on the event thread through stepN, so the window does not
     * respond until it returns. Any Throwable is shown as a halt dialog, after which the end event
     * and refresh still happen.
     */
    void onStepClicked(ActionEvent e) {
        if (!countField.isValidValue()) {
            return;
        }
        fireDebugStep(new TerminalEvent(this));
        try {
            cpu.stepN(countField.getValue());
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(this, "Simulation Halted\n" + t.getMessage(), "68HCS12 Simulator", 0);
        }
        fireDebugEvent(new TerminalEvent(this));
        updateDisplay();
    }

    void onDecimalToggled(ItemEvent e) {
        updateDisplay();
    }

    /**
     * Prepares the To Return state before starting the worker: callDepth starts at 0 so the first
     * unmatched return code ends the run. If the processor is in WAIT at this moment, code 11 also
     * counts as a return.
     */
    void onToReturnClicked(ActionEvent e) {
        Thread thread = new Thread(this);
        thread.setPriority(1);
        fireDebugStep(new TerminalEvent(this));
        stepButton.setEnabled(false);
        stopButton.setEnabled(true);
        stepOverButton.setEnabled(false);
        toReturnButton.setEnabled(false);
        goButton.setEnabled(false);
        returnPending = true;
        callDepth = 0;
        waiPending = getProcessor().getState() == Hc11Cpu.WAIT;
        thread.start();
    }

    public void onMemoryErrorChanged(ActionEvent e) {
        // The combo's selected index, 0 to 2 in the order of memoryErrorChoices, is passed
        // straight to the decoder as its error mode.
        decoder.setErrorMode(memoryErrorCombo.getSelectedIndex());
    }

    /**
     * Title label at the top of the breakpoint frame, shown in bold.
     */
    private JLabel breakpointsLabel;
}
