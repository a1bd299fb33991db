package emu.core;

/**
 * This class simulates the memory bus of the emulated machine. It maps a
 * 1K block of I/O registers, 2K of internal work RAM and the banked ROM into
 * the 64K address space, as set by registers 16, 17 and 19, and passes
 * register accesses on to the attached devices.
 */

public class MemoryBus implements SignalPort
{
    protected int[] ioRegisters=new int[1024];
    protected int[] workRam=new int[2048];
    protected short[] romBanks=new short[32768];
    protected int errorMode=0;
    protected final int WRITE_MODE=3;
    protected final int READ_MODE=4;
    protected Cartridge cartridge;
    protected Timer sci0;
    protected Simulator machine;
    protected RegisterBlock ports;
    protected Timer2 atd;
    protected final int SILENT_MODE=0;
    protected final int WARN_MODE=1;
    protected final int THROW_MODE=2;

    protected boolean reg17Written=false;         // reg 17 is limited write reg
    protected boolean reg16Written=false;         // reg 16 is limited write reg

    protected boolean reg18Written=false;         // reg 18 is limited write reg
    protected boolean reg19Written=false;         // reg 19 is limited write reg

    protected int mappedStart;
    protected int mappedEnd;
    protected int workRamStart;
    protected int workRamEnd;
    protected int romStart;                       // bottom of physical ROM
    protected int romEnd;                            // top of physical ROM

    public MemoryBus()
    {
        super();

// Set communications registers into memory
        ioRegisters[10]=0x10;
        ioRegisters[11]=0x80;
        ioRegisters[16]=0b00001001;
        ioRegisters[17]=0;
        ioRegisters[18]=0;
        ioRegisters[19]=0b00001101;
        ioRegisters[31]=0xf2;
        ioRegisters[30]=0x40;
        ioRegisters[26]=0x33;
        ioRegisters[27]=0x11;
        ioRegisters[28]=0;
        ioRegisters[29]=0x80;
        updateMappings();

// fill the ROM with filler values, leaving the top 128 bytes zero
        for (int i=0;i<romBanks.length;i++)
        {
            if (i<0x7f80)
                romBanks[i]=(short)((i/0x4000)+62);
            else
                romBanks[i]=0x00;
        }
        reset();
    }

    protected void init()
    {

    }

    public void setElapsedTime(double time)
    {

    }

    public void reset()
    {

    }

