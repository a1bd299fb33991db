/*
 * Window that hosts a DeviceClient view and forwards its change events to the frame's own
 * PortListeners, reissued with the frame as source and the original flags. It keeps a
 * RegisterBlock and passes it to the view both when the view is attached and when the block is
 * replaced, so setView and setSimulator can be called in either order. pause and start call the
 * view and need setView first.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JFrame;

public class SimulatorFrame extends JFrame {
    private DeviceClient view = null;
    private RegisterBlock registers = null;

    /**
     * Created on the first addListener; notifyListeners does nothing while it is null.
     */
    protected transient Vector listeners = null;

    public SimulatorFrame() {
        initialize();
    }

    public SimulatorFrame(String title) {
        // Skips initialize, so the default title, layout and size are not applied.
        super(title);
    }

    public void addListener(PortListener l) {
        if (listeners == null)
            listeners = new Vector();

        listeners.addElement(l);
    }

    protected void notifyListeners(PortEvent2 evt) {
        if (listeners == null)
            return;

        int cnt = listeners.size();
        PortListener c = null;
        // The count is read once before the loop, and null entries are skipped.
        for (int i = 0; i < cnt; i++) {
            c = (PortListener)listeners.elementAt(i);
            if (null != c)
                c.onChanged(evt);
        }
    }

    public void pause() {
        getView().refresh();
    }

    public RegisterBlock getSimulator() {
        return registers;
    }

    public DeviceClient getView() {
        return view;
    }

    private void initialize() {
        try {
            setTitle("68HCS12 Simulator");
            setLayout(new BorderLayout());
            setSize(426, 240);
            setResizable(true);
        }
        catch (java.lang.Throwable e) {
        }
        // Runs after the try, so the frame ends up non-resizable even though initialize first
        // allows resizing.
        setResizable(false);
    }

    public void start() {
        getView().refreshFromDevice();
    }

    public void removeListener(PortListener l) {
        if (listeners != null)
            listeners.removeElement(l);
    }

    public void setSimulator(RegisterBlock newRegisters) {
        registers = newRegisters;
        if (getView() != null) {
            getView().setState(newRegisters);
        }
    }

    public void setView(final DeviceClient v) {
        view = v;
        // Every change the view reports is forwarded to this frame's listeners.
        view.addListener(
            new PortListener() {
                public void onChanged(PortEvent2 event) {
                    notifyListeners(new PortEvent2(SimulatorFrame.this, event.getFlags()));
                }
            }
        );
        getContentPane().add((Component)getView(), BorderLayout.CENTER);
        v.setState(getSimulator());
        pack();
    }
}
