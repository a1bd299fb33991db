/*
 * Contract for a component that holds a RegisterBlock program, accepts PortListener and
 * property-change listeners, and can be refreshed or reset.
 */
package emu.core;

import java.beans.PropertyChangeListener;

public interface DeviceClient {
  
  public abstract void addCpuListener(PortListener l);
  
  public abstract void addPropertyChangeListener(PropertyChangeListener l);
 
  public RegisterBlock getProgram();
  
  public abstract void refresh();
  
  public abstract void removeCpuListener(PortListener l);
  
  public abstract void removePropertyChangeListener(PropertyChangeListener l);
  
  public abstract void setProgram(RegisterBlock rb);

  public void reset();
 
}