    /**
     * Reads a byte from the I/O registers and devices, the internal work RAM
     * or the banked ROM.
     * @param address int
     * @param mode int // desired error reporting mode wanted by the caller; READ_MODE uses the devices' peek methods
     * @param access int memory access type: (0-peek,1-first byte,2-second byte of a word)
     * @return int
     */
    protected int readMemory(int address,int mode,int access) throws SimulatorException
    {

// I/O register block
        if (address>=mappedStart&&address<mappedEnd)
        {
            address-=mappedStart;                    // first address
            if (address<=1023)
            {
                // cartridge registers
                if (address>=0x34&&address<=0x3f||address>=0x240&&address<=0x245||address>=0x40&&address<=0x7f)
                {
                    return mode==READ_MODE?cartridge.peekRegister(address):cartridge.readRegister(address);
                }

                // sci0 registers (0xc8-0xcf)
                else if (address>=0xc8&&address<=0xcf)
                {
                    return mode==READ_MODE?sci0.peekRegister(address):sci0.readRegister(address);
                }

                // Timer 2, atd registers
                else if (address>=0x80&&address<=0x89||address==0x8b
                         ||address==0x8d||address>=0x8f&&address<=0x9f)
                {
                    return mode==READ_MODE?atd.peekRegister(address):atd.readRegister(address);
                }

                // Register Block ports
                else if (address>=0xd8&&address<=0xdb||address==0xdd)
                {
                    return mode==READ_MODE?ports.readControlRegister(address):ports.readRegister(address);
                }

                // registers held in this class
                else if (address>4&&(address<0x250||address>=0x260)&&
                            (address<0x268||address>=0x276))
                {
// reg8: pending interrupts at 0xfff2 and 0xfff4 plus the masked flags
                    if (address==0x08)
                    {
                        int data=(machine.getInterrupts().isPending(0xfff2)?0x02:0)+
                                (machine.getInterrupts().isPending(0xfff4)?0x01:0)+
                                (ioRegisters[0x08]&ioRegisters[0x09]&(~(ioRegisters[0x0a]^0x10)));

                        return data;
                    }

                    switch (address)
                    {
                case 0x09: case 0x0a: case 0x0b: case 0x0c:
                case 0x0d: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x1a: case 0x1b: case 0x1c:
                case 0x1d: case 0x1e: case 0x1f: case 0x30:
                            return ioRegisters[address];
                        default:
                        {
                            switch (mode)
                            {
                            case SILENT_MODE:
                                // do nothing
                                break;
                            case WARN_MODE:
                                // print message out to the console and then return
                                Simulator.debugFlag.println("Read from unsimulated register location "+
                                                            Integer.toString(address+
                                    mappedStart,16));
                                break;
                            case THROW_MODE:
                            case READ_MODE:
                                // throw an exception and abort run by the caller
                                throw new SimulatorException("Read of unsimulated register location "+
                                    Integer.toString(address+mappedStart,16));
                            default:
                                throw new SimulatorException("Unknown memory error reporting mode");
                            }
                        }
                        return ioRegisters[address];
                    }
                }

                // remaining addresses are handled by the register block
                return ports.readRegister(address);
            }
        }


// internal work RAM
        if (address>=workRamStart&&address<workRamEnd)
        {
            return workRam[address-workRamStart];
        }

// ROM area
        else if (address>=romStart&&address<=romEnd)
        {
// ROM mode
            if (access==2&&(address&1)!=1)
                cartridge.addWaitState();
            switch (address>>14)
            {
case 0x1:
                return romBanks[address-0x4000];

case 0x2:
                int bank=(ioRegisters[0x30]&1);
                return romBanks[address-0x8000+(bank<<14)];

default:
                return romBanks[address-0xc000+0x4000];
            }
        }

// invalid operation
        else
        {
            switch (mode)
            {
            case SILENT_MODE:
                // do nothing
                break;
            case WARN_MODE:
                // print message out to the console and then return
                Simulator.debugFlag.println("Invalid read of location "+
                                            Integer.toString(address,16));
                break;
            case THROW_MODE:
            case READ_MODE:
                // throw an exception and abort run by the caller
                throw new SimulatorException("Invalid read of location "+
                    Integer.toString(address,16));
            default:
                throw new SimulatorException("Unknown memory error reporting mode");
            }
        }

        return 0xff;
    }

    public int readPort(int portAddress)
    {
        return ioRegisters[portAddress];
    }

    public Integer readRegister(int address)
    {
        try
        {
            if (address>=0xf8000&&address<=0xfffff)
                return new Integer(romBanks[address-0xf8000]);
            else if (address>0xffff)
                return null;
            else
                return new Integer(readMemory(address,READ_MODE,0));
        }
        catch (SimulatorException ex)
        {
            return null;
        }
    }

    public int readTimer()
    {
        return errorMode;
    }

    public int readByte(int address) throws SimulatorException
    {
        return readMemory(address,errorMode,1);
    }

    public int readWord(int address) throws SimulatorException
    {
        return (readMemory(address,errorMode,1)<<8)+readMemory(address+1,errorMode,2);
    }

    public int getPpage()
    {
        return ioRegisters[0x30];
    }

    public Simulator getPortHandle()
    {
        return machine;
    }

    public void writePort(int address, int value) throws SimulatorException
    {
        try
        {
            if (address>=0xf8000&&address<=0xfffff)
            {
// direct access to the ROM image
                romBanks[address-0xf8000]=(short)(value&0xff);
            }

            else if (address>0xffff)
                throw new SimulatorException("Invalid Memory Address");
            else
            {
                writeMemory(address,value,WRITE_MODE,0);
            }
        } catch (SimulatorException err)
        {
            switch (errorMode)
            {
                // no write, return without error
            case SILENT_MODE:
                return;
            case WARN_MODE:
                Simulator.debugFlag.println(err.toString());
                return;
            case THROW_MODE:
                throw err;
            default:
                throw new SimulatorException("Unknown memory error reporting mode");
            }
        }
    }

