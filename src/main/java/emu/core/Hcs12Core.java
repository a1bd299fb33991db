/*
 * Simulates a block of port, input-edge interrupt and byte-shift registers that a CPU model reads
 * and writes by offset through readRegister and writeRegister. Each port keeps a written latch, a
 * direction mask and an external input, and combines them into the value software reads back; pin
 * inputs arrive through the set...Input methods and outgoing levels leave through the getters.
 * Each call to the no-argument reset method advances time by one step: it turns input level
 * changes into interrupt flags and moves a byte-wide shift engine that drives bits of port I.
 * setHost and setListener must both be called first, because flag changes go to the host's
 * interrupt controller and pin changes notify the listener.
 */
package emu.core;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public final class Hcs12Core implements RegisterBlock {
	private int portAInput;
	private int portAWrite;
	private int portDInput;
	private int portBWrite;
	private int portKInput;
	private int portKWrite;
	private int portHInput;
	private int lastPortHState;
	private int portJInput;
	private int lastPortJState;
	private int timerInput;
	private int portPInput;
	private int lastPortPState;
	private int portIInput;
	private int portAOutput;
	private int portBOutput;
	private int portADirection;
	private int portDDirection;
	private int portKOutput;
	private int portKDirection;
	private int portISet;
	private int portIState;
	private int portIDirection;
	private int portSReducedDrive;
	private int portSPullEnable;
	private int portSPolarity;
	private int portSWiredOr;
	private int timerShadow;
	private int timerOutput;
	private int timerDirection;
	private int sciControl;
	private int sciStatus;
	private int sciData;
	private int spiMisc;
	private int pwmEnable;
	private int portPData;
	private int portPOutput;
	private int portPDirection;
	private int pwmPeriod;
	private int pwmCounter;
	private int atdControl;
	private int atdStatus;
	private int irqFlags;
	private int portHData;
	private int portHOutput;
	private int portHDirection;
	private int portHReducedDrive;
	private int portHPullEnable;
	private int portHPolarity;
	private int portHInterruptEnable;
	private int portHInterruptFlags;
	private int portJMask;
	private int portJState;
	private int portJDirectionBits;
	private int sciRxCtl;
	private int portFlags;
	private int adCtl;
	private int adStatus;
	private int ddrRegister;
	private boolean traceEnabled;
	private Simulator host;
	/**
	 * Guards the recomputation of composite port values such as portAOutput or portIState against
	 * input setters running on another thread.
	 */
	private final Object lock = new Object();
	private DeviceClient refreshTarget = null;
	private int spiControl1;
	private int spiControl2;
	private int prescaleControl;
	/**
	 * Bit 32 set means the transmit buffer is empty; writes to offset 221 are accepted only while
	 * it is set, so it starts set. Bit 128 marks a received byte ready.
	 */
	private int spiStatus = 32;
	private int shiftResult;
	private int shiftLoad;
	private int shiftStep;
	private int shiftCounter;
	private int shiftRegister;
	/**
	 * Number of reset calls each shift step lasts; offset 218 recomputes it and it is never below
	 * 1, so the countdown in reset reaches zero.
	 */
	private int shiftPeriod = 1;
	private int portIDriveMask;
	/**
	 * Levels the shift engine places on owned bits: bit 64 toggles on steps 2 to 17, bit 32
	 * carries the next outgoing data bit, and bit 128 is held low from step 1 until the byte ends.
	 */
	private int portIDriveValue;
	/**
	 * Copy of spiStatus from the last read of offset 219; a read of offset 221 clears the received
	 * flag only if this copy had bit 128, so status must be read before data.
	 */
	private int statusSnapshot;
	private boolean carry;
	private static final int SPI_ENABLE = 64;
	private static final int SPI_MASTER = 16;
	private static final int SPI_CPOL = 8;
	private static final int SPI_CPHA = 4;
	private static final int SPI_SSOE = 2;
	private static final int SPI_LSB_FIRST = 1;
	private static final int SPI_MODE_FAULT_ENABLE = 16;
	private static final int SPI_FLAG = 128;
	private static final int SPI_TX_EMPTY = 32;
	private static final int PIN_SS = 128;
	private static final int PIN_SCK = 64;
	private static final int PIN_MOSI = 32;
	private static final int PIN_MISO = 16;

	/**
	 * Runs the listener refresh on the event dispatch thread when logPortChange is called from
	 * another thread.
	 */
	private Runnable refreshTask = new Runnable() {

		public void run() {
			getListener().refreshFromDevice();
		}

	}
	;

	/**
	 * Recomputes four pending interrupt lines as flags ANDed with enables, passing the keys
	 * unchanged to the host's controller: ddrRegister with adStatus for port J,
	 * portHInterruptFlags with portHInterruptEnable for port H, irqFlags with atdStatus for port
	 * P, and spiStatus with spiControl1 for the shift engine. Needs setHost to have been called.
	 */
	private void refreshStatus() {
		InterruptController controller = host.getInterrupts();
		controller.setPending(65486, (adStatus & ddrRegister) != 0);
		controller.setPending(65484, (portHInterruptFlags & portHInterruptEnable) != 0);
		controller.setPending(65422, (irqFlags & atdStatus) != 0);
		controller.setPending(65496, (spiStatus & spiControl1) != 0);
	}

	/**
	 * Must be called repeatedly as time advances; a transfer started by writing offset 221 only
	 * progresses through these calls.
	 */
	public void reset() {
		// Only bits 7, 6, 1 and 0 (mask 195) of port J take part; XOR with adCtl inverts chosen
		// bits, so either level change can be the one that sets a flag.
		int newJ = (portJState ^ adCtl) & 195;
		if (lastPortJState != newJ) {
			// A flag is set for a bit that was 1 on the previous call, is 0 now and is not an
			// output; e.g. last 0x01, now 0x00, direction 0 sets flag bit 0. It stays set until
			// software writes a one to offset 623.
			ddrRegister |= ~newJ & lastPortJState & ~portJDirectionBits;
			lastPortJState = newJ;
			refreshStatus();
		}
		int newH = portHOutput ^ portHPolarity;
		if (lastPortHState != newH) {
			// Same falling-edge rule for port H, with portHPolarity inverting bits; flags are
			// cleared by writing ones to offset 615.
			portHInterruptFlags |= ~newH & lastPortHState & ~portHDirection;
			lastPortHState = newH;
			refreshStatus();
		}
		int newP = portPOutput ^ atdControl;
		if (lastPortPState != newP) {
			// Same rule for port P, with atdControl as the inversion mask; flags are cleared
			// through offset 607.
			irqFlags |= ~newP & lastPortPState & ~portPDirection;
			lastPortPState = newP;
			refreshStatus();
		}
		// Steps 1 to 19 each last shiftPeriod calls, and a step's work runs only when the
		// countdown hits zero; shiftStep 0 means idle.
		if (shiftStep != 0 && --shiftCounter == 0) {
			// Bit 4 of spiControl1 selects the timing. When it is set, bits are sampled on odd
			// steps 3 to 17 and shifted on even steps 4 to 18. When it is clear, they are sampled
			// on even steps 2 to 16 and shifted on odd steps 3 to 17.
			if ((spiControl1 & 4) != 0) {
				switch (shiftStep) {
					case 1: // '\001'
					// Step 1 pulls drive bit 128 low, moves the queued byte into the shift
					// register and sets status bit 32, so another byte can be queued while this
					// one shifts.
					this.portIDriveValue &= -129;
					shiftRegister = shiftLoad;
					spiStatus |= 32;
					refreshStatus();
					break;

					case 4: // '\004'
					case 6: // '\006'
					case 8: // '\b'
					case 10: // '\n'
					case 12: // '\f'
					case 14: // '\016'
					case 16: // '\020'
					// Bit 1 of spiControl1 picks the direction. Shifting right inserts the sampled
					// bit at bit 7, e.g. 0x01 with carry set becomes 0x80. Shifting left inserts
					// it at bit 0 and drops bit 7, e.g. 0x81 with carry clear becomes 0x02.
					if ((spiControl1 & 1) != 0)
						shiftRegister = (shiftRegister >> 1) + (carry ? 128 : 0);
					else
						shiftRegister = (shiftRegister << 1 & 255) + (carry ? 1 : 0);
					break;

					case 3: // '\003'
					case 5: // '\005'
					case 7: // '\007'
					case 9: // '\t'
					case 11: // '\013'
					case 13: // '\r'
					case 15: // '\017'
					case 17: // '\021'
					carry = (portIState & 16) != 0;
					break;

					case 18: // '\022'
					if ((spiControl1 & 1) != 0)
						shiftRegister = (shiftRegister >> 1) + (carry ? 128 : 0);
					else
						shiftRegister = (shiftRegister << 1 & 255) + (carry ? 1 : 0);
					// The eighth shift completes the received byte. It is latched for reads of
					// offset 221, and status bit 128 is set, which raises the shift interrupt if
					// spiControl1 bit 128 enables it.
					shiftResult = shiftRegister;
					spiStatus |= 128;
					this.portIDriveValue |= 128;
					refreshStatus();
					break;
				}
				// Sixteen toggles over steps 2 to 17 give eight full periods on drive bit 64, one
				// per data bit.
				if (shiftStep >= 2 && shiftStep <= 17)
					this.portIDriveValue ^= 64;
				// Drive bit 32 is set and then cleared if the bit leaving next (bit 0 when
				// shifting right, bit 7 when shifting left) is zero.
				this.portIDriveValue |= 32;
				if (shiftStep >= 2 && shiftStep <= 17) {
					if ((spiControl1 & 1) != 0) {
						if ((shiftRegister & 1) == 0)
							this.portIDriveValue &= -33;
					} else if ((shiftRegister & 128) == 0)
						this.portIDriveValue &= -33;
				}
			} else {
				switch (shiftStep) {
					case 1: // '\001'
					this.portIDriveValue &= -129;
					shiftRegister = shiftLoad;
					spiStatus |= 32;
					refreshStatus();
					break;

					case 3: // '\003'
					case 5: // '\005'
					case 7: // '\007'
					case 9: // '\t'
					case 11: // '\013'
					case 13: // '\r'
					case 15: // '\017'
					if ((spiControl1 & 1) != 0)
						shiftRegister = (shiftRegister >> 1) + (carry ? 128 : 0);
					else
						shiftRegister = (shiftRegister << 1 & 255) + (carry ? 1 : 0);
					break;

					case 2: // '\002'
					case 4: // '\004'
					case 6: // '\006'
					case 8: // '\b'
					case 10: // '\n'
					case 12: // '\f'
					case 14: // '\016'
					case 16: // '\020'
					carry = (portIState & 16) != 0;
					break;

					case 18: // '\022'
					// In this timing, drive bit 128 is released one step after the byte was
					// latched at step 17.
					this.portIDriveValue |= 128;
					break;

					case 17: // '\021'
					if ((spiControl1 & 1) != 0)
						shiftRegister = (shiftRegister >> 1) + (carry ? 128 : 0);
					else
						shiftRegister = (shiftRegister << 1 & 255) + (carry ? 1 : 0);
					shiftResult = shiftRegister;
					spiStatus |= 128;
					refreshStatus();
					break;
				}
				if (shiftStep >= 2 && shiftStep <= 17)
					this.portIDriveValue ^= 64;
				this.portIDriveValue |= 32;
				// In this timing, the outgoing bit is already presented at step 1, before the
				// first sample at step 2, and it stops updating from step 17 on.
				if (shiftStep < 17) {
					if ((spiControl1 & 1) != 0) {
						if ((shiftRegister & 1) == 0)
							this.portIDriveValue &= -33;
					} else if ((shiftRegister & 128) == 0)
						this.portIDriveValue &= -33;
				}
			}
			int l = portIState;
			synchronized (lock) {
				// Output-direction bits come from portISet, input bits from portIInput, and bits
				// in portIDriveMask from the shift engine, which overrides both. For example,
				// direction 0x0F, set 0x05, input 0xA0, mask 0x20 and drive 0xE0 give 0xA5.
				portIState = portISet & portIDirection & ~portIDriveMask | portIInput & ~portIDirection & ~portIDriveMask
						| this.portIDriveValue & portIDriveMask;
			}
			if (l != portIState)
				logPortChange("PTIS", portIState);
			shiftCounter = shiftPeriod;
			// The comparison uses the value before the increment. After step 19 the engine
			// restarts at step 1 if a byte was queued meanwhile (status bit 32 clear), and
			// otherwise it goes idle at 0.
			if (shiftStep++ == 19)
				if ((spiStatus & 32) == 0)
					shiftStep = 1;
				else
					shiftStep = 0;
		}
	}

	public boolean isTrace() {
		return traceEnabled;
	}

	public int getPortADirection() {
		return portADirection;
	}

	public int getPortAInput() {
		return portAInput;
	}

	/**
	 * Only bits configured as outputs are reported as driven.
	 */
	public int getPortADriven() {
		return portADirection & portAOutput;
	}

	public int getPortDDirection() {
		return portDDirection;
	}

	public int getPortDInput() {
		return portDInput;
	}

	/**
	 * Pairs the port D direction with portBOutput, which offsets 1 and 3 maintain together.
	 */
	public int getPortDDriven() {
		return portDDirection & portBOutput;
	}

	public int getPortHDirection() {
		return portHDirection;
	}

	public int getPortHInput() {
		return portHInput;
	}

	public int getPortHDriven() {
		return portHDirection & portHData;
	}

	public int getPortJDriven() {
		return portJDirectionBits & portJMask;
	}

	public int getPortKDirection() {
		return portKDirection;
	}

	public int getPortKInput() {
		return portKInput;
	}

	public int getPortKDriven() {
		return portKDirection & portKOutput;
	}

	/**
	 * Bits driven either through the direction register or by the shift engine.
	 */
	public int getPortIDrive() {
		return portIDirection | portIDriveMask;
	}

	public int getPortIInput() {
		return portIInput;
	}

	public int getPortIOutput() {
		// Latched output bits that the shift engine does not own, plus the shift engine's levels
		// on the bits it owns.
		return portIDirection & portISet & ~portIDriveMask | portIDriveMask & portIDriveValue;
	}

	public int getTimerDirection() {
		return timerDirection;
	}

	public int getTimerInput() {
		return timerInput;
	}

	public int getTimerDriven() {
		return timerDirection & timerShadow;
	}

	public int readReservedA() {
		return 0;
	}

	public int readReservedB() {
		return 0;
	}

	public int readReservedC() {
		return 0;
	}

	public int getPortPDirection() {
		return portPDirection;
	}

	public int getPortPInput() {
		return portPInput;
	}

	public int getPortPDriven() {
		return portPDirection & portPData;
	}

	public int getPortJDirection() {
		return portJDirectionBits;
	}

	public int getPortJInput() {
		return portJInput;
	}

	public Simulator getSimulator() {
		return host;
	}

	public DeviceClient getListener() {
		return refreshTarget;
	}

	/**
	 * Unknown offsets read as 0. Paired offsets such as 584 and 585 both return the composite port
	 * value. Reads of 219 and 221 have side effects, unlike readControlRegister.
	 */
	public int readRegister(int i) {
		switch (i) {
			case 0: // '\0'
			return portAOutput;

			case 1: // '\001'
			return portBOutput;

			case 2: // '\002'
			return portADirection;

			case 3: // '\003'
			return portDDirection;

			case 50: // '2'
			return portKOutput;

			case 51: // '3'
			return portKDirection;

			case 216: // '\330'
			return spiControl1;

			case 217: // '\331'
			return spiControl2;

			case 218: // '\332'
			return prescaleControl;

			case 219: // '\333'
			// Remembers the status that was seen, which arms the flag clear on the next read of
			// 221.
			statusSnapshot = spiStatus;
			return spiStatus;

			case 221: // '\335'
			// Clearing happens only if the earlier status read saw bit 128; a data read without
			// one leaves the flag set and the interrupt pending.
			if ((statusSnapshot & 128) != 0) {
				spiStatus &= -129;
				statusSnapshot &= -129;
				refreshStatus();
			}
			return shiftResult;

			case 584:
			return portIState;

			case 585:
			return portIState;

			case 586:
			return portIDirection;

			case 587:
			return portSReducedDrive;

			case 588:
			return portSPullEnable;

			case 589:
			return portSPolarity;

			case 590:
			return portSWiredOr;

			case 592:
			return timerOutput;

			case 593:
			return timerOutput;

			case 594:
			return timerDirection;

			case 595:
			return sciControl;

			case 596:
			return sciStatus;

			case 597:
			return sciData;

			case 598:
			return spiMisc;

			case 599:
			return pwmEnable;

			case 600:
			return portPOutput;

			case 601:
			return portPOutput;

			case 602:
			return portPDirection;

			case 603:
			return pwmPeriod;

			case 604:
			return pwmCounter;

			case 605:
			return atdControl;

			case 606:
			return atdStatus;

			case 607:
			return irqFlags;

			case 608:
			return portHOutput;

			case 609:
			return portHOutput;

			case 610:
			return portHDirection;

			case 611:
			return portHReducedDrive;

			case 612:
			return portHPullEnable;

			case 613:
			return portHPolarity;

			case 614:
			return portHInterruptEnable;

			case 615:
			return portHInterruptFlags;

			case 616:
			return portJState;

			case 617:
			return portJState;

			case 618:
			return portJDirectionBits;

			case 619:
			return sciRxCtl;

			case 620:
			return portFlags;

			case 621:
			return adCtl;

			case 622:
			return adStatus;

			case 623:
			return ddrRegister;
		}
		return 0;
	}

	public void setListener(DeviceClient client) {
		refreshTarget = client;
	}

	public void setHost(Simulator simulator) {
		host = simulator;
	}

	/**
	 * Notifies the listener synchronously: directly when already on the event dispatch thread,
	 * otherwise by waiting in invokeAndWait, ignoring failures and interrupts. With tracing on, it
	 * prints the name, the host serial time, and the value in decimal and in hex, e.g.
	 * PTIH,t,165,a5.
	 */
	private void logPortChange(String name, int value) {
		if (EventQueue.isDispatchThread())
			getListener().refreshFromDevice();
		else
			try {
				SwingUtilities.invokeAndWait(refreshTask);
			} catch (InvocationTargetException invocationtargetexception) {
			} catch (InterruptedException interruptedexception) {
			}
		if (traceEnabled)
			Simulator.debugFlag.println((new StringBuffer()).append(name).append(",").append(host.getSerial().getTime()).append(",").append(Integer.toString(value))
					.append(",").append(Integer.toString(value, 16)).toString());
	}

	/**
	 * Returns every register to its start state: zero, except spiStatus 32 and shiftPeriod 1. This
	 * aborts any transfer in progress. External input fields such as portAInput are kept. Needs a
	 * listener to have been set.
	 */
	public void reset2() {
		portAOutput = 0;
		portBOutput = 0;
		portADirection = 0;
		portDDirection = 0;
		portKOutput = 0;
		portKDirection = 0;
		portISet = 0;
		portIState = 0;
		portIDirection = 0;
		portSReducedDrive = 0;
		portSPullEnable = 0;
		portSPolarity = 0;
		portSWiredOr = 0;
		timerShadow = timerOutput = timerDirection = 0;
		sciControl = sciStatus = sciData = 0;
		spiMisc = 0;
		pwmEnable = 0;
		portPData = portPOutput = portPDirection = 0;
		pwmPeriod = pwmCounter = atdControl = atdStatus = irqFlags = 0;
		portHData = portHOutput = portHDirection = 0;
		portHReducedDrive = portHPullEnable = portHPolarity = portHInterruptEnable = portHInterruptFlags = 0;
		portJMask = portJState = portJDirectionBits = 0;
		sciRxCtl = portFlags = adCtl = adStatus = ddrRegister = 0;
		portAWrite = portBWrite = portKWrite = 0;
		lastPortJState = lastPortHState = lastPortPState = 0;
		spiControl1 = spiControl2 = prescaleControl = 0;
		spiStatus = 32;
		shiftResult = shiftLoad = shiftRegister = 0;
		shiftStep = shiftCounter = portIDriveMask = portIDriveValue = 0;
		shiftPeriod = 1;
		statusSnapshot = 0;
		getListener().refreshFromDevice();
	}

	public void setTrace(boolean flag) {
		traceEnabled = flag;
	}

	/**
	 * Records the external level and updates only input bits; bits set in portADirection keep
	 * their current composite value.
	 */
	public void setPortAInput(int i) {
		portAInput = i;
		synchronized (lock) {
			portAOutput = portAOutput & portADirection | i & ~portADirection;
		}
	}

	public void setPortDInput(int i) {
		portDInput = i;
		synchronized (lock) {
			portBOutput = portBOutput & portDDirection | i & ~portDDirection;
		}
	}

	public void setPortHInput(int i) {
		portHInput = i;
		synchronized (lock) {
			// Unlike ports A, D and K, output bits come from the data latch portHData rather than
			// from the previous composite value.
			portHOutput = portHData & portHDirection | i & ~portHDirection;
		}
	}

	public void setPortJInput(int i) {
		portJInput = i;
		synchronized (lock) {
			portJState = portJMask & portJDirectionBits | i & ~portJDirectionBits;
		}
	}

	public void setPortKInput(int i) {
		portKInput = i;
		synchronized (lock) {
			portKOutput = portKOutput & portKDirection | i & ~portKDirection;
		}
	}

	public void setTimerInput(int i) {
		timerInput = i;
		synchronized (lock) {
			timerOutput = timerShadow & timerDirection | i & ~timerDirection;
		}
	}

	public void setPortIInput(int i) {
		portIInput = i;
		synchronized (lock) {
			portIState = portISet & portIDirection & ~portIDriveMask | i & ~portIDirection & ~portIDriveMask
					| portIDriveValue & portIDriveMask;
		}
	}

	public void setPortPInput(int i) {
		portPInput = i;
		synchronized (lock) {
			portPOutput = portPData & portPDirection | i & ~portPDirection;
		}
	}

	public void setUnusedInput(int i) {
	}

	/**
	 * Side-effect-free read of the shift registers, so inspecting them neither arms nor clears the
	 * received flag the way readRegister does.
	 */
	public int readControlRegister(int i) {
		switch (i) {
			case 216: // 'Ø'
			return spiControl1;

			case 217: // 'Ù'
			return spiControl2;

			case 218: // 'Ú'
			return prescaleControl;

			case 219: // 'Û'
			return spiStatus;

			case 221: // 'Ý'
			return shiftResult;
		}
		return 0;
	}

	/**
	 * Unknown offsets are ignored. The parameter i is reused to hold the previous value, so
	 * listeners are notified only when the visible value changes, and the notification runs after
	 * the lock is released.
	 */
	public void writeRegister(int i, int j) {
		switch (i) {
			case 0: // '\0'
			synchronized (lock) {
				i = portAOutput;
				// The written byte is kept so a later direction change at offset 2 can rebuild
				// output bits from it. For example, writing 0xFF with direction 0 and then setting
				// direction 0x0F makes the low nibble read 0xF.
				portAWrite = j;
				portAOutput = j & portADirection | portAOutput & ~portADirection;
			}
			if (i != portAOutput)
				logPortChange("PORTA", portAOutput & portADirection);
			break;

			case 1: // '\001'
			synchronized (lock) {
				i = portBOutput;
				portBWrite = j;
				portBOutput = j & portDDirection | portBOutput & ~portDDirection;
			}
			if (i != portBOutput)
				logPortChange("PORTB", portBOutput & portDDirection);
			break;

			case 2: // '\002'
			synchronized (lock) {
				i = portADirection;
				portADirection = j;
				// Input bits are refilled from the last external level rather than the old
				// composite value.
				portAOutput = portAWrite & portADirection | portAInput & ~portADirection;
			}
			if (i != portADirection)
				logPortChange("PORTA", portAOutput & portADirection);
			break;

			case 3: // '\003'
			synchronized (lock) {
				i = portDDirection;
				portDDirection = j;
				portBOutput = portBWrite & portDDirection | portDInput & ~portDDirection;
			}
			if (i != portDDirection)
				logPortChange("PORTB", portBOutput & portDDirection);
			break;

			case 50: // '2'
			synchronized (lock) {
				i = portKOutput;
				portKWrite = j;
				portKOutput = portKWrite & portKDirection | portKOutput & ~portKDirection;
			}
			if (i != portKOutput)
				logPortChange("PORTK", portKOutput & portKDirection);
			break;

			case 51: // '3'
			synchronized (lock) {
				i = portKDirection;
				portKDirection = j;
				portKOutput = portKWrite & portKDirection | portKInput & ~portKDirection;
			}
			if (i != portKDirection)
				logPortChange("PORTK", portKOutput & portKDirection);
			break;

			case 216: // 'Ø'
			spiControl1 = j;
			portIDriveMask = 0;
			if ((spiControl1 & 64) == 64)
				portIDriveMask |= 32;
			if ((spiControl1 & 80) == 80)
				portIDriveMask |= 64;
			if ((spiControl1 & 82) == 82 && (spiControl2 & 16) != 0)
				portIDriveMask |= 128;
			// Idle levels keep bits 128 and 32 high, and bit 64 high only when control bit 8 is
			// set (224 instead of 160).
			portIDriveValue = (spiControl1 & 8) == 0 ? 160 : 224;
			i = portIState;
			portIState = portISet & portIDirection & ~portIDriveMask | portIInput & ~portIDirection & ~portIDriveMask
					| portIDriveValue & portIDriveMask;
			if (i != portIState)
				logPortChange("PTIS", portIState);
			// The control value also enables status interrupt bits, so the shift interrupt line is
			// recomputed.
			refreshStatus();
			break;

			case 217: // 'Ù'
			spiControl2 = j;
			if ((spiControl1 & 82) == 82 && (spiControl2 & 16) != 0)
				portIDriveMask |= 128;
			else
				portIDriveMask &= -129;
			i = portIState;
			portIState = portISet & portIDirection & ~portIDriveMask | portIInput & ~portIDirection & ~portIDriveMask
					| portIDriveValue & portIDriveMask;
			if (i != portIState)
				logPortChange("PTIS", portIState);
			break;

			case 218: // 'Ú'
			prescaleControl = j;
			// Addition binds before the shift, so the period is (bits 6 to 4, plus 1) shifted left
			// by bits 2 to 0. For example, 0x21 gives (2+1)<<1 = 6 calls per step; the range is 1
			// to 1024.
			shiftPeriod = (j >> 4 & 7) + 1 << (j & 7);
			break;

			case 221: // 'Ý'
			// The byte is taken only while the buffer is empty and spiControl1 bit 64 is set;
			// otherwise the write is dropped. During a running transfer it waits in shiftLoad
			// until step 19 restarts the engine at step 1.
			if ((spiStatus & 32) != 0 && (spiControl1 & 64) != 0) {
				shiftLoad = j;
				spiStatus &= -33;
				refreshStatus();
				if (shiftStep == 0) {
					shiftStep = 1;
					// A counter of 1 makes the very next reset call perform step 1.
					shiftCounter = 1;
				}
			}
			break;

			case 584:
			synchronized (lock) {
				i = portIState;
				portISet = j;
				portIState = portISet & portIDirection & ~portIDriveMask | portIInput & ~portIDirection & ~portIDriveMask
						| portIDriveValue & portIDriveMask;
			}
			if (i != portIState)
				logPortChange("PTIS", portIState);
			break;

			case 586:
			synchronized (lock) {
				i = portIDirection;
				portIDirection = j;
				portIState = portISet & portIDirection & ~portIDriveMask | portIInput & ~portIDirection & ~portIDriveMask
						| portIDriveValue & portIDriveMask;
			}
			if (i != portIDirection)
				logPortChange("PTIS", portIState);
			break;

			case 587:
			portSReducedDrive = j;
			break;

			case 588:
			portSPullEnable = j;
			break;

			case 589:
			portSPolarity = j;
			break;

			case 590:
			portSWiredOr = j;
			break;

			case 592:
			synchronized (lock) {
				i = timerOutput;
				timerShadow = j;
				timerOutput = timerShadow & timerDirection | timerInput & ~timerDirection;
			}
			if (i != timerOutput)
				logPortChange("PTIM", timerOutput);
			break;

			case 594:
			synchronized (lock) {
				i = timerDirection;
				timerDirection = j;
				timerOutput = timerShadow & timerDirection | timerInput & ~timerDirection;
			}
			if (i != timerDirection)
				logPortChange("PTIM", timerOutput);
			break;

			case 595:
			sciControl = j;
			break;

			case 596:
			sciStatus = j;
			break;

			case 597:
			sciData = j;
			break;

			case 598:
			spiMisc = j;
			break;

			case 599:
			// Only the low seven bits are stored.
			pwmEnable = 127 & j;
			break;

			case 600:
			synchronized (lock) {
				i = portPOutput;
				portPData = j;
				portPOutput = portPData & portPDirection | portPInput & ~portPDirection;
			}
			if (i != portPOutput)
				logPortChange("PTIP", portPOutput);
			break;

			case 602:
			synchronized (lock) {
				i = portPDirection;
				portPDirection = j;
				portPOutput = portPData & portPDirection | portPInput & ~portPDirection;
			}
			if (i != portPDirection)
				logPortChange("PTIP", portPOutput);
			break;

			case 603:
			pwmPeriod = j;
			break;

			case 604:
			pwmCounter = j;
			break;

			case 605:
			atdControl = j;
			refreshStatus();
			break;

			case 606:
			atdStatus = j;
			refreshStatus();
			break;

			case 607:
			// Writing a one clears that flag bit and zeros leave flags alone, e.g. writing 0x01 to
			// flags 0x03 leaves 0x02.
			irqFlags &= ~j;
			refreshStatus();
			break;

			case 608:
			synchronized (lock) {
				i = portHOutput;
				portHData = j;
				portHOutput = portHData & portHDirection | portHInput & ~portHDirection;
			}
			if (i != portHOutput)
				logPortChange("PTIH", portHOutput);
			break;

			case 610:
			synchronized (lock) {
				i = portHDirection;
				portHDirection = j;
				portHOutput = portHData & portHDirection | portHInput & ~portHDirection;
			}
			if (i != portHDirection)
				logPortChange("PTIH", portHOutput);
			break;

			case 611:
			portHReducedDrive = j;
			break;

			case 612:
			portHPullEnable = j;
			break;

			case 613:
			portHPolarity = j;
			refreshStatus();
			break;

			case 614:
			portHInterruptEnable = j;
			refreshStatus();
			break;

			case 615:
			portHInterruptFlags &= ~j;
			refreshStatus();
			break;

			case 616:
			synchronized (lock) {
				i = portJState;
				// Port J keeps only bits 7, 6, 1 and 0 (mask 195); the other written bits are
				// dropped.
				portJMask = j & 195;
				portJState = portJMask & portJDirectionBits | portJInput & ~portJDirectionBits;
			}
			if (i != portJState)
				logPortChange("PTIJ", portJState);
			break;

			case 618:
			synchronized (lock) {
				i = portJDirectionBits;
				portJDirectionBits = j & 195;
				portJState = portJMask & portJDirectionBits | portJInput & ~portJDirectionBits;
			}
			if (i != portJDirectionBits)
				logPortChange("PTIJ", portJState);
			break;

			case 619:
			sciRxCtl = j & 195;
			break;

			case 620:
			portFlags = j & 195;
			break;

			case 621:
			adCtl = j & 195;
			refreshStatus();
			break;

			case 622:
			adStatus = j & 195;
			refreshStatus();
			break;

			case 623:
			// j ^ 0xffffffff equals ~j, so this is the same write-one-to-clear rule as offsets 607
			// and 615, limited to the four port J bits.
			ddrRegister = ddrRegister & (j ^ 0xffffffff) & 195;
			refreshStatus();
			break;
		}
	}

}
