/*
 * Simulates a microcontroller memory map: a 1 KB register window, 12 KB RAM, 4 KB EEPROM and 256
 * KB of paged memory, whose bases updateMapping derives from registers 0x10-0x13. readMapped and
 * writeMapped decode a 16-bit address in a fixed order: register window, then RAM, EEPROM and the
 * banked range, forwarding some register ranges to the attached peripherals. Bus writes to EEPROM
 * only latch an address and word; a command set in 0x116 and launched through 0x115 sets
 * cycleDeadline, and setElapsedTime applies it once simulated time passes that point. attach must
 * run before any access that reaches a peripheral or refreshStatus, since those fields are null
 * until then.
 */
package emu.core;

public class SimMemory implements SignalPort
  {
	
	// Chipset register file
	protected int[] registers;
	
	/**
	 * Sizes match updateMapping: 12288 bytes of RAM, 4096 of EEPROM, and 16 pages of 16384 banked
	 * bytes.
	 */
	protected int[] ram;
	protected int[] eeprom;
	protected short[] bankedMemory;
	
	/**
	 * Passed as purpose by readByte, readWord, writeByte and writeWord, and checked by writePort;
	 * the values 0-2 are the MODE_ constants declared further down.
	 */
	protected int errorMode = 0;
	/**
	 * Two purposes beyond the reporting modes: 3 marks direct loads from writePort, 4 marks
	 * inspection reads from readRegister.
	 */
	protected final int MODE_WRITE_ONLY = 3;
	protected final int MODE_READ = 4;
	
	/**
	 * Set by attach; reads and writes in their register ranges are forwarded to them.
	 */
	protected Cartridge mainChip;
	protected Timer sci0;
	protected Timer sci1;
	
	/**
	 * Simulated time at which a launched EEPROM command completes; 0 means none is pending.
	 */
	protected double cycleDeadline = 0;
	
	// EEPROM address and data latched by indirect writes
	protected int eepromAddress = 0x0D00;
	/**
	 * Even-address writes fill the high byte and odd-address writes the low byte.
	 */
	protected int latch = 0;
	
	protected Simulator board;
	
	protected RegisterBlock ports;
	
	protected Timer2 atd;

    /**
     * Allocates the arrays, loads default registers, derives the windows, then erases EEPROM to
     * 0xFF and tags each banked byte with its page number 0x30-0x3F, apart from the last 128
     * bytes, which are zero.
     */
    public SimMemory()
      {
       super();
       registers = new int[1024];
       ram = new int[12288];
       eeprom = new int[4096];
       bankedMemory = new short[262144];
       
        // Default register values
        registers[0xa] = 0x10;
        registers[0xb] = 0x80;
        
        registers[0x10] = 9;
        registers[0x11] = 0x0;
                
        registers[0x12] = 0x01;
        registers[0x13] = 0xd;
                
        registers[0x1f] = 242;
        registers[0x1e] = 64;
        
        this.registers[0x1a] = 0;
        this.registers[0x1b] = 0x11;
        this.registers[0x1c] = 0x25;
        this.registers[0x1d] = 0x81;
   		
   		this.registers[0x110] = 0;
        this.registers[0x113] = 0;
        this.registers[0x114] = 255;
        this.registers[0x115] = 0xc0;
        this.registers[0x116] = 0;
        
        // With these defaults: window 0x0000-0x03FF, RAM 0x1000-0x3FFF, EEPROM 0x0000-0x0FFF and
        // banked 0x4000-0xFFFF; the window is checked first, so it shadows the low EEPROM bytes.
        updateMapping();
		
		// An erased EEPROM holds 0xFF, which the erase-verify command tests for.
		for (int i=0;i<eeprom.length;i++)
		  eeprom[i] = 0xff;
		  
		for (int i=0;i<bankedMemory.length;i++) {
	      if (i<bankedMemory.length - 128)
	        bankedMemory[i] = (short)((i/16384)+0x30);
	      else
	        bankedMemory[i] = 0x00;
        }
        reset();
       } 
   
    /**
     * Sets the pending state for 0xFFBA to whether bits 6-7 are set in both 0x113 and 0x115, e.g.
     * 0x113 = 0x80 with 0x115 = 0xC0 makes it pending.
     */
    protected void refreshStatus() 
      {
	      mainChip.getMachine().getInterrupts().setPending(0xffba,
	                 ((registers[0x113] & registers[0x115] & 0xc0) != 0));
        }
        
    /**
     * Calls with no deadline, or with time not past it, do nothing; otherwise the deadline is
     * cleared, both completion bits are set, the interrupt is refreshed, and the command code in
     * 0x116 is applied.
     */
    public void setElapsedTime(double time) {
    	if (cycleDeadline != 0 && time > cycleDeadline) {
    		cycleDeadline = 0;
    		
    		// Transfer finished
    		registers[0x115] |= 0xc0;
    		
    		refreshStatus();
    		
    		switch (this.registers[0x116]) {
    			// Erase verify sets bit 2 of 0x115, then clears it at the first byte that is not
    			// 0xFF.
    			case 0x05:
				{
				    registers[0x115] |= 0x04;
                	
                	for (int i=0;i<0x1000;i++) {
				      if (eeprom[i] != 0xff) {
				        registers[0x115] &= 0xfb;
				        break;
				      }
			        }
		  	}
		        break;
		        
			// Program ANDs the latch into the stored word, so bits can only be cleared, e.g.
			// stored 0xFFFF with latch 0x12F0 gives 0x12F0.
			case 0x20:
			  writeEepromWord(eepromAddress,
			                ((eeprom[eepromAddress]<<8)+
			                 eeprom[eepromAddress+1])&latch);
			    break;
			// Erases the aligned 4-byte group, e.g. address 0x0106 clears 0x0104-0x0107.
			case 0x40:
			  writeEepromWord(eepromAddress & 0xFFFC,0xFFFF);
			  writeEepromWord((eepromAddress & 0xFFFC)+2,0xFFFF);
			  break;
		 
		      // Mass erase writes 0xFFFF at even offsets through writeEepromWord, so protection
		      // still applies to each word.
		      case 0x41:
		        for (int i=0;i<0xFFF;i+=2)
		          writeEepromWord(i,0xFFFF);
		        break;
		      // Erases the aligned group and then programs the latched word into it.
		      case 0x60:
		        writeEepromWord(eepromAddress & 0xFFFC,0xFFFF);
		        writeEepromWord((eepromAddress & 0xFFFC)+2,0xFFFF);
				writeEepromWord(eepromAddress,
						      ((eeprom[eepromAddress]<<8)+eeprom[eepromAddress+1])&latch);
				    break;
				}
			}
		}
		
		public void reset() {
		}
    
    /**
     * Returns one byte at a 16-bit address. purpose sets the handling of unsimulated or unmapped
     * addresses, and MODE_READ picks the peek variant of peripheral registers. wordOrByte 2 marks
     * the second byte of a word; on an even address in EEPROM or banked memory it adds a wait
     * state, e.g. readWord(0x4001) reads its second byte at 0x4002.
     */
    protected int readMapped(int addr,int purpose,int wordOrByte)
      throws SimulatorException
      {
   	    if ((addr >= windowStart) && 
   	        (addr < windowEnd)) {
   	    	int addr2 = addr - windowStart;
   	    	
   	    	if (addr2 <= 0x3ff) {
   	    		// Register ranges handled by mainChip.
   	    		if ((addr2 >= 0x34 && addr2 <= 0x3f)
   	    		  || (addr2 >= 0x240 && addr2 <= 0x245)
   	    		  || (addr2 >= 0x40 && addr2 <= 0x7f)) {
   	    			if (purpose == MODE_READ)
   	    			  return mainChip.peekRegister(addr2);
   	    			else
   	    			  return mainChip.readRegister(addr2);
   	    		} else {
   	    			// 0xC8-0xCF belong to sci0 and 0xD0-0xD7 to sci1.
   	    			if (addr2 >= 0xc8 && addr2 <= 0xcf) {
   	    				if (purpose == MODE_READ)
   	    				  return sci0.peekRegister(addr2);
   	    				else
   	    				  return sci0.readRegister(addr2);
   	    			} else if (addr2 >= 0xd0 && addr2 <= 0xd7) {
   	    				if (purpose == MODE_READ)
   	    				  return sci1.peekRegister(addr2);
   	    				else
   	    				  return sci1.readRegister(addr2);
   	    			} else if ((addr2 >= 0x80 && addr2 <= 0x89)
   	    			  || (addr2 == 0x8b)
   	    			  || (addr2 == 0x8d)
   	    			  || (addr2 >= 0x8f && addr2 <= 0x9f)) {
   	    			    if (purpose == MODE_READ)
   	    			      return atd.peekRegister(addr2);
   	    			    else
   	    			      return atd.readRegister(addr2);
   	    			} else if ((addr2 >= 0xd8 && addr2 <= 0xdb)
   	    			  || (addr2 == 0xdd)) {
   	    				// MODE_READ uses readControlRegister, other reads use readRegister.
   	    				if (purpose == MODE_READ)
   	    				  return ports.readControlRegister(addr2);
   	    				else
   	    				  return ports.readRegister(addr2);
   	    			} else {
   	    				
   	    				// True for 0x00-0x04, 0x32, 0x33, 0x248-0x24E and 0x250-0x26F, which go to
   	    				// ports.
   	    				if (!((addr2 > 0x04)
   	    					&& (addr2 != 0x32)
   	    					&& (addr2 != 0x33)
   	    					&& (addr2 < 0x248 || addr2 >= 0x24f)
   	    					&& (addr2 < 0x250 || addr2 >= 0x270))) {
   	    					return ports.readRegister(addr2);
                            
   	    				} else {
   	    					// Bit 1 shows 0xFFF2 pending and bit 0 shows 0xFFF4 pending, plus
   	    					// register 8 masked by register 9 and by ~(0xA XOR 0x10); with the
   	    					// default 0xA = 0x10 that last mask keeps every bit.
   	    					if (addr2 == 8)
	                          return ((board.getInterrupts().isPending(0xfff2)?0x02:0)
	                                  +(board.getInterrupts().isPending(0xfff4)?1:0)
	                                  +(registers[8] & registers[9] &
	                                    ~(registers[0xa] ^ 0x10)));
                            else
   	    					switch (addr2) {
		   	    				// Registers simulated here are read straight from the array.
		   	    				case 9:
		   	    				case 10:
		   	    				case 11:
		   	    				case 12:
		   	    				case 13:
		   	    				
		   	    				case 0x10:
		   	    				case 0x11:
		   	    				
		   	    				case 0x12:
		   	    				case 0x13:
		   	    				
		   	    				case 0x1a:
                                case 0x1b:
                                case 0x1c:
                                case 0x1d:
                                
                                case 0x1f:
                                case 0x1e:
                                case 0x30:
                                case 0x110:
                                case 0x113:
                                case 0x114:
                                case 0x115:
                                case 0x116:
		   	    				  return registers[addr2];
		   	    				// Other window offsets are unsimulated: MODE_IGNORE returns the
		   	    				// array value, MODE_WARN logs and returns it, MODE_READ and
		   	    				// MODE_THROW throw.
		   	    				default:
		   	    					switch (purpose) {
		   	    					case MODE_IGNORE: break;
		   	    					case MODE_WARN:
		   	    					   Simulator.debugFlag.println("Read from unsimulated register location "+
		                                                         Integer.toString(addr,16));
		   	    					   break;
		   	    					case MODE_READ:
		   	    					case MODE_THROW:
		   	    					  throw new SimulatorException("Read of unsimulated register location "+
		                                                            Integer.toString(addr,16));
		   	    					default:
		   	    					  throw new SimulatorException("Unknown memory error reporting mode");
		   	    					}
		   	    					return registers[addr2];
		 	    				}
		   	    			}
   	    			}
   	    	    }
   	    	}
   	    }
   	    
	    if (addr >= ramStart &&
	      addr < ramEnd)
	      return ram[addr - ramStart];
	    
	    if (addr >= eepromStart &&
	      addr < eepromEnd) {
	      if (wordOrByte == 2 && (addr & 1) != 1)
	        mainChip.addWaitState();
	      
	      return eeprom[addr-eepromStart];
	    }
	    
	    // Bits 14-15 choose the page: 0x4000-0x7FFF is fixed page 14 (0x38000), 0x8000-0xBFFF is
	    // the page in register 0x30 when that is 0x30-0x3F, and 0xC000-0xFFFF is fixed page 15
	    // (0x3C000); e.g. 0x30 = 0x32 maps 0x8010 to index 0x8010.
	    if (addr >= bankStart &&
	      addr <= bankEnd) {
	      if (wordOrByte == 2 && (addr & 1) != 1)
	        mainChip.addWaitState();
	      
	      switch (addr >> 14) {
	        case 1:
	          return bankedMemory[addr - 0x4000 + 0x38000];
	        case 2:
	          int val = registers[0x30] & 0x3f;
	          if (val >= 0x30)
	            return bankedMemory[addr - 0x8000 + ((val-0x30) << 14)];
	          // unmapped bank falls through to the error report
	          break;
	        default:
	          return bankedMemory[addr - 0xC000 + 0x3C000];
	      }
	    }
	    
	    // Reached outside every region or on an unmapped bank page; MODE_IGNORE and MODE_WARN fall
	    // through to 0xFF.
	    switch (purpose) {
	      case MODE_IGNORE: break;
	      case MODE_WARN:
	        Simulator.debugFlag.println("Invalid read of location "+
	                                    Integer.toString(addr,16));
	        break;
	      case MODE_READ:
	      case MODE_THROW:
	        throw new SimulatorException("Invalid read of location "+
	                                     Integer.toString(addr,16));
	      default:
	        throw new SimulatorException("Unknown memory error reporting mode");
	    }
	        
	    return 0xff;
	  }
    
	    /**
	     * Raw array lookup with no window decoding; addr must be 0-1023.
	     */
	    public int readPort(int addr)
	    {
	    	return registers[addr];
	    }
	    
	    /**
	     * Inspection read: 0xC0000-0xFFFFF index banked memory linearly, the range SRecordParser
	     * produces for paged records, e.g. 0xC4000 is page 1. Other addresses above 0xFFFF give
	     * null, and the rest decode in MODE_READ, where a SimulatorException also yields null.
	     */
	    public Integer readRegister(int Address) {
	    	try {
	      	  if (Address >= 0xC0000 && Address <= 0xFFFFF)
	            return new Integer(bankedMemory[Address - 0xC0000]); 
	        
	          if (Address > 0xFFFF)
	            return null;
	  
	          return new Integer(readMapped(Address,MODE_READ,0));  
	    	} catch (SimulatorException e) {
	    	} 
	    return null;
	   }
    
    public int readTimer()
      { return(errorMode); }
    
    public int readByte(int Address)
      throws SimulatorException
      { return(readMapped(Address,errorMode,1)); }
    
    /**
     * Big-endian: bytes 0x12 at Address and 0x34 at Address+1 give 0x1234.
     */
    public int readWord(int Address)
      throws SimulatorException
      { return((readMapped(Address,errorMode,1)<<8)+
               readMapped(Address+1,errorMode,2)); }
               
    public int getPpage()
      { return(registers[0x30]); }
    
    public Simulator getPortHandle()
      { return board; }

    /**
     * Load path: 0xC0000-0xFFFFF store straight into banked memory, higher addresses fail, and the
     * rest use MODE_WRITE_ONLY, which writes EEPROM and banked memory directly and overrides the
     * write-once registers. Failures are then handled by errorMode, and MODE_IGNORE or MODE_WARN
     * drop them.
     */
    public void writePort(int addr,int value)
      throws SimulatorException
      {
      	try {
	      if (addr >= 0xC0000 && addr <= 0xFFFFF)
            bankedMemory[addr - 0xC0000] = (short)(value & 0xff);
          else if (addr > 0xFFFF)
            throw new SimulatorException("Invalid Memory Address");
          else
            writeMapped(addr,value,MODE_WRITE_ONLY,0);
      	} catch (SimulatorException e) {
	      	switch(errorMode) {
	      		case MODE_IGNORE: break;
	      	    case MODE_WARN: Simulator.debugFlag.println(e.toString());
	      	                    break;
      	        case MODE_THROW: throw e;
      	        default:
      	          throw new SimulatorException("Unknown memory error reporting mode");
      	    }
      	}
      }
    
    /**
     * High byte to Address, low byte to Address+1; each store keeps only its low 8 bits.
     */
    public void writeRegister(int Address,int Data)
      throws SimulatorException
      { 
      	writePort(Address,(Data >> 8));
      	writePort(Address + 1,Data);
      }
    
	/**
	 * Restores register defaults, loads 0x114 from EEPROM byte 0xFFD, rearms the write-once flags
	 * and rebuilds the windows.
	 */
	public void start() 
      {
       	registers[0xa] = 0x10;
      	
       	registers[0xb] = 0x80;
       	
       	registers[0x10] = 9;
       	registers[0x11] = 0x0;
       	registers[0x12] = 0x01;
       	registers[0x13] = 0xd;
        
       	registers[0x1f] = 0xf2;
		registers[0x1e] = 0x40;
       				
        registers[8] = 0;
        registers[9] = 0;
        registers[12] = 0x90;
        registers[0x0d] = 0;
        
		registers[0x30] = 0;
		
		registers[0x110] = 0;
		registers[0x113] = 0;
		registers[0x114] = eeprom[0xffd];
		registers[0x115] = 0xc0;
        registers[0x116] = 0;
       
        // Clearing these lets the next bus write to 0x10-0x13 take full effect again.
        flag17Set = false;
        flag16Set = false;
        flag18Set = false;
        flag19Set = false;
        
        updateMapping();
      }
    
    /**
     * Bounds set by updateMapping; a disabled region gets start 1 and end 0, so no address falls
     * inside it.
     */
    protected int windowStart;
    protected int windowEnd;
    
    protected int eepromStart;
    protected int eepromEnd;
    
    protected int ramStart;
    protected int ramEnd;
    
    protected int bankStart;
    protected int bankEnd;
    
    protected final int MODE_IGNORE = 0;
    protected final int MODE_WARN = 1;
    protected final int MODE_THROW = 2;
    
    /**
     * Set by the first bus write to 0x10, 0x11, 0x12 and 0x13 respectively; after that only
     * MODE_WRITE_ONLY fully changes those registers.
     */
    protected boolean flag17Set = false;
    protected boolean flag16Set = false;
    protected boolean flag18Set = false;
    protected boolean flag19Set = false;
    
    /**
     * Stores one byte, decoding in the same order as readMapped. Registers mask their unused bits,
     * and several of them trigger updateMapping or refreshStatus. EEPROM takes the byte directly
     * only in MODE_WRITE_ONLY and otherwise latches it; banked memory accepts only
     * MODE_WRITE_ONLY. Writes that nothing accepts reach the error switch at the end.
     */
    protected void writeMapped(int addr,int data,int purpose,int wordOrByte)
      throws SimulatorException
      {
       try {	
       if ((addr >= windowStart) && 
   	        (addr <= windowEnd)) {	
   	    	int addr2 = addr - windowStart;
   	    	if (addr2 <= 0x3ff) {
   	    		if ((addr2 >= 0x34 && addr2 <= 0x3f)
   	    		  || (addr2 >= 0x240 && addr2 <= 0x245)
   	    		  || (addr2 >= 0x40 && addr2 <= 0x7f)) {
   	    			  mainChip.writeRegister(addr2,data);
   	    			  return;
   	    	    } else if (addr2 >= 0xc8 && addr2 <= 0xcf) {
   	    	    	sci0.writeRegister(addr2,data);
   	    	    	return;
   	    		} else if (addr2 >= 0xd0 && addr2 <= 0xd7) {
   	    	    	sci1.writeRegister(addr2,data);
	    	     	return;
   	    		} else if (!((addr2 > 0x04)
   	    		  && (addr2 != 0x32)
   	    		  && (addr2 != 0x33)
   	    		  && (addr2 < 0xd8 || addr2 > 0xdb)
   	    		  && (addr2 != 0xdd)
                  && (addr2 < 0x248 || addr2 >= 0x24f) 
                  && (addr2 < 0x250 || addr2 >= 0x270))) {
   	    		  	// The same port set as in readMapped, plus 0xD8-0xDB and 0xDD, which
   	    		  	// readMapped sends to ports through its own branch.
   	    		  	ports.writeRegister(addr2,data);
   	    		  	return;
   	    		} else if ((addr2 >= 0x80 && addr2 <= 0x89)
   	    		  || (addr2 == 0x8b)
   	    		  || (addr2 == 0x8d)
   	    		  || (addr2 >= 0x8f && addr2 <= 0x9f)) {
   	    			  
   	    			  atd.writeRegister(addr2,data);
   	    			  return;
   	    		} else if (addr2 == 0xb) {
   	    			// Writes to 0xB are dropped, so it keeps 0x80.
   	    			return;
   	    		} else if (addr2 == 8) {
   	    			// Keeps only bits enabled by register 9 and by the 0xA mask, e.g. data 0xFF
   	    			// with 9 = 0x03 and 0xA = 0x10 stores 0x03.
   	    			registers[8] = data & registers[9] &
   	    			  ~(registers[0xa] ^ 0x10);
   	    			return;
   	    		} else if (addr2 == 9) {
   	    			registers[9] = (data & 0xff);
   	    			return;
   	    		} else if (addr2 == 0xa) {
   	    		 	registers[addr2] = (data & 0xbc);
   	    		 	return;
   	    	    } else if (addr2 == 0xc) {
   	    	    	registers[addr2] = (data & 0x93);
   	    	    	return;
   	    	    } else if (addr2 == 0xd) {
   	    	    	registers[addr2] = (data & 0x93);
   	    	    	return;
   	    		} else if (addr2 == 0x10) {
   	    			// Bits 1-2 are cleared. Later bus writes are ignored, but the flag is still
   	    			// set and the mapping is recomputed.
   	    			if (flag16Set == false || purpose == MODE_WRITE_ONLY)
   	    			  registers[0x10] = (data & 0xf9);
   	    			flag16Set = true;
   	    			updateMapping();
   	    			return;
   	    		} else if (addr2 == 0x11) {
   	    			if (flag17Set == false || purpose == MODE_WRITE_ONLY)
   	    			  registers[0x11] = (data & 0x78);
   	    			flag17Set = true;
   	    			updateMapping();
   	    			return;
   	    	    } else if (addr2 == 0x12) {
   	    	   	    // After the first bus write only bit 0 changes, e.g. writing 0x00 then
   	    	   	    // disables the EEPROM window.
   	    	   	    if (flag18Set == false || purpose == MODE_WRITE_ONLY)
   	    	   	      registers[0x12] = (data & 0xf9);
   	    	   	    else
   	    	   	      registers[0x12] = (registers[0x12] & 0xf8) | (data & 0x01);
   	    	   	    flag18Set = true;
   	    	   	    updateMapping();
   	    	   	    return;
   	    	    } else if (addr2 == 0x13) {
   	    	   	    if (flag19Set == false || purpose == MODE_WRITE_ONLY)
   	    	   	      registers[0x13] = (data & 0x0f);
   	    	   	    flag19Set = true;
   	    	   	    updateMapping();
   	    	   	    return;
    			} else if (addr2 == 0x1e) {
    				registers[0x1e] = (data & 0xc0);
    				return;
    			} else if (addr2 == 0x1f) {
    			    registers[0x1f] = (data & 0xfe);
    				return;
    			} else if (addr2 == 0x30) {
    				registers[0x30] = (data & 0x3f);	
    				return;
    			} else if (addr2 == 0x110) {
    				// A stored value always has bit 7 set, so after one bus write the divider is
    				// fixed; bit 7 also gates command launch through 0x115.
    				if ((registers[0x110] & 0x80) != 0 && purpose != MODE_WRITE_ONLY)
    				  return;
    				else
    				  registers[0x110] = (data & 0x7f) | 0x80;
    				  return;
    			} else if (addr2 == 0x113) {
    				// Only the bits 6-7 enables are kept, and the interrupt state follows at once.
    				registers[0x113] = (data & 0xc0);
    				refreshStatus();
    				return;
    			} else if (addr2 == 0x114) {
    			
    				// With bit 3 set, writes can only clear bits 3 and 7, e.g. 0x8F with data 0x00
    				// becomes 0x07; otherwise bits 0-2 take the data, bit 7 can only be cleared,
    				// and bits 4-6 stay.
    				if ((registers[0x114] & 0x08) != 0) {
    			    	registers[0x114] &= ((data & 0xFF) | 0x77);
    			    } else {
    			    	registers[0x114] &= ((data & 0xFF) | 0x70);
    			    	registers[0x114] |= (data & 0x07);
    			    }  
    				return;
    			} else if (addr2 == 0x116) {
    				// Keeps bits 0, 2, 5 and 6; any code other than the five listed is still
    				// stored but also sets error bit 4 of 0x115.
    				int fixData = data & 0x65;
    				registers[0x116] = fixData;
    				
    				if (fixData == 0x05 ||
    				  fixData == 0x20 ||
    				  fixData == 0x40 ||
    				  fixData == 0x41 ||
    				  fixData == 0x60)
    				  ; // its ok
    				else {
    					registers[0x115] |= 0x10;
    			    } // unsupported mode: set error bit
    				return;
    			} else if (addr2 == 0x115) {
    				
    				// Ignored until 0x110 has been written.
    				if ((registers[0x110] & 0x80) == 0)
    				  return;
    				// While error bits 4-5 are set, writing 1 clears them and nothing starts, e.g.
    				// 0xD0 with data 0x10 gives 0xC0.
    				if ((registers[0x115] & 0x30) != 0) {
    					registers[0x115] &= (0xcf | ~data);
    				} else {
    			    	if ((data & 0x80) == 0)
    	                  return;
    	            
    	                // Mass erase needs bits 7 and 3 of 0x114 both set, or it raises error bit
    	                // 5 and schedules nothing.
    	                if (registers[0x116] == 0x41) {
    	                  if ((registers[0x114] & 0x88) != 0x88) {
    	                	registers[0x115] |= 0x20;
    	                    return;
    	                  }
    	                }
    	            
    	                // Clearing bits 7, 6 and 2 marks the command busy and withdraws the
    	                // interrupt until setElapsedTime sets them again.
    	                registers[0x115] &= ~(0xc4);
    	            
    	                refreshStatus();
                        
                        // timerPeriod is the clock period times (bits 0-5 + 1) times 8 when bit 6
                        // is set, else times 1; e.g. 0x110 = 0xC9 gives 10 × 8 = 80 clock periods.
                        double prescale = registers[0x110] & 0x40;
                        prescale = (prescale != 0)?8:1;
                    
                        double divider = registers[0x110] & 0x3F;
                        divider += 1;
                    
                        double timerPeriod = (getPortHandle().getSerial().getClockPeriod()*
                                              divider*prescale);
                    
                        double ticksPerCycle = getPortHandle().getSerial().getCyclePeriod();
                    
                        // Schedule the end of the transfer for the selected mode
                        switch (registers[0x116]) {
                          // Deadlines run from mainChip's current time: verify 2058 cycles,
                          // program 9 periods plus 25 cycles, sector erase 4000 periods, mass
                          // erase 20000, erase and program 4009 periods plus 25 cycles.
                          case 0x05 :
                            cycleDeadline = mainChip.getTime() + (ticksPerCycle*2058);
                            break;
                          case 0x20: 
                            cycleDeadline = mainChip.getTime() + (timerPeriod*9) + (ticksPerCycle*25);
                            break;
                          case 0x40: 
                            cycleDeadline = mainChip.getTime() + (timerPeriod*4000);
                            break;
                          case 0x41: 
                            cycleDeadline = mainChip.getTime() + (timerPeriod*20000);
                            break;
                          case 0x60: 
                            cycleDeadline = mainChip.getTime() + (timerPeriod*4009) + (ticksPerCycle*25);
                            break;
                          // Any other code completes at once with bits 7, 6 and 4 set.
                          default:
                            registers[0x115] |= 0xd0; // Set completed + error
                            refreshStatus();
                        }
                    }
                    return;
                } else {
            	// Remaining window offsets: MODE_IGNORE and MODE_WRITE_ONLY store silently,
            	// MODE_WARN logs and then stores, MODE_THROW throws before storing.
            	switch (purpose) {
            	  case MODE_IGNORE :
            	  case MODE_WRITE_ONLY :
            	    break;
            	  case MODE_WARN :
            	    Simulator.debugFlag.println("Write to port address "+
                                          Integer.toString(addr,16)+" of "+
                                          Integer.toString(data & 0xff,16));
                    break;
                  case MODE_THROW : 
                    throw new SimulatorException("Invalid write to port "+Integer.toString(addr,16));
                  default:
                    throw new SimulatorException("Unknown memory error reporting mode");
                }
                registers[addr2] = (data & 0xff);
                return;    	
                }
   	    	}
	    }
	    
	    if (addr >= ramStart && addr < ramEnd) {
	 	  ram[addr - ramStart] = (data & 0xff);
	 	  return;
	    }
	    
	    // A bus write records the even-aligned offset and fills one half of latch, so with EEPROM
	    // at 0x0000, writeWord(0x0100, 0x1234) leaves latch 0x1234 ready for a program command.
	    if (addr >= eepromStart && addr < eepromEnd) {
	      if (purpose == MODE_WRITE_ONLY)
	        eeprom[addr - eepromStart] = data & 0xff;
	      else {
	        eepromAddress = ((addr & 0xFFFE) - eepromStart);
	        if ((addr & 1) != 0)
	          latch = ((latch & 0xFF00) | (data & 0xFF));
	        else
	          latch = ((latch & 0xFF) | ((data & 0xFF) << 8));
	      }
	      return;
	    }
	    
	    // Banked memory is only writable directly
	    if (addr >= bankStart && addr <= bankEnd && purpose == MODE_WRITE_ONLY) {
	      switch (addr >> 14) {
	        case 1:
	          bankedMemory[addr - 0x4000 + 0x38000]
	            = (short)(data & 0xff);
	          return;
	        case 2:
	          int val = registers[0x30] & 0x3f;
	          // With register 0x30 below 0x30 the page is unmapped; the write is dropped and no
	          // error is reported.
	          if (val >= 0x30) {
	            bankedMemory[addr - 0x8000 + ((val-0x30) << 14)] 
	              = (short)(data & 0xff);
	          } 
	          return;
	        default:
	          bankedMemory[addr - 0xC000 + 0x3C000]
	            = (short)(data & 0xff);
	          break;
	      }
	      return;
	    }
	} catch (SimulatorException e) {}
	
          // Reached when nothing accepted the write; MODE_WRITE_ONLY throws here, so writePort
          // reports it through errorMode.
          switch (purpose) {
          	case MODE_IGNORE: break;
          	case MODE_WARN :
           	  Simulator.debugFlag.println("Invalid write of location "+
                                        Integer.toString(addr,16));
              break;
          	case MODE_THROW :
          	case MODE_WRITE_ONLY :
          	  throw new SimulatorException("Invalid write of location "+
                                            Integer.toString(addr,16));
            default:
              throw new SimulatorException("Unknown memory error reporting mode");
            }
	}
	
	public void setErrorMode(int MODE)
      { errorMode = MODE; }
   
    /**
     * The window base is 0x11 bits 3-6 moved to address bits 11-14, e.g. 0x11 = 0x08 gives
     * 0x0800-0x0BFF. The RAM base is 0x10 bits 6-7, plus 0x1000 when bit 0 is set. EEPROM is based
     * on 0x12 bits 4-7 when its bit 0 is set. With 0x13 bit 0 set, banking covers 0x4000, or
     * 0x8000 with bit 1, up to 0xFFFF.
     */
    protected void updateMapping() {
   	    windowStart = ((registers[0x11] & 0x78) << 8);
        windowEnd = (windowStart+1024);
	    ramStart = ((registers[0x10] & 0xC0) << 8)+((registers[0x10] & 1) != 0?0x1000:0);
	    ramEnd = ramStart+12288;
	    
	    if ((registers[0x12] & 1) != 0) {
	      eepromStart = ((registers[0x12] & 0xF0) << 8);
	      eepromEnd = eepromStart+4096;
	    } else {
	      eepromStart = 1;
	      eepromEnd = 0;
	    }
	    
	    if ((registers[0x13] & 1) != 0) {
	      if ((registers[0x13] & 2) != 0)
	        bankStart = 0x8000;
	      else
	        bankStart = 0x4000;
	      bankEnd = 0xffff;	
	    } else {
	      bankStart = 1;
	      bankEnd = 0;
	    }
    }
    
    public void writeByte(int Address,int Data)
      throws SimulatorException
      { writeMapped(Address,Data,errorMode,1); }
    
    public void writeWord(int Address,int Data)
      throws SimulatorException
      {
      	// High byte to Address, low byte to Address+1.
      	writeMapped(Address,(Data >> 8),errorMode,1);
      	writeMapped(Address + 1,Data,errorMode,2);
      }
    
    /**
     * Keeps 8 bits where bus writes to 0x30 keep 6; banked access masks with 0x3F either way.
     */
    public void setPpage(int i) {
    	registers[0x30] = (i & 0xff);
    }
    
    /**
     * The serial object becomes mainChip, which also supplies the time and interrupts used above.
     */
    public void attach(Simulator Board) {
    	board = Board;
    	mainChip = board.getSerial();
    	sci0 = board.getClock();
    	sci1 = board.getSecondaryClock();
    	ports = board.getRegisters();
    	atd = board.getTimer();
    }

    /**
     * Stores a big-endian word unless 0x114 forbids it: with bit 7 clear, or bit 3 clear and the
     * offset at or above 0xE00 + bits 0-2 × 64, it sets error bit 5 and writes nothing; e.g. bits
     * 0-2 = 3 protects from 0xEC0 up.
     */
    private void writeEepromWord(int addr,int word) {
   	  int eprot = registers[0x114];
   	
   	  if ((eprot & 0x80) == 0 || 
   	  ( ((eprot & 0x08) == 0) && (addr >= 0xE00 + ((eprot & 0x07) << 6)))) {
   	 	registers[0x115] |= 0x20;
   	 	return;
      }
     
   	  eeprom[addr] = ((word >> 8) & 0xFF);
   	  eeprom[addr + 1] = (word & 0xFF);  
    }
  }
