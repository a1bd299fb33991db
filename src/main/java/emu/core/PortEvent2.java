/*
 * Event object that carries an integer flags word and an integer value from a source to its
 * listeners; both can still be changed after construction.
 */
package emu.core;

import java.util.EventObject;

public class PortEvent2 extends EventObject
{
  private int m_flags;
  private int m_value;
  
  /**
   * Construct a PortEvent2.
   */
  public PortEvent2(Object o)
  {
    super(o);
  }
  
  /**
   * Stores the single argument as both the flags and the value.
   */
  public PortEvent2(Object o, int value)
  {
    super(o);
    setFlags(value);
    setValue(value);
  }
  
  public PortEvent2(Object o, int flags, int value)
  {
    super(o);
    setFlags(flags);
    setValue(value);
  }
  
  public int getValue()
  {
    return m_value;
  }
  
  public int getFlags()
  {
    return m_flags;
  }
  
  public void setValue(int value)
  {
    m_value = value;
  }
  
  public void setFlags(int flags)
  {
    m_flags = flags;
  }
  
}
