/*
 * Shows one switch panel for each parallel port of a bound RegisterBlock and keeps the two in step
 * in both directions. setState rebuilds the toggles for the core: an Hcs12Core gets H, K and S
 * panels, and any other core gets an AD panel instead. A toggle change copies that panel's state
 * into the matching core input and then notifies the registered PortListeners. refresh and
 * refreshFromDevice do the reverse: they load each panel from the core's input, driven and
 * direction values, then push all panel states back through bindToggles.
 */
package emu.core;

import app.layout.WrapFlowLayout;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides a GUI representation of the parallel ports of the bound core.
 */
public class PortsPanel extends JPanel implements DeviceClient {

  private BorderLayout layout = new BorderLayout();
  /**
   * Created lazily by addListener, so it stays null until the first listener is added; fireChange
   * and removeListener check for that.
   */
  protected transient Vector listeners = null;
  private JPanel topPanel = new JPanel();
  private JLabel titleLabel = new JLabel();
  private JCheckBox logCheckBox = new JCheckBox();
  private JPanel toggleArea = new JPanel();
  private BitRegisterPanel toggleA = null;
  private BitRegisterPanel toggleB = null;
  private BitRegisterPanel toggleH = null;
  private BitRegisterPanel toggleJ = null;
  private BitRegisterPanel toggleK = null;
  /**
   * Declared as Device rather than BitRegisterPanel because setState puts either a
   * BitRegisterPanel or a ReadOnlyToggle here.
   */
  private Device toggleM = null;
  private BitRegisterPanel toggleP = null;
  private BitRegisterPanel toggleAD = null;
  private SpiPanel toggleS = null;
  /**
   * The bound core; null until setState is called, or after it is called with null.
   */
  private RegisterBlock state = null;
  private WrapFlowLayout wrapLayout = new WrapFlowLayout();

  // Copies the switch panel states into the port inputs of the core.
  private void bindToggles() {
    // Assumes a bound core and that the A, B, J, M and P panels exist, which setState guarantees.
    // The Hcs12Core branch also needs the H, K and S panels.
    getState().setPortAInput(toggleA.getState());
    getState().setPortDInput(toggleB.getState());
    // This branch must match the one setState used: H, K and S are created only for an Hcs12Core,
    // and AD only for other cores.
    if (state instanceof Hcs12Core) {
      getState().setPortHInput(toggleH.getState());
      getState().setPortKInput(toggleK.getState());
      getState().setPortIInput(toggleS.getState());
    } else {
      getState().setUnusedInput(toggleAD.getState());
    }
    getState().setPortJInput(toggleJ.getState());
    getState().setTimerInput(toggleM.getState());
    getState().setPortPInput(toggleP.getState());
  }

