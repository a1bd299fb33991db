/*
 * Declares the register block the simulator drives: whole-block reset, a trace flag, direction,
 * input and driven values for ports A, D, H, J, K and P, the timer pins and port I, address-based
 * register reads and writes, and wiring to the host simulator and a listener. Simulator picks
 * Hcs12Core for SimMemory cores and PortController otherwise.
 */
package emu.core;

public interface
  RegisterBlock  {
  
  public void reset();

  public boolean isTrace();

  public int readReservedA();

  public int readReservedB();
  
  public int readReservedC();
  
  public int getPortADirection();
  
  public int getPortAInput();
  
  public int getPortADriven();
  
  public int getPortDDirection();
  
  public int getPortDInput();
  
  public int getPortDDriven();
  
  public int getPortHDirection();
  
  public int getPortHInput();
  
  public int getPortHDriven();
  
  public int getPortJDirection();
  
  public int getPortJInput();
  
  public int getPortJDriven();
  
  public int getPortKDirection();
  
  public int getPortKInput();
  
  public int getPortKDriven();
  
  public int getTimerDirection();

  public int getTimerInput();
  
  public int getTimerDriven();
  
  public int getPortIDrive();

  public int getPortIInput();
  
  public int getPortIOutput();

  public int getPortPDirection();
  
  public int getPortPInput();
  
  public int getPortPDriven();
  	
  public int readRegister(int addr);
  
  public int readControlRegister(int addr);

  public Simulator getSimulator();

  public DeviceClient getListener();
  
  /**
   * Simulator calls this, not reset, from both powerOn and resetPartial.
   */
  public void reset2();
 
  public void setTrace(boolean trace);
 
  public void setUnusedInput(int unused);
  
  public void setPortAInput(int input);
  
  public void setPortDInput(int input);
  
  public void setPortHInput(int input);
  
  public void setPortJInput(int input);
  
  public void setPortKInput(int input);
  
  public void setTimerInput(int input);
  
  public void setPortIInput(int input);
  
  public void setPortPInput(int input);
  
  public void writeRegister(int addr,int value);
  
   /**
    * Simulator calls this once while building its parts, passing itself.
    */
   public void setHost(Simulator host);
  
  public void setListener(DeviceClient listener);
}
