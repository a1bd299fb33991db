/*
 * Tests that drive the simulator model and its Swing windows together, checking register edits,
 * timer flag clearing, word writes, port interrupts, step counts, typing into memory, disassembly,
 * pulse timing, SPI shifting, ATD digital pins, EEPROM programming, listener lists and frame
 * sizing. The private helpers walk a component tree depth first to find widgets by class and
 * index, by tool tip or by button text, and click presses the found button with doClick. This lets
 * each test work through the same controls a user would. One test changes the shared Settings
 * memory map and restores it in a finally block so later tests see the original value.
 */
package emu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Rules of the windows, memory maps and peripherals that the jobs rest on. */
public class SimulatorRulesTest {

    // Components of a class in c, depth first
    private static ArrayList all(Container c, Class cls, ArrayList out) {
        // Each child is tested against cls and then, if it is a Container, searched too, so a
        // matching container still has its children collected; the pre-order result is what nth
        // indexes into.
        Component[] kids = c.getComponents();
        for (int i = 0; i < kids.length; i++) {
            if (cls.isInstance(kids[i]))
                out.add(kids[i]);
            if (kids[i] instanceof Container)
                all((Container)kids[i], cls, out);
        }
        // Returning out lets callers pass a fresh list inline and use the result at once.
        return out;
    }

    private static Component nth(Container c, Class cls, int n) {
        // n counts from 0 in depth-first order; fewer than n+1 matches makes get throw.
        return (Component)all(c, cls, new ArrayList()).get(n);
    }

    // The button with this text, or the component with this tool tip
    private static Component named(Container c, String key) {
        ArrayList list = all(c, JComponent.class, new ArrayList());
        for (int i = 0; i < list.size(); i++) {
            JComponent k = (JComponent)list.get(i);
            // The tool tip is checked before the button text, and the earliest match in
            // depth-first order wins. Because && binds tighter than ||, the text test only applies
            // to buttons.
            if (key.equals(k.getToolTipText()) || k instanceof AbstractButton && key.equals(((AbstractButton)k).getText()))
                return k;
        }
        // A missing control fails the test with the key in the message instead of a null
        // dereference later.
        throw new AssertionError("no " + key);
    }

    private static void click(Container c, String key) {
        ((AbstractButton)named(c, key)).doClick();
    }

    @Test
    public void registerWindowEditsXYAndSpAndStudentSpLandsInSp() {
        // The map is saved so it can be restored once Main has read the Student setting during
        // construction.
        String map = Settings.getInstance().get("MemoryMap", "DP256");
        Settings.getInstance().set("MemoryMap", "Student");
        Main main;
        try {
            main = new Main();
        } finally {
            Settings.getInstance().set("MemoryMap", map);
        }
        assertEquals(8192, main.simulator.getCcr().getSp()); // StudentSP
        // the register window's fields in order A, B, IX, IY, SP, PC; Enter in PC commits them all
        ArrayList fields = all(main.registers, HexField.class, new ArrayList());
        ((HexField)fields.get(2)).setText("1111");
        ((HexField)fields.get(3)).setText("2222");
        ((HexField)fields.get(4)).setText("3333");
        ((HexField)fields.get(5)).postActionEvent();
        // Reloading the fields from the CPU shows that the Enter in PC reached the registers and
        // did not only change the text.
        main.registers.loadFromCpu();
        assertEquals(0x1111, ((HexField)fields.get(2)).getValue());
        assertEquals(0x2222, ((HexField)fields.get(3)).getValue());
        assertEquals(0x3333, ((HexField)fields.get(4)).getValue());
    }

