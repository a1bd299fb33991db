/*
 * Combines several StatusListener objects into one by building a binary tree on
 * AWTEventMulticaster, and handleEvent forwards each event to the left branch and then the right.
 * combine and removal return the remaining listener, or null, instead of a node when one side is
 * absent, so the nodes built here have two non-null children.
 */
package emu.core;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

public class ListenerMulticaster extends AWTEventMulticaster implements StatusListener {

    protected ListenerMulticaster(EventListener a, EventListener b) {
        super(a, b);
    }

    public static StatusListener combine(StatusListener a, StatusListener b) {
        return (StatusListener) addInternal(a, b);
    }

    protected static EventListener addInternal(EventListener a, EventListener b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        else
            return new ListenerMulticaster(a, b);
    }

    protected EventListener withoutListener(StatusListener oldl) {
        if (oldl == a)
            return b;
        if (oldl == b)
            return a;
        // When oldl sits deeper in the tree, removal recurses into both branches and builds a new
        // node only if one of them changed.
        EventListener restA = removeListener((StatusListener) a, oldl);
        EventListener restB = removeListener((StatusListener) b, oldl);
        if (restA == a && restB == b)
            return this;
        else
            return addInternal(restA, restB);
    }

    public static StatusListener removeListener(StatusListener l, StatusListener oldl) {
        if (l == oldl || l == null)
            return null;
        if (!(l instanceof ListenerMulticaster))
            return l;
        else
            return (StatusListener) ((ListenerMulticaster) l).withoutListener(oldl);
    }

    public void handleEvent(PortEvent event) {
        ((StatusListener) a).handleEvent(event);
        ((StatusListener) b).handleEvent(event);
    }
}
