/*
 * A Swing panel that lets the user raise or drop reset, XIRQ and IRQ requests on an
 * InterruptController, and shows how many requests are pending. Ticking a box calls the controller
 * straight away. refresh copies the controller's state back into the boxes, and refreshChanged
 * does the same only for values that differ from the last ones shown. setBus must be called before
 * any box is clicked or either refresh runs, since every handler and both refresh methods
 * dereference bus.
 */
package emu.core;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InterruptPanel extends JPanel {

  private InterruptController bus;
  
  /**
   * Last values pushed to the boxes by refresh or refreshChanged; they let refreshChanged skip
   * widget updates when nothing changed.
   */
  private boolean resetState;
  private boolean irqState;
  private boolean xirqState;
  /**
   * Starts at -1 so the first refreshChanged redraws the label for any non-negative count.
   */
  private int pendingCount = -1;
  
  private GridLayout layout = new GridLayout();
  private JLabel titleLabel = new JLabel();
  private JCheckBox resetBox = new JCheckBox();
  private JCheckBox xirqBox = new JCheckBox();
  private JCheckBox irqBox = new JCheckBox();
  private JLabel pendingLabel = new JLabel();
  
  public InterruptPanel() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**Component initialization*/
  void jbInit() throws Exception  {
    titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
    titleLabel.setText(" Interrupts");
    // One column of five rows; the order of the add calls below sets the top-to-bottom order.
    layout.setColumns(1);
    layout.setRows(5);
    this.setLayout(layout);
    resetBox.setToolTipText("Assert Reset with next clock tick");
    resetBox.setText("Reset");
    resetBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onResetChanged(e);
      }
    });
    xirqBox.setToolTipText("Assert XIRQ with next clock tick");
    xirqBox.setActionCommand("xirqCheckBox");
    xirqBox.setText("XIRQ");
    xirqBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onXirqChanged(e);
      }
    });
    irqBox.setToolTipText("Assert IRQ with next clock tick");
    irqBox.setActionCommand("irqCheckBox");
    irqBox.setText("IRQ");
    irqBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onIrqChanged(e);
      }
    });
    pendingLabel.setToolTipText("Intterupt requests pending service");
    pendingLabel.setText(" Pending: 0");
    this.setBorder(BorderFactory.createEtchedBorder());
    this.add(titleLabel, null);
    this.add(resetBox, null);
    this.add(xirqBox, null);
    this.add(irqBox, null);
    this.add(pendingLabel, null);
  }
  
  void onResetChanged(ItemEvent e) {
    // Reset and XIRQ are set as pending requests keyed by 0xfffe and 0xfff4, while IRQ below goes
    // through setIrqAsserted instead.
    bus.setPending(0xfffe, resetBox.isSelected());
    updatePendingText();
  }
  
  void onXirqChanged(ItemEvent e) {
    bus.setPending(0xfff4, xirqBox.isSelected());
    updatePendingText();
  }
  
  void onIrqChanged(ItemEvent e) {
    bus.setIrqAsserted(irqBox.isSelected());
    updatePendingText();
  }
  
  /**
   * @return Returns the bus.
   */
  public InterruptController getBus() {
    return bus;
  }
  /**
   * @param bus The bus to set.
   */
  public void setBus(InterruptController bus) {
    this.bus = bus;
  }
  
  public void refresh() {
    // setSelected fires the box's item listener when its state changes, so a refresh also writes
    // the same value back to the controller through the handlers above.
    resetBox.setSelected(resetState = bus.isPending(0xfffe));
    irqBox.setSelected(irqState = bus.isIrqAsserted());
    xirqBox.setSelected(xirqState = bus.isPending(0xfff4));
    updatePendingText();
  }
  
  public void refreshChanged() {
    if (bus.isPending(0xfffe) != resetState) {
      resetBox.setSelected(resetState = bus.isPending(0xfffe));
    }
    if (bus.isIrqAsserted() != irqState) {
      irqBox.setSelected(irqState = bus.isIrqAsserted());
    }
    if (bus.isPending(0xfff4) != xirqState) {
      xirqBox.setSelected(xirqState = bus.isPending(0xfff4));
    }
    if (pendingCount != bus.getPendingCount()) {
      updatePendingText();
    }
  }
  
  private void updatePendingText() {
    pendingLabel.setText(" Pending: " +(pendingCount = bus.getPendingCount()));
  }
  
}
