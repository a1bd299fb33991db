/*
 * Contract for a peripheral bound to a Simulator. It covers lifecycle calls (attach, reset,
 * start), elapsed-time updates, register, port and timer reads, a settable page value, and byte
 * and word memory access by address. Writes and memory reads may throw SimulatorException, and
 * readRegister returns a boxed Integer rather than an int.
 */
package emu.core;

public interface SignalPort
{
  /**
   * Four int mode codes, 0 to 3, shared by every implementer.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_INPUT = 1;
  public static final int MODE_OUTPUT = 2;
  public static final int MODE_PULL = 3;

  public abstract void attach(Simulator cpu);
  public abstract void reset();
  public abstract void setElapsedTime(double time);
  public abstract void start();
  public abstract void setErrorMode(int mode);
  public abstract Integer readRegister(int addr);
  public abstract void writeRegister(int addr, int sb) throws SimulatorException;
  public abstract int readPort(int addr);
  public abstract void writePort(int addr, int sb) throws SimulatorException;
  public abstract int readTimer();
  public abstract void setPpage(int page);
  public abstract int getPpage();
  public abstract Simulator getPortHandle();

  public abstract void writeWord(int address, int sw) throws SimulatorException;

  public abstract int readWord(int address) throws SimulatorException;

  public abstract void writeByte(int address, int sb) throws SimulatorException;

  public abstract int readByte(int address) throws SimulatorException;
}