  /**
   * Bind the PortsPanel to a different core.  Using <code>null</code> for the
   * reference will remove all GUI items.
   * @param newState The new core instance
   */
  public void setState(RegisterBlock newState) {
    state = newState;
    // Old panels are removed before the null check, so binding null leaves an empty toggle area.
    toggleArea.removeAll();
    if (state == null) {
      return;
    }

    boolean is12 = state instanceof Hcs12Core;

    // Registers this panel as the core's DeviceClient so the core can call back into it.
    state.setListener(this);

    toggleA = new BitRegisterPanel();
    toggleA.setLabel("A");
    toggleA.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // The core input is set before listeners are told, so a listener that reads the core
        // already sees the new value. Each toggle below follows the same order.
        getState().setPortAInput(toggleA.getState());
        fireChange(new PortEvent2(PortsPanel.this, 0));
      }
    });
    toggleArea.add(toggleA);
    toggleB = new BitRegisterPanel();
    toggleB.setLabel("B");
    toggleB.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        getState().setPortDInput(toggleB.getState());
        fireChange(new PortEvent2(PortsPanel.this, 1));
      }
    });
    toggleArea.add(toggleB);
    if (is12) {
      toggleH = new BitRegisterPanel();
      toggleH.setLabel("H");
      toggleH.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          getState().setPortHInput(toggleH.getState());
          fireChange(new PortEvent2(PortsPanel.this, 609));
        }
      });
      toggleArea.add(toggleH);
    }
    toggleJ = new BitRegisterPanel();
    // J always gets fixMiddleBits; the low bits are also fixed unless the core is an Hcs12Core.
    toggleJ.fixMiddleBits();
    if (!is12) {
      toggleJ.fixLowBits();
    }
    toggleJ.setLabel("J");
    toggleJ.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        getState().setPortJInput(toggleJ.getState());
        fireChange(new PortEvent2(PortsPanel.this, 616));
      }
    });
    toggleArea.add(toggleJ);
    if (is12) {
      toggleK = new BitRegisterPanel();
      toggleK.fixTopBits();
      toggleK.setLabel("K");
      toggleK.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          getState().setPortKInput(toggleK.getState());
          fireChange(new PortEvent2(PortsPanel.this, 50));
        }
      });
      toggleArea.add(toggleK);

    }
    // An Hcs12Core gets an editable panel for M; other cores get a ReadOnlyToggle. Both are added
    // through the shared Device type.
    if (is12) {
      toggleM = new BitRegisterPanel();
    } else {
      toggleM = new ReadOnlyToggle();
    }
    toggleM.setLabel("M");
    toggleM.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        getState().setTimerInput(toggleM.getState());
        fireChange(new PortEvent2(PortsPanel.this, 593));
      }
    });
    // The cast is needed because the field's type is Device, and both classes used for M are added
    // to the toggle area as JPanels.
    toggleArea.add((JPanel) toggleM);
    toggleP = new BitRegisterPanel();
    toggleP.setLabel("P");
    toggleP.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        getState().setPortPInput(toggleP.getState());
        fireChange(new PortEvent2(PortsPanel.this, 600));
      }
    });
    toggleArea.add(toggleP);
    if (!is12) {
      toggleAD = new BitRegisterPanel();
      toggleAD.setLabel("AD");
      toggleAD.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          getState().setUnusedInput(toggleAD.getState());
          fireChange(new PortEvent2(PortsPanel.this, 616));
        }
      });
      toggleArea.add(toggleAD);
    }

    if (is12) {
      toggleS = new SpiPanel();
      toggleS.setLabel("S");
      toggleS.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          getState().setPortIInput(toggleS.getState());
          fireChange(new PortEvent2(PortsPanel.this, 584));
        }
      });
      toggleArea.add(toggleS);
    }
  }

  /**
   * Returns the core that this panel is bound to.
   * @return The core instance bound to.
   */
  public RegisterBlock getState() {
    return state;
  } // getState ()

  /**
   * Update the external appearance of this panel.
   */
  public void refresh() {
    // Each block runs only when that panel exists, so ports absent on the bound core are skipped.
    // The value is loaded into the panel before reset is called on it.
    if (toggleA != null) {
      toggleA.setChannel(getState().getPortAInput());
      toggleA.writeRegister(getState().getPortADriven());
      toggleA.writeControl(getState().getPortADirection());
      toggleA.reset();
    }
    if (toggleB != null) {
      toggleB.setChannel(getState().getPortDInput());
      toggleB.writeRegister(getState().getPortDDriven());
      toggleB.writeControl(getState().getPortDDirection());
      toggleB.reset();
    }
    if (toggleH != null) {
      toggleH.setChannel(getState().getPortHInput());
      toggleH.writeRegister(getState().getPortHDriven());
      toggleH.writeControl(getState().getPortHDirection());
      toggleH.reset();
    }
    if (toggleJ != null) {
      toggleJ.setChannel(getState().getPortJInput());
      toggleJ.writeRegister(getState().getPortJDriven());
      toggleJ.writeControl(getState().getPortJDirection());
      toggleJ.reset();
    }
    if (toggleK != null) {
      toggleK.setChannel(getState().getPortKInput());
      toggleK.writeRegister(getState().getPortKDriven());
      toggleK.writeControl(getState().getPortKDirection());
      toggleK.reset();
    }
    if (toggleM != null) {
      toggleM.setChannel(getState().getTimerInput());
      toggleM.writeRegister(getState().getTimerDriven());
      toggleM.writeControl(getState().getTimerDirection());
      toggleM.reset();
    }
    if (toggleP != null) {
      toggleP.setChannel(getState().getPortPInput());
      toggleP.writeRegister(getState().getPortPDriven());
      toggleP.writeControl(getState().getPortPDirection());
      toggleP.reset();
    }
    if (toggleAD != null) {
      // AD is loaded from the core's reserved registers: readReservedB as input, readReservedC as
      // the driven value and readReservedA as the direction.
      toggleAD.setChannel(getState().readReservedB());
      toggleAD.writeRegister(getState().readReservedC());
      toggleAD.writeControl(getState().readReservedA());
      toggleAD.reset();
    }
    if (toggleS != null) {
      toggleS.setChannel(getState().getPortIInput());
      toggleS.writeRegister(getState().getPortIOutput());
      toggleS.writeControl(getState().getPortIDrive());
      toggleS.reset();
    }
    // Copies the panel states back into the core after they have been reloaded and reset.
    bindToggles();
  } // refresh ()

  /**
   * Updates the panels from the bound core without resetting them.
   */
  public void refreshFromDevice() {
    // Same loading as refresh, except that each panel finishes with start instead of reset.
    if (toggleA != null) {
      toggleA.setChannel(getState().getPortAInput());
      toggleA.writeRegister(getState().getPortADriven());
      toggleA.writeControl(getState().getPortADirection());
      toggleA.start();
    }
    if (toggleB != null) {
      toggleB.setChannel(getState().getPortDInput());
      toggleB.writeRegister(getState().getPortDDriven());
      toggleB.writeControl(getState().getPortDDirection());
      toggleB.start();
    }
    if (toggleH != null) {
      toggleH.setChannel(getState().getPortHInput());
      toggleH.writeRegister(getState().getPortHDriven());
      toggleH.writeControl(getState().getPortHDirection());
      toggleH.start();
    }
    if (toggleJ != null) {
      toggleJ.setChannel(getState().getPortJInput());
      toggleJ.writeRegister(getState().getPortJDriven());
      toggleJ.writeControl(getState().getPortJDirection());
      toggleJ.start();
    }
    if (toggleK != null) {
      toggleK.setChannel(getState().getPortKInput());
      toggleK.writeRegister(getState().getPortKDriven());
      toggleK.writeControl(getState().getPortKDirection());
      toggleK.start();
    }
    if (toggleM != null) {
      toggleM.setChannel(getState().getTimerInput());
      toggleM.writeRegister(getState().getTimerDriven());
      toggleM.writeControl(getState().getTimerDirection());
      toggleM.start();
    }
    if (toggleP != null) {
      toggleP.setChannel(getState().getPortPInput());
      toggleP.writeRegister(getState().getPortPDriven());
      toggleP.writeControl(getState().getPortPDirection());
      toggleP.start();
    }
    if (toggleAD != null) {
      toggleAD.setChannel(getState().readReservedB());
      toggleAD.writeRegister(getState().readReservedC());
      toggleAD.writeControl(getState().readReservedA());
      toggleAD.start();
    }
    if (toggleS != null) {
      toggleS.setChannel(getState().getPortIInput());
      toggleS.writeRegister(getState().getPortIOutput());
      toggleS.writeControl(getState().getPortIDrive());
      toggleS.start();
    }
    // As in refresh, the panel states are written back into the core after loading.
    bindToggles();
  }

  /**
   * Register a port toggle listener with this panel.
   * @param apList The <code>PortListener</code> instance to register
   */
  public void addListener(PortListener apList) {
    // Adding the same listener twice stores it twice, and fireChange then calls it twice.
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(apList);
  } // addListener ()

  /**
   * Remove a port toggle listener with this panel.
   * @param apList The <code>PortListener</code> instance to remove
   */
  public void removeListener(PortListener apList) {
    if (listeners != null) {
      // Vector.removeElement takes out only the first matching entry, so a listener added twice
      // stays registered once.
      listeners.removeElement(apList);
    }
  } // removeListener ()

  // Sends information about a port change to all listeners.
  protected void fireChange(PortEvent2 anEvent) {
    if (listeners == null) {
      return;
    }
    // The size is read once before the loop, and listeners are called in the order they were
    // added, on the thread that fired the change.
    int size = listeners.size();
    PortListener aListener = null;
    for (int i = 0; i < size; i++) {
      aListener = (PortListener) listeners.elementAt(i);
      // Null entries are skipped, because Vector accepts a null from addListener.
      if (aListener != null) {
        aListener.onChanged(anEvent);
      }
    }
  } // fireChange ()

  // Builds the components of this panel.
  public PortsPanel() {
    // Any exception from building the layout is printed and swallowed, so construction always
    // finishes, possibly with an incomplete layout.
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
  } // PortsPanel ()

  // Performs the actual layout of all components contained by this panel.
  void initComponents() throws Exception {
    setLayout(layout);
    // Keeps the label's current font size and changes only the family and weight.
    titleLabel.setFont(new Font("SansSerif", Font.BOLD, titleLabel.getFont().getSize()));
    titleLabel.setText("Parallel Ports and Key Wakeups");
    logCheckBox.setToolTipText("Changes in ports sent to log file or console");
    logCheckBox.setText("Log Changes");
    logCheckBox.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        onLogToggled(e);
      }
    });
    // The wrapping layout lets the variable number of port panels flow onto several rows as the
    // width changes.
    toggleArea.setLayout(wrapLayout);
    add(topPanel, BorderLayout.NORTH);
    topPanel.add(titleLabel, null);
    topPanel.add(logCheckBox, null);
    add(toggleArea, BorderLayout.CENTER);
  } // initComponents ()

  // Passes the log check box setting to the core.
  void onLogToggled(ActionEvent e) {
    // Requires a bound core, since state is used without a null check. The trace flag simply
    // follows the check box on each click.
    state.setTrace(logCheckBox.isSelected());
  } // onLogToggled ()
}
// class PortsPanel
