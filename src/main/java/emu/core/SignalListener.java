/*
 * Event listener with two callbacks, each receiving a TerminalEvent.
 */
package emu.core;

import java.util.EventListener;

public interface SignalListener extends EventListener
{
  public abstract void onSignal(TerminalEvent e);
  public abstract void onChange(TerminalEvent e);
}
