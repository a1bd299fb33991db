/*
 * Contract for a component that holds a RegisterBlock program, accepts PortListener and
 * property-change listeners, and can be refreshed or reset.
 */
package emu.core;

import java.beans.PropertyChangeListener;

public interface DeviceClient {
  
  public abstract void addListener(PortListener l);
  
  public abstract void addPropertyChangeListener(PropertyChangeListener l);
 
  public RegisterBlock getState();
  
  public abstract void refreshFromDevice();
  
  public abstract void removeListener(PortListener l);
  
  public abstract void removePropertyChangeListener(PropertyChangeListener l);
  
  public abstract void setState(RegisterBlock rb);

  public void refresh();
 
}
