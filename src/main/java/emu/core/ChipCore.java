/*
 * Emulates the timer, the clock and reset-generator registers and port T of the simulated chip,
 * all on one shared simulated clock. Each step() advances simulated time by cycleStep, runs
 * tickFrame once per crystal period that has passed, ticks the machine parts fetched by attach,
 * and then runs tickTimers. tickTimers advances the prescaled 16-bit counter, output compares,
 * input captures and the pulse accumulator. Register access goes through readRegister and
 * writeRegister; reads may clear flags, while peekRegister has no side effects. Flag and enable
 * changes reach the interrupt controller through flushOutputs. attach must run before step, reset
 * or any register write that calls flushOutputs.
 */
package emu.core;

/**
 * Timer and port T subsystem of the emulated microcontroller.
 */
public class ChipCore implements Cartridge {
	// values last passed to the interrupt controller
	private int lastControl = 0x00;
	private int lastMode = 0x00;
	private int lastFlagsJ = 0x00;
	private int lastFlagsN = 0x00;
	private int lastHigh = 0x00;
	private int lastLow = 0x00;
	private int lastVoid = 0x00;
	private int lastD = 0x00;

	/**
	 * Simulated time in seconds, since clockPeriod is the reciprocal of a frequency in Hz.
	 */
	private double elapsed = 0; // simulated time elapsed
	/**
	 * Wraps at 64 (masked with 63), giving the divide-by-64 used by gated accumulation.
	 */
	private int subCounter = 0; // prescaler counter

	/** Delay between two cycles */
	protected double cycleStep;
	/** Clock period */
	protected double clockPeriod;
	/**
	 * Counts crystal periods toward the divisor chosen by rtictl.
	 */
	private int frameCounter = 0;

	/**
	 * Indexed by bits 4 to 6 of rtictl; entry 0 is never used because tickFrame counts only when
	 * those bits are nonzero. Example: rtictl 0x23 gives 2048 * (3 + 1) = 8192 periods.
	 */
	private static final int[] prescaleDivisors = { 0, 1024, 2048, 4096, 8192, 16384, 32768, 65536 };

	/**
	 * Counts crystal periods since the last completed service sequence; reset only by that
	 * sequence or by reset().
	 */
	private int waitCounter = 0; // COP timeout counter
	/**
	 * Indexed by the low three bits of copctl; a timeout happens once waitCounter reaches 2 to the
	 * shift, e.g. index 1 gives 16384 periods.
	 */
	private static final int[] counterShifts = { 0, 14, 16, 18, 20, 22, 23, 24 };

	protected int synr = 0x00;
	protected int refdv = 0x00;
	/**
	 * Bit 0x80 is set by tickFrame, bits 0x10 and 0x0C by step and updateIrq, and writing ones to
	 * bits 0x80, 0x40, 0x10 and 0x02 clears them.
	 */
	protected int statusFlags = 0x40;
	/**
	 * Enable mask for statusFlags; only bits 0x92 are kept on write.
	 */
	private int crgint = 0x00;
	protected int clksel = 0x00;
	private int pllctl = 0xF1;
	private int rtictl = 0x00;
	private int copctl = 0x00;
	private int tios = 0x00;
	/**
	 * Written at index 0x41 and read back as zero; each set bit applies that channel's output
	 * action once on the next tickTimers pass, which then clears it.
	 */
	private int reg65 = 0;
	/**
	 * When channel 7 matches, each channel whose oc7m bit is set takes its bit from oc7d.
	 */
	private int oc7m = 0;
	private int oc7d = 0;
	/** Free counter 16-bit */
	private int tickCounter = 0;
	/**
	 * Bit 0x80 runs the counter, bit 0x40 stops it while the cpu is not in RUN, and bit 0x10 makes
	 * data-register accesses clear flags; only the upper nibble is stored.
	 */
	private int ctrlFlags = 0x00;
	/**
	 * Channels whose action is applied when the counter wraps to zero.
	 */
	private int ttov = 0x00;
	/**
	 * Together tctl1 and tctl2 form a word with two bits per channel, channel 7 at the top; action
	 * 1 toggles, 2 clears and 3 sets the latch bit.
	 */
	private int tctl1 = 0x00;
	private int tctl2 = 0x00;
	/**
	 * Together tctl3 and tctl4 form an input-capture edge word: 1 captures on rising, 2 on falling
	 * and 3 on both edges.
	 */
	private int tctl3 = 0x00;
	private int tctl4 = 0x00;
	private int tie = 0x00;
	/**
	 * The low three bits are the prescaler exponent, bit 0x08 zeroes the counter after a channel 7
	 * match, and bit 0x80 enables the overflow request.
	 */
	private int tscr2 = 0x00;
	/** Channel interrupt flags, cleared by writing ones */
	private int pendingBits = 0x00;
	/** Counter overflow flag */
	private int tflg2 = 0x00;
	/** Compare/capture values of the eight channels */
	private int[] periodLatches = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Bit 0x40 enables the accumulator, 0x20 selects gated mode, 0x10 inverts the pin 7 sense, and
	 * bits 0x02 and 0x01 enable its two requests.
	 */
	private int pactl = 0x00;
	/**
	 * Bit 0x02 marks a counter16 wrap, bit 0x01 a pin 7 edge.
	 */
	private int pendingIrq = 0x00;
	/** 16-bit edge counter */
	private int counter16 = 0x0000;
	/**
	 * Port data and direction; a set ddrt bit makes ptt drive that pin unless the timer owns it.
	 */
	private int ptt = 0;
	private int ddrt = 0;
	/**
	 * Stored and read back with no other effect.
	 */
	private int reg579 = 0;
	private int reg580 = 0;
	private int reg581 = 0;

