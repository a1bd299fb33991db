/*
 * Declares the calls a simulated device offers: reset, start and state query, control, channel,
 * register and label access, and property-change listener registration.
 */
package emu.core;

import java.beans.PropertyChangeListener;

public interface Device 
{
	public void reset();
	public int getState();
	public void start();
	public void writeControl(int control);
	public void setChannel(int newChannel);
	public void readRegister(int register);
	public void setLabel(String newLabel);
	public void writeRegister(int register);
	public void removePropertyChangeListener(PropertyChangeListener l);
	public void addPropertyChangeListener(PropertyChangeListener l);
}
