package emu.core;

public class StudentSettings extends ChipCore {

    public void reset() {
        super.reset();
        // reconfigure the clock from the student settings
        int synrValue = Integer.parseInt(Settings.getInstance().get("StudentSYNR", "2"));
        int refdvValue = Integer.parseInt(Settings.getInstance().get("StudentREFDV", "0"));
        reg52 = synrValue;
        reg53 = refdvValue;
        cycleStep = clockPeriod * (reg53 + 1) / (reg52 + 1);
        statusFlags |= 0x1c;
        reg57 |= 0x80;
    }
}
