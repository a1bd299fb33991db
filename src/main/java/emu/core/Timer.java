/*
 * Emulates a serial port with registers at baseAddress through baseAddress+7 and times transfers
 * by counting tick calls. A data write after a status read that showed transmit ready latches a
 * byte and schedules txDoneCycle. When tick reaches it, the byte goes to the TerminalFrame sink
 * and the next queued byte is started. startTimer schedules rxDoneCycle, where tick takes a
 * character from the sink. Each change to control or flags calls updatePinState, so setOwner must
 * run first to supply the interrupt controller.
 */
package emu.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Register offsets from the base address:
 * 0 baud divisor high byte
 * 1 baud divisor low byte
 * 2 counter
 * 3 control
 * 4 status
 * 5 phase
 * 6 mode
 * 7 data
 */
public final class Timer {

    /**
     * Incremented once per tick. Completion checks use ==, so a target already passed never fires,
     * and a target of 0 after reset is not reached.
     */
    private long cycleCount = 0;
    private long txDoneCycle = 0;
    private long rxDoneCycle = 0;
    private int baseAddress;

    private boolean running = false;
    private boolean started = false; // transmit in progress
    transient PropertyChangeSupport changeSupport;
    private InterruptController interrupts; // Where we send interrupts
    /**
     * 16-bit divisor split over offsets 0 and 1. When not running it also scales the transfer
     * delays as 0xa0 * reloadValue cycles. Example: 4 gives 640 cycles.
     */
    private int reloadValue = 4;    // Baud divisor, two bytes
    private int counterHold = 0;
    private int controlReg = 0x00;
    /**
     * 0x80 and 0x40 are transmit flags, while 0x30 and 0x08 are set on receive. Starting at 0xC0
     * means both transmit flags are set.
     */
    private int interruptFlags = 0xc0;
    /**
     * Flags seen at the last status read. Data reads and writes clear only those bits, so a flag
     * set after the read survives.
     */
    private int lastStatusRead = 0x00;
    private int phase = 0x00;
    private int mode = 0;
    private int captureValue = 0;   // Last data in
    private int pendingValue = 0;   // Next data out
    private int latchedValue = 0;   // Current data out
    private TerminalFrame sink;
    private Simulator owner;
    int lastBaudRate = 0;

    public synchronized void addChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    private void updatePinState() {
        // Base 0xc8 uses vector 0xffd6 and any other base uses 0xffd4. The interrupt is pending
        // when a high-nibble bit is set in both control and flags. Example: control 0x80 and flags
        // 0xC0 make it pending.
        interrupts.setPending(getBaseAddress() == 0xc8 ? 0xffd6 : 0xffd4, (controlReg & interruptFlags & 0xf0) != 0);
    }

    public void firePropertyChange2(String propertyName, Object oldValue, Object newValue) {
        getChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
    }

    public int getBaseAddress() {
        return baseAddress;
    }

    PropertyChangeSupport getChangeSupport() {
        // The field is transient, so it is rebuilt here on first use, including after
        // deserialization.
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        return changeSupport;
    }

    public synchronized int readRegister(int address) {
        // Offsets outside 0 to 7 read as 0. Offsets 4 and 7 have side effects; peekRegister
        // returns the same values without them.
        switch (address - baseAddress) {
            case 0:
                return reloadValue >> 8;
            case 1:
                return reloadValue & 0xff;
            case 2:
                return counterHold;
            case 3:
                return controlReg;
            case 4:  // Interrupt Status/clear register
                lastStatusRead = interruptFlags;
                return interruptFlags;
            case 5:
                return phase;
            case 6:
                return mode;
            case 7:  // Data read clears rx interrupt flags
                // Clears only receive bits seen at the status read. Example: seen 0x30 and flags
                // 0x38 leave 0x08.
                interruptFlags &= ~(lastStatusRead & 0x3f);
                updatePinState();
                return captureValue;
        }
        return 0;
    }

    public TerminalFrame getSink() {
        return sink;
    }

    public Simulator getOwner() {
        return owner;
    }

    public boolean isRunning() {
        return running;
    }

