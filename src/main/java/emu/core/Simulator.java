/*
 * Builds and owns one emulated board. It creates the CPU registers, interrupt controller, clocks,
 * register block and converter, picks implementations by the type of the memory core, and hands
 * each part a back-reference to itself. Construction ends with resetPartial. powerOn and
 * resetPartial bring every part to a start state, and step runs one instruction through the CPU,
 * logging it first when tracing is on.
 */
package emu.core;

import java.util.HashMap;

public class Simulator {
	private SignalPort core;
	private ConditionCodes ccr;
	private Cartridge chipCore;
	private Timer clock;
	private InterruptController interrupts;
	private Hc11Cpu cpu;
	private RegisterBlock registers;
	public Timer secondaryClockRef = null;
	
	private SignalGeneratorFrame listener = null;
	private boolean tracing = false;
	
	/**
	 * Raw maps with an initial capacity of 500; getWatchMap and getBreakMap hand out these same
	 * objects, and clearMaps empties both.
	 */
	private HashMap watchMap = new HashMap(500);
	private HashMap breakMap = new HashMap(500);
	
	private boolean running = true;
	
	private Timer2 timer;
	
	/**
	 * Static, so every Simulator shares one log window, created by the first one built.
	 */
	public static ConsoleLogFrame debugFlag;
	
	public Simulator() {
		this((SignalPort) new  SimMemory());
	}
	
	public Simulator(SignalPort core) {
		attachCore(core);
	}
	
	/**
	 * Unlike resetPartial, this does not call reset on the core or the CPU; it only starts the
	 * core.
	 */
	public void powerOn() throws SimulatorException {
		getCcr().setResetMasks();
		getInterrupts().clear();

		getSerial().reset();
		
		getClock().reset();
		if (getSecondaryClock() != null) {
			getSecondaryClock().reset();
		}
		
		getTimer().reset();
		
		getRegisters().reset2();
		
		getCore().start();
		
		if (getCore() instanceof StudentDefaults) {
			// A non-numeric StudentSP setting throws NumberFormatException here; with no setting
			// the stack pointer becomes 8192.
			int i = Integer.parseInt(Settings.getInstance().get("StudentSP", "8192"));
			getCcr().setSp(i);
		}
	}
		
	public Timer2 getTimer() {
		return timer;
	}
	
	public Cartridge getSerial() {
		return chipCore;
	}
	
	public Timer getClock() {
		return clock;
	}
	
	public Hc11Cpu getCpu() {
		return cpu;
	}
	
	public InterruptController getInterrupts() {
		return interrupts;
	}
	
	public RegisterBlock getRegisters() {
		return registers;
	}
	
	public HashMap getBreakMap() {
		return breakMap;
	}
	
	public SignalPort getCore() {
		return core;
	}
	
	public ConditionCodes getCcr() {
		return ccr;
	}
	
	public Timer getSecondaryClock() {
		return secondaryClockRef;
	}
	
	public SignalGeneratorFrame getListener() {
		return listener;
	}
	
	
	public HashMap getWatchMap() {
		return watchMap;
	}
	
	private void attachCore(SignalPort core) {
		// StudentDefaults cores get StudentSettings as the serial part; every other core gets a
		// ChipCore.
		setChipCore(core instanceof StudentDefaults ? new StudentSettings() : new ChipCore());
		setInterrupts(new InterruptController());
		setCore(core);
		setCcr(new ConditionCodes());
		setCpu(new Hc11Cpu());

		setClock(new Timer());
		// only the SimMemory core gets a second timer
		if (core instanceof SimMemory) {
			// Only SimMemory cores get this second timer, so for other cores getSecondaryClock
			// returns null, and the reset paths check for that.
			setSecondaryClockRef(new Timer());
		}
		setRegisters(core instanceof SimMemory ? (RegisterBlock) new Hcs12Core() : new PortController());
		setTimer(new Timer2());
		if (debugFlag == null)
			debugFlag = new ConsoleLogFrame();
		
		// The two clocks get different base addresses, 0xc8 and 0xd0.
		getClock().setBaseAddress(0xc8);
		getClock().setOwner(this);
		if (core instanceof SimMemory) {
			getSecondaryClock().setBaseAddress(0xd0);
			getSecondaryClock().setOwner(this);
		}
		
		getSerial().attach(this);
		getInterrupts().setProcessor(this);
		getCore().attach(this);
		getCpu().setBoard(this);
		getRegisters().setHost(this);
		
		getTimer().setSimulator(this);
		
		try {
		  // Runs only after every part exists, since it calls into each one; any exception it
		  // throws is dropped so construction still completes.
		  resetPartial();
		} catch (Exception e) {
		}
	}

	private void setTimer(Timer2 timer) {
		this.timer = timer;
	}
	
	private void setChipCore(Cartridge chipCore) {
		this.chipCore = chipCore;
	}

	private void setCpu(Hc11Cpu cpu) {
		this.cpu = cpu;
	}

	private void setInterrupts(InterruptController interrupts) {
		this.interrupts = interrupts;
	}
	
	private void setRegisters(RegisterBlock registers) {
		this.registers = registers;
	}
	
	private void setCore(SignalPort core) {
		this.core = core;
	}
	
	private void setCcr(ConditionCodes ccr) {
		this.ccr = ccr;
	}

	private void setClock(Timer clock) {
		this.clock = clock;
	}

	private void setSecondaryClockRef(Timer secondaryClockRef) {
		this.secondaryClockRef = secondaryClockRef;
	}
	
	/**
	 * @param listener The listener to set.
	 */
	public void setListener(SignalGeneratorFrame listener) {
		this.listener = listener;
	}
	
	public boolean isTracing() {
		return tracing;
	}

	public boolean isRunning() {
	  
	  return running;
	}
	
	
	public void setTracing(boolean tracing) {
		this.tracing = tracing;
	}
	
	public void reset() {
		// Only recomputes the clock rates; no register or flag state is touched here.
		if (getClock() != null) {
			getClock().updateRate();
		}
		if (getSecondaryClock() != null) {
			getSecondaryClock().updateRate();
		}
	}
	
	public void resetPartial() {
	  getCcr().setResetMasks();
	  getInterrupts().clear();
	  
	  getSerial().reset();
	  
	  getClock().reset();
	  if (getSecondaryClock() != null) {
	    getSecondaryClock().reset();
	  }
	  
	  getTimer().reset();
		
	  getRegisters().reset2();
	  
	  getCore().reset();
	  getCore().start();
	  
	  // A failing CPU reset is ignored, so the stack-pointer setup below still runs.
	  try {
	    getCpu().reset();
	  } catch (Exception e) {
	  }
	  
		if (getCore() instanceof StudentDefaults) {
			int i = Integer.parseInt(Settings.getInstance().get("StudentSP", "8192"));
			getCcr().setSp(i);
		}
	}
	
	public void clearMaps() {
		watchMap.clear();
		breakMap.clear();
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}

	public void step() throws SimulatorException, SignalException {
		// log a trace line for the instruction about to execute
		if (tracing && cpu.getState() == Hc11Cpu.RUN) {
			DisplayFormatter f = new DisplayFormatter();
			f.setMemory(core);
			f.setRegisters(ccr);
			f.setPc(ccr.getPc());
			debugFlag.println(f.formatLine());
		}
		
		getCpu().execute();
	}
	
	public void stepN(int steps) throws SimulatorException, SignalException {
		// Zero or negative counts do nothing; an exception from any step ends the loop, and the
		// earlier steps stay done.
		while(steps-- > 0) {
			step();
		}
	}
}
