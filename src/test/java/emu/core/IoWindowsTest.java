/*
 * Exercises the simulator's I/O windows through MainTest's static helpers. Each test loads a short
 * machine program at 4000 with start, opens windows through the menu, then clicks pins, switches,
 * sliders or buttons as a user would. It steps the CPU through the Step button and reads back pin
 * fields, memory, labels or registers. Every helper acts on MainTest's shared static main, so
 * start must come first in each test. The After method disposes every window so the next test
 * begins with none open.
 */
package emu.core;

import static emu.core.MainTest.click;
import static emu.core.MainTest.get;
import static emu.core.MainTest.main;
import static emu.core.MainTest.menu;
import static emu.core.MainTest.read;
import static emu.core.MainTest.rec;
import static emu.core.MainTest.run;
import static emu.core.MainTest.setText;
import static emu.core.MainTest.start;
import static emu.core.MainTest.step;
import static emu.core.MainTest.text;
import static emu.core.MainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class IoWindowsTest {
    @After
    public void closeWindows() throws Exception {
        // Reuses MainTest's cleanup, which disposes every window on the event thread.
        new MainTest().closeWindows();
    }

    // the drive field (1/0/Z) of pin 0 of this port in the ports window
    static String pin0(int port) {
        // Takes the BitRegisterPanel at index port in component order and reads its eighth text
        // field. Reordering the panel's fields would change what this returns.
        return text((BitRegisterPanel)get(main.portsView, BitRegisterPanel.class, port), JTextField.class, 7);
    }

    static int labels(String text) {
        // Counts only JLabels anywhere under the first SCI terminal whose text equals the argument
        // exactly. For example, it gives 1 while the baud label reads 62500 bits/second.
        return MainTest.all(main.terminal0, JLabel.class, text, new ArrayList()).size();
    }

    @Test
    public void portsWindowDrivesInputsShowsOutputsAndLogs() throws Exception {
        // DDRB=FF; loop: LDAA PORTA, STAA PORTB
        start("86FF5A03" + "9600" + "5A01" + "20FA");
        menu("Parallel Ports", true);
        menu("Memory Display", true);
        setText((JTextField)get(main.memory, HexField.class, 0), "0000");
        click(main.memory, "Show", true);
        // Snapshot of the memory display's pixels, compared after the pin click to show the window
        // redrew.
        int[] before = MainTest.pixels();
        click(main.portsView, "Log Changes", true);
        click(main.portsView, "PA0", true);
        assertFalse("memory window redrawn", Arrays.equals(before, MainTest.pixels()));
        // The count is hex, so 4 runs LDAA #FF, STAA DDRB, LDAA PORTA and STAA PORTB. The 1 set on
        // PA0 then shows on pin 0 of the second port panel.
        step("4");
        assertEquals("1", pin0(1));
        // With Log Changes on, the PORTB write appears in the text area found under
        // Simulator.debugFlag.
        assertTrue(((JTextArea)get(Simulator.debugFlag, JTextArea.class, 0)).getText().contains("PORTB,"));
    }

    @Test
    public void boardSwitchesLightLedsAndTheViewsShareOneWindow() throws Exception {
        // DDRB=FF, DDRJ=02, PTJ=0 (LEDs on); loop: LDAA PTH, STAA PORTB
        start("86FF5A03" + "86027A026A" + "790268" + "B60260" + "5A01" + "20F9");
        menu("Dragon12 Board", true);
        // Eight steps run the five setup instructions, LDAA PTH, STAA PORTB and the branch, so
        // PORTB holds the switch inputs.
        step("8");
        assertEquals(Color.red, main.board.pb0Field.getBackground());
        // SW1-1 clears bit 0 of the Port H input. The three steps that follow run LDAA PTH, STAA
        // PORTB and BRA, so only PB0's LED goes dark.
        click(main.board, "SW1-1", true);
        step("3");
        assertEquals(Color.black, main.board.pb0Field.getBackground());
        assertEquals(Color.red, main.board.pb1Field.getBackground());
        menu("Parallel Ports", true);
        assertEquals("0", pin0(1));
        // PH0 in the ports window is the same input bit that SW1-1 cleared. Clicking it sets the
        // bit again, and PORTB bit 0 follows after one more pass of the loop.
        click(main.portsView, "PH0", true);
        step("3");
        assertEquals("1", pin0(1));
    }

    @Test
    public void switchingPortViewsKeepsThePinInputsBothSet() throws Exception {
        // A branch to itself, only so the simulator has a program while the views are switched.
        start("20FE");
        menu("Parallel Ports", true);
        click(main.portsView, "PA7", true);
        click(main.portsView, "PA1", true);
        menu("Dragon12 Board", true);
        click(main.board, "SW1-1", true);
        menu("Parallel Ports", true);
        RegisterBlock pins = main.simulator.getRegisters();
        // 0x82 is bits 7 and 1 from PA7 and PA1. 0xFE is SW1-1 clearing bit 0 of Port H. Both
        // inputs survived the switch between views.
        assertEquals(0x82, pins.getPortAInput());
        assertEquals(0xFE, pins.getPortHInput());
        assertEquals(0x82, ((BitRegisterPanel)get(main.portsView, BitRegisterPanel.class, 0)).getState());
        click(main.portsView, "PH1", true);
        menu("Dragon12 Board", true);
        // PH1 clears bit 1 as well (FE to FC), and the board's matching checkbox follows once its
        // view is shown again.
        assertEquals(0xFC, pins.getPortHInput());
        assertFalse(main.board.sw12Check.isSelected());
        // Switching views back and forth must leave exactly one listener on the ports view rather
        // than adding one per switch.
        assertEquals(1, main.portsView.listeners.size());
    }

    @Test
    public void analogSliderSetsTheInputAProgramConverts() throws Exception {
        // ATDCTL2=80, CTL3=08, CTL5=80 (PAD0, right justified); wait SCF; LDD ATDDR0, STD $1000
        start("86805A82" + "86085A83" + "86805A85" + "4F8680FC" + "DC90" + "7C1000" + "20FE");
        menu("Analog Inputs", true);
        // Index -1 picks the last slider in the window. The setValue call runs on the event thread
        // like a user's drag.
        run(new Runnable() {
            public void run() {
                ((JSlider)get(main.analog, JSlider.class, -1)).setValue(512);
            }
        });
        // 100 hex is 256 instructions, enough for the conversion loop to see SCF set and store the
        // result.
        step("100");
        // Right justified, 512 reads as 0200 in D, and STD stores it high byte first, so 1000
        // holds 02 and 1001 holds 00.
        assertEquals(0x02, read(0x1000));
        assertEquals(0x00, read(0x1001));
    }

    @Test
    public void signalGeneratorEdgesReachThePulseAccumulator() throws Exception {
        // PACTL=40 (PT7 falling edges), BRA *
        start("86405A6020FE");
        menu("Signal Generator", true);
        run(new Runnable() {
            public void run() {
                ((JComboBox)get(main.signal, JComboBox.class, 0)).setSelectedIndex(7);
            }
        });
        setText((JTextField)get(main.signal, ValueField.class, 0), "100000");
        click(main.signal, "Enable", true);
        step("400"); // 1024 x 3 cycles at 4 MHz: 768 us, 77 periods
        Cartridge chip = main.simulator.getSerial();
        // PACNT is read as two bytes, high then low, straight from the chip registers without
        // going through the CPU.
        int count = (chip.peekRegister(0x62) << 8) + chip.peekRegister(0x63); // PACNT
        // Only a range around the expected 77 edges is checked; the message shows the actual count
        // on failure.
        assertTrue("" + count, count > 50 && count < 100);
    }

    @Test
    public void sciTerminalEchoesTypedCharacters() throws Exception {
        // SCI0CR2=0C; loop: wait RDRF, LDAA SCI0DRL, wait TDRE, STAA SCI0DRL
        start("860C5ACB" + "4FCC20FC" + "96CF" + "4FCC80FC" + "5ACF" + "20F2");
        menu("SCI0 Terminal", true);
        // Turbo is turned on so the echoed character arrives within the steps below.
        click(main.terminal0, "Turbo", true);
        final TerminalScreen screen = (TerminalScreen)get(main.terminal0, TerminalScreen.class, 0);
        run(new Runnable() {
            public void run() {
                // Calls the screen's first key listener directly with a KEY_TYPED event, so no
                // window focus is needed.
                screen.getKeyListeners()[0].keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, 0, 0, 'a'));
            }
        });
        step("20"); // without Turbo a character takes 640 cycles
        assertEquals('a', main.terminal0.getOutputChar());
    }

    @Test
    public void crystalSetsTheBaudRateAndTimeRestarts() throws Exception {
        start("20FE");
        menu("Clock and Timer", true);
        assertEquals(1, labels("62500 bits/second"));
        // Not waited for: the crystal dialog blocks the event thread while open, and invokeAndWait
        // would never return.
        click(main.timer, "Set Crystal...", false);
        final FrequencyDialog dialog = (FrequencyDialog)waitFor(FrequencyDialog.class);
        setText((JTextField)get(dialog, ValueField.class, 0), "16e6");
        click(dialog, "OK", true);
        for (int i = 0; i < 50 && labels("125000 bits/second") == 0; i++)
            Thread.sleep(20); // the dialog's caller goes on after it closes
        // With a 16e6 crystal the label reads 125000, twice the 62500 shown before.
        assertEquals(1, labels("125000 bits/second"));
        step("1");
        // The time field leaves 0.0s after one step, and the 0 button sets it back.
        assertFalse(text(main.timer, JTextField.class, 0).equals("0.0s"));
        click(main.timer, "0", true);
        assertEquals("0.0s", text(main.timer, JTextField.class, 0));
    }

    @Test
    public void irqEntersTheHandlerAndThePanelFollowsTheController() throws Exception {
        // LDS #$3F00, CLI, BRA *; handler at 4100: BRA *
        start(new String[] { rec("S1", "4000", "CF3F0010EF20FE"), rec("S1", "4100", "20FE"),
            rec("S1", "FFF2", "4100"), rec("S1", "FFFE", "4000") }, true);
        menu("Interrupts", true);
        // Two steps run LDS and CLI, so the IRQ raised next is taken on the following step.
        step("2");
        click(main.interrupts, "IRQ", true);
        step("1");
        assertEquals(0x4100, main.simulator.getCcr().getPc());
        // running, the CPU takes the reset and clears it: the panel follows at once
        click(main.interrupts, "Reset", true);
        click(main.panel, "Go", true);
        JCheckBox reset = (JCheckBox)get(main.interrupts, JCheckBox.class, 0);
        // Polls the Reset checkbox for up to about two seconds while the CPU runs.
        for (int i = 0; i < 100 && reset.isSelected(); i++)
            Thread.sleep(20);
        boolean cleared = !reset.isSelected();
        // Stopped before the assertion so a failure does not leave the CPU running.
        click(main.panel, "Stop", true);
        assertTrue(cleared);
    }

    @Test
    public void resetLineResetsTheWholeChip() throws Exception {
        // DDRB=FF, PORTB=5A, BRA *
        start("86FF5A03" + "865A5A01" + "20FE");
        step("3");
        menu("Interrupts", true);
        click(main.interrupts, "Reset", true);
        // A single step after Reset lands at the reset vector, and the direction value read here
        // is 0 again.
        step("1");
        assertEquals(0x4000, main.simulator.getCcr().getPc());
        assertEquals(0, main.simulator.getRegisters().getPortDDirection());
    }
}
