/*
 * Event object that carries only its source and no port data.
 */
package emu.core;

import java.util.EventObject;

public class PortEvent extends EventObject {

	public PortEvent(Object source) {
		super(source);
	}

}
