package emu.core;

/**
 * Implementation of the SignalPort interface that maps the register block,
 * the RAM and the paged ROM of the simulated core.
 */
public class PortMemory
        implements SignalPort {

    protected final int MODE_SILENT = 0;
    protected final int MODE_LOG = 1;
    protected final int MODE_FAIL = 2;
    protected final int MODE_READ = 4;
    protected final int MODE_WRITE = 3;
    protected Cartridge cartridge;
    protected Timer serialPorts;
    protected RegisterBlock ports;
    protected Timer2 atd;
    protected int[] registers = new int[1024];
    protected int[] ram = new int[4096];
    protected short[] bankMemory = new short[131072];
    // bounds information
    protected int ramBase;
    protected int ramLimit;
    protected int baseLow;
    protected int limitLow;
    protected int romBase;
    protected int romLimit;
    protected int errorMode = MODE_SILENT;
    protected boolean reg16Written = false;
    protected boolean reg17Written = false;
    protected boolean reg18Written = false;
    protected boolean reg19Written = false;
    protected Simulator system;

    public void attach(Simulator sys) {
        system = sys;
        cartridge = system.getSerial();
        serialPorts = system.getClock();
        ports = system.getRegisters();
        atd = system.getTimer();
    }

    public PortMemory() {
        registers[0x0A] = 0x10;
        registers[0x0B] = 0x80;
        registers[0x10] = 0x09;
        registers[0x11] = 0x00;
        registers[0x12] = 0x00;
        registers[0x13] = 0x0D;
        registers[0x1f] = 0xF2;
        registers[0x1e] = 0x40;
        registers[0x1a] = 0x31;
        registers[0x1b] = 0x02;
        registers[0x1c] = 0x01;
        registers[0x1d] = 0xC0;
        updateBounds();
        // Fill the banked memory with default values.
        for (int i = 0; i < bankMemory.length; i++) {
            if (i < 0x1ff80) {
                bankMemory[i] = (short) (0x38 + i / 0x4000);
            } else {
                bankMemory[i] = 0x00;
            }
        }
        reset();
    } // PortMemory ()

    protected void onReset() {
    }

    /**
     * Tells the map the elapsed time; this map has nothing that waits on it.
     *
     * @param time The elapsed time.
     */
    public void setElapsedTime(double time) {
    } // setElapsedTime ()

    /**
     * Does nothing in this class.
     */
    public void reset() {
    } // reset ()

    /**
     * Returns the value of register 0x30.
     *
     * @return Value of register 0x30.
     */
    public int getPpage() {
        return registers[0x30];
    }

    /**
     * Returns the simulator this memory is attached to.
     *
     * @return The attached simulator.
     */
    public Simulator getPortHandle() {
        return system;
    }

    /**
     * Reads a byte from a given port address.
     *
     * @param index Address of port.
     * @return Data at specified address.
     */
    public int readPort(int index) {
        return registers[index];
    }

    /**
     * Reads a byte of memory at a given location.
     *
     * @param index Address of location in memory that you want to examine.
     * @return Data at specified location.
     * @exception SimulatorException Invalid address?
     */
    protected int readMemory(int index, int errorMode, int part) throws SimulatorException {
        // Register block
        if (index >= baseLow && index < limitLow) {
            int reg = index - baseLow;
            if (reg <= 0x3FF) {
                if ((reg >= 0x34 && reg <= 0x3F) || (reg >= 0x240 && reg <= 0x245) || (reg >= 0x40 && reg <= 0x7f)) {
                    if (errorMode == MODE_READ) {
                        return cartridge.peekRegister(reg);
                    }
                    return cartridge.readRegister(reg);
                }
                if ((reg >= 0xc8 && reg <= 0xcf)) {
                    if (errorMode == MODE_READ) {
                        return serialPorts.peekRegister(reg);
                    }
                    return serialPorts.readRegister(reg);
                }
                if ((reg >= 0x80 && reg <= 0x89) || (reg == 0x8b) || (reg == 0x8d) || (reg >= 0x8f && reg <= 0x9f)) {
                    if (errorMode == MODE_READ) {
                        return atd.peekRegister(reg);
                    }
                    return atd.readRegister(reg);
                }
                if ((reg >= 0xd8 && reg <= 0xdb) || (reg == 0xdd)) {
                    if (errorMode == MODE_READ) {
                        return ports.readControlRegister(reg);
                    }
                    return ports.readRegister(reg);
                }
                if ((reg > 0x4) && ((reg < 0x250) || (reg >= 0x260)) && ((reg < 0x268) || (reg >= 0x276))) {
                    if (reg == 0x08) {
                        return (system.getInterrupts().isPending(0xFFF2) ? 0x02 : 0x00)
                                + (system.getInterrupts().isPending(0xFFF4) ? 0x01 : 0x00)
                                + (registers[8] & registers[9] & (~(registers[10] ^ 0x10)));
                    }
                    switch (reg) {
                        case 0x09:
                        case 0x0A:
                        case 0x0B:
                        case 0x0C:
                        case 0x0D:
                        case 0x10:
                        case 0x11:
                        case 0x12:
                        case 0x13:
                        case 0x1A:
                        case 0x1B:
                        case 0x1C:
                        case 0x1E:
                        case 0x1F:
                        case 0x1D:
                        case 0x30:
                            return registers[reg];
                    }
                    switch (errorMode) {
                        case MODE_SILENT:
                            return registers[reg];
                        case MODE_LOG:
                            Simulator.debugFlag.println("Read from unsimulated register location " + Integer.toString(index, 16));
                            return registers[reg];
                        case MODE_FAIL:
                        case MODE_READ:
                            throw new SimulatorException("Read of unsimulated register location " + Integer.toString(index, 16));
                        default:
                            throw new SimulatorException("Unknown memory error reporting mode");
                    }
                }
                return (ports.readRegister(reg));
            }
        }
        if (index >= ramBase && index < ramLimit) {
            return (ram[index - ramBase]);
        }
        if (index >= romBase && index <= romLimit) {
            if (part == 2 && (index & 0x01) != 0x01) {
                cartridge.addWaitState();
            }
            switch (index >> 14) {
                case 0:
                    return (bankMemory[0x14000 + index]);
                case 1:
                    return (bankMemory[0x18000 - 0x4000 + index]);
                case 2:  // Paged window selected by the low bits of register 0x30.
                    int memReg = registers[0x30] & 0x07;
                    return (bankMemory[(index - 0x8000) + (memReg << 14)]);
                default:
                    return (bankMemory[0x1C000 - 0xC000 + index]);
            }
        }
        switch (errorMode) {
            case MODE_SILENT:
                return (255);
            case MODE_LOG:
                Simulator.debugFlag.println("Invalid read of location " + Integer.toString(index, 16));
                return (255);
            case MODE_FAIL:
            case MODE_READ:
                throw new SimulatorException("Invalid read of location " + Integer.toString(index, 16));
            default:
                throw new SimulatorException("Unknown memory error reporting mode");
        }
    }

    /**
     * Returns the current error reporting mode.
     *
     * @return Current error reporting mode.
     */
    public int readTimer() {
        return errorMode;
    }

    /**
     * Read a byte of memory from a given location.
     *
     * @param index Address of location in memory you want to examine.
     * @exception SimulatorException Possible invalid address exception thrown
     * @return Data from specified address.
     */
    public int readByte(int index) throws SimulatorException {
        return (readMemory(index, errorMode, 1));
    } // readByte ()

    /**
     * Read a 16-bit word from a given 16-bit location.
     *
     * @param index Address of location in memory you want to examine.
     * @exception SimulatorException Possible invalid address exception thrown
     * by readByte.
     * @return Data from specified address.
     */
    public int readWord(int index) throws SimulatorException {
        return ((readMemory(index, errorMode, 1) << 8) + readMemory(index + 1, errorMode, 2));
    }

    /**
     * Sets how address errors are reported.
     *
     * @param setting New error reporting mode.
     */
    public void setErrorMode(int setting) {
        errorMode = setting;
    }

    /**
     * Reads the data at a specified address without side effects on the
     * devices.
     *
     * @param reg Address to read from.
     * @return Data at specified address.
     */
    public Integer readRegister(int reg) {
        try {
            if (reg >= 0xe0000 && reg <= 0xfffff) {
                return (new Integer((int) bankMemory[reg - 0xe0000]));
            }
            if (reg > 0xffff) {
                return (null);
            }
            return (new Integer(readMemory(reg, MODE_READ, 0)));
        } catch (SimulatorException err) {
        }
        // Ignore error
        return (null);
    }

    /**
     * Resets simulator state.
     */
    public void start() {
        registers[0x0A] = 0x10;
        registers[0x0B] = 0x80;
        registers[0x10] = 0x09;
        registers[0x11] = 0x00;
        registers[0x12] = 0x00;
        registers[0x13] = 0x0D;
        registers[0x1f] = 0xF2;
        registers[0x1e] = 0x40;
        registers[0x08] = 0x00;
        registers[0x09] = 0x00;
        registers[0x0C] = 0x90;
        registers[0x0D] = 0x00;
        registers[0x30] = 0x00;
        reg16Written = reg17Written = reg18Written = reg19Written = false;
        updateBounds();
    } // start ()

    /**
     * Writes a byte of data to a location in memory.
     *
     * @param index Address of location in memory you want to examine.
     * @param data Data to write to location in memory.
     * @exception SimulatorException Possible ROM overwrite exception thrown.
     */
    protected void writeMemory(int index, int data, int errorMode, int part) throws SimulatorException {
        // First check for a register block write.
        try {
            if (index >= baseLow && index <= limitLow) {
                int reg = index - baseLow;
                // Memory mapped ports
                if (reg <= 0x3FF) {
                    if ((reg >= 0x34 && reg <= 0x3F) || (reg >= 0x240 && reg <= 0x245) || (reg >= 0x40 && reg <= 0x7f)) {
                        cartridge.writeRegister(reg, data);
                        return;
                    }
                    if ((reg >= 0xc8 && reg <= 0xcf)) {
                        serialPorts.writeRegister(reg, data);
                        return;
                    }
                    if ((reg > 0x4) && (reg < 0xd8 || reg > 0xdb) && (reg != 0xdd) && ((reg < 0x250) || (reg >= 0x260)) && ((reg < 0x268) || (reg >= 0x276))) {
                        if ((reg >= 0x80 && reg <= 0x89) || (reg == 0x8b) || (reg == 0x8d) || (reg >= 0x8f && reg <= 0x9f)) {
                            atd.writeRegister(reg, data);
                            return;
                        }
                        if (reg == 0x0B) {
                            return;
                        }
                        if (reg == 0x08) {
                            registers[0x08] = (data & registers[0x09] & (~(registers[0x0A] ^ 0x10)));
                            return;
                        }
                        if (reg == 0x09) {
                            registers[0x09] = data & 0xff;
                            return;
                        }
                        if (reg == 0x0A) {
                            registers[0x0A] = data & 0xbc;
                            return;
                        }
                        if (reg == 0x0C) {
                            registers[0x0C] = data & 0x93;
                            return;
                        }
                        if (reg == 0x0D) {
                            registers[reg] = data & 0x93;
                            return;
                        }
                        if (reg == 0x10) {
                            if (!reg16Written || errorMode == MODE_WRITE) {
                                registers[0x10] = data & 0xf9;
                            }

                            reg16Written = true;
                            updateBounds();
                            return;
                        }
                        if (reg == 0x11) {
                            if (!reg17Written || errorMode == MODE_WRITE) {
                                registers[0x11] = data & 0x78;
                            }
                            reg17Written = true;
                            updateBounds();
                            return;
                        }
                        if (reg == 0x12) {
                            if (reg18Written && errorMode != MODE_WRITE) {
                                registers[0x12] = (registers[0x12] & 0xf8) | (data & 0x01);
                            } else {
                                registers[0x12] = data & 0xf9;
                            }
                            reg18Written = true;
                            updateBounds();
                            return;
                        }
                        if (reg == 0x13) {
                            if (!reg19Written || errorMode == MODE_WRITE) {
                                registers[0x13] = data & 0x0f;
                            }
                            reg19Written = true;
                            updateBounds();
                            return;
                        }
                        if (reg == 0x1e) {
                            registers[0x1e] = data & 0xc0;
                            return;
                        }
                        if (reg == 0x1f) {
                            registers[0x1f] = data & 0xfe;
                            return;
                        }
                        if (reg == 0x30) {
                            registers[0x30] = data & 0x3f;
                            return;
                        }
                        switch (errorMode) {
                            case MODE_SILENT:
                            case MODE_WRITE:
                                break;
                            case MODE_LOG:
                                Simulator.debugFlag.println("Write to port address " + Integer.toString(index, 16) + " of " + Integer.toString(data & 0xff, 16));
                                break;
                            case MODE_FAIL:
                                throw new SimulatorException("Invalid write to port " + Integer.toString(index, 16));
                            default:
                                throw new SimulatorException("Unknown memory error reporting mode");
                        }
                        registers[reg] = data & 0xff;
                        return;
                    }
                    ports.writeRegister(reg, data);
                    return;
                }
            } // Now for the ram...
            if (index >= ramBase && index < ramLimit) {
                ram[index - ramBase] = data & 0xff;
                return;
            }
            // ROM writes are only allowed in MODE_WRITE.
            if (index >= romBase && index <= romLimit && errorMode == MODE_WRITE) {
                switch (index >> 14) {
                    case 0:
                        bankMemory[0x14000 + index] = (short) (data & 0xff);
                        break;
                    case 1:
                        bankMemory[0x18000 - 0x4000 + index] = (short) (data & 0xff);
                        break;
                    case 2:  // Paged window selected by the low bits of register 0x30.
                        int memReg = registers[0x30] & 0x07;
                        bankMemory[(index - 0x8000) + (memReg << 14)] = (short) (data & 0xff);
                        break;
                    default:
                        bankMemory[0x1C000 - 0xC000 + index] = (short) (data & 0xff);
                }
                return;
            }
        } catch (SimulatorException err) {
        }
        // No region accepted the write.
        switch (errorMode) {
            case MODE_SILENT:
                return;
            case MODE_LOG:
                Simulator.debugFlag.println("Invalid write of location " + Integer.toString(index, 16));
                return;
            case MODE_WRITE:
            case MODE_FAIL:
                throw new SimulatorException("Invalid write of location " + Integer.toString(index, 16));
            default:
                throw new SimulatorException("Unknown memory error reporting mode");
        }
    }

    /**
     * Writes a byte of data to a location in memory.
     *
     * @param index Address of location in memory you want to examine.
     * @param data Data to write to location in memory.
     * @exception SimulatorException Possible ROM overwrite exception thrown.
     */
    public void writeByte(int index, int data) throws SimulatorException {
        writeMemory(index, data, errorMode, 1);
    } // writeByte ()

    /**
     * Writes a byte of data to a location in memory, ignoring any ROM bounds.
     *
     * @param index Address of location in memory you want to examine.
     * @param data Data to write to location in memory.
     */
    public void writePort(int index,
            int data) throws SimulatorException {
        try {
            if (index >= 0xe0000 && index <= 0xfffff) {
                bankMemory[index - 0xe0000] = (short) (data & 0xff);
                return;
            }
            if (index > 0xffff) {
                throw new SimulatorException("Invalid Memory Address");
            }
            writeMemory(index, data, MODE_WRITE, 0);
        } catch (SimulatorException err) {
            switch (errorMode) {
                case MODE_SILENT:
                    return;
                case MODE_LOG:
                    Simulator.debugFlag.println(err.toString());
                    // Ignore error
                    return;
                case MODE_FAIL:
                    throw err;
                default:
                    throw new SimulatorException("Unknown memory error reporting mode");
            }
        }
    }

    /**
     * Writes a word of data to a port address in memory, ignoring any ROM
     * bounds.
     *
     * @param reg Address of location in memory you want to examine.
     * @param data Data to write to location in memory.
     */
    public void writeRegister(int reg, int data)
            throws SimulatorException {
        writePort(reg, data >> 8);
        writePort(reg + 1, data);
    }

    /**
     * Writes a 16-bit word of data to a location in memory.
     *
     * @param index Address of location in memory you want to examine.
     * @param data Data to write to location in memory.
     */
    public void writeWord(int index, int data) throws SimulatorException {
        writeMemory(index, data >> 8, errorMode, 1);
        writeMemory(index + 1, data, errorMode, 2);
    }

    /**
     * Sets the value of register 0x30, which selects the ROM page.
     *
     * @param newMode New register value.
     */
    public void setPpage(int newMode) {
        registers[0x30] = newMode & 0xff;
    } // setPpage ()

    /**
     * Updates bounds information.
     */
    protected void updateBounds() {
        // Calculate all the bounds.
        baseLow = ((registers[0x11] & 0x78) << 8);
        limitLow = (baseLow + 1024);
        // Ram bounds.
        ramBase = ((registers[0x10] & 0xC0) << 8) + ((registers[0x10] & 0x01) != 0 ? 0x3000 : 0);
        ramLimit = ramBase + 4096;
        // ROM location depends on bits 0 and 1 of register 0x13.
        if ((registers[0x13] & 0x01) != 0) {
            if ((registers[0x13] & 0x02) != 0) {
                romBase = 0x8000;
            } else {
                romBase = 0;
            }
            romLimit = 0xFFFF;
        } else {
            // ROM inaccessible.
            romBase = 1;
            romLimit = 0;
        }
    } // updateBounds ()

} // class PortMemory
