/*
 * Resets the chip, then reconfigures its clock divider from the stored student SYNR and REFDV
 * settings.
 */
package emu.core;

public class StudentSettings extends ChipCore {

    public void reset() {
        super.reset();
        // reconfigure the clock from the student settings
        int synrValue = Integer.parseInt(Settings.getInstance().get("StudentSYNR", "2"));
        int refdvValue = Integer.parseInt(Settings.getInstance().get("StudentREFDV", "0"));
        synr = synrValue;
        refdv = refdvValue;
        // With the defaults 2 and 0, cycleStep becomes clockPeriod * 1 / 3.
        cycleStep = clockPeriod * (refdv + 1) / (synr + 1);
        statusFlags |= 0x1c;
        clksel |= 0x80;
    }
}