	/** Receives the interrupt requests */
	private InterruptController interrupts;

	/** Port T pin levels set from outside */
	private int output = 0;
	/** Pin levels seen on the previous tick */
	private int previousOutput = 0;

	/** Last value written by the timer to PortT */
	private int outputLatch = 0x0000;

	/**
	 * Counts calls between counter steps to apply the prescaler.
	 */
	private int sampleDivider = 0;
	/**
	 * Set on a channel 7 match with tscr2 bit 0x08; the next counter step loads zero instead of
	 * incrementing.
	 */
	private boolean reloadPending = false;

	private int spareCounter = 0;
	/**
	 * Gates the trace lines printed when port outputs change.
	 */
	private boolean enabled = false;

	/** Channels with an output action set */
	private int combinedBits = 0x00;
	/**
	 * Last accepted byte of the service sequence; 0xAA means the sequence expects 0x55 next.
	 */
	private int syncByte = 0xAA;
	/**
	 * Makes copctl writable only once until reset() clears this.
	 */
	private boolean writeLock = false;

	/**
	 * Creates a new Timer Subsystem.
	 */
	public ChipCore() {
		// Example: a 8000000 Hz crystal gives clockPeriod 125 ns and cycleStep 250 ns.
		clockPeriod = 1.0 / Double.parseDouble(Settings.getInstance().get("Crystal", Constants.frequencyHz));
		cycleStep = 2 * clockPeriod;
	}

	/**
	 * Each flag register is ANDed with its enable register and every relevant bit is sent to
	 * setPending as a level, so a cleared flag also withdraws the request.
	 */
	private void flushOutputs() {
		if (lastControl != statusFlags || lastMode != crgint) {
			lastControl = statusFlags;
			lastMode = crgint;
			interrupts.setPending(0xFFC6, (statusFlags & crgint & 0x10) != 0);
			interrupts.setPending(0xFFF0, (statusFlags & crgint & 0x80) != 0);
		}
		if (lastFlagsJ != pendingBits || lastFlagsN != tie) {
			lastFlagsJ = pendingBits;
			lastFlagsN = tie;
			interrupts.setPending(0xFFEE, (pendingBits & tie & 0x01) != 0);
			interrupts.setPending(0xFFEC, (pendingBits & tie & 0x02) != 0);
			interrupts.setPending(0xFFEA, (pendingBits & tie & 0x04) != 0);
			interrupts.setPending(0xFFE8, (pendingBits & tie & 0x08) != 0);
			interrupts.setPending(0xFFE6, (pendingBits & tie & 0x10) != 0);
			interrupts.setPending(0xFFE4, (pendingBits & tie & 0x20) != 0);
			interrupts.setPending(0xFFE2, (pendingBits & tie & 0x40) != 0);
			interrupts.setPending(0xFFE0, (pendingBits & tie & 0x80) != 0);
		}
		if (lastHigh != tflg2 || lastLow != tscr2) {
			lastHigh = tflg2;
			lastLow = tscr2;
			interrupts.setPending(0xFFDE, (tflg2 & tscr2 & 0x80) != 0);
		}
		if (lastVoid != pendingIrq || lastD != pactl) {
			lastVoid = pendingIrq;
			lastD = pactl;
			interrupts.setPending(0xFFDC, (pendingIrq & pactl & 0x02) != 0);
			interrupts.setPending(0xFFDA, (pendingIrq & pactl & 0x01) != 0);
		}
	}

	public double getCyclePeriod() {
		return cycleStep;
	}

