package emu.core;

import java.awt.AWTEventMulticaster;

/**
 * Chains two listeners in the manner of java.awt.AWTEventMulticaster.
 */
public class ListenerChain extends AWTEventMulticaster implements PortListener {

    protected ListenerChain(PortListener a, PortListener b) {
        super(a, b);
    }

    public static PortListener chain(PortListener a, PortListener b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            return new ListenerChain(a, b);
        }
    }

    /**
     * Forwards the event to both chained listeners.
     */
    public void onChanged(PortEvent2 event) {
        ((PortListener) a).onChanged(event);
        ((PortListener) b).onChanged(event);
    }

    public static PortListener remove(PortListener l, PortListener oldl) {
        return (PortListener) removeInternal(l, oldl);
    }
}
