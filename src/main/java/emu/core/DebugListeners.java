/*
 * Combines SignalListeners into a binary tree built on AWTEventMulticaster, so one reference can
 * stand for any number of listeners. onChange and onSignal forward each event to the left half
 * first, then the right.
 */
package emu.core;

import java.awt.AWTEventMulticaster;

/**
 * Chain together several event listeners (supports multicasting)
 * in a lightweight way.
 */
public class DebugListeners extends AWTEventMulticaster
	implements SignalListener {
    protected DebugListeners(SignalListener a, SignalListener b) {
	super(a, b);
    }

    /**
     * Add a SignalListeners so we broadcast to the requested target.
     */
    static public SignalListener chain(SignalListener a,
				    SignalListener b) {
	// A null on either side returns the other unchanged, so chaining onto an empty field just
	// stores the new listener.
	if (a == null)
	    return b;
	if (b == null)
	    return a;
	return new DebugListeners(a, b);
    } // chain

    public void onChange(TerminalEvent event) { 
	((SignalListener)a).onChange(event);
	((SignalListener)b).onChange(event);
    } // onChange

    public void onSignal(TerminalEvent event) { 
	((SignalListener)a).onSignal(event);
	((SignalListener)b).onSignal(event);
    } // onSignal

    public static SignalListener
	remove(SignalListener l, SignalListener oldl) {
	return (SignalListener)removeInternal(l, oldl);
    } // remove
}
