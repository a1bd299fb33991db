package emu.core;

public final class
	Timer2 {
		
	private Simulator o_board = null;
	private int[] o_input = new int[8];
	
	// control and status registers
	private int r_82 = 0;
	private int r_83 = 0x20;
	private int r_84 = 0x05;
	private int r_85 = 0;
	private int r_86 = 0;
	private int o_latchedFlags = 0;   // copy of r_8b taken when 0x8b is read
	private int r_8b = 0;
	private int o_reserved = 0;
	
	// result registers 0x90-0x9f, two bytes per channel
	private int[] o_action = new int[8];
	private int r_8d = 0;
	private boolean o_timerRunning = false;
	private long o_timerTicks = 0;
	private int o_latchtime_client = 14;
	private int o_latchtime_program = 12;
	private static int[] o_tickQuorum = { 8, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8 };
	private int o_action_x1 = 0;		// input channel sampled next
	private int o_tickCounter = 0;
	
	public Timer2() {
		for (int i = 0; i < 8; i++) {
			o_action[i] = 0;
		}
	}
	
	private void updateInterrupt() {
		o_board.getBus().setPending(0xffd2, (r_82 & 0x03) == 0x03);
	}
	
  public void tick() {
    if (o_timerRunning == false) {
      return;
    }
    
		o_timerTicks++;
		if (o_timerTicks != o_latchtime_client * o_latchtime_program) {
			return;
		}
		o_timerTicks = 0;
		
		int next = r_86 & 0x07;
		int value = o_input[o_action_x1];
		
    if ((r_84 & 0x80) != 0) {
      value >>= 2;
      if ((r_85 & 0x80) == 0) {
        value <<= 8;
        if ((r_85 & 0x40) != 0) {
          value ^= 0x8000;
        }
      }
	} else if ((r_85 & 0x80) == 0) {
	  value <<= 6;
	  if ((r_85 & 0x40) != 0) {
	      value ^= 0x8000;
	  }
	} 
		
		o_action[next] = value;
		
		r_86 = r_86 & 0xf8 | (next + 1 & 0x07);
		if ((r_85 & 0x10) != 0) {
			o_action_x1 = o_action_x1 + 1 & 0x07;
		}

    int flag = 1 << next;
		// slot written again before it was read
		if ((flag & r_8b) != 0) {
			r_86 = r_86 | 0x10;
		}
		r_8b = r_8b | flag;
		
		o_tickCounter--;
		if (o_tickCounter <= 0) {
			r_86 = r_86 | 0x80;
			r_82 = r_82 | 0x01;
			updateInterrupt();
			
			if ((r_85 & 0x20) == 0) {
				o_timerRunning = false;
			} else {
				if ((r_83 & 0x04) == 0) {
					r_86 = r_86 & ~0x07;
				}
				o_tickCounter = o_tickQuorum[r_83 >> 3];
				o_action_x1 = r_85 & 0x07;
			}
		}
	}

	public int oc_value(int next) {
		return o_input[next];
	}
	
	// register read with the side effects of a bus access
  public int readRegister(int address) {
		switch (address) {
		case 0x82:
			return r_82;
		case 0x83:
			return r_83;
		case 0x84:
			return r_84;
		case 0x85:
			return r_85;
		case 0x86:
			return r_86;
		case 0x8b:
			o_latchedFlags = r_8b;
			return r_8b;
		case 0x8d:
			return r_8d;
		case 0x8f:
			return 0xff & (~r_8d | (o_input[0] > 511 ? 1 : 0) + (o_input[1] > 511 ? 2 : 0) + (o_input[2] > 511 ? 4 : 0)
					+ (o_input[3] > 511 ? 8 : 0) + (o_input[4] > 511 ? 16 : 0) + (o_input[5] > 511 ? 32 : 0)
					+ (o_input[6] > 511 ? 64 : 0) + (o_input[7] > 511 ? 128 : 0));
		case 0x90:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xfe;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x01);
			}
			return o_action[0] >> 8;
		case 0x91:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xfe;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x01);
			}
			return o_action[0] & 0xff;
		case 0x92:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xfd;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x02);
			}
			return o_action[1] >> 8;
		case 0x93:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xfd;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x02);
			}
			return o_action[1] & 0xff;
		case 0x94:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xfb;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x04);
			}
			return o_action[2] >> 8;
		case 0x95:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xfb;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x04);
			}
			return o_action[2] & 0xff;
		case 0x96:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xf7;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x08);
			}
			return o_action[3] >> 8;
		case 0x97:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xf7;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x08);
			}
			return o_action[3] & 0xff;
		case 0x98:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xef;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x10);
			}
			return o_action[4] >> 8;
		case 0x99:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xef;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x10);
			}
			return o_action[4] & 0xff;
		case 0x9a:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xdf;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x20);
			}
			return o_action[5] >> 8;
		case 0x9b:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xdf;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x20);
			}
			return o_action[5] & 0xff;
		case 0x9c:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xbf;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x40);
			}
			return o_action[6] >> 8;
		case 0x9d:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0xbf;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x40);
			}
			return o_action[6] & 0xff;
		case 0x9e:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0x7f;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x80);
			}
			return o_action[7] >> 8;
		case 0x9f:
			if ((r_82 & 0x40) != 0) {
				r_86 &= 0x7f;
				r_8b &= 0x7f;
				if ((r_82 & 0x02) != 0) {
					r_82 &= 0xfe;
				}
				updateInterrupt();
			} else {
				r_86 &= ~(o_latchedFlags & 0x80);
			}
			return o_action[7] & 0xff;
		default:
			return 0;
		}
	}
	
	public Simulator getSimulator() {
		return o_board;
	}
	
	// register read without side effects
	public int peekRegister(int address) {
		switch (address) {
		case 0x82:
			return r_82;
		case 0x83:
			return r_83;
		case 0x84:
			return r_84;
		case 0x85:
			return r_85;
		case 0x86:
			return r_86;
		case 0x8b:
			return r_8b;
		case 0x8d:
			return r_8d;
		case 0x8f:
			return 0xff & ((o_input[0] > 511 ? 1 : 0) + (o_input[1] > 511 ? 2 : 0) + (o_input[2] > 511 ? 4 : 0)
					+ (o_input[3] > 511 ? 8 : 0) + (o_input[4] > 511 ? 16 : 0) + (o_input[5] > 511 ? 32 : 0)
					+ (o_input[6] > 511 ? 64 : 0) + (o_input[7] > 511 ? 128 : 0) | ~r_8d);
		case 0x90:
			return o_action[0] >> 8;
		case 0x91:
			return o_action[0] & 0xff;
		case 0x92:
			return o_action[1] >> 8;
		case 0x93:
			return o_action[1] & 0xff;
		case 0x94:
			return o_action[2] >> 8;
		case 0x95:
			return o_action[2] & 0xff;
		case 0x96:
			return o_action[3] >> 8;
		case 0x97:
			return o_action[3] & 0xff;
		case 0x98:
			return o_action[4] >> 8;
		case 0x99:
			return o_action[4] & 0xff;
		case 0x9a:
			return o_action[5] >> 8;
		case 0x9b:
			return o_action[5] & 0xff;
		case 0x9c:
			return o_action[6] >> 8;
		case 0x9d:
			return o_action[6] & 0xff;
		case 0x9e:
			return o_action[7] >> 8;
		case 0x9f:
			return o_action[7] & 0xff;
		default:
			return 0;
		}
	}
	
	public void reset() {
		r_82 = 0;
		r_83 = 0x20;
		r_84 = 0x05;
		r_85 = 0;
		r_86 = 0x00;
		r_8b = 0;
		o_latchedFlags = 0;
		r_8d = 0;
		o_reserved = 0;
		for (int i = 0; i < 8; i++) {
			o_action[i] = 0;
		}
		o_latchtime_client = 14;
		o_latchtime_program = 12;
		o_timerRunning = false;
		o_timerTicks = 0;
		o_tickCounter = 0;
		o_action_x1 = 0;
	}
	
  public void setcapture(int which, int value) {
    o_input[which] = value;
  }
  
	public void writeRegister(int address, int value) {
		int mask;
		
		switch (address) {
		case 0x82:
			o_timerRunning = false;
			o_timerTicks = 0;
			
			r_82 = value & 0xfe;
			if (((r_82 & 0x02) != 0) && ((r_86 & 0x80) != 0)) {
				r_82 = r_82 | 0x01;
			}
			updateInterrupt();
			break;
		case 0x83:
			o_timerRunning = false;
			o_timerTicks = 0;
			
			r_83 = value & 0x7f;
			break;
		case 0x84:
			o_timerRunning = false;
			o_timerTicks = 0;
			
			r_84 = value;
			
			mask = (r_84 >> 5) & 0x03;
			mask++;
			mask = 1 << mask;
			mask += ((r_84 & 0x80) != 0) ? 0 : 2;
			o_latchtime_client = 10 + mask;
			
			o_latchtime_program = (r_84 & 0x1f) + 1;
			o_latchtime_program = o_latchtime_program << 1;
			break;
		case 0x85:
			r_85 = value;
			// writing 0x85 starts a conversion sequence when enabled
			if ((r_82 & 0x80) == 0) {
				break;
			}
			
			if (o_timerRunning) {
				r_86 = 0;
				r_8b = 0;
			}
			
			o_timerRunning = true;
			o_timerTicks = 0;
			r_82 = r_82 & 0xfe;
			r_86 = r_86 & 0x07;
			if ((r_83 & 0x04) == 0) {
				r_86 = 0;
			}
			
			updateInterrupt();
			o_tickCounter = o_tickQuorum[r_83 >> 3];
			o_action_x1 = r_85 & 0x07;
			break;
		case 0x86:
			r_86 = r_86 & ~(value & 0xb0);
			r_82 = r_82 & 0xfe | ((r_86 & 0x80) != 0 ? 1 : 0);
			updateInterrupt();
			break;
		case 0x8d:
			r_8d = value;
			break;
		default:
			break;
		}
	}
	
	public void setSimulator(Simulator o_board) {
		this.o_board = o_board;
	}
}
