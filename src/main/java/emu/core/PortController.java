/*
 * Emulates a block of memory-mapped I/O ports: ports A and B, a six-pin timer port that a serial
 * shifter can take over, port P, port J and a further block kept in the ad fields. The CPU side
 * goes through readRegister and writeRegister, and the outside world goes through the set*Input
 * methods. Both sides recompute each visible pin state the same way: written bits where the
 * direction bit is set, and external bits where it is clear. They share the lock for this. reset()
 * is a per-step tick that samples falling edges into interrupt flags and advances the serial
 * shifter. Visible changes refresh the listener on the Swing event thread and can be traced.
 */
package emu.core;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public final class PortController implements RegisterBlock {
	/**
	 * Last value supplied by setPortAInput, reused when the direction register changes.
	 */
	private int portAExternal = 0;
	/**
	 * Last value the CPU wrote to port A, reused when the direction register changes.
	 */
	private int portAWrite = 0;
	private int portBExternal = 0;
	private int portBWrite = 0;
	private int adExternal = 0;
	private int portJExternal = 0;
	/**
	 * Previous polarity-adjusted port J sample, compared on each tick to find falling edges.
	 */
	private int lastPortJState = 0;
	/**
	 * External level of the timer-port pins, merged into timerValue wherever timerMask and
	 * outputMask are clear.
	 */
	private int timerInput = 0;
	private int portPExternal = 0;
	private int lastPortPState = 0;
	private int portAState = 0;
	private int portBState = 0;
	private int portADir = 0;
	private int portBDir = 0;
	/**
	 * Value written to the timer port, kept to six bits and visible only on pins set in timerMask.
	 */
	private int timerPreload = 0;
	private int timerValue = 0;
	/**
	 * Timer-port direction: set bits take the level from timerPreload instead of timerInput.
	 */
	private int timerMask = 0;
	private int comparePort1 = 0;
	private int comparePort2 = 0;
	private int comparePort3 = 0;
	private int comparePort4 = 0;
	private int portPWrite = 0;
	private int portPState = 0;
	private int portPDir = 0;
	private int controlReg1 = 0;
	private int controlReg2 = 0;
	private int interruptEnable = 0;
	private int interruptSet = 0;
	private int interruptFlags = 0;
	private int portJWrite = 0;
	private int portJState = 0;
	private int portJDir = 0;
	private int portJReducedDrive = 0;
	private int portJPullEnable = 0;
	private int portJPolarity = 0;
	private int portJInterruptEnable = 0;
	private int portJInterruptFlags = 0;
	private int adMask = 0;
	private int adState = 0;
	private int adDir = 0;
	private int spareReg1 = 0;
	private int spareReg2 = 0;
	private int spareReg3 = 0;
	private boolean traceEnabled = false;
	private Simulator host;
	/**
	 * Guards the pin-state recomputations shared by the input setters and register writes, which
	 * can run on different threads.
	 */
	private final Object lock = new Object();
	private DeviceClient listener = null;
	private int spiControl1 = 0;
	private int spiControl2 = 0;
	private int prescalerReg = 0;
	/**
	 * Bit 0x20 means the data register is free for a new byte and bit 0x80 means a transfer
	 * finished; starting at 0x20 means the shifter begins ready.
	 */
	private int spiStatus = 0x20;
	private int shiftOut = 0;
	/**
	 * Byte written to the data register, loaded into shiftReg at phase 1.
	 */
	private int shiftSeed = 0;
	/**
	 * Zero when idle; otherwise the phase of the current transfer, from 1 to 19.
	 */
	private int bitPhase = 0;
	private int stepCounter = 0;
	private int shiftReg = 0;
	/**
	 * Ticks per phase, set from prescalerReg; the value 1 makes every tick a phase.
	 */
	private int stepPeriod = 1;
	/**
	 * Timer-port bits (0x08, 0x10, 0x20) whose level comes from outputBits, overriding both
	 * preload and external input.
	 */
	private int outputMask = 0;
	private int outputBits = 0;
	/**
	 * Status copy taken on a status read; the data read checks it before clearing the complete
	 * flag.
	 */
	private int savedStatus = 0;
	/**
	 * Incoming bit sampled from timerValue bit 0x04, shifted in on the following phase.
	 */
	private boolean carry = false;
	private static final int MASK_64 = 64;
	private static final int MASK_16 = 16;
	private static final int MASK_8 = 8;
	private static final int MASK_4 = 4;
	private static final int MASK_2 = 2;
	private static final int MASK_1 = 1;
	private static final int MASK_16_ALT = 16;
	private static final int MASK_128 = 128;
	private static final int MASK_32 = 32;
	private static final int MASK_8_ALT = 8;
	private static final int MASK_32_ALT = 32;
	private static final int MASK_16_ALT2 = 16;
	private static final int MASK_4_ALT = 4;
	private Runnable refreshTask;

	/**
	 * The listener is dereferenced on every logged change and in reset2, so setListener must be
	 * called before the first state change.
	 */
	public PortController() {
		refreshTask = new Runnable() {
			private final PortController controller = PortController.this;

			public void run() {
				controller.getListener().refreshFromDevice();
			}
		};
	}

	// Propagates the current interrupt request lines to the interrupt controller.
	private void pushPortStatus() {
		InterruptController interrupts = host.getInterrupts();
		// Each request is the AND of an enable mask and a flag mask, so clearing either side drops
		// the line; host must be set before this runs.
		interrupts.setPending(0xFFCE, (portJInterruptEnable & portJInterruptFlags) != 0);
		interrupts.setPending(0xFF8E, (interruptSet & interruptFlags) != 0);
		interrupts.setPending(0xFFD8, (spiControl1 & spiStatus) != 0);
	}

	/**
	 * Called once per emulation step. Idle shifting costs nothing, because the counter is only
	 * decremented while bitPhase is nonzero.
	 */
	public void reset() {
		// Edge detection on the port inputs
		int newJ = (portJState ^ portJPolarity) & 0xC3;
		if(lastPortJState != newJ) {
			// A flag is set for a bit that was 1 in the last sample, is 0 now and is an input. For
			// example, last 0x80, new 0x00 and direction 0 sets flag 0x80.
			portJInterruptFlags |= ~newJ & lastPortJState & ~portJDir;
			lastPortJState = newJ;
			pushPortStatus();
		}

		// Port P takes its polarity from the value in register 605.
		int newP = portPState ^ interruptEnable;
		if(lastPortPState != newP) {
			interruptFlags |= ~newP & lastPortPState & ~portPDir;
			lastPortPState = newP;
			pushPortStatus();
		}

		// Serial shift state machine, advanced once per step period
		if(bitPhase != 0 && --stepCounter == 0) {
			// Bit 0x04 of the control register selects the timing variant: sample on odd phases
			// and shift on even ones, or the reverse in the other branch.
			if((spiControl1 & 0x04) != 0) {
				switch(bitPhase) {
				case 1:
					outputBits &= ~8;
					// Loading the seed and setting 0x20 lets software queue the next byte while
					// this one shifts out.
					shiftReg = shiftSeed;
					spiStatus |= 0x20;
					pushPortStatus();
					break;

				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
					carry = (timerValue & 0x04) != 0;
					break;

				case 4:
				case 6:
				case 8:
				case 10:
				case 12:
				case 14:
				case 16:
					// Bit 0x01 selects LSB-first, which shifts right and puts carry into bit 7;
					// otherwise it shifts left, keeps eight bits and puts carry into bit 0. For
					// example, 0x81 with carry set in LSB-first mode becomes 0xC0.
					if((spiControl1 & 0x01) != 0)
						shiftReg = (shiftReg >> 1) + (carry ? 128 : 0);
					else
						shiftReg = ((shiftReg << 1) & 0xFF) + (carry ? 1 : 0);
					break;

				case 18:
					if((spiControl1 & 0x01) != 0)
						shiftReg = (shiftReg >> 1) + (carry ? 128 : 0);
					else
						shiftReg = ((shiftReg << 1) & 0xFF) + (carry ? 1 : 0);
					// The eighth shift completes the byte, publishes it and raises the done flag
					// together with output bit 0x08.
					shiftOut = shiftReg;
					spiStatus |= 0x80;
					outputBits |= 8;
					pushPortStatus();
					break;
				}

				// Sixteen toggles over phases 2 to 17 give eight clock pulses on bit 0x20.
				if(bitPhase >= 2 && bitPhase <= 17)
					outputBits ^= 0x20;

				// Bit 0x10 carries the bit about to leave (bit 0 when LSB-first, bit 7 otherwise)
				// and idles high outside the data phases.
				outputBits |= 0x10;
				if(bitPhase >= 2 && bitPhase <= 17) {
					if((spiControl1 & 0x01) != 0) {
						if((shiftReg & 0x01) == 0)
							outputBits &= ~0x10;
					} else {
						if((shiftReg & 0x80) == 0)
							outputBits &= ~0x10;
					}

				}
			} else {
				switch(bitPhase) {
				case 1:
					outputBits &= ~8;
					shiftReg = shiftSeed;
					spiStatus |= 0x20;
					pushPortStatus();
					break;

				case 2:
				case 4:
				case 6:
				case 8:
				case 10:
				case 12:
				case 14:
				case 16:
					carry = (timerValue & 0x04) != 0;
					break;

				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
				case 15:
					if((spiControl1 & 0x01) != 0)
						shiftReg = (shiftReg >> 1) + (carry ? 128 : 0);
					else
						shiftReg = ((shiftReg << 1) & 0xFF) + (carry ? 1 : 0);
					break;

				case 17:
					if((spiControl1 & 0x01) != 0)
						shiftReg = (shiftReg >> 1) + (carry ? 128 : 0);
					else
						shiftReg = ((shiftReg << 1) & 0xFF) + (carry ? 1 : 0);
					shiftOut = shiftReg;
					spiStatus |= 0x80;
					pushPortStatus();
					break;

				case 18:
					// In this variant bit 0x08 rises one phase after the byte is complete, not on
					// the same phase.
					outputBits |= 8;
					break;
				}

				if(bitPhase >= 2 && bitPhase <= 17)
					outputBits ^= 0x20;

				outputBits |= 0x10;
				if(bitPhase < 17) {
					if((spiControl1 & 0x01) != 0) {
						if((shiftReg & 0x01) == 0)
							outputBits &= ~0x10;
					} else {
						if((shiftReg & 0x80) == 0)
							outputBits &= ~0x10;
					}

				}
			}

			// Rebuilds the timer port from preload on output pins, external input on input pins
			// and the shifter's bits where outputMask is set.
			int oldValue = timerValue;
			synchronized(lock) {
				timerValue = (timerPreload & timerMask & ~outputMask) | (timerInput & ~timerMask & ~outputMask) | (outputBits & outputMask);
			}
			if(oldValue != timerValue)
				logChange("PTIM", timerValue);
			stepCounter = stepPeriod;
			// The post-increment lets phase 19 run empty. After it, a byte already queued (0x20
			// clear) restarts at phase 1; otherwise the shifter goes idle.
			if(bitPhase++ == 19) {
				if((spiStatus & 0x20) == 0)
					bitPhase = 1;
				else
					bitPhase = 0;
			}
		}
	}

	public boolean isTrace() {
		return traceEnabled;
	}

	public int getPortADirection() {
		return portADir;
	}

	public int getPortAInput() {
		return portAExternal;
	}

	/**
	 * Only bits configured as outputs are reported as driven.
	 */
	public int getPortADriven() {
		return portADir & portAState;
	}

	/**
	 * The D accessors report the port B fields.
	 */
	public int getPortDDirection() {
		return portBDir;
	}

	public int getPortDInput() {
		return portBExternal;
	}

	public int getPortDDriven() {
		return portBDir & portBState;
	}

	public int getPortHDirection() {
		return 0;
	}

	public int getPortHInput() {
		return 0;
	}

	public int getPortHDriven() {
		return 0;
	}

	public int getPortKDirection() {
		return 0;
	}

	public int getPortKInput() {
		return 0;
	}

	public int getPortKDriven() {
		return 0;
	}

	public int getPortJDirection() {
		return portJDir;
	}

	public int getPortJInput() {
		return portJExternal;
	}

	public int getPortJDriven() {
		return portJDir & portJWrite;
	}

	public int getPortIDrive() {
		return 0;
	}

	public int getPortIInput() {
		return 0;
	}

	public int getPortIOutput() {
		return 0;
	}

	/**
	 * Pins taken over by the shifter count as outputs along with those set in timerMask.
	 */
	public int getTimerDirection() {
		return timerMask | outputMask;
	}

	public int getTimerInput() {
		return timerInput;
	}

	public int getTimerDriven() {
		return (timerMask & timerPreload & ~outputMask) | (outputMask & outputBits);
	}

	/**
	 * These three report the ad fields: direction, external input and driven bits.
	 */
	public int readReservedA() {
		return adDir;
	}

	public int readReservedB() {
		return adExternal;
	}

	public int readReservedC() {
		return adDir & adMask;
	}

	public int getPortPDirection() {
		return portPDir;
	}

	public int getPortPInput() {
		return portPExternal;
	}

	public int getPortPDriven() {
		return portPDir & portPWrite;
	}

	/**
	 * Addresses are offsets within the block, and unknown addresses read as 0. The two addresses
	 * of the timer, P, J and ad ports return the same state.
	 */
	public int readRegister(int address) {
		switch(address) {
		case 0:
			return portAState;

		case 1:
			return portBState;

		case 2:
			return portADir;

		case 3:
			return portBDir;

		case 216:
			return spiControl1;

		case 217:
			return spiControl2;

		case 218:
			return prescalerReg;

		case 219:
			// The snapshot arms the clear-on-read of the complete flag for the following data
			// read.
			savedStatus = spiStatus;
			return spiStatus;

		case 221:
			// Reading the data register after the status clears the transfer-complete flag
			if((savedStatus & 0x80) != 0) {
				spiStatus &= ~0x80;
				savedStatus &= ~0x80;
				pushPortStatus();
			}
			return shiftOut;

		case 592:
			return timerValue;

		case 593:
			return timerValue;

		case 594:
			return timerMask;

		case 595:
			return comparePort1;

		case 596:
			return comparePort2;

		case 597:
			return comparePort3;

		case 598:
			return comparePort4;

		case 600:
			return portPState;

		case 601:
			return portPState;

		case 602:
			return portPDir;

		case 603:
			return controlReg1;

		case 604:
			return controlReg2;

		case 605:
			return interruptEnable;

		case 606:
			return interruptSet;

		case 607:
			return interruptFlags;

		case 616:
			return portJState;

		case 617:
			return portJState;

		case 618:
			return portJDir;

		case 619:
			return portJReducedDrive;

		case 620:
			return portJPullEnable;

		case 621:
			return portJPolarity;

		case 622:
			return portJInterruptEnable;

		case 623:
			return portJInterruptFlags;

		case 624:
			return adState;

		case 625:
			return adState;

		case 626:
			return adDir;

		case 627:
			return spareReg1;

		case 628:
			return spareReg2;

		case 629:
			return spareReg3;
		}
		return 0;
	}

	public Simulator getSimulator() {
		return host;
	}

	public DeviceClient getListener()
	{
		return listener;
	}

	/**
	 * On the event thread the refresh runs directly; elsewhere invokeAndWait blocks until it has
	 * run. Its exceptions are swallowed, so a refresh failure does not stop emulation. The trace
	 * line is name, serial time, decimal and hex value, e.g. PTIM,t,255,ff.
	 */
	private void logChange(String name, int value) {
		if(EventQueue.isDispatchThread())
			getListener().refreshFromDevice();
		else
			try {
				SwingUtilities.invokeAndWait(refreshTask);
			} catch(InvocationTargetException e) { }
			catch(InterruptedException e) { }
		if(traceEnabled) {
			String line = new StringBuffer().append(name).append(",").append(host.getSerial().getTime()).append(",").append(Integer.toString(value)).append(",").append(Integer.toString(value, 16)).toString();
			Simulator.debugFlag.println(line);
		}
	}

	/**
	 * Restores the power-on register values, including status 0x20 and a period of 1. The external
	 * input fields are kept, so the next input setter or direction write picks them up again.
	 */
	public void reset2() {
		portAState = 0;
		portBState = 0;
		portADir = 0;
		portBDir = 0;
		timerPreload = 0;
		timerValue = 0;
		timerMask = 0;
		comparePort1 = 0;
		comparePort2 = 0;
		comparePort3 = 0;
		comparePort4 = 0;
		portPWrite = 0;
		portPState = 0;
		portPDir = 0;
		controlReg1 = 0;
		controlReg2 = 0;
		interruptEnable = 0;
		interruptSet = 0;
		interruptFlags = 0;
		portJWrite = 0;
		portJState = 0;
		portJDir = 0;
		portJReducedDrive = 0;
		portJPullEnable = 0;
		portJPolarity = 0;
		portJInterruptEnable = 0;
		portJInterruptFlags = 0;
		adMask = 0;
		adState = 0;
		adDir = 0;
		spareReg1 = 0;
		spareReg2 = 0;
		spareReg3 = 0;
		portAWrite = 0;
		portBWrite = 0;
		lastPortJState = 0;
		lastPortPState = 0;
		spiControl1 = 0;
		spiControl2 = 0;
		prescalerReg = 0;
		spiStatus = 0x20;
		shiftOut = 0;
		shiftSeed = 0;
		shiftReg = 0;
		bitPhase = 0;
		stepCounter = 0;
		stepPeriod = 1;
		outputMask = 0;
		outputBits = 0;
		savedStatus = 0;
		getListener().refreshFromDevice();
	}

	public void setTrace(boolean enabled) {
		traceEnabled = enabled;
	}

	public void setPortAInput(int v) {
		portAExternal = v;
		synchronized(lock) {
			// Output bits keep the current state and input bits take v. For example, direction
			// 0x0F, state 0x05 and v 0xF0 give 0xF5. Edges are not sampled here; the next reset
			// tick sees them.
			portAState = (portAState & portADir) | (v & ~portADir);
		}
	}

	public void setPortDInput(int v) {
		portBExternal = v;
		synchronized(lock) {
			portBState = (portBState & portBDir) | (v & ~portBDir);
		}
	}

	public void setPortHInput(int v) {
	}

	public void setPortJInput(int v) {
		portJExternal = v;
		synchronized(lock) {
			// Output bits come from the last written value rather than the current state.
			portJState = (portJWrite & portJDir) | (v & ~portJDir);
		}
	}

	public void setPortKInput(int v) {
	}

	public void setTimerInput(int step) {
		timerInput = step;
		synchronized(lock) {
			// Uses the same merge as the tick; no change is logged here.
			timerValue = (timerPreload & timerMask & ~outputMask) | (step & ~timerMask & ~outputMask) | (outputBits & outputMask);
		}
	}

	public void setPortIInput(int v) {
	}

	public void setPortPInput(int v) {
		portPExternal = v;
		synchronized(lock) {
			portPState = (portPWrite & portPDir) | (v & ~portPDir);
		}
	}

	public void setUnusedInput(int v) {
		adExternal = v;
		synchronized(lock) {
			adState = (adMask & adDir) | (v & ~adDir);
		}
	}

	/**
	 * Unlike readRegister, reading status or data here takes no snapshot and clears no flag.
	 */
	public int readControlRegister(int offset) {
		switch(offset) {
		case 216:
			return spiControl1;

		case 217:
			return spiControl2;

		case 218:
			return prescalerReg;

		case 219:
			return spiStatus;

		case 221:
			return shiftOut;
		}
		return 0;
	}

	public void writeRegister(int address, int v) {
		switch(address) {
		case 0:
			int oldA;
			synchronized(lock) {
				oldA = portAState;
				portAWrite = v;
				// Only bits configured as outputs take the written value, and the log reports just
				// those driven bits.
				portAState = (v & portADir) | (portAState & ~portADir);
			}
			if(oldA != portAState)
				logChange("PORTA", portAState & portADir);
			break;

		case 1:
			int oldB;
			synchronized(lock) {
				oldB = portBState;
				portBWrite = v;
				portBState = (v & portBDir) | (portBState & ~portBDir);
			}
			if(oldB != portBState)
				logChange("PORTB", portBState & portBDir);
			break;

		case 2:
			int oldADir;
			synchronized(lock) {
				oldADir = portADir;
				portADir = v;
				// A direction change re-derives every bit from the saved write and external
				// values, so a pin turned back to input shows its external level.
				portAState = (portAWrite & portADir) | (portAExternal & ~portADir);
			}
			if(oldADir != portADir)
				logChange("PORTA", portAState & portADir);
			break;

		case 3:
			int oldBDir;
			synchronized(lock) {
				oldBDir = portBDir;
				portBDir = v;
				portBState = (portBWrite & portBDir) | (portBExternal & ~portBDir);
			}
			if(oldBDir != portBDir)
				logChange("PORTB", portBState & portBDir);
			break;

		case 216:
			spiControl1 = v;
			// The mask is rebuilt from scratch: bit 0x40 claims pin 0x10, 0x50 adds 0x20, and 0x52
			// together with control-2 bit 0x10 adds 0x08. Control bit 0x08 selects idle outputs
			// 0x38 or 0x18, which differ only in bit 0x20.
			outputMask = 0;
			if((spiControl1 & 0x40) == 64)
				outputMask |= 0x10;
			if((spiControl1 & 0x50) == 80)
				outputMask |= 0x20;
			if((spiControl1 & 0x52) == 82 && (spiControl2 & 0x10) != 0)
				outputMask |= 8;
			outputBits = (spiControl1 & 8) != 0 ? 56 : 24;
			int oldValue = timerValue;
			timerValue = (timerPreload & timerMask & ~outputMask) | (timerInput & ~timerMask & ~outputMask) | (outputBits & outputMask);
			if(oldValue != timerValue)
				logChange("PTIM", timerValue);
			pushPortStatus();
			break;

		case 217:
			spiControl2 = v;
			// Only mask bit 0x08 depends on this register, so only it is updated.
			if((spiControl1 & 0x52) == 82 && (spiControl2 & 0x10) != 0)
				outputMask |= 8;
			else
				outputMask &= ~8;
			oldValue = timerValue;
			timerValue = (timerPreload & timerMask & ~outputMask) | (timerInput & ~timerMask & ~outputMask) | (outputBits & outputMask);
			if(oldValue != timerValue)
				logChange("PTIM", timerValue);
			break;

		case 218:
			prescalerReg = v;
			// Step period = (bits 4..6 + 1) * 2^(bits 0..2)
			stepPeriod = ((v >> 4 & 7) + 1) * (1 << (v & 7));
			break;

		case 221:
			// Starts a transfer when the transmitter is empty and enabled
			if((spiStatus & 0x20) != 0) {
				if((spiControl1 & 0x40) != 0) {
					shiftSeed = v;
					spiStatus &= ~0x20;
					pushPortStatus();
					// During a running transfer the phase is left alone; the queued byte starts
					// when phase 19 wraps to 1. A counter of 1 makes phase 1 run on the next tick.
					if(bitPhase == 0) {
						bitPhase = 1;
						stepCounter = 1;
					}
				}
			}
			break;

		case 592:
			synchronized(lock) {
				oldValue = timerValue;
				// Only six timer-port pins exist, so written values are cut to bits 0 to 5.
				timerPreload = v & 0x3F;
				timerValue = (timerPreload & timerMask & ~outputMask) | (timerInput & ~timerMask & ~outputMask) | (outputBits & outputMask);
			}
			if(oldValue != timerValue)
				logChange("PTIM", timerValue);
			break;

		case 594:
			int oldMask;
			synchronized(lock) {
				oldMask = timerMask;
				timerMask = v & 0x3F;
				timerValue = (timerPreload & timerMask & ~outputMask) | (timerInput & ~timerMask & ~outputMask) | (outputBits & outputMask);
			}
			if(oldMask != timerMask)
				logChange("PTIM", timerValue);
			break;

		case 595:
			// The compare values are only stored and read back.
			comparePort1 = v & 0x3F;
			break;

		case 596:
			comparePort2 = v & 0x3F;
			break;

		case 597:
			comparePort3 = v & 0x3F;
			break;

		case 598:
			comparePort4 = v & 0x3F;
			break;

		case 600:
			int oldPortP;
			synchronized(lock) {
				oldPortP = portPState;
				portPWrite = v;
				portPState = (portPWrite & portPDir) | (portPExternal & ~portPDir);
			}
			if(oldPortP != portPState)
				logChange("PTIP", portPState);
			break;

		case 602:
			int oldPortPDir;
			synchronized(lock) {
				oldPortPDir = portPDir;
				portPDir = v;
				portPState = (portPWrite & portPDir) | (portPExternal & ~portPDir);
			}
			if(oldPortPDir != portPDir)
				logChange("PTIP", portPState);
			break;

		case 603:
			controlReg1 = v;
			break;

		case 604:
			controlReg2 = v;
			break;

		case 605:
			// This value also acts as the port P polarity in the edge detection of reset.
			interruptEnable = v;
			pushPortStatus();
			break;

		case 606:
			interruptSet = v;
			pushPortStatus();
			break;

		case 607:
			// Writing ones clears the corresponding flags
			interruptFlags = interruptFlags & ~v;
			pushPortStatus();
			break;

		case 616:
			int oldPortJ;
			synchronized(lock) {
				oldPortJ = portJState;
				// Only bits 6 and 7 of port J are writable or configurable.
				portJWrite = v & 0xC0;
				portJState = (portJWrite & portJDir) | (portJExternal & ~portJDir);
			}
			if(oldPortJ != portJState)
				logChange("PTIJ", portJState);
			break;

		case 618:
			int oldPortJDir;
			synchronized(lock) {
				oldPortJDir = portJDir;
				portJDir = v & 0xC0;
				portJState = (portJWrite & portJDir) | (portJExternal & ~portJDir);
			}
			if(oldPortJDir != portJDir)
				logChange("PTIJ", portJState);
			break;

		case 619:
			portJReducedDrive = v & 0xC0;
			break;

		case 620:
			portJPullEnable = v & 0xC0;
			break;

		case 621:
			portJPolarity = v & 0xC0;
			pushPortStatus();
			break;

		case 622:
			portJInterruptEnable = v & 0xC0;
			pushPortStatus();
			break;

		case 623:
			// Writing ones clears those flags, and the result keeps only bits 6 and 7.
			portJInterruptFlags &= ~v & 0xC0;
			pushPortStatus();
			break;

		case 624:
			int oldAdState;
			synchronized(lock) {
				oldAdState = adState;
				// The written value is kept as the output level for pins whose direction bit is
				// set.
				adMask = v;
				adState = (adMask & adDir) | (adExternal & ~adDir);
			}
			if(oldAdState != adState)
				logChange("PTIAD", adState);
			break;

		case 626:
			int oldAdDir;
			synchronized(lock) {
				oldAdDir = adDir;
				adDir = v;
				adState = (adMask & adDir) | (adExternal & ~adDir);
			}
			if(oldAdDir != adDir)
				logChange("PTIAD", adState);
			break;

		case 627:
			spareReg1 = v;
			break;

		case 628:
			spareReg2 = v;
			break;

		case 629:
			spareReg3 = v;
			break;
		}
	}

	/**
	 * pushPortStatus and tracing dereference the host, so it must be set before any write or tick
	 * that reaches them.
	 */
	public void setHost(Simulator h) {
		host = h;
	}

	public void setListener(DeviceClient client) {
		listener = client;
	}
}