    @Test
    public void memoryAndTimerWindowsKeepTofWhileProgramReadOfTcntClearsIt() throws Exception {
        Simulator sim = new Simulator();
        SignalPort core = sim.getCore();
        core.writeByte(0x46, 0x90); // TSCR1: TEN and TFFCA
        // 65536 steps run the enabled counter round once, which is what sets bit 7 at 0x4F.
        for (int i = 0; i < 65536; i++)
            sim.getSerial().step();
        assertEquals(0x80, core.readRegister(0x4F).intValue() & 0x80);
        MemoryPanel window = new MemoryPanel();
        window.setMemory(core);
        ((HexField)nth(window, HexField.class, 0)).setText("40");
        click(window, "Show"); // shows TCNT at 0x44
        // readRegister is used as the view's read throughout, so checking with it does not disturb
        // the flag.
        assertEquals(0x80, core.readRegister(0x4F).intValue() & 0x80);
        new PortPanel().setDevice(sim.getSerial()); // the Clock and Timer window shows TCNT
        assertEquals(0x80, core.readRegister(0x4F).intValue() & 0x80);
        // readByte is the program's read, and only this one is expected to clear the flag.
        core.readByte(0x44);
        assertEquals(0, core.readRegister(0x4F).intValue() & 0x80);
    }

    @Test
    public void c32WordWriteFillsBothBytes() throws Exception {
        SignalPort core = new Simulator(new MemoryBus()).getCore();
        core.writeRegister(0x3800, 0x1234);
        // The word is stored high byte first: 0x1234 puts 0x12 at 0x3800 and 0x34 at 0x3801.
        assertEquals(0x12, core.readRegister(0x3800).intValue());
        assertEquals(0x34, core.readRegister(0x3801).intValue());
    }

    @Test
    public void portPEdgeInterruptIsEnabledByPiep() throws Exception {
        Simulator sim = new Simulator();
        sim.getCore().writeByte(0x25E, 0x01); // PIEP bit 0
        sim.getRegisters().setPortPInput(1);
        // A step between the two levels lets the high input be seen before it falls.
        sim.getSerial().step();
        sim.getRegisters().setPortPInput(0); // falling edge sets PIFP bit 0
        sim.getSerial().step();
        assertTrue(sim.getInterrupts().isPending(0xFF8E));
    }

    private static SimulatorPanel simulatorPanel(Simulator sim) {
        SimulatorPanel panel = new SimulatorPanel();
        panel.setCpu(sim);
        JFrame frame = new JFrame();
        frame.getContentPane().add(panel);
        // Packing and showing the frame gives the panel a real layout. The frame is not disposed.
        frame.pack();
        frame.setVisible(true);
        return panel;
    }

