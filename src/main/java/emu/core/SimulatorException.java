package emu.core;

/**
 *
 * Thrown when simulation events exceptionally fail.
 *
 */
public class SimulatorException extends Exception {

    public SimulatorException() {
        super();
    }

    public SimulatorException(String message) {
        super(message);
    }
}
