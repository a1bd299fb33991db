package emu.core;

import java.util.EventListener;

/**
 *
 * Generic status listener responds to just status changes.
 *
 */
public interface StatusListener extends EventListener {

    /**
     * Called when the status changes.
     */
    void handleEvent(PortEvent event);
}