    public void writeRegister(int address, int value) throws SimulatorException
    {
        writePort(address,value>>8);
        writePort(address+1,value);
    }

    public void start()
    {
// set communications registers into memory
        ioRegisters[0x0a]=0x10;
        ioRegisters[0x0b]=0x80;
        ioRegisters[0x10]=0b00001001;
        ioRegisters[0x11]=0;
        ioRegisters[0x12]=0;
        ioRegisters[0x13]=0b00001101;
        ioRegisters[0x1f]=0xf2;
        ioRegisters[0x1e]=0x40;
        ioRegisters[0x08]=0;
        ioRegisters[0x09]=0;
        ioRegisters[0x0c]=0x90;
        ioRegisters[0x0d]=0;

// ROM bank select
        ioRegisters[0x30]=0;

// allow the limited write registers to be written again
        reg17Written=false;
        reg16Written=false;
        reg18Written=false;
        reg19Written=false;
        updateMappings();
    }

    protected void writeMemory(int address,int value,int mode,int memAccess) throws
        SimulatorException
    {

        try
        {

// I/O register block
            if (address>=mappedStart&&address<=mappedEnd)
            {
                int offset=address-mappedStart;

                if (offset<=1023)
                {
                    // cartridge registers
                    if (offset>=0x34&&offset<=0x3f||offset>=0x240&&offset<=0x245||offset>=0x40&&offset<=0x7f)
                    {
                        cartridge.writeRegister(offset,value);
                        return;
                    }

                    // sci0 registers (0xc8-0xcf)
                    else if (offset>=0xc8&&offset<=0xcf)
                    {
                        sci0.writeRegister(offset,value);
                        return;
                    }

                    // registers held in this class
                    else if (offset>4&&(offset<0xd8||offset>0xdb)&&offset!=0xdd&&(offset<0x250||
                                                                                      offset>=0x260)&&
                               (offset<0x268||offset>=0x276))
                    {
// Timer 2, atd registers
                        if (offset>=0x80&&offset<=0x89||offset==0x8b
                                 ||offset==0x8d||offset>=0x8f&&offset<=0x9f)
                        {
                            atd.writeRegister(offset,value);
                            return;
                        }

                        // writes to reg11 are ignored
                        else if (offset==0xb)
                            return;

// reg8 interrupt flags, limited by the mask in reg9
                        else if (offset==0x08)
                        {
                            ioRegisters[0x08]=value&ioRegisters[0x09]&~(ioRegisters[0x0a]^0x10);
                            return;
                        }

// reg9 mask for the interrupt flags
                        else if (offset==0x09)
                        {
                            ioRegisters[0x09]=value&0xff;
                            return;
                        }

// reg10
                        else if (offset==0x0a)
                        {
                            ioRegisters[0x0a]=value&0xbc;
                            return;
                        }
// reg12
                        else if (offset==0x0c)
                        {
                            ioRegisters[0x0c]=value&0x93;
                            return;
                        }

// reg13
                        else
                        if (offset==0x0d)
                        {
                            ioRegisters[offset]=value&0x93;
                            return;
                        }

// reg16 work RAM mapping, writable once except in write mode
                        else if (offset==0x10)
                        {
                            if (reg16Written==false||mode==3)
                            {
                                ioRegisters[0x10]=value&0xf9;
                            }
                            reg16Written=true;
                            updateMappings();
                            return;
                        }
// reg17 I/O register block address, writable once except in write mode
                        else if (offset==0x11)
                        {
                            if (reg17Written==false||mode==3)
                                ioRegisters[0x11]=value&0x78;
                            reg17Written=true;
                            updateMappings();
                            return;
                        }

// reg18
                        else if (offset==0x12)
                        {
                            // first write or write mode sets all writable bits
                            if (reg18Written==false||mode==3)
                            {
                                ioRegisters[0x12]=(value&0xf9);
                            }
                            // otherwise only bit 0 can change
                            else
                            ioRegisters[0x12]=ioRegisters[0x12]&0xf8|(value&1);
                            reg18Written=true;
                            updateMappings();
                            return;
                        }

// reg19 ROM mapping, writable once except in write mode
                        else if (offset==0x13)
                        {
                            if (reg19Written==false||mode==3)
                                ioRegisters[0x13]=value&0x0f;
                            reg19Written=true;
                            updateMappings();
                            return;
                        }

// reg30
                        else if (offset==0x1e)
                        {
                            ioRegisters[0x1e]=value&0xc0;
                            return;
                        }

// reg31
                        else if (offset==0x1f)
                        {
                            ioRegisters[0x1f]=value&0xfe;
                            return;
                        }

// reg48 ROM bank select
                        else if (offset==0x30)
                        {
                            ioRegisters[0x30]=value&0x3f;
                            return;
                        }

                        else
                        {
                            switch (mode)
                            {
                            case SILENT_MODE:
                            case WRITE_MODE:
                                // do nothing
                                break;
                            case WARN_MODE:
                                // print message out to the console and then return
                                Simulator.debugFlag.println("Write to port address "+
                                                            Integer.toString(address,16)+" of "+Integer.toString(value&0xff,16));
                                break;
                            case THROW_MODE:
                                // throw an exception and abort run by the caller
                                throw new SimulatorException("Invalid write to port "+
                                    Integer.toString(address,16));
                            default:
                                throw new SimulatorException("Unknown memory error reporting mode");
                            }
                        }
                        ioRegisters[offset]=value&0xff;
                        return;
                    }

                    // remaining addresses are handled by the register block
                    ports.writeRegister(offset,value);
                    return;
                }
            }

// internal work RAM
            if (address>=workRamStart&&address<workRamEnd)
            {
                workRam[address-workRamStart]=value&0xff;
                return;
            }

// ROM area
            else if (address>=romStart&&address<=romEnd&&mode==WRITE_MODE)
            {
// ROM mode
                switch (address>>14)
                {
case 0x1:
                    romBanks[address-0x4000]=(short)(value&0xff);
                    return;
case 0x2:
                    int bank=(ioRegisters[0x30]&1);
                    int addr=address-0x8000+(bank<<14);
                    romBanks[addr]=(short)(value&0xff);
                    return;
default:
                    romBanks[address-0xc000+0x4000]=(short)(value&0xff);
                    return;
                }
            }
// invalid operation
        } catch (SimulatorException ignore)
        {
        };

        switch (mode)
        {
        case SILENT_MODE:
            // do nothing
            break;
        case WARN_MODE:
            // print message out to the console and then return
            Simulator.debugFlag.println("Invalid write of location "+
                                        Integer.toString(address,16));
            break;
        case THROW_MODE:
        case WRITE_MODE:
            // throw an exception and abort run by the caller
            throw new SimulatorException("Invalid write of location "+
                                         Integer.toString(address,16));
        default:
            throw new SimulatorException("Unknown memory error reporting mode");
        }
    }