    public void tick() {
        cycleCount++;

        // Completes only while the transmit enable bit 0x08 is set.
        if ((cycleCount == txDoneCycle) && ((controlReg & 0x08) != 0)) {
            getSink().setOutputChar(latchedValue);

            // 0x80 clear means a data write arrived during this transfer and left a byte in
            // pendingValue, so that byte is started. Otherwise the transfer ends and 0x40 is set.
            if ((interruptFlags & 0x80) == 0) {
                if (running) txDoneCycle = cycleCount + 1;
                else         txDoneCycle = cycleCount + 0xa0 * reloadValue;
                interruptFlags |= 0x80;
                latchedValue = pendingValue;
                updateRate();
            }
            else {
                started = false;
                interruptFlags |= 0x40;
            }
            updatePinState();
        }

        if (cycleCount == rxDoneCycle) {
            captureValue = getSink().getInputChar();

            if ((controlReg & 0x04) != 0) {
                // If 0x20 is still set from a character not yet read, 0x08 is also set. The
                // character is captured even when the receiver is disabled.
                if ((interruptFlags & 0x20) != 0) interruptFlags |= 0x08;
                interruptFlags |= 0x30;
                phase = 0;
                updateRate();
            }
            updatePinState();
        }
    }

    public synchronized int peekRegister(int address) {
        switch (address - baseAddress) {
            case 0:
                return reloadValue >> 8;
            case 1:
                return reloadValue & 0xff;
            case 2:
                return counterHold;
            case 3:
                return controlReg;
            case 4:
                return interruptFlags;
            case 5:
                return phase;
            case 6:
                return mode;
            case 7:
                return captureValue;
        }
        return 0;
    }

    public void startTimer() {
        if ((controlReg & 0x04) == 0) { // Receiver not enabled, just consume the input
            getSink().getInputChar();
        }
        // 10 cycles while running, otherwise 0xa0 * reloadValue. Phase stays 1 until tick
        // completes the receive.
        if (running) rxDoneCycle = cycleCount + 10;
        else         rxDoneCycle = cycleCount + 0xa0 * reloadValue;
        phase = 1;
    }

    public synchronized void removeChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    public void reset() {
        // Needs owner and sink set. The StudentDefaults core takes its divisor from settings, and
        // the sink's pending input is discarded.
        if (getOwner().getCore() instanceof StudentDefaults)
            reloadValue = Integer.parseInt(Settings.getInstance().get("StudentSC0BD", "256"));
        else reloadValue = 4;
        counterHold = 0;
        controlReg = 0;
        interruptFlags = 0xC0;
        lastStatusRead = 0x00;
        phase = 0;
        mode = 0;
        captureValue = 0;
        pendingValue = 0;
        started = false;
        txDoneCycle = 0;
        rxDoneCycle = 0;
        cycleCount = 0;
        getSink().getInputChar();
        updateRate();
    }

    public void updateRate() {
        int newRate = computeRate();
        if (newRate != lastBaudRate && getSink() != null) {
            getSink().showBaudRate(newRate);
            lastBaudRate = newRate;
        }
    }

    private int computeRate() {
        // rate = 1 / (16 * divisor * cycle period). Example: divisor 4 and a period of 5e-7
        // seconds give 31250.
        return (int) Math.round(1.0 / (16 * reloadValue * getOwner().getSerial().getCyclePeriod()));
    }

    public void setBaseAddress(int baseAddress) {
        this.baseAddress = baseAddress;
    }

    public synchronized void writeRegister(int address, int value) {
        switch (address - baseAddress) {
            case 0:
                // Replaces the high byte and keeps the low byte; value is expected to be 0 to 255.
                // Example: 0x0004 with 0x01 written becomes 0x0104.
                reloadValue = (reloadValue & 0xff) + (value << 8);
                updateRate();
                break;
            case 1:
                reloadValue = (reloadValue & 0xff00) + value;
                updateRate();
                break;
            case 2:
                counterHold = value;
                break;
            case 3:
                controlReg = value;
                updatePinState();
                break;
            case 4:
                return;
            case 5:
                return;
            case 6:
                // Only bit 0x40 of mode is kept.
                mode = value & 0x40;
                return;
            case 7:  // TX data started
                interruptFlags &= ~(lastStatusRead & 0xc0); // Clear Tx flags
                updatePinState();
                // The byte is dropped unless the last status read showed ready and the transmitter
                // is enabled.
                if ((lastStatusRead & 0x80) == 0) return; // Tx ready not seen in the last status read
                if ((controlReg & 0x08) == 0) return; // Transmitter not enabled
                pendingValue = value;
                // During a transfer the byte waits in pendingValue. The 0x80 bit cleared above is
                // what tick uses to detect it.
                if (started) break;
                latchedValue = pendingValue;
                if (running) txDoneCycle = cycleCount + 1;
                else         txDoneCycle = cycleCount + 0xa0 * reloadValue;
                started = true;
                interruptFlags |= 0x80; // Tx ready
                updatePinState();
                break;
        }
    }

    public void setSink(TerminalFrame sink) {
        this.sink = sink;
    }

    /**
     * Caches the owner's interrupt controller, which updatePinState needs.
     */
    public void setOwner(Simulator owner) {
        this.owner = owner;
        interrupts = owner.getInterrupts();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}  // end class Timer