	public double getClockPeriod() {
		return clockPeriod;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int readCombinedBits() {
		// The mask marks channels driven by the timer: set in tios, with an action set or a latch
		// bit high, and only while the counter is enabled.
		int mask = (combinedBits | outputLatch) & tios & (((ctrlFlags & 0x80) != 0) ? 0xFF : 0);
		return mask | ddrt;
	}

	public int getOutput() {
		return output;
	}

	public int computeOutput() {
		// Timer-driven bits show the latch, other bits show ptt where ddrt makes them outputs, and
		// input bits read zero. Example: tios 0x01, tctl2 0x03, ctrlFlags 0x80, outputLatch 1,
		// ddrt 0x02 and ptt 0x02 give mask 1 and result 3.
		int mask = (combinedBits | outputLatch) & tios & (((ctrlFlags & 0x80) != 0) ? 0xFF : 0);
		return ((outputLatch & mask) | (ddrt & ~mask & ptt));
	}

	/**
	 * Unlike peekRegister, unknown indexes return 0, and with ctrlFlags bit 0x10 set, reading the
	 * counter clears tflg2, reading a capture register clears that channel's flag, and reading
	 * counter16 clears pendingIrq.
	 */
	public int readRegister(int index) {
		switch (index) {
		case 0x34:
			return synr;
		case 0x35:
			return refdv;
		case 0x36:
		case 0x3D:
		case 0x3E:
		case 0x3F:
			return 0x00;
		case 0x37:
			return statusFlags;
		case 0x38:
			return crgint;
		case 0x39:
			return clksel;
		case 0x3A:
			return pllctl;
		case 0x3B:
			return rtictl;
		case 0x3C:
			return copctl;
		case 0x40:
			return tios;
		case 0x41:
			return 0x00;
		case 0x42:
			return oc7m;
		case 0x43:
			return oc7d;
		case 0x44:
			if ((ctrlFlags & 0x10) != 0) {
				tflg2 = 0;
			}
			// tickTimers wraps tickCounter at 65536, so the shift yields a single byte.
			return (tickCounter >> 8);
		case 0x45:
			if ((ctrlFlags & 0x10) != 0) {
				tflg2 = 0;
			}
			return (tickCounter & 0xFF);
		case 0x46:
			return ctrlFlags;
		case 0x47:
			return ttov;
		case 0x48:
			return tctl1;
		case 0x49:
			return tctl2;
		case 0x4A:
			return tctl3;
		case 0x4B:
			return tctl4;
		case 0x4C:
			return tie;
		case 0x4D:
			return tscr2;
		case 0x4E:
			return pendingBits;
		case 0x4F:
			return tflg2;
		case 0x50:
			// Only input-capture channels (tios bit clear) clear their flag on read;
			// output-compare channels clear theirs on write instead.
			if ((tios & 0x01) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~1);
			}
			return (periodLatches[0] >> 8);
		case 0x51:
			if ((tios & 0x01) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~1);
			}
			return (periodLatches[0] & 0xFF);
		case 0x52:
			if ((tios & 0x02) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~2);
			}
			return (periodLatches[1] >> 8);
		case 0x53:
			if ((tios & 0x02) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~2);
			}
			return (periodLatches[1] & 0xFF);
		case 0x54:
			if ((tios & 0x04) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~4);
			}
			return (periodLatches[2] >> 8);
		case 0x55:
			if ((tios & 0x04) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~4);
			}
			return (periodLatches[2] & 0xFF);
		case 0x56:
			if ((tios & 0x08) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~8);
			}
			return (periodLatches[3] >> 8);
		case 0x57:
			if ((tios & 0x08) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~8);
			}
			return (periodLatches[3] & 0xFF);
		case 0x58:
			if ((tios & 0x10) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x10);
			}
			return (periodLatches[4] >> 8);
		case 0x59:
			if ((tios & 0x10) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x10);
			}
			return (periodLatches[4] & 0xFF);
		case 0x5A:
			if ((tios & 0x20) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x20);
			}
			return (periodLatches[5] >> 8);
		case 0x5B:
			if ((tios & 0x20) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x20);
			}
			return (periodLatches[5] & 0xFF);
		case 0x5C:
			if ((tios & 0x40) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x40);
			}
			return (periodLatches[6] >> 8);
		case 0x5D:
			if ((tios & 0x40) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x40);
			}
			return (periodLatches[6] & 0xFF);
		case 0x5E:
			if ((tios & 0x80) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x80);
			}
			return (periodLatches[7] >> 8);
		case 0x5F:
			if ((tios & 0x80) == 0 && (ctrlFlags & 0x10) != 0) {
				pendingBits &= (~0x80);
			}
			return (periodLatches[7] & 0xFF);
		case 0x60:
			return pactl;
		case 0x61:
			return pendingIrq;
		case 0x62:
			if ((ctrlFlags & 0x10) != 0) {
				pendingIrq = 0;
			}
			return (counter16 >> 8);
		case 0x63:
			if ((ctrlFlags & 0x10) != 0) {
				pendingIrq = 0;
			}
			return (counter16 & 0xFF);
		case 0x240: {
			// Output pins read ptt, inputs read the external level, and timer-driven inputs read
			// the latch, so here ddrt wins over the timer.
			int mask = ((combinedBits | outputLatch) & tios & (((ctrlFlags & 0x80) != 0) ? 0xFF : 0));
			return ((ddrt & ptt) | (~mask & ~ddrt & output) | (mask & ~ddrt & outputLatch));
		}
		case 0x241: {
			// Pin levels: the timer latch wins, then ptt for outputs, then the external level for
			// inputs.
			int mask = ((combinedBits | outputLatch) & tios & (((ctrlFlags & 0x80) != 0) ? 0xFF : 0));
			return ((mask & outputLatch) | (~mask & ddrt & ptt) | (~mask & ~ddrt & output));
		}
		case 0x242:
			return ddrt;

		case 0x243:
			return reg579;
		case 0x244:
			return reg580;
		case 0x245:
			return reg581;
		default:
			return 0;
		}
	}

	public Simulator getMachine() {
		return machine;
	}

	public double getTime() {
		return elapsed;
	}

	/**
	 * Walks the action word two bits at a time from the top, building one bit per channel with
	 * channel 7 first. Example: tctl1 0x40 and tctl2 0x00 give combinedBits 0x80.
	 */
	private void updateOutputActions() {
		int shiftReg = (tctl1 << 8) + tctl2;
		int bits = 0;
		for (int bit = 0; bit < 8; bit++) {
			bits = (bits << 1) + (((shiftReg & 0xC000) != 0) ? 1 : 0);
			shiftReg = (shiftReg << 2) & 0xFFFF;
		}
		combinedBits = bits;
	}

	/**
	 * Runs once per step, after the other machine parts have ticked and the listener has been
	 * given this chip.
	 */
	private void tickTimers() {
		if ((pactl & 0x40) != 0) {
			subCounter = (subCounter + 1) & 63;
			if ((pactl & 0x20) != 0) {
				// Gated mode counts once every 64 steps while pin 7 is high, or low when pactl bit
				// 0x10 is set, and only while the main counter is enabled.
				if (subCounter == 0 && (ctrlFlags & 0x80) != 0) {
					if ((((output & 0x80) != 0) ^ ((pactl & 0x10) != 0))) {
						counter16++;
						if (counter16 == 65536) {
							counter16 = 0;
							pendingIrq |= 0x02;
						}
					}
				}
				// In gated mode the edge flag is set when pin 7 falls, or rises when bit 0x10 is
				// set, ending the gate.
				if ((((previousOutput ^ output) & 0x80) != 0) && (((output & 0x80) == 0) ^ ((pactl & 0x10) != 0))) {
					pendingIrq |= 0x01;
				}
			} else {
				// In event mode the same edge both sets the flag and counts.
				if ((((previousOutput ^ output) & 0x80) != 0) && (((output & 0x80) == 0) ^ ((pactl & 0x10) != 0))) {
					pendingIrq |= 0x01;
					counter16++;
					if (counter16 == 65536) {
						counter16 = 0;
						pendingIrq |= 0x02;
					}
				}
			}
		}
		// The counter advances only when enabled and either the cpu is in RUN or the halt bit 0x40
		// is clear.
		if ((ctrlFlags & 0x80) != 0 && (cpu.getState() == Hc11Cpu.RUN || (ctrlFlags & 0x40) == 0)) {
			int oldOutput = outputLatch;
			sampleDivider++;
			// With exponent p the counter steps when sampleDivider reaches 2 to the p, e.g. every
			// 8 calls for p 3; for p 0 it steps every call.
			if ((tscr2 & 7) == 0 || (sampleDivider >> (tscr2 & 7)) != 0) {
				sampleDivider = 0;
				if (reloadPending) {
					// Align counter to zero.
					tickCounter = 0;
					reloadPending = false;
				} else
					tickCounter++;
				if (tickCounter == 65536) {
					tickCounter = 0;
					tflg2 = 0x80;
				}
				for (int bit = 0; bit < 8; bit++) {
					int mask = 1 << bit;
					if ((tios & mask) != 0) {
						// A channel 7 match takes priority for every channel enabled in oc7m, so
						// that channel's own compare is skipped on that count.
						if (periodLatches[7] == tickCounter && (tios & 0x80) != 0 && (oc7m & mask) != 0) {
							outputLatch = (outputLatch & ~mask) | (oc7d & mask);
							pendingBits |= 0x80;
						} else if (periodLatches[bit] == tickCounter) {
							// Picks this channel's two-bit action from the combined tctl1:tctl2
							// word.
							switch (((tctl1 << 8) | tctl2) >> (bit * 2) & 3) {
							case 0x01:
								outputLatch ^= mask;
								break;
							case 0x02:
								outputLatch &= ~mask;
								break;
							case 0x03:
								outputLatch |= mask;
								break;
							default:
								break;
							}
							pendingBits |= mask;
							if (bit == 7 && (tscr2 & 8) != 0)
								reloadPending = true;
						} else if ((reg65 & mask) != 0 || (tickCounter == 0 && (ttov & mask) != 0)) {
							switch (((tctl1 << 8) | tctl2) >> (bit * 2) & 3) {
							case 0x01:
								outputLatch ^= mask;
								break;
							case 0x02:
								outputLatch &= ~mask;
								break;
							case 0x03:
								outputLatch |= mask;
								break;
							default:
								break;
							}
						}
					}
				}
				// Logs time to whole nanoseconds and the port output whenever the latch changed on
				// this counter step.
				if (outputLatch != oldOutput && isEnabled())
					Simulator.debugFlag.println("PORTT," + 0.000000001 * Math.floor(elapsed * 1.0E9) + "," + Integer.toString(computeOutput()) + "," + TextFormat.formatHexWord(computeOutput()));

			}
		}

		// Input-capture channels (tios bit clear) latch the counter on the selected edge of the
		// external level and set their flag.
		for (int bit = 0; bit < 8; bit++) {
			int mask = 1 << bit;
			if ((tios & mask) == 0 && (((output ^ previousOutput) & mask) != 0)) {
				int mode = (tctl3 << 8 | tctl4) >> (bit * 2) & 3;
				boolean fire = false;
				switch (mode) {
				case 1:
					fire = ((output & mask) != 0);
					break;
				case 2:
					fire = ((output & mask) == 0);
					break;
				case 3:
					fire = true;
					break;
				default:
					break;
				}
				if (fire) {
					periodLatches[bit] = tickCounter;
					pendingBits |= mask;
				}
			}
		}
		// reg65 is one-shot, and previousOutput must be saved here so the next call sees only new
		// edges.
		reg65 = 0;
		previousOutput = output;

		flushOutputs();
	}

	/**
	 * Called once for each crystal period that has passed, from the loop in step.
	 */
	private void tickFrame() {
		if ((copctl & 0x07) != 0) {
			waitCounter++;
			// The request is raised again on every later period until a service sequence resets
			// waitCounter.
			if ((waitCounter >> counterShifts[copctl & 0x07]) != 0) {
				getMachine().getInterrupts().setPending(0xFFFA, true);
			}
		}
		if ((rtictl & 0x70) != 0) {
			frameCounter++;
			// Example: rtictl 0x10 gives 1024 * 1 periods before bit 0x80 of statusFlags is set.
			if (frameCounter >= (prescaleDivisors[(rtictl >> 4) & 7] * ((rtictl & 15) + 1))) {
				frameCounter = 0;
				statusFlags |= 0x80;
			}
		}
	}

	/**
	 * Returns the same values as readRegister but clears no flags, and throws on an unknown index.
	 */
	public int peekRegister(int index) throws SimulatorException {
		switch (index) {
		case 0x34:
			return synr;
		case 0x35:
			return refdv;
		case 0x36:
		case 0x3D:
		case 0x3E:
		case 0x3F:
			return 0x00;
		case 0x37:
			return statusFlags;
		case 0x38:
			return crgint;
		case 0x39:
			return clksel;
		case 0x3A:
			return pllctl;
		case 0x3B:
			return rtictl;
		case 0x3C:
			return copctl;
		case 0x40:
			return tios;
		case 0x41:
			return 0x00;
		case 0x42:
			return oc7m;
		case 0x43:
			return oc7d;
		case 0x44:
			return tickCounter >> 8;
		case 0x45:
			return tickCounter & 0xFF;
		case 0x46:
			return ctrlFlags;
		case 0x47:
			return ttov;
		case 0x48:
			return tctl1;
		case 0x49:
			return tctl2;
		case 0x4A:
			return tctl3;
		case 0x4B:
			return tctl4;
		case 0x4C:
			return tie;
		case 0x4D:
			return tscr2;
		case 0x4E:
			return pendingBits;
		case 0x4F:
			return tflg2;
		case 0x50:
			return periodLatches[0] >> 8;
		case 0x51:
			return periodLatches[0] & 0xFF;
		case 0x52:
			return periodLatches[1] >> 8;
		case 0x53:
			return periodLatches[1] & 0xFF;
		case 0x54:
			return periodLatches[2] >> 8;
		case 0x55:
			return periodLatches[2] & 0xFF;
		case 0x56:
			return periodLatches[3] >> 8;
		case 0x57:
			return periodLatches[3] & 0xFF;
		case 0x58:
			return periodLatches[4] >> 8;
		case 0x59:
			return periodLatches[4] & 0xFF;
		case 0x5A:
			return periodLatches[5] >> 8;
		case 0x5B:
			return periodLatches[5] & 0xFF;
		case 0x5C:
			return periodLatches[6] >> 8;
		case 0x5D:
			return periodLatches[6] & 0xFF;
		case 0x5E:
			return periodLatches[7] >> 8;
		case 0x5F:
			return periodLatches[7] & 0xFF;
		case 0x60:
			return pactl;
		case 0x61:
			return pendingIrq;
		case 0x62:
			return counter16 >> 8;
		case 0x63:
			return counter16 & 0xFF;
		case 0x240: {
			int mask = ((combinedBits | outputLatch) & tios & (((ctrlFlags & 0x80) != 0) ? 0xFF : 0));
			return ((ddrt & ptt) | (~mask & ~ddrt & output) | (mask & ~ddrt & outputLatch));

		}
		case 0x241: {
			int mask = ((combinedBits | outputLatch) & tios & (((ctrlFlags & 0x80) != 0) ? 0xFF : 0));
			return ((mask & outputLatch) | (~mask & ddrt & ptt) | (~mask & ~ddrt & output));
		}
		case 0x242:
			return ddrt;

		case 0x243:
			return reg579;
		case 0x244:
			return reg580;
		case 0x245:
			return reg581;
		default:
			throw new SimulatorException("Not Implemented");
		}
	}

	/**
	 * Restores power-on values; clearing writeLock makes copctl writable again, and the cached
	 * copies are zeroed with their registers.
	 */
	public void reset() {
		synr = 0x00;
		refdv = 0x00;
		statusFlags = 0x40;
		crgint = 0x00;
		clksel = 0x00;
		pllctl = 0xF1;
		rtictl = 0x00;
		copctl = 0x00;

		// Double.MAX_VALUE means no delayed status change is scheduled.
		nextEvent = Double.MAX_VALUE;
		cycleStep = clockPeriod * 2;
		getMachine().reset();
		nextCycle = clockPeriod;
		tios = 0;
		oc7m = 0;
		oc7d = 0;
		tickCounter = 0;
		sampleDivider = 0;
		ctrlFlags = 0x00;
		ttov = 0x00;
		tctl1 = 0x00;
		tctl2 = 0x00;
		combinedBits = 0x00;
		tctl3 = 0x00;
		tctl4 = 0x00;
		tie = 0x00;
		tscr2 = 0x00;
		pendingBits = 0x00;
		tflg2 = 0x00;
		for (int i = 0; i < periodLatches.length; i++) {
			periodLatches[i] = 0x0000;
		}
		pactl = 0x00;
		pendingIrq = 0x00;
		counter16 = 0;
		ptt = 0x00;
		ddrt = 0x00;
		reg579 = 0x00;
		reg580 = 0x00;
		reg581 = 0x00;

		// Also sets nextCycle to one clock period after zero.
		setElapsed(0);
		frameCounter = 0;
		spareCounter = 0;
		reloadPending = false;
		syncByte = 0xAA;
		writeLock = false;
		waitCounter = 0;
		lastControl = 0x00;
		lastMode = 0x00;
		lastFlagsJ = 0x00;
		lastFlagsN = 0x00;
		lastHigh = 0x00;
		lastLow = 0x00;
		lastVoid = 0x00;
		lastD = 0x00;
	}

	/** Time of the next event. */
	private double nextEvent = Double.MAX_VALUE;
	/** Time of the next cycle. */
	private double nextCycle = 0;

	/**
	 * Clears bits 0x0C of statusFlags, raising bit 0x10 first if bit 0x08 was set, and schedules
	 * step to set them again 10 microseconds later.
	 */
	private void updateIrq() {
		if ((statusFlags & 0x08) != 0) {
			statusFlags |= 0x10;
			flushOutputs();
		}
		statusFlags &= 0xF3;
		nextEvent = elapsed + 1E-5;
	}

	public void setClockPeriod(double period) {
		clockPeriod = period;
		// Example: clockPeriod 125 ns with synr 2 and refdv 0 gives 125 / 3, about 41.7 ns;
		// without clksel bit 0x80 it stays 250 ns.
		if ((clksel & 0x80) != 0)
			cycleStep = clockPeriod * (refdv + 1) / (synr + 1);
		else
			cycleStep = clockPeriod * 2;
		getMachine().reset();
	}

	public void setEnabled(boolean flag) {
		enabled = flag;
	}

	public void setOutput(int value) {
		output = value;
	}

	public void writeRegister(int index, int byteValue) throws SimulatorException {
		// Captured so that cases ending in break can log a change in port output; cases that
		// return skip the log.
		int before = computeOutput();
		switch (index) {
		case 0x34:
			// synr and refdv can change only while clksel bit 0x80 is clear, since cycleStep
			// depends on them.
			if ((clksel & 0x80) == 0) {
				synr = byteValue & 0x3F;
			}
			pllctl |= 0x40;
			updateIrq();
			return;
		case 0x35:
			if ((clksel & 0x80) == 0) {
				refdv = byteValue & 0x3F;
			}
			if ((pllctl & 0x40) != 0) {
				updateIrq();
			}
			return;
		case 0x36:
		case 0x3D:
		case 0x3E:
			throw new SimulatorException();
		case 0x37:
			// Bits 0x2D always survive; each one written in 0xD2 clears that bit, e.g. writing
			// 0x80 clears only bit 0x80.
			statusFlags &= 0x02D | ~(byteValue & 0x0D2);
			flushOutputs();
			return;
		case 0x38:
			crgint = byteValue & 0x92;
			flushOutputs();
			return;
		case 0x39:
			// If the selected status bit is clear, only the low seven bits are written and bit
			// 0x80 stays; otherwise the whole byte is taken and cycleStep is recomputed.
			if ((statusFlags & 0x08) == 0 && (pllctl & 0x20) != 0 || (statusFlags & 0x04) == 0 && (pllctl & 0x20) == 0) {
				clksel = (clksel & 0x80) | (byteValue & 0x7F);
				return;
			}
			clksel = byteValue;
			if ((clksel & 0x80) != 0)
				cycleStep = clockPeriod * (refdv + 1) / (synr + 1);
			else
				cycleStep = clockPeriod * 2;
			getMachine().reset();
			return;
		case 0x3A:
			// While clksel bit 0x80 is set, pllctl bit 0x40 keeps its value.
			if ((clksel & 0x80) != 0) {
				pllctl = (pllctl & 0x40) | (byteValue & 0xBF);
			} else {
				pllctl = byteValue;
				if ((pllctl & 0x40) != 0) {
					updateIrq();
				} else {
					// Same status update as updateIrq, but no delayed event is scheduled.
					if ((statusFlags & 0x08) != 0) {
						statusFlags |= 0x10;
						flushOutputs();
					}
					statusFlags &= 0xF3;
				}
			}
			return;
		case 0x3B:
			rtictl = byteValue & 0x7F;
			// Restarts the period count so the new divisor applies from now.
			frameCounter = 0;
			return;
		case 0x3C:
			if (writeLock)
				return;
			writeLock = true;
			copctl = byteValue & 0xC7;
			return;
		case 0x3F:
			// the watchdog is serviced by writing 0x55 followed by 0xAA
			if ((copctl & 0x07) == 0)
				return;
			// The accepted order is 0x55 then 0xAA; only the second byte resets waitCounter.
			if (byteValue == 0x55 && syncByte == 0xAA) {
				syncByte = byteValue;
				return;
			}
			if (byteValue == 0xAA && syncByte == 0x55) {
				syncByte = byteValue;
				waitCounter = 0;
				return;
			}
			// Any other byte restarts the sequence and raises the same request as a timeout.
			syncByte = 0xAA;
			getMachine().getInterrupts().setPending(0xFFFA, true);
			return;
		case 0x40:
			tios = byteValue;
			break;
		case 0x41:
			reg65 = byteValue;
			return;
		case 0x42:
			oc7m = byteValue;
			break;
		case 0x43:
			oc7d = byteValue;
			return;
		// The counter cannot be written; these cases do nothing.
		case 0x44:
			return;
		case 0x45:
			return;
		case 0x46:
			ctrlFlags = byteValue & 0xF0;
			return;
		case 0x47:
			ttov = byteValue;
			return;
		case 0x48:
			tctl1 = byteValue;
			updateOutputActions();
			break;
		case 0x49:
			tctl2 = byteValue;
			updateOutputActions();
			break;
		case 0x4A:
			tctl3 = byteValue;
			return;
		case 0x4B:
			tctl4 = byteValue;
			return;
		case 0x4C:
			tie = byteValue;
			return;
		case 0x4D:
			tscr2 = byteValue & 0x8F;
			return;
		case 0x4E:
			// Write-one-to-clear: each bit written as one clears that flag.
			pendingBits &= ~byteValue;
			return;
		case 0x4F:
			tflg2 &= ~byteValue;
			return;
		case 0x50:
			// Compare values can be written only for output-compare channels; with bit 0x10 set,
			// the write also clears that channel's flag.
			if ((tios & 0x01) != 0) {
				periodLatches[0] = (periodLatches[0] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xFE;
			}
			return;
		case 0x51:
			if ((tios & 0x01) != 0) {
				periodLatches[0] = (periodLatches[0] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xFE;
			}
			return;
		case 0x52:
			if ((tios & 0x02) != 0) {
				periodLatches[1] = (periodLatches[1] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xFD;
			}
			return;
		case 0x53:
			if ((tios & 0x02) != 0) {
				periodLatches[1] = (periodLatches[1] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xFD;
			}
			return;
		case 0x54:
			if ((tios & 0x04) != 0) {
				periodLatches[2] = (periodLatches[2] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xFB;
			}
			return;
		case 0x55:
			if ((tios & 0x04) != 0) {
				periodLatches[2] = (periodLatches[2] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xFB;
			}
			return;
		case 0x56:
			if ((tios & 0x08) != 0) {
				periodLatches[3] = (periodLatches[3] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xF7;
			}
			return;
		case 0x57:
			if ((tios & 0x08) != 0) {
				periodLatches[3] = (periodLatches[3] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xF7;
			}
			return;
		case 0x58:
			if ((tios & 0x10) != 0) {
				periodLatches[4] = (periodLatches[4] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xEF;
			}
			return;
		case 0x59:
			if ((tios & 0x10) != 0) {
				periodLatches[4] = (periodLatches[4] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xEF;
			}
			return;
		case 0x5A:
			if ((tios & 0x20) != 0) {
				periodLatches[5] = (periodLatches[5] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xDF;
			}
			return;
		case 0x5B:
			if ((tios & 0x20) != 0) {
				periodLatches[5] = (periodLatches[5] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xDF;
			}
			return;
		case 0x5C:
			if ((tios & 0x40) != 0) {
				periodLatches[6] = (periodLatches[6] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xBF;
			}
			return;
		case 0x5D:
			if ((tios & 0x40) != 0) {
				periodLatches[6] = (periodLatches[6] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0xBF;
			}
			return;
		case 0x5E:
			if ((tios & 0x80) != 0) {
				periodLatches[7] = (periodLatches[7] & 0x00FF) | (byteValue << 8);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0x7F;
			}
			return;
		case 0x5F:
			if ((tios & 0x80) != 0) {
				periodLatches[7] = (periodLatches[7] & 0xFF00) | (byteValue);
				if ((ctrlFlags & 0x10) != 0)
					pendingBits &= 0x7F;
			}
			return;
		case 0x60:
			pactl = byteValue & 0x7F;
			return;
		case 0x61:
			pendingIrq &= ~byteValue;
			return;
		case 0x62:
			// Both bytes of counter16 are writable, unlike tickCounter.
			counter16 = (counter16 & 0x00FF) | (byteValue << 8);
			if ((ctrlFlags & 0x10) != 0) {
				pendingIrq = 0x00;
			}
			return;
		case 0x63:
			counter16 = (counter16 & 0xFF00) | (byteValue);
			if ((ctrlFlags & 0x10) != 0) {
				pendingIrq = 0x00;
			}
			return;
		case 0x240:
			ptt = byteValue;
			break;
		case 0x241:
			return;
		case 0x242:
			ddrt = byteValue;
			break;
		case 0x243:
			reg579 = byteValue;
			return;
		case 0x244:
			reg580 = byteValue;
			return;
		case 0x245:
			reg581 = byteValue;
			return;
		default:
			throw new SimulatorException("Not Implemented");
		}
		if (computeOutput() != before && isEnabled())
			Simulator.debugFlag.println("PortT," + 0.000000001 * Math.floor(elapsed * 1.0E9) + "," + TextFormat.formatHexWord(computeOutput()));
	}

	/** Microcontroller attached to this chip */
	private Simulator machine;
	/**
	 * Machine parts fetched once by attach and ticked in each step.
	 */
	private Hc11Cpu cpu;
	private Timer pulseA;
	private Timer pulseB;
	private RegisterBlock timer;
	private Timer2 sequencer;

	/**
	 * Attach the chip to the machine.
	 * 
	 * @param machine machine
	 */
	public void attach(Simulator machine) {
		this.machine = machine;
		cpu = this.machine.getCpu();
		interrupts = this.machine.getInterrupts();
		pulseA = this.machine.getClock();
		pulseB = this.machine.getSecondaryClock();
		timer = this.machine.getRegisters();
		sequencer = this.machine.getTimer();
	}

	/**
	 * Re-bases nextCycle on the new time and moves a scheduled event to 10 microseconds from it.
	 */
	public void setElapsed(double value) {
		elapsed = value;
		nextCycle = elapsed + clockPeriod;
		if (nextEvent != Double.MAX_VALUE)
			nextEvent = elapsed + 1E-5;
	}

	public void step() {
		elapsed += cycleStep;
		// When the delayed event is due, bit 0x10 is raised if bit 0x08 was still clear, and then
		// bits 0x0C are set.
		if (elapsed > nextEvent) {
			nextEvent = Double.MAX_VALUE;
			if ((statusFlags & 0x08) == 0) {
				statusFlags |= 0x10;
				flushOutputs();
			}
			statusFlags |= 0x0C;
		}
		// Catches up whole crystal periods; with cycleStep of two periods, tickFrame runs twice
		// per step.
		while (elapsed > nextCycle) {
			nextCycle += clockPeriod;
			tickFrame();
		}
		timer.reset();
		sequencer.tick();
		pulseA.tick();
		if (pulseB != null)
			pulseB.tick();
		SignalGeneratorFrame frame = getMachine().getListener();
		// The listener gets this chip before tickTimers, so pin levels it sets are seen in the
		// same step.
		if (frame != null)
			frame.drive(this);
		getMachine().getCore().setElapsedTime(elapsed);
		tickTimers();
	}

	public void run(int remaining) {
		// Runs exactly remaining steps; zero or a negative count runs none.
		while (remaining-- > 0) {
			step();
		}
	}

	/** One extra bus cycle, for the second byte of a word access to flash or EEPROM. */
	public void addWaitState() {
		step();
	}
}
