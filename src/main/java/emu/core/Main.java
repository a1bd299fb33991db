/*
 * The start: builds the simulator on the memory map the settings name, its main window and every
 * other window, joins them, and loads the program named on the command line.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The constructor fills in only the simulator; the field initialisers build every window first, so
 * each exists by the time the constructor wires it to the simulator.
 */
public class Main {
    /** Settings file, read from the working directory */
    public static final String SETTINGS_FILE = "simulator.properties";

    Simulator simulator;
    JFrame frame = new JFrame();
    SimulatorPanel panel = new SimulatorPanel();
    RegisterPanel registers = new RegisterPanel();
    CodeViewer code = new CodeViewer();
    JFrame memoryFrame = new JFrame();
    MemoryPanel memory = new MemoryPanel();
    SnapshotDialog snapshot = new SnapshotDialog();
    SimulatorFrame ports = new SimulatorFrame();
    PortsPanel portsView = new PortsPanel();
    LedDisplayPanel board = new LedDisplayPanel();
    /**
     * The view now inside the ports window and receiving the register block's updates;
     * showPortView compares against it to decide whether to swap, so it must always match what the
     * content pane holds.
     */
    private DeviceClient portView;
    JFrame timerFrame = new JFrame();
    PortPanel timer = new PortPanel();
    SimulatorFrame2 analog = new SimulatorFrame2();
    SignalGeneratorFrame signal = new SignalGeneratorFrame();
    TerminalFrame terminal0 = new TerminalFrame();
    /**
     * Stays null unless the simulator has a second serial clock; buildMenu checks it before adding
     * an SCI1 menu entry.
     */
    TerminalFrame terminal1 = null;
    JFrame interruptFrame = new JFrame();
    InterruptPanel interrupts = new InterruptPanel();
    private JMenu windowMenu = new JMenu("Window");