    public void setErrorMode(int mode)
    {
        errorMode=mode;
    }

    protected void updateMappings()
    {
        mappedStart=(ioRegisters[0x11]&0x78)<<8;
        mappedEnd=mappedStart+1024;

        workRamStart=((ioRegisters[0x10]&0xc0)<<8)+((ioRegisters[0x10]&1)!=0?0x3800:0);
        workRamEnd=workRamStart+2048;

        if ((ioRegisters[0x13]&1)!=0)
        {
            if ((ioRegisters[0x13]&2)!=0)
                romStart=0x8000;
                else
                romStart=0x4000;
            romEnd=0xffff;
        }
        else
        {
            romStart=1;                                      // top below bottom
            romEnd=0;
        }
    }

    public void writeByte(int address, int value) throws SimulatorException
    {
        writeMemory(address,value,errorMode,1);
    }

    public void writeWord(int address, int value) throws SimulatorException
    {
        writeMemory(address,value>>8,errorMode,1);
        writeMemory(address+1,value,errorMode,2);
    }

    public void setPpage(int mode)
    {
        ioRegisters[0x30]=mode&0xff;
    }

    public void attach(Simulator machine)
    {
        this.machine=machine;
        this.cartridge=this.machine.getSerial();
        sci0=this.machine.getClock();
        ports=this.machine.getRegisters();
        atd=this.machine.getTimer();
    }
}
