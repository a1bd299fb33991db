/*
 * Callback for listeners told of port changes through a PortEvent2.
 */
package emu.core;

import java.util.EventListener;

public interface PortListener extends EventListener {
  void onChanged(PortEvent2 e);
}