    /**
     * Settings are opened before the event thread starts because the constructor reads MemoryMap
     * and the menus read Assembler. A first argument ending in .s19 in any case, say PROG.S19, is
     * loaded directly; any other name, say prog.asm, goes through the assembler.
     */
    public static void main(String[] args) {
        Settings.open(SETTINGS_FILE);
        final String file = args.length > 0 ? args[0] : null;
        // Main is built and shown on the Swing event thread, and the frame is made visible before
        // loading so load and assemble dialogs have a shown parent.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Main main = new Main();
                main.frame.setVisible(true);
                if (file != null && file.toLowerCase().endsWith(".s19"))
                    main.load(new File(file));
                else if (file != null)
                    main.assemble(new File(file));
            }
        });
    }

    /** The memory map the "MemoryMap" setting names: DP256 (default), C32, C128 or Student */
    static SignalPort createMemory(String name) {
        // Names are matched ignoring case, and any unrecognised name, including the default DP256,
        // falls through to SimMemory.
        if (name.equalsIgnoreCase("C32"))
            return new MemoryBus();
        if (name.equalsIgnoreCase("C128"))
            return new PortMemory();
        if (name.equalsIgnoreCase("Student"))
            return new StudentDefaults();
        return new SimMemory();
    }

    public Main() {
        simulator = new Simulator(createMemory(Settings.getInstance().get("MemoryMap", "DP256")));

        // the SCI terminals and the port view must be in place before a reset
        simulator.getClock().setSink(terminal0);
        joinTerminal(terminal0, simulator.getClock(), "SCI0");
        // Only a simulator that reports a secondary clock gets a second terminal; each terminal is
        // set as its clock's sink before joinTerminal adds its listener.
        if (simulator.getSecondaryClock() != null) {
            terminal1 = new TerminalFrame();
            simulator.getSecondaryClock().setSink(terminal1);
            joinTerminal(terminal1, simulator.getSecondaryClock(), "SCI1");
        }
        // The ports window first gets the generic view; only when the register block is an
        // Hcs12Core is that view taken out and the board put in its place, so the content pane
        // never holds both.
        ports.setSimulator(simulator.getRegisters());
        ports.setView(portsView);
        if (simulator.getRegisters() instanceof Hcs12Core) {
            // each view is built once; the board's switches start open, port H reads 1s
            ports.getContentPane().remove(portsView);
            ports.setView(board);
        }
        // Captured after both setView calls so it names whichever view ended up installed.
        portView = ports.getView();
        simulator.setListener(signal);
        // the constructor's reset stopped at the missing terminal; reset again with it
        simulator.resetPartial();

        panel.setCpu(simulator);
        registers.setCpu(simulator.getCcr());
        registers.applyFieldMap(simulator.getBreakMap());
        code.setProgram(simulator.getCore());
        code.setSession(panel);
        memory.setMemory(simulator.getCore());
        memory.setLabels(simulator.getBreakMap());
        // These three plain frames are not packed here; showWindow packs each on its first
        // showing, when its width is still 0.
        memoryFrame.setTitle("68HCS12 Simulator");
        memoryFrame.getContentPane().add(memory, BorderLayout.CENTER);
        snapshot.setSimulator(simulator);
        timer.setDevice(simulator.getSerial());
        timerFrame.setTitle("68HCS12 Simulator");
        timerFrame.getContentPane().add(timer, BorderLayout.CENTER);
        analog.setSimulator(simulator);
        interrupts.setBus(simulator.getInterrupts());
        interruptFrame.setTitle("68HCS12 Simulator");
        interruptFrame.getContentPane().add(interrupts, BorderLayout.CENTER);

        // Any status event from the main panel, and any debug change (but not a run starting),
        // redraws every window that follows the simulation.
        panel.addSimListener(new StatusListener() {
            public void handleEvent(PortEvent event) {
                refreshWindows();
            }
        });
        panel.addDebugListener(new SignalListener() {
            public void onSignal(TerminalEvent e) {
                // a run starting changes nothing shown
            }

            public void onChange(TerminalEvent e) {
                refreshWindows();
            }
        });
        // An edit in the register panel only needs the main panel's display redrawn.
        registers.addCpuListener(new PortListener() {
            public void onChanged(PortEvent2 e) {
                panel.updateDisplay();
            }
        });
        // A memory edit is passed to the memory panel and code viewer with the same event, then
        // the main panel redraws.
        memory.addMemoryListener(new PortListener() {
            public void onChanged(PortEvent2 e) {
                memory.onMemoryChanged(e);
                code.onExecuted(e);
                panel.updateDisplay();
            }
        });
        // Changes made from the port window redraw only the memory panel.
        ports.addListener(new PortListener() {
            public void onChanged(PortEvent2 e) {
                memory.onMemoryChanged(e);
            }
        });
        simulator.getInterrupts().addChangeListener(new PropertyChangeListener() {
            // "interrupt": Reset, XIRQ or IRQ changed, maybe on the run's thread
            public void propertyChange(PropertyChangeEvent e) {
                Runnable update = new Runnable() {
                    public void run() {
                        interrupts.refreshChanged();
                    }
                };
                // Called directly when already on the event thread, otherwise queued, so the
                // interrupt panel is only ever touched from the event thread.
                if (EventQueue.isDispatchThread())
                    update.run();
                else
                    SwingUtilities.invokeLater(update);
            }
        });

        buildMenu();
        frame.setTitle("68HCS12 Simulator");
        // Closing the window does nothing by itself; the listener routes it through exit() so the
        // log file is closed before the JVM stops.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.getContentPane().add(registers, BorderLayout.WEST);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        refreshWindows();
    }

    // characters typed start reception, Turbo runs the link at full speed
    private void joinTerminal(TerminalFrame terminal, final Timer sci, String name) {
        terminal.setTitle("68HCS12 Simulator " + name);
        terminal.pack();
        terminal.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Other property names are ignored; the turbo value is cast to Boolean, so the
                // terminal must fire it with a Boolean.
                if (e.getPropertyName().equals("characterIn"))
                    sci.startTimer();
                else if (e.getPropertyName().equals("turbo"))
                    sci.setRunning(((Boolean)e.getNewValue()).booleanValue());
            }
        });
    }

    private JMenuItem addItem(JMenu menu, String text, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        menu.add(item);
        return item;
    }

    /**
     * Each entry shows its window through showWindow, which packs it on first use and raises it.
     */
    private void addWindow(String text, final Window window) {
        addItem(windowMenu, text, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showWindow(window);
            }
        });
    }

    private void buildMenu() {
        JMenuBar bar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        addItem(fileMenu, "Load S-Record File...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each chooser starts in the working directory, not in the folder last chosen.
                JFileChooser chooser = new JFileChooser(new File("."));
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
                    load(chooser.getSelectedFile());
            }
        });
        addItem(fileMenu, "Assemble...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(new File("."));
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
                    assemble(chooser.getSelectedFile());
            }
        });
        addItem(fileMenu, "Reset", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A menu reset re-runs the simulator's partial reset, then redraws since the
                // registers and memory may have changed.
                simulator.resetPartial();
                refreshWindows();
            }
        });
        fileMenu.addSeparator();
        addItem(fileMenu, "Log to File...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(new File("."));
                // Cancelling leaves logging as it was; an IOException from opening the file is
                // shown as a message and logging is not started.
                if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
                    return;
                try {
                    Simulator.debugFlag.openFile(chooser.getSelectedFile());
                } catch (IOException x) {
                    JOptionPane.showMessageDialog(frame, x.getMessage(), "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        addItem(fileMenu, "Stop Logging to File", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Simulator.debugFlag.closeFile();
            }
        });
        fileMenu.addSeparator();
        addItem(fileMenu, "Exit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        bar.add(fileMenu);

        addWindow("Code Viewer", code);
        addWindow("Memory Display", memoryFrame);
        addWindow("Snapshot", snapshot);
        addWindow("Console Log", Simulator.debugFlag);
        addItem(windowMenu, "Parallel Ports", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Goes through showPortView, not showWindow, so the generic view is swapped into
                // the shared ports window and made the register block's listener.
                showPortView(portsView);
            }
        });
        // the C32 and C128 port block has no ports H and K
        if (simulator.getRegisters() instanceof Hcs12Core) {
            addItem(windowMenu, "Dragon12 Board", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showPortView(board);
                }
            });
        }
        addWindow("Clock and Timer", timerFrame);
        addWindow("Analog Inputs", analog);
        addWindow("Signal Generator", signal);
        addWindow("SCI0 Terminal", terminal0);
        if (terminal1 != null)
            addWindow("SCI1 Terminal", terminal1);
        addWindow("Interrupts", interruptFrame);
        bar.add(windowMenu);

        JMenu helpMenu = new JMenu("Help");
        addItem(helpMenu, "Contents", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new help window is created on every use, reading /help/index.html from the
                // classpath.
                HelpFrame h = new HelpFrame();
                h.showText(TextFormat.readHelpText(Main.class.getResourceAsStream("/help/index.html")));
                h.setVisible(true);
            }
        });
        bar.add(helpMenu);
        frame.setJMenuBar(bar);
    }

    // The port block keeps one refresh target: the one port window shows either view, redrawn
    // from the core before it is shown, as the pins it adds report their state to the core
    private void showPortView(DeviceClient view) {
        // The board's eight switch boxes are set from port H's input bits, bit 0 to sw11 up to bit
        // 7 to sw18; for example h = 0x05 ticks sw11 and sw13 and clears the other six.
        if (view == board) {
            int h = simulator.getRegisters().getPortHInput();
            JCheckBox[] switches = { board.sw11Check, board.sw12Check, board.sw13Check, board.sw14Check,
                board.sw15Check, board.sw16Check, board.sw17Check, board.sw18Check };
            for (int i = 0; i < switches.length; i++)
                switches[i].setSelected((h >> i & 1) != 0);
        }
        // The view is refreshed from the core even when it is already installed, so reopening the
        // window shows current pins.
        view.refresh();
        // On a swap the old view leaves the pane, the new one takes CENTER and becomes the
        // register block's listener, so only the shown view gets updates; pack resizes the frame
        // to it.
        if (portView != view) {
            ports.getContentPane().remove((Component)portView);
            ports.getContentPane().add((Component)view, BorderLayout.CENTER);
            simulator.getRegisters().setListener(view);
            portView = view;
            ports.pack();
        }
        showWindow(ports);
    }

    /** Shows a window */
    void showWindow(Window window) {
        // A width of 0 marks a window never sized, so only its first showing packs it and later
        // showings keep the size the user set.
        if (window.getWidth() == 0)
            window.pack();
        window.setVisible(true);
        window.toFront();
    }

    /** Redraws the windows that follow the simulation, shown or not */
    void refreshWindows() {
        // Redraws every simulation window in a fixed order; the constructor, Reset, load, assemble
        // and panel events all end here.
        registers.syncFromCpu();
        panel.updateDisplay();
        code.refresh();
        memory.refresh();
        timer.updateDisplay();
        interrupts.refreshChanged();
    }

    /**
     * Loads an S-record file: S1 and S2 records are written to memory, then the simulator is reset.
     * A record with an error stops the load with a message naming its line.
     */
    public boolean load(File file) {
        // The maps are cleared before the file is even opened, so a failed load also leaves them
        // empty.
        simulator.clearMaps();
        int lineNumber = 0;
        String error = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                String line;
                // The loop stops at the first record error, leaving lineNumber on that line for
                // the message; blank lines still count toward lineNumber but are skipped.
                while (error == null && (line = in.readLine()) != null) {
                    lineNumber++;
                    line = line.trim();
                    if (line.length() == 0)
                        continue;
                    SRecordParser record = new SRecordParser(line);
                    error = record.getError();
                    int type = record.getType();
                    // Only types 1 and 2 write data; other types are still parsed for errors. An
                    // S1 record at address 0x1000 with three data bytes writes 0x1000, 0x1001 and
                    // 0x1002 through writePort.
                    if (error == null && (type == 1 || type == 2)) {
                        int[] data = record.getData();
                        for (int i = 0; i < data.length; i++)
                            simulator.getCore().writePort(record.getAddress() + i, data[i]);
                    }
                }
            } catch (SimulatorException e) {
                // A SimulatorException from parsing or writing ends the load like a bad record,
                // reported with the line reached.
                error = e.getMessage();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame, e.getMessage(), "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Bytes written by records before the bad one stay in memory; the windows are redrawn to
        // show them, but the simulator is not reset.
        if (error != null) {
            refreshWindows();
            JOptionPane.showMessageDialog(frame, file.getName() + " line " + lineNumber + ": " + error,
                "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The reset runs only after every record was written.
        simulator.resetPartial();
        refreshWindows();
        return true;
    }

    /**
     * Runs the assembler (setting "Assembler") on a source file in its folder and shows its output;
     * on Load, loads <base>.s19 and fills the source and label maps from the listing.
     */
    public void assemble(File source) {
        // Made absolute so getParentFile is not null for a bare name; the assembler runs in that
        // folder and receives only the file name.
        source = source.getAbsoluteFile();
        String command = Settings.getInstance().get("Assembler", "stubs/assemble");
        // A relative command that exists under the working directory is made absolute, because the
        // process runs in the source folder; otherwise the command is passed as given.
        if (new File(command).exists())
            command = new File(command).getAbsolutePath();
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        try {
            Process process = Runtime.getRuntime().exec(new String[] {command, source.getName()}, null, source.getParentFile());
            // Both streams are drained on their own threads and joined after waitFor, so the
            // process cannot stall on a full pipe and all output is in the writers before it is
            // read; this blocks the event thread until the assembler ends.
            StreamPumper outPumper = new StreamPumper(process.getInputStream(), "out", out);
            StreamPumper errPumper = new StreamPumper(process.getErrorStream(), "err", err);
            outPumper.start();
            errPumper.start();
            process.waitFor();
            outPumper.join();
            errPumper.join();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, e.getMessage(), "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String text = out.toString() + err.toString();
        int errors = 0;
        // Errors are counted over stdout then stderr, one per line starting with "error" in any
        // case; "Error: bad label" counts, but "  error" with leading spaces does not, and empty
        // lines vanish because the tokenizer treats CR and LF as delimiters.
        StringTokenizer lines = new StringTokenizer(text, "\r\n");
        while (lines.hasMoreTokens())
            if (lines.nextToken().toLowerCase().startsWith("error"))
                errors++;
        AssemblerResultsDialog dialog = new AssemblerResultsDialog(frame, text, errors);
        dialog.setLocationRelativeTo(frame);
        dialog.show();
        if (!dialog.isLoaded())
            return;
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // The text after the last dot is replaced, so prog.asm becomes prog.s19, a.b.asm becomes
        // a.b.s19 and prog becomes prog.s19; if that load fails the maps stay empty.
        if (!load(new File(source.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + ".s19")))
            return;
        // listing: "AAAA<tab>source" for lines that emit code, then "Symbol table" and "<label> <AAAA>"
        boolean symbols = false;
        // Only stdout is read as the listing; stderr was used just for the error count.
        lines = new StringTokenizer(out.toString(), "\r\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int tab = line.indexOf('\t');
            int space = line.indexOf(' ');
            try {
                // After the "Symbol table" line, "loop 1004" maps loop to 0x1004 in the break map;
                // a line there with no space but a tab still falls to the listing branch. Before
                // it, "1004<tab>bra loop" maps 0x1004 to "bra loop" in the watch map. Lines whose
                // address is not hex are dropped by the empty catch.
                if (line.equals("Symbol table"))
                    symbols = true;
                else if (symbols && space > 0)
                    simulator.getBreakMap().put(line.substring(0, space).toLowerCase(), Integer.valueOf(line.substring(space + 1).trim(), 16));
                else if (tab > 0)
                    simulator.getWatchMap().put(Integer.valueOf(line.substring(0, tab).trim(), 16), line.substring(tab + 1));
            } catch (NumberFormatException e) {
            }
        }
        // The register panel is given the label map again now that the listing filled it.
        registers.applyFieldMap(simulator.getBreakMap());
        refreshWindows();
    }

    /**
     * Used by both the Exit item and the window close; the log file is closed before exiting with
     * status 0.
     */
    void exit() {
        Simulator.debugFlag.closeFile();
        System.exit(0);
    }
}
