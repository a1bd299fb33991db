package emu.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public final class InterruptController {
    /**
     * Index is (0xFFFE - vector) / 2, so 0xFFFE maps to 0, 0xFFF4 to 5 and 0xFF80 to 63.
     */
    private boolean[] pendingInterrupts = new boolean[64];
    /**
     * Number of true flags; setPending and clear keep it in step.
     */
    private int pendingCount;
    private ConditionCodes ccr;
    private SignalPort registers;
    private Simulator processor;
    transient PropertyChangeSupport changeSupport;
    private boolean irqAsserted;

    private boolean isPendable(int vector)
    {
        // vector 0xFFF2 is only pendable while bit 6 of register 30 is set
        if (vector == 0xFFF2)
            return (registers.readPort(Hcs12Constants.INTCR) & 0x40) != 0;
        if (vector >= 0xFFDA && vector <= 0xFFF0)
            return true;
        if (vector >= 0xFFD4 && vector <= 0xFFD8)
            return true;
        if (vector == 0xFFD2 || vector == 0xFFD0)
            return true;
        if (vector == 0xFFCC || vector == 0xFFCE || vector == 0xFF8E)
            return true;
        return false;
    }

    public void fireChange(String name, Object oldValue, Object newValue) {
        getChangeSupport().firePropertyChange(name, oldValue, newValue);
    }

    public boolean isPending(int vector)
    {
        return pendingInterrupts[(65534 - vector) / 2];
    }

    public boolean isIrqAsserted() {
        return irqAsserted;
    }

    PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public Simulator getProcessor() {
        return processor;
    }

    public synchronized void addChangeListener(PropertyChangeListener l) {
        getChangeSupport().addPropertyChangeListener(l);
    }

    public int getHighestPending() {
        if (pendingCount == 0)
            return 0;
        // First check fixed priority vectors
        for (int i = 0; i < 5; i++)
            if (pendingInterrupts[i]) {
                // The top five vectors are cleared when returned, so each request is delivered
                // once.
                int vector = 65534 - (i << 1);
                setPending(vector, false);
                return vector;
            }
        // 0xFFF4 stays pending after being returned and is blocked only by the XIRQ mask.
        if (pendingInterrupts[5]  && !ccr.isXirqMask())
            return 0xfff4;
        if (ccr.isIrqMask())
            return 0;
        // Check floater
        int floater = registers.readPort(Hcs12Constants.HPRIO) + 0xFF00;
        if (
            floater >= 0xff80 && floater < 0xfff4 &&
            pendingInterrupts[(65534 - floater) / 2] // Pending
            && isPendable(floater)
        )
            return floater;

        // Remaining pending vectors other than the floater
        for (int i = 6; i < 64; i++) {
            if (pendingInterrupts[i]) {
                int vector = 65534 - (i << 1);
                // Indexes 6 to 63 run from 0xFFF2 down to 0xFF80, so higher addresses win; the
                // promoted vector was already tested above.
                if (vector != floater && isPendable(vector))
                    return vector;
            }
        }

        return 0;
    }

    public synchronized void removeChangeListener(PropertyChangeListener l) {
        getChangeSupport().removePropertyChangeListener(l);
    }

    public void clear() {
        for (int i = 0; i < 64; i++) {
            pendingInterrupts[i] = false;
        }
        irqAsserted = false;
        pendingCount = 0;
    }

    public void setPending(int vector, boolean pending) {
        boolean old = isPending(vector);
        // Only a real change updates the count, so repeating the same value cannot skew it.
        if (pending ^ old) { // only if change
            pendingInterrupts[(65534 - vector) / 2] = pending;
            pendingCount += pending ?1 : -1;
            // Change events are fired for these three vectors only.
            if (vector == 0xfffe || vector == 0xfff2 || vector == 0xfff4)
                fireChange("interrupt",  Boolean.valueOf(old), Boolean.valueOf(pending));
        }
    }

    public void setIrqAsserted(boolean flag) {
        irqAsserted = flag;
        // The asserted level is mirrored into the pending flag of vector 0xFFF2.
        setPending(0xfff2, irqAsserted);
    }

    public void setProcessor(Simulator processor) {
        this.processor = processor;
        registers = this.processor.getCore();
        ccr = this.processor.getCcr();
    }
}
