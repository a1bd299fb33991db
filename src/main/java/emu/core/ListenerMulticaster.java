package emu.core;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

public class ListenerMulticaster extends AWTEventMulticaster implements StatusListener {

    protected ListenerMulticaster(EventListener eventlistener, EventListener eventlistener1) {
        super(eventlistener, eventlistener1);
    }

    public static StatusListener combine(StatusListener statuslistener, StatusListener statuslistener1) {
        return (StatusListener) addInternal(statuslistener, statuslistener1);
    }

    protected static EventListener addInternal(EventListener eventlistener, EventListener eventlistener1) {
        if (eventlistener == null)
            return eventlistener1;
        if (eventlistener1 == null)
            return eventlistener;
        else
            return new ListenerMulticaster(eventlistener, eventlistener1);
    }

    protected EventListener withoutListener(StatusListener statuslistener) {
        if (statuslistener == a)
            return b;
        if (statuslistener == b)
            return a;
        EventListener eventlistener = removeListener((StatusListener) a, statuslistener);
        EventListener eventlistener1 = removeListener((StatusListener) b, statuslistener);
        if (eventlistener == a && eventlistener1 == b)
            return this;
        else
            return addInternal(eventlistener, eventlistener1);
    }

    public static StatusListener removeListener(StatusListener statuslistener, StatusListener statuslistener1) {
        if (statuslistener == statuslistener1 || statuslistener == null)
            return null;
        if (!(statuslistener instanceof ListenerMulticaster))
            return statuslistener;
        else
            return (StatusListener) ((ListenerMulticaster) statuslistener).withoutListener(statuslistener1);
    }

    public void handleEvent(PortEvent portevent) {
        ((StatusListener) a).handleEvent(portevent);
        ((StatusListener) b).handleEvent(portevent);
    }
}
