/*
 * Shared harness for the GUI tests, also imported by other test classes. It writes S-records to a
 * temporary file, builds Main on the Swing event thread, then finds components by type, index and
 * text to click, type into and read as a user would. The static main holds the running
 * application, and result holds the outcome of its load. Helpers that can open a modal dialog take
 * a wait flag: with false the action is only queued, and waitFor then polls the open windows for
 * the dialog. The After method disposes every window so each test starts with none.
 */
package emu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class MainTest {
    /**
     * Set by start and assemble; every other helper acts on it, so one of those must run first.
     */
    static Main main;
    /**
     * Null until Main.load returns, then its Boolean outcome. Tests poll it when the load finishes
     * only after a message box is closed.
     */
    static Object result;

    // An S-record of this type and address, with its checksum
    static String rec(String type, String address, String data) {
        // The count byte n covers the address, the data and the checksum byte. For S1 FFFE 4000: n
        // = 5, sum = 5+FF+FE+40+00 = 0x242, and the low byte of its complement is BD, giving
        // S105FFFE4000BD.
        String body = address + data;
        int n = body.length() / 2 + 1, sum = n;
        for (int i = 0; i < body.length(); i += 2)
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        return type + String.format("%02X", n) + body + String.format("%02X", ~sum & 0xff);
    }

    static File file(String[] lines) throws IOException {
        // Deleted when the JVM exits. Each line is written with a trailing newline, so an empty
        // string becomes a blank line.
        File f = File.createTempFile("prog", ".s19");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        for (int i = 0; i < lines.length; i++)
            w.write(lines[i] + "\n");
        w.close();
        return f;
    }

    // Starts the program as a user would, loading these records; without wait a message may be open
    static void start(String[] lines, boolean wait) throws Exception {
        final File f = file(lines);
        // Cleared first so a poll for result sees only this load's outcome.
        result = null;
        Runnable r = new Runnable() {
            public void run() {
                main = new Main();
                main.frame.setVisible(true);
                result = Boolean.valueOf(main.load(f));
            }
        };
        // With wait, invokeAndWait returns once loading has finished. Otherwise the work is only
        // queued, because a modal message from the load would block invokeAndWait until it closed.
        if (wait)
            run(r);
        else
            SwingUtilities.invokeLater(r);
    }

    // Code at 4000, the reset vector pointing to it
    static void start(String code) throws Exception {
        // Two records: the code at 4000 and the reset vector at FFFE holding 4000.
        start(new String[] { rec("S1", "4000", code), rec("S1", "FFFE", "4000") }, true);
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    // The components of this type under c, in order; with text, only buttons and labels showing it
    static ArrayList all(Container c, Class type, String text, ArrayList found) {
        // Depth-first, each component before its children, so indexes follow that order. Only
        // buttons and labels have text to compare, so with a non-null text no other type matches.
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            String t = k instanceof AbstractButton ? ((AbstractButton)k).getText()
                : k instanceof JLabel ? ((JLabel)k).getText() : null;
            if (type.isInstance(k) && (text == null || text.equals(t)))
                found.add(k);
            if (k instanceof Container)
                all((Container)k, type, text, found);
        }
        return found;
    }

    static Component get(Container c, Class type, int index) {
        ArrayList found = all(c, type, null, new ArrayList());
        // A negative index counts from the end, so -1 is the last match. No match throws
        // IndexOutOfBoundsException.
        return (Component)found.get(index < 0 ? found.size() + index : index);
    }

    static String text(Container c, Class type, int index) {
        // The found component is cast to JTextField, so type must be a JTextField or a subclass.
        return ((JTextField)get(c, type, index)).getText();
    }

    static void click(final Container c, final String text, boolean wait) throws Exception {
        Runnable r = new Runnable() {
            public void run() {
                ((AbstractButton)all(c, AbstractButton.class, text, new ArrayList()).get(0)).doClick();
            }
        };
        if (wait)
            run(r);
        else
            SwingUtilities.invokeLater(r);
    }

    static void menu(String text, boolean wait) throws Exception {
        JMenuBar bar = main.frame.getJMenuBar();
        // Searches each menu's popup and clicks the item in every menu that holds it, so a text
        // used in two menus is clicked twice.
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (!all(bar.getMenu(i).getPopupMenu(), AbstractButton.class, text, new ArrayList()).isEmpty())
                click(bar.getMenu(i).getPopupMenu(), text, wait);
    }

    static void setText(final JTextField field, final String text) throws Exception {
        run(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    // Sets Count (hex) and clicks Step
    static void step(String count) throws Exception {
        // The count field is the first HexField in the panel and is read as hex, so "10" runs 16
        // instructions.
        setText((JTextField)get(main.panel, HexField.class, 0), count);
        click(main.panel, "Step", true);
    }

    static String next() {
        // The panel's last text field, which the tests read as the next instruction.
        return text(main.panel, JTextField.class, -1);
    }

    static Window waitFor(Class type) throws Exception {
        // Polls up to 100 times at 50 ms intervals (about 5 s). It returns the first visible
        // window that is of this type or holds a component of it.
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++)
                if (windows[j].isVisible()
                    && (type.isInstance(windows[j]) || !all(windows[j], type, null, new ArrayList()).isEmpty()))
                    return windows[j];
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName());
    }

    static int[] pixels() {
        // The memory display's back buffer, cast to BufferedImage. Comparing arrays taken before
        // and after an action shows whether the window redrew.
        BufferedImage image = (BufferedImage)((CharacterDisplay)get(main.memory, CharacterDisplay.class, 0)).backBuffer;
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    static int read(int address) {
        // Reads memory from the core directly, not through any window.
        return main.simulator.getCore().readRegister(address).intValue();
    }

    @After
    public void closeWindows() throws Exception {
        // Runs on the event thread and disposes every window, including any a failed test left
        // open.
        run(new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                    windows[i].dispose();
            }
        });
    }

    @Test
    public void loadedProgramStepsAndTheWindowsFollow() throws Exception {
        // LDAA #$55, STAA $1000, BRA *; S0, S9, a blank line and a paged S2 record
        start(new String[] { rec("S0", "0000", "6864"), rec("S1", "4000", "86557A100020FE"), "",
            rec("S2", "3C8000", "AABB"), rec("S1", "FFFE", "4000"), rec("S9", "4000", "") }, true);
        assertEquals(Boolean.TRUE, result);
        // The S2 record's first data byte reads back at F0000 in the core's address space.
        assertEquals(0xAA, read(0xF0000));
        // HexField 5 in the registers window shows the PC, here taken from the reset vector.
        assertEquals("4000", text(main.registers, HexField.class, 5));
        assertTrue(next().startsWith("LDAA"));
        menu("Memory Display", true);
        int[] before = pixels();
        // Two steps run LDAA #$55 and STAA $1000, so A shows 55 and the next instruction is the
        // BRA.
        step("2");
        assertEquals("55", text(main.registers, HexField.class, 0));
        assertTrue(next().startsWith("BRA"));
        assertFalse("memory window redrawn", Arrays.equals(before, pixels()));
    }

    @Test
    public void badRecordStopsTheLoadNamingItsLine() throws Exception {
        String bad = rec("S1", "4001", "A7").replace("4001A7", "4001A6");
        // Not waited for, since the load stops on a modal message box.
        start(new String[] { rec("S1", "4000", "A7"), bad, rec("S1", "FFFE", "4000") }, false);
        // the message box is still open
        final JOptionPane message = (JOptionPane)get(waitFor(JOptionPane.class), JOptionPane.class, 0);
        assertTrue(message.getMessage().toString().contains("line 2"));
        click(message, "OK", true);
        for (int i = 0; i < 50 && result == null; i++)
            Thread.sleep(20); // the load goes on after the box closes
        assertEquals(Boolean.FALSE, result);
        assertEquals(0xA7, read(0x4000));
        assertTrue(read(0xFFFE) != 0x40);
    }

    @Test
    public void resetRestartsAtTheResetVector() throws Exception {
        start("86557A100020FE");
        step("2");
        menu("Reset", true);
        assertEquals(0x4000, main.simulator.getCcr().getPc());
        assertEquals("4000", text(main.registers, HexField.class, 5));
        assertTrue(next().startsWith("LDAA"));
    }

    @Test
    public void editedPcAndMemoryRedrawTheNextInstruction() throws Exception {
        start("86557A100020FE");
        final HexField pc = (HexField)get(main.registers, HexField.class, 5);
        // setText alone does not commit the field; postActionEvent fires its action as Enter
        // would, moving the PC to the BRA at 4005.
        setText(pc, "4005");
        run(new Runnable() {
            public void run() {
                pc.postActionEvent();
            }
        });
        assertTrue(next().startsWith("BRA"));
        menu("Code Viewer", true);
        setText((JTextField)get(main.code, HexField.class, 0), "4000");
        // Sets the code viewer to start at 4000, so 4005 is among its lines.
        click(main.code, "Set Start", true);
        // fill 4005-4006 with NOP, shown in the Memory Display
        menu("Memory Display", true);
        setText((JTextField)get(main.memory, HexField.class, 0), "4000");
        click(main.memory, "Show", true);
        int[] before = pixels();
        setText((JTextField)get(main.memory, HexField.class, 1), "4005");
        setText((JTextField)get(main.memory, HexField.class, 2), "4006");
        // Fills 4005 to 4006 with A7, which then disassembles as NOP both as the next instruction
        // and in the code viewer's third label.
        setText((JTextField)get(main.memory, HexField.class, 3), "A7");
        click(main.memory, "Fill", true);
        assertFalse("memory window redrawn", Arrays.equals(before, pixels()));
        assertTrue(next().startsWith("NOP"));
        assertEquals("4005  NOP", ((JLabel)get(main.code, JLabel.class, 2)).getText().trim());
    }

    @Test
    public void displayUpdatesRefreshWhileRunning() throws Exception {
        // INCA then a branch back to it, so A keeps counting while the CPU runs.
        start("4220FD"); // INCA, BRA
        click(main.panel, "Display Updates", true);
        click(main.panel, "Go", true);
        String a = "00";
        // Polls A for up to about two seconds, ending once it has changed from 00.
        for (int i = 0; i < 100 && a.equals("00"); i++) {
            Thread.sleep(20);
            a = text(main.registers, HexField.class, 0);
        }
        // Stopped before the assertion so a failure does not leave the CPU running.
        click(main.panel, "Stop", true);
        assertFalse("A redrawn while running", a.equals("00"));
    }

    @Test
    public void everyWindowOpensFromTheMenu() throws Exception {
        start("20FE");
        String[] items = { "Code Viewer", "Memory Display", "Snapshot", "Console Log", "Parallel Ports",
            "Clock and Timer", "Analog Inputs", "Signal Generator", "SCI0 Terminal", "SCI1 Terminal", "Interrupts",
            "Contents" };
        for (int i = 0; i < items.length; i++)
            menu(items[i], true);
        Window[] windows = Window.getWindows();
        int visible = 0;
        for (int i = 0; i < windows.length; i++)
            if (windows[i].isVisible())
                visible++;
        // One window per item, plus the main frame.
        assertEquals(items.length + 1, visible);
        TerminalScreen screen = (TerminalScreen)get(main.terminal0, TerminalScreen.class, 0);
        // The terminal screen must be laid out at exactly its preferred size.
        assertEquals(screen.getPreferredSize(), screen.getSize());
    }

    @Test
    public void memoryMapSettingChoosesTheChip() throws Exception {
        // The setting is global, so it is restored in finally even if start throws, before
        // anything is asserted.
        Settings.getInstance().set("MemoryMap", "C32");
        try {
            start(new String[0], true);
        } finally {
            Settings.getInstance().set("MemoryMap", "DP256");
        }
        assertTrue(main.simulator.getCore() instanceof MemoryBus);
        // With the C32 map the menus offer neither Dragon12 Board nor SCI1 Terminal.
        assertTrue(all(main.frame.getJMenuBar(), AbstractButton.class, "Dragon12 Board", new ArrayList()).isEmpty());
        assertTrue(all(main.frame.getJMenuBar(), AbstractButton.class, "SCI1 Terminal", new ArrayList()).isEmpty());
    }

    @Test
    public void logGoesToAFileUntilStopped() throws Exception {
        start("86557A100020FE");
        File log = File.createTempFile("log", ".txt");
        log.deleteOnExit();
        // Not waited for, because the file chooser is modal. approveSelection then closes it with
        // the temporary file chosen.
        menu("Log to File...", false);
        final JFileChooser chooser = (JFileChooser)get(waitFor(JFileChooser.class), JFileChooser.class, 0);
        final File target = log;
        run(new Runnable() {
            public void run() {
                chooser.setSelectedFile(target);
                chooser.approveSelection();
            }
        });
        // Tracing makes the step below write its instruction to the log, which must then hold
        // LDAA.
        click(main.panel, "Tracing", true);
        step("1");
        menu("Stop Logging to File", true);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("LDAA"));
    }

    // Assembles a source through the menu's path with the stub in stubs/; the results dialog stays open
    static AssemblerResultsDialog assemble(String source) throws Exception {
        // Each call writes prog.asm into a fresh temporary directory and builds a new Main,
        // replacing the shared one.
        File dir = Files.createTempDirectory("asm").toFile();
        final File f = new File(dir, "prog.asm");
        FileWriter w = new FileWriter(f);
        w.write(source);
        w.close();
        run(new Runnable() {
            public void run() {
                main = new Main();
                main.frame.setVisible(true);
            }
        });
        // Queued rather than waited for, because the results dialog is modal and would block
        // invokeAndWait.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                main.assemble(f);
            }
        });
        return (AssemblerResultsDialog)waitFor(AssemblerResultsDialog.class);
    }

    @Test
    public void assembledProgramLoadsWithItsSourceAndLabels() throws Exception {
        AssemblerResultsDialog dialog = assemble("start:  ldab #10\nloop:   stab 0x1000\n        decb\n        bne loop\n"
            + "        swi\n        .section .orgFFFE\n        .word start\n");
        assertTrue(((AbstractButton)all(dialog, AbstractButton.class, "Load", new ArrayList()).get(0)).isEnabled());
        click(dialog, "Load", false);
        // The load fills the watch map, so it is polled, up to about 5 s, as the sign that loading
        // has finished.
        for (int i = 0; i < 100 && main.simulator.getWatchMap().isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(0x2000, main.simulator.getCcr().getPc());
        // ldab #10 takes two bytes at 2000, so the label loop maps to 2002.
        assertEquals(Integer.valueOf(0x2002), main.simulator.getBreakMap().get("loop"));
        click(main.panel, "Source", true);
        // Source mode shows the source line instead of the disassembly as the next instruction.
        assertTrue(next().contains("ldab #10"));
        HexField pc = (HexField)get(main.registers, HexField.class, 5);
        // A label typed into the PC field resolves to its address.
        setText(pc, "loop");
        assertEquals(0x2002, pc.getValue());

        // The second source has a line the assembler rejects: its results text reports an error
        // and Load stays disabled.
        dialog = assemble("start:  ldab #10\n        decbb\n");
        assertTrue(((javax.swing.JTextArea)get(dialog, javax.swing.JTextArea.class, 0)).getText().contains("error"));
        assertFalse(((AbstractButton)all(dialog, AbstractButton.class, "Load", new ArrayList()).get(0)).isEnabled());
        click(dialog, "Cancel", true);
    }
}
