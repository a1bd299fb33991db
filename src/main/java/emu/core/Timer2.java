/*
 * Emulates an analog-to-digital converter with eight inputs and eight 16-bit result slots, reached
 * at register addresses 0x82 to 0x9f. A write to 0x85 starts a sequence. Each tick then counts
 * cycles, and every conversionClocks times prescaleCycles ticks one input is sampled, formatted
 * and stored in the next slot; status bits and a request at 0xffd2 are raised when the sequence
 * ends. readRegister returns the same values as peekRegister but also clears flags. setSimulator
 * must be called before any path reaches updateInterrupt.
 */
package emu.core;

public final class
	Timer2 {
		
	private Simulator simulator = null;
	/**
	 * Raw analog values per channel; reset leaves them alone, so they persist across resets.
	 */
	private int[] inputs = new int[8];
	
	// control and status registers
	private int atdCtl2 = 0;
	private int atdCtl3 = 0x20;
	private int atdCtl4 = 0x05;
	private int atdCtl5 = 0;
	private int atdStat0 = 0;
	private int lastStat1Read = 0;   // copy of atdStat1 taken when 0x8b is read
	private int atdStat1 = 0;
	private int reserved = 0;
	
	// result registers 0x90-0x9f, two bytes per channel
	private int[] results = new int[8];
	private int atdDien = 0;
	private boolean converting = false;
	private long cycles = 0;
	private int conversionClocks = 14;
	private int prescaleCycles = 12;
	/**
	 * Indexed by atdCtl3 >> 3, which stays in 0..15 because writes to 0x83 keep only seven bits;
	 * the default 0x20 gives index 4, a sequence of four conversions, and index 0 gives eight.
	 */
	private static int[] sequenceLengths = { 8, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8 };
	private int channel = 0;		// input channel sampled next
	private int conversionsLeft = 0;
	
	public Timer2() {
		for (int i = 0; i < 8; i++) {
			results[i] = 0;
		}
	}
	
	private void updateInterrupt() {
		// The request is pending exactly when the two low bits of atdCtl2 are both set.
		simulator.getInterrupts().setPending(0xffd2, (atdCtl2 & 0x03) == 0x03);
	}
	
  public void tick() {
    if (converting == false) {
      return;
    }
    
		cycles++;
		// With the defaults 14 and 12, a conversion finishes on the 168th tick after the start.
		if (cycles != conversionClocks * prescaleCycles) {
			return;
		}
		cycles = 0;
		
		// The slot index comes from the low three bits of atdStat0, while the input sampled comes
		// from channel, so the two can differ.
		int next = atdStat0 & 0x07;
		int value = inputs[channel];
		
    // Bit 7 of atdCtl4 drops two low bits. Bit 7 of atdCtl5 clear left-aligns the value in 16
    // bits, and bit 6 then flips the top bit. For input 0x3ff, 0x3ff << 6 = 0xffc0, flipped to
    // 0x7fc0; with atdCtl4 bit 7 set, 0xff << 8 = 0xff00. With atdCtl5 bit 7 set the value stays
    // right-aligned.
    if ((atdCtl4 & 0x80) != 0) {
      value >>= 2;
      if ((atdCtl5 & 0x80) == 0) {
        value <<= 8;
        if ((atdCtl5 & 0x40) != 0) {
          value ^= 0x8000;
        }
      }
	} else if ((atdCtl5 & 0x80) == 0) {
	  value <<= 6;
	  if ((atdCtl5 & 0x40) != 0) {
	      value ^= 0x8000;
	  }
	} 
		
		results[next] = value;
		
		// Advances the slot counter, wrapping 7 to 0, and keeps the upper five bits.
		atdStat0 = atdStat0 & 0xf8 | (next + 1 & 0x07);
		if ((atdCtl5 & 0x10) != 0) {
			// Bit 4 of atdCtl5 steps to the next input, also wrapping 7 to 0; without it the same
			// input is sampled every time.
			channel = channel + 1 & 0x07;
		}

    int flag = 1 << next;
		// slot written again before it was read
		if ((flag & atdStat1) != 0) {
			atdStat0 = atdStat0 | 0x10;
		}
		atdStat1 = atdStat1 | flag;
		
		conversionsLeft--;
		// At the end of a sequence, bit 7 of atdStat0 and bit 0 of atdCtl2 are set. Bit 5 of
		// atdCtl5 then restarts the sequence from the input in its low three bits, and if bit 2 of
		// atdCtl3 is clear the slot counter also goes back to 0.
		if (conversionsLeft <= 0) {
			atdStat0 = atdStat0 | 0x80;
			atdCtl2 = atdCtl2 | 0x01;
			updateInterrupt();
			
			if ((atdCtl5 & 0x20) == 0) {
				converting = false;
			} else {
				if ((atdCtl3 & 0x04) == 0) {
					atdStat0 = atdStat0 & ~0x07;
				}
				conversionsLeft = sequenceLengths[atdCtl3 >> 3];
				channel = atdCtl5 & 0x07;
			}
		}
	}

	public int getAnalogInput(int which) {
		return inputs[which];
	}
	
	// register read with the side effects of a bus access
  public int readRegister(int address) {
		switch (address) {
		case 0x82:
			return atdCtl2;
		case 0x83:
			return atdCtl3;
		case 0x84:
			return atdCtl4;
		case 0x85:
			return atdCtl5;
		case 0x86:
			return atdStat0;
		case 0x8b:
			// This snapshot is what later result reads consult when bit 6 of atdCtl2 is clear.
			lastStat1Read = atdStat1;
			return atdStat1;
		case 0x8d:
			return atdDien;
		case 0x8f:
			// Each bit is 1 when its input is above 511 or its atdDien bit is 0: atdDien 0xff with
			// only input 0 at 600 reads 0x01, and atdDien 0 reads 0xff.
			return 0xff & (~atdDien | (inputs[0] > 511 ? 1 : 0) + (inputs[1] > 511 ? 2 : 0) + (inputs[2] > 511 ? 4 : 0)
					+ (inputs[3] > 511 ? 8 : 0) + (inputs[4] > 511 ? 16 : 0) + (inputs[5] > 511 ? 32 : 0)
					+ (inputs[6] > 511 ? 64 : 0) + (inputs[7] > 511 ? 128 : 0));
		case 0x90:
			// Results are read high byte at the even address and low byte at the odd one, so 0x90
			// and 0x91 hold slot 0 and 0x9e and 0x9f hold slot 7. With bit 6 of atdCtl2 set,
			// reading either byte clears bit 7 of atdStat0 and that slot's bit in atdStat1, and
			// also clears bit 0 of atdCtl2 if bit 1 is set.
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xfe;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x01);
			}
			return results[0] >> 8;
		case 0x91:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xfe;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x01);
			}
			return results[0] & 0xff;
		case 0x92:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xfd;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x02);
			}
			return results[1] >> 8;
		case 0x93:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xfd;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x02);
			}
			return results[1] & 0xff;
		case 0x94:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xfb;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x04);
			}
			return results[2] >> 8;
		case 0x95:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xfb;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x04);
			}
			return results[2] & 0xff;
		case 0x96:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xf7;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x08);
			}
			return results[3] >> 8;
		case 0x97:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xf7;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x08);
			}
			return results[3] & 0xff;
		case 0x98:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xef;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x10);
			}
			return results[4] >> 8;
		case 0x99:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xef;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x10);
			}
			return results[4] & 0xff;
		case 0x9a:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xdf;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x20);
			}
			return results[5] >> 8;
		case 0x9b:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xdf;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x20);
			}
			return results[5] & 0xff;
		case 0x9c:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xbf;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x40);
			}
			return results[6] >> 8;
		case 0x9d:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0xbf;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x40);
			}
			return results[6] & 0xff;
		case 0x9e:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0x7f;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x80);
			}
			return results[7] >> 8;
		case 0x9f:
			if ((atdCtl2 & 0x40) != 0) {
				atdStat0 &= 0x7f;
				atdStat1 &= 0x7f;
				if ((atdCtl2 & 0x02) != 0) {
					atdCtl2 &= 0xfe;
				}
				updateInterrupt();
			} else {
				atdStat0 &= ~(lastStat1Read & 0x80);
			}
			return results[7] & 0xff;
		default:
			return 0;
		}
	}
	
	public Simulator getSimulator() {
		return simulator;
	}
	
	// register read without side effects
	public int peekRegister(int address) {
		switch (address) {
		case 0x82:
			return atdCtl2;
		case 0x83:
			return atdCtl3;
		case 0x84:
			return atdCtl4;
		case 0x85:
			return atdCtl5;
		case 0x86:
			return atdStat0;
		case 0x8b:
			return atdStat1;
		case 0x8d:
			return atdDien;
		case 0x8f:
			return 0xff & ((inputs[0] > 511 ? 1 : 0) + (inputs[1] > 511 ? 2 : 0) + (inputs[2] > 511 ? 4 : 0)
					+ (inputs[3] > 511 ? 8 : 0) + (inputs[4] > 511 ? 16 : 0) + (inputs[5] > 511 ? 32 : 0)
					+ (inputs[6] > 511 ? 64 : 0) + (inputs[7] > 511 ? 128 : 0) | ~atdDien);
		case 0x90:
			return results[0] >> 8;
		case 0x91:
			return results[0] & 0xff;
		case 0x92:
			return results[1] >> 8;
		case 0x93:
			return results[1] & 0xff;
		case 0x94:
			return results[2] >> 8;
		case 0x95:
			return results[2] & 0xff;
		case 0x96:
			return results[3] >> 8;
		case 0x97:
			return results[3] & 0xff;
		case 0x98:
			return results[4] >> 8;
		case 0x99:
			return results[4] & 0xff;
		case 0x9a:
			return results[5] >> 8;
		case 0x9b:
			return results[5] & 0xff;
		case 0x9c:
			return results[6] >> 8;
		case 0x9d:
			return results[6] & 0xff;
		case 0x9e:
			return results[7] >> 8;
		case 0x9f:
			return results[7] & 0xff;
		default:
			return 0;
		}
	}
	
	/**
	 * Restores the same values the field initializers give; the analog inputs are not cleared.
	 */
	public void reset() {
		atdCtl2 = 0;
		atdCtl3 = 0x20;
		atdCtl4 = 0x05;
		atdCtl5 = 0;
		atdStat0 = 0x00;
		atdStat1 = 0;
		lastStat1Read = 0;
		atdDien = 0;
		reserved = 0;
		for (int i = 0; i < 8; i++) {
			results[i] = 0;
		}
		conversionClocks = 14;
		prescaleCycles = 12;
		converting = false;
		cycles = 0;
		conversionsLeft = 0;
		channel = 0;
	}
	
  public void setAnalogInput(int which, int value) {
    inputs[which] = value;
  }
  
	public void writeRegister(int address, int value) {
		int mask;
		
		switch (address) {
		case 0x82:
			// Any write to 0x82, 0x83 or 0x84 stops a running conversion and restarts the cycle
			// count.
			converting = false;
			cycles = 0;
			
			// Bit 0 cannot be set by a write; it is kept only when bit 1 is written set while bit
			// 7 of atdStat0 shows a finished sequence.
			atdCtl2 = value & 0xfe;
			if (((atdCtl2 & 0x02) != 0) && ((atdStat0 & 0x80) != 0)) {
				atdCtl2 = atdCtl2 | 0x01;
			}
			updateInterrupt();
			break;
		case 0x83:
			converting = false;
			cycles = 0;
			
			atdCtl3 = value & 0x7f;
			break;
		case 0x84:
			converting = false;
			cycles = 0;
			
			atdCtl4 = value;
			
			// conversionClocks = 10 + 2^(bits 6..5 + 1), plus 2 when bit 7 is clear;
			// prescaleCycles = (bits 4..0 + 1) * 2. The default 0x05 gives 10 + 2 + 2 = 14 and 6 *
			// 2 = 12, while 0x85 gives 12 and 12.
			mask = (atdCtl4 >> 5) & 0x03;
			mask++;
			mask = 1 << mask;
			mask += ((atdCtl4 & 0x80) != 0) ? 0 : 2;
			conversionClocks = 10 + mask;
			
			prescaleCycles = (atdCtl4 & 0x1f) + 1;
			prescaleCycles = prescaleCycles << 1;
			break;
		case 0x85:
			atdCtl5 = value;
			// writing 0x85 starts a conversion sequence when enabled
			if ((atdCtl2 & 0x80) == 0) {
				break;
			}
			
			// Restarting while a sequence runs also wipes both status registers.
			if (converting) {
				atdStat0 = 0;
				atdStat1 = 0;
			}
			
			converting = true;
			cycles = 0;
			atdCtl2 = atdCtl2 & 0xfe;
			// Keeps only the slot counter and clears the other flags; if bit 2 of atdCtl3 is clear
			// the counter goes to 0 as well. Bit 0 of atdCtl2 was cleared above, so the next
			// updateInterrupt drops any pending request.
			atdStat0 = atdStat0 & 0x07;
			if ((atdCtl3 & 0x04) == 0) {
				atdStat0 = 0;
			}
			
			updateInterrupt();
			conversionsLeft = sequenceLengths[atdCtl3 >> 3];
			channel = atdCtl5 & 0x07;
			break;
		case 0x86:
			// Writing 1 to bits 7, 5 or 4 clears them; bit 0 of atdCtl2 then follows bit 7, so
			// writing 0x80 ends the interrupt request.
			atdStat0 = atdStat0 & ~(value & 0xb0);
			atdCtl2 = atdCtl2 & 0xfe | ((atdStat0 & 0x80) != 0 ? 1 : 0);
			updateInterrupt();
			break;
		case 0x8d:
			atdDien = value;
			break;
		default:
			break;
		}
	}
	
	public void setSimulator(Simulator simulator) {
		this.simulator = simulator;
	}
}
