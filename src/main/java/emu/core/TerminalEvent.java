package emu.core;

import java.util.EventObject;

public class TerminalEvent extends EventObject {

    /**
     * Creates a new <code>TerminalEvent</code>.
     *
     * @param source the object where the event was originally encountered
     */
    public TerminalEvent(Object source) {
        super(source);
    }

}
