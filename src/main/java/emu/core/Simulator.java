package emu.core;

import java.util.HashMap;

public class Simulator {
	private SignalPort core;
	private ConditionCodes bus;
	private Cartridge serial;
	private Timer clock;
	private InterruptController timing;
	private Hc11Cpu ccr;
	private RegisterBlock secondaryClock;
	public Timer secondaryClockRef = null;
	
	private SignalGeneratorFrame listener = null;
	private boolean stopped = false;
	
	private HashMap watchMap = new HashMap(500);
	private HashMap breakMap = new HashMap(500);
	
	private boolean running = true;
	
	private Timer2 timer;
	
	public static ConsoleLogFrame debugFlag;
	
	public Simulator() {
		this((SignalPort) new  SimMemory());
	}
	
	public Simulator(SignalPort core) {
		attachCore(core);
	}
	
	public void powerOn() throws SimulatorException {
		getCcr().setAll();
		getBus().clear();

		getSerial().reset();
		
		getClock().reset();
		if (getSecondaryClock() != null) {
			getSecondaryClock().reset();
		}
		
		getTimer().reset();
		
		getRegisters().reset2();
		
		getCore().start();
		
		if (getCore() instanceof StudentDefaults) {
			int i = Integer.parseInt(Settings.getInstance().get("StudentSP", "8192"));
			getCcr().setE(i);
		}
	}
		
	public Timer2 getTimer() {
		return timer;
	}
	
	public Cartridge getSerial() {
		return serial;
	}
	
	public Timer getClock() {
		return clock;
	}
	
	public Hc11Cpu getMemory() {
		return ccr;
	}
	
	public InterruptController getBus() {
		return timing;
	}
	
	public RegisterBlock getRegisters() {
		return secondaryClock;
	}
	
	public HashMap getBreakMap() {
		return breakMap;
	}
	
	public SignalPort getCore() {
		return core;
	}
	
	public ConditionCodes getCcr() {
		return bus;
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
		setSerial(core instanceof StudentDefaults ? new StudentSettings() : new ChipCore());
		setTiming(new InterruptController());
		setCore(core);
		setBus(new ConditionCodes());
		setMemory(new Hc11Cpu());

		setClock(new Timer());
		// only the SimMemory core gets a second timer
		if (core instanceof SimMemory) {
			setSecondaryClockRef(new Timer());
		}
		setRegisters(core instanceof SimMemory ? (RegisterBlock) new Hcs12Core() : new PortController());
		setTimer(new Timer2());
		if (debugFlag == null)
			debugFlag = new ConsoleLogFrame();
		
		getClock().setBaseAddress(0xc8);
		getClock().setOwner(this);
		if (core instanceof SimMemory) {
			getSecondaryClock().setBaseAddress(0xd0);
			getSecondaryClock().setOwner(this);
		}
		
		getSerial().attach(this);
		getBus().setProcessor(this);
		getCore().attach(this);
		getMemory().setBoard(this);
		getRegisters().setHost(this);
		
		getTimer().setSimulator(this);
		
		try {
		  resetPartial();
		} catch (Exception e) {
		}
	}

	private void setTimer(Timer2 timer) {
		this.timer = timer;
	}
	
	private void setSerial(Cartridge network) {
		this.serial = network;
	}

	private void setMemory(Hc11Cpu memory) {
		this.ccr = memory;
	}

	private void setTiming(InterruptController bus_6800) {
		this.timing = bus_6800;
	}
	
	private void setRegisters(RegisterBlock registers) {
		this.secondaryClock = registers;
	}
	
	private void setCore(SignalPort core) {
		this.core = core;
	}
	
	private void setBus(ConditionCodes bus) {
		this.bus = bus;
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
	
	public boolean isStopped() {
		return stopped;
	}

	public boolean isRunning() {
	  
	  return running;
	}
	
	
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	
	public void reset() {
		if (getClock() != null) {
			getClock().updateRate();
		}
		if (getSecondaryClock() != null) {
			getSecondaryClock().updateRate();
		}
	}
	
	public void resetPartial() {
	  getCcr().setAll();
	  getBus().clear();
	  
	  getSerial().reset();
	  
	  getClock().reset();
	  if (getSecondaryClock() != null) {
	    getSecondaryClock().reset();
	  }
	  
	  getTimer().reset();
		
	  getRegisters().reset2();
	  
	  getCore().reset();
	  getCore().start();
	  
	  try {
	    getMemory().reset();
	  } catch (Exception e) {
	  }
	  
		if (getCore() instanceof StudentDefaults) {
			int i = Integer.parseInt(Settings.getInstance().get("StudentSP", "8192"));
			getCcr().setE(i);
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
		if (stopped && ccr.getState() == 0) {
			DisplayFormatter f = new DisplayFormatter();
			f.setMemory(core);
			f.setRegisters(bus);
			f.setPc(bus.getC());
			String tracePut = f.formatLine();
			debugFlag.println(tracePut);
		}
		
		getMemory().execute();
	}
	
	public void stepN(int steps) throws SimulatorException, SignalException {
		while(steps-- > 0) {
			step();
		}
	}
}
