package emu.core;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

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

    /**
     * Rebuilds what is left as a chain, so it stays a PortListener.
     */
    protected EventListener remove(EventListener oldl) {
        if (oldl == a)
            return b;
        if (oldl == b)
            return a;
        return chain((PortListener) removeInternal(a, oldl), (PortListener) removeInternal(b, oldl));
    }

    public static PortListener remove(PortListener l, PortListener oldl) {
        return (PortListener) removeInternal(l, oldl);
    }
}
