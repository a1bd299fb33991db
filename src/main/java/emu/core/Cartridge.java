/*
 * Contract for a steppable simulated device: it reads and writes bytes, either of which may throw
 * SimulatorException, and reports pc, flags, status, port values and timing. It also accepts a
 * Simulator memory map and settings for frequency, speed, mode and pause.
 */
package emu.core;

public interface Cartridge {

   public double getTime();
  
  public double getClockPeriod();
  
  public boolean isEnabled();
  
  public int getOutput();
  
  public int computeOutput();
  
  public int readCombinedBits();
 
   public int peekRegister(int port) throws SimulatorException;
  
  public Simulator getMachine();
  
  public double getCyclePeriod();
  
  public int readRegister(int a);
  
  public void step() ;

  public void setClockPeriod(double period) ;
  public void setEnabled( boolean flag) ;
  public void setOutput(int value);
  public void writeRegister(int a, int d) throws SimulatorException ;
  public void attach(Simulator mem);
 
  public void setElapsed(double value);

  public void reset();
  public void run(int remaining);
  public void addWaitState();
  
}
