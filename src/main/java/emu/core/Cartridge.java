/*
 * Contract for a steppable simulated device: it reads and writes bytes, either of which may throw
 * SimulatorException, and reports pc, flags, status, port values and timing. It also accepts a
 * Simulator memory map and settings for frequency, speed, mode and pause.
 */
package emu.core;

public interface Cartridge {

   public double getElapsedTime();
  
  public double getFrequency();
  
  public boolean isRunning();
  
  public int getStatusCode();
  
  public int getFlags();
  
  public int getPc();
 
   public int getPortValue(int port);
  
  public Simulator getProgram();
  
  public double getAverageSpeed();
  
  public int readByte(int a) throws SimulatorException;
  
  public void step() ;

  public void setFrequency(double newHz) ;
  public void setPaused( boolean stopped) ;
  public void setMode(int mode);
  public void writeByte(int a, int d) throws SimulatorException ;
  public void setMemoryMap(Simulator mem);
 
  public void setSpeed(double newSpeed);

  public void reset();
  public void setCounter(int i);
  
}