    // Lets the event queue lay out what was typed, as it does before a user can click
    private static void idle() throws Exception {
        // invokeAndWait with an empty task returns only after every event queued before it has
        // been handled.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * The timeout stops the test if a wait on the event queue never returns.
     */
    @Test(timeout = 60000)
    public void invalidCountDoesNotStepAndValidCountDoes() throws Exception {
        Simulator sim = new Simulator();
        SimulatorPanel panel = simulatorPanel(sim);
        // Two one-byte NOPs, so one step from 0x1000 must end at exactly 0x1001.
        sim.getCore().writePort(0x1000, 0xA7); // NOP
        sim.getCore().writePort(0x1001, 0xA7);
        sim.getCcr().setPc(0x1000);
        HexField count = (HexField)named(panel, "Number of instructions to execute with Step");
        count.setText("0");
        idle();
        // A count of 0 is marked red, and the Step below must then leave PC at 0x1000.
        assertEquals(Color.red, count.getBackground());
        click(panel, "Step");
        assertEquals(0x1000, sim.getCcr().getPc());
        count.setText("1");
        idle();
        click(panel, "Step");
        assertEquals(0x1001, sim.getCcr().getPc());
    }

    @Test
    public void eightBytesTypedAcrossTheGapAllLand() {
        Simulator sim = new Simulator();
        MemoryPanel window = new MemoryPanel();
        window.setMemory(sim.getCore()); // shows 0x1000
        CharacterDisplay view = (CharacterDisplay)nth(window, CharacterDisplay.class, 0);
        // the first row's address is drawn at once
        int[] row = ((BufferedImage)view.backBuffer).getRGB(0, view.lineHeight, 6 * view.charWidth, view.lineHeight,
            null, 0, 6 * view.charWidth);
        // The row counts as drawn if any pixel in the first six character cells differs from the
        // first pixel.
        boolean drawn = false;
        for (int i = 1; i < row.length; i++)
            drawn |= row[i] != row[0];
        assertTrue("first row drawn", drawn);
        // click byte 4 of the first row
        view.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0,
            19 * view.charWidth + 1, view.lineHeight + 1, 1, false));
        String typed = "0123456789abcdef";
        // Sixteen hex digits fill eight bytes, 0x1004 through 0x100B, two digits per byte.
        for (int i = 0; i < typed.length(); i++)
            window.onKeyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, typed.charAt(i)));
        StringBuffer landed = new StringBuffer();
        for (int a = 0x1004; a < 0x100C; a++)
            landed.append(TextFormat.formatHexPadded(sim.getCore().readRegister(a).intValue(), 2));
        // Lowercasing is needed because the formatter's letter case is not relied on.
        assertEquals(typed, landed.toString().toLowerCase());
    }

    @Test
    public void orccIsShownAsImmediate() throws Exception {
        Simulator sim = new Simulator();
        SimulatorPanel panel = simulatorPanel(sim);
        sim.getCore().writePort(0x1000, 0x14);
        sim.getCore().writePort(0x1001, 0x10);
        sim.getCcr().setPc(0x1000);
        // The panel is refreshed by hand, since nothing else redraws it after the direct memory
        // writes.
        panel.updateDisplay();
        String next = ((JTextField)named(panel, "The next CPU instruction to be executed")).getText();
        assertEquals("ORCC  #$10", next);
    }

    @Test
    public void pulseTrainFollowsTheRateFieldFromItsEnabling() {
        Simulator sim = new Simulator();
        SignalGeneratorFrame generator = new SignalGeneratorFrame();
        sim.setListener(generator);
        ChipCore chip = (ChipCore)sim.getSerial();
        // Running to 10 ms first makes the enabling happen at a non-zero time.
        while (chip.getTime() < 10e-3)
            chip.step();
        click(generator.getContentPane(), "Pulse"); // 100 us wide, 1000 Hz
        click(generator.getContentPane(), "Enable");
        int rises = 0;
        // last starts at 0, so a high bit on the first step counts as a rise.
        int last = 0;
        while (chip.getTime() < 12.5e-3) {
            chip.step();
            int bit = chip.getOutput() & 1;
            if (bit > last)
                rises++;
            last = bit;
        }
        // With a 1 ms period starting at enabling near 10 ms, rises at about 10, 11 and 12 ms fall
        // before 12.5 ms, giving 3.
        assertEquals(3, rises);
    }

    // Sends a 32-bit right-shift frame whose first MOSI bit is 1 through the port pins; returns Out
    private static String spiFrame(Simulator sim, Class cls, int port, int ss, int sck, int mosi) throws Exception {
        PortsPanel ports = new PortsPanel();
        ports.setState(sim.getRegisters());
        JPanel spi = (JPanel)nth(ports, cls, 0);
        ((HexField)nth(spi, HexField.class, 0)).setText("20");
        click(spi, "right shift");
        SignalPort core = sim.getCore();
        // port + 2 is written as the direction register, making the SS, SCK and MOSI pins outputs.
        core.writeByte(port + 2, ss | sck | mosi); // DDR
        core.writeByte(port, ss | sck);
        // Dropping SS while SCK stays high selects the device.
        core.writeByte(port, sck); // select
        for (int i = 0; i < 32; i++) {
            // Only the first bit is 1, so a right shift that copied the top bit would fill Out
            // with ones instead of 00000001.
            int bit = i == 0 ? mosi : 0;
            core.writeByte(port, bit); // SCK falls: sample
            core.writeByte(port, sck | bit); // SCK rises: shift
        }
        // Raising SS ends the frame before the Out label is read.
        core.writeByte(port, ss | sck);
        ArrayList labels = all(spi, JLabel.class, new ArrayList());
        for (int i = 0; i < labels.size(); i++) {
            String text = ((JLabel)labels.get(i)).getText();
            if (text.startsWith("Out:"))
                return text;
        }
        // null makes the caller's assertEquals fail if no Out label exists.
        return null;
    }

    @Test
    public void spiPanelsShift32BitFramesWithoutSignExtension() throws Exception {
        // The two panels use different ports and pin masks; the second one runs on a MemoryBus
        // simulator.
        assertEquals("Out:00000001", spiFrame(new Simulator(), SpiPanel.class, 0x248, 0x80, 0x40, 0x20));
        assertEquals("Out:00000001", spiFrame(new Simulator(new MemoryBus()), ReadOnlyToggle.class, 0x250, 0x08, 0x20, 0x10));
    }

    @Test
    public void programReadsBackAtddien() throws Exception {
        SignalPort core = new Simulator().getCore();
        core.writeByte(0x8D, 0x5A);
        assertEquals(0x5A, core.readByte(0x8D));
    }

    @Test
    public void portadPinIsOneAboveHalfOfTenBitScale() throws Exception {
        Simulator sim = new Simulator();
        // On a 0 to 1023 scale, 205 is below the midpoint of about 512 and 818 is above it. So
        // PAD0 reads 0, PAD1 reads 1, and the masked value is 0x02.
        sim.getTimer().setAnalogInput(0, 205); // 1.0 V
        sim.getTimer().setAnalogInput(1, 818); // 4.0 V
        SignalPort core = sim.getCore();
        core.writeByte(0x8D, 0x03); // ATDDIEN: PAD0 and PAD1 digital
        assertEquals(0x02, core.readByte(0x8F) & 0x03);
        // The view read must agree with the program read.
        assertEquals(0x02, core.readRegister(0x8F).intValue() & 0x03);
    }

    @Test
    public void eepromIsProgrammedUnlessProtected() throws Exception {
        Simulator sim = new Simulator();
        SignalPort core = sim.getCore();
        core.writeByte(0x110, 0x0A); // ECLKDIV
        int[] protect = { 0xFF, 0x00 }; // EPROT: open, then all protected
        // Pass 0 programs 0x400 with protection open, and pass 1 programs 0x402 with everything
        // protected.
        for (int n = 0; n < 2; n++) {
            core.writeByte(0x114, protect[n]);
            core.writeWord(0x400 + 2 * n, 0x1234);
            core.writeByte(0x116, 0x20); // program
            core.writeByte(0x115, 0x80); // launch
            // The loop polls bit 0x40 and gives up after 100000 steps so a launch that never
            // completes cannot hang.
            for (int i = 0; i < 100000 && (core.readByte(0x115) & 0x40) == 0; i++)
                sim.getSerial().step();
        }
        assertEquals(0x12, core.readByte(0x400));
        assertEquals(0x20, core.readByte(0x115) & 0x20); // PVIOL
        // The protected word keeps 0xFF because the write was refused.
        assertEquals(0xFF, core.readByte(0x402));
    }

    @Test
    public void listenersLeftAfterTheFirstIsRemovedStillHear() {
        // A one-element array lets the anonymous listeners change a count captured as final.
        final int[] heard = new int[1];
        MemoryPanel window = new MemoryPanel();
        PortListener[] memory = new PortListener[3];
        for (int i = 0; i < memory.length; i++) {
            memory[i] = new PortListener() {
                public void onChanged(PortEvent2 e) {
                    heard[0]++;
                }
            };
            window.addMemoryListener(memory[i]);
        }
        window.removeMemoryListener(memory[0]);
        window.fireMemoryEvent(new PortEvent2(window, 0x1000));
        // Three listeners are added and the first is removed, so one event must reach the other
        // two.
        assertEquals(2, heard[0]);
        SimulatorPanel panel = new SimulatorPanel();
        StatusListener[] status = new StatusListener[4];
        for (int i = 0; i < status.length; i++) {
            status[i] = new StatusListener() {
                public void handleEvent(PortEvent e) {
                    heard[0]++;
                }
            };
            panel.addSimListener(status[i]);
        }
        panel.removeSimListener(status[0]);
        panel.notifyListener(new PortEvent(panel));
        // Four are added and the first removed, adding 3 to reach 5, which shows that removing
        // index 0 skips no listener after it.
        assertEquals(5, heard[0]);
    }

    @Test
    public void portsFrameIsSizedForItsPinPanels() {
        SimulatorFrame frame = new SimulatorFrame();
        frame.setSimulator(new Simulator().getRegisters());
        frame.setView(new PortsPanel());
        assertFalse(all(frame.getContentPane(), BitRegisterPanel.class, new ArrayList()).isEmpty());
        // After setView the frame must already be sized to its preferred size with the pin panels
        // present.
        assertEquals(frame.getPreferredSize(), frame.getSize());
    }
}
