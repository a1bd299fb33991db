/*
 * Swing panel that shows a ConditionCodes object's registers and flags in hex fields and check
 * boxes, and writes edits back to it. setCpu must be called first, because every load, store and
 * sync dereferences cpu. loadFromCpu copies every value, syncFromCpu copies only values that
 * differ from the cached copies, and storeToCpu pushes every widget back and updates the caches so
 * the next sync leaves those widgets alone. Edits are committed only when the PC field gets Enter
 * or loses focus, and PortListeners are notified only when that commit changes the PC.
 */
package emu.core;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Displays and allows modification of the CPU registers.</p>
 * <p>CPU registers include A, B, D, IX, IY, SP and PC. And CPU flags S, X, H, I, N, Z, V, C </p>
 * <p>Signals out when PC changes.</p>
 */
public class RegisterPanel extends JPanel {
  // GUI helpers
  private GridBagLayout layout = new GridBagLayout();
  private JLabel titleLabel = new JLabel();
  private JLabel labelA = new JLabel(), labelB = new JLabel(), labelD = new JLabel();
  private JLabel labelIX = new JLabel(), labelIY = new JLabel();
  private JLabel labelPC = new JLabel(), labelSP = new JLabel();
  private HexField fieldA = new HexField();
  private HexField fieldB = new HexField();
  private HexField fieldIX = new HexField(), fieldIY = new HexField();
  private HexField fieldPC = new HexField();
  private HexField fieldSP = new HexField();
  /**
   * Shows A and B together as one four-digit hex word; it is recomputed whenever either field
   * fires a property change.
   */
  private JLabel pairLabel = new JLabel();
  /**
   * Each flag box is paired with a ConditionCodes boolean in loadFromCpu, storeToCpu and
   * syncFromCpu, so adding or remapping a flag means changing all three methods together.
   */
  private JCheckBox checkSign = new JCheckBox(), checkX = new JCheckBox();
  private JCheckBox checkHalfCarry = new JCheckBox(), checkInterrupt = new JCheckBox();
  private JCheckBox checkNegative = new JCheckBox(), checkZero = new JCheckBox();
  private JCheckBox checkOverflow = new JCheckBox(), checkCarry = new JCheckBox();
  
  /**
   * Created on the first addCpuListener call, so null means no listener was ever added; transient
   * keeps it out of serialized state.
   */
  protected transient Vector listeners = null;
  /**
   * Add a listener for receiving port event when a new PC value is changed in the UI.
   */
  public void addCpuListener(PortListener lsn) {
    if (listeners == null) listeners = new Vector();
    listeners.addElement(lsn);
  }
  /**
   * Calls onChanged on each registered listener in the order they were added, skipping null
   * entries, and does nothing when no listener was ever added.
   */
  protected void fireEvent(PortEvent2 pe) {
    if (listeners == null) return;
    int size = listeners.size();
    PortListener target = null;
    for (int i = 0; i < size; i++) {
      target = (PortListener)listeners.elementAt(i);
      if (target != null) {
        target.onChanged(pe);
      }
    }
  }
  /**
   * Removing a listener that was never added, or removing one before any were added, changes
   * nothing.
   */
  public void removeCpuListener(PortListener lsn) {
    if (listeners == null) return;
    else listeners.removeElement(lsn);
  }

  /**
   * Null until setCpu runs; the load, store and sync methods throw NullPointerException if they
   * are called before then.
   */
  private ConditionCodes cpu;
  
  // Cached values
//MUST set them to -1 to ensure they are set at the start
  
  private int cachedA = -1, cachedB = -1;

  /**
   * Any value the CPU reports other than -1 differs from these, so the first syncFromCpu redraws
   * every numeric field.
   */
  private int cachedIX=-1, cachedIY=-1, cachedPC=-1, cachedSP=-1;
  
  /**
   * These start false, so a flag that is false on the first sync is not pushed to its box, which
   * matches the boxes' initial unselected state.
   */
  private boolean cachedSign, cachedX, cachedHalfCarry, cachedInterrupt, 
                  cachedNegative, cachedZero, cachedOverflow, cachedCarry;
  
  /**
   * Syncs right after storing, so the widgets show the new CPU at once; passing null fails inside
   * syncFromCpu.
   */
  public void setCpu(ConditionCodes cpu) {
    this.cpu = cpu; syncFromCpu();
  }
  public ConditionCodes getCpu() { return cpu; }
  
  /**
   * Example: A = 0x12 and B = 0x34 give 18 * 256 + 52 = 4660, shown as "(1234)"; A = 0 and B = 15
   * give "f", padded to "(000f)". Digits are lowercase because Integer.toString emits them that
   * way.
   */
  private void refreshPairLabel() {
    int value = fieldA.getValue() * 256 + fieldB.getValue();
    String text = Integer.toString(value, 16);
    String prefix = "";
    // Adds one zero for each missing digit; the 255 limits on A and B keep the value at 65535 or
    // less, which always fits in four digits.
    for (int i=4-text.length(); i>0; i--) prefix += "0";
    text = prefix + text;
    pairLabel.setText("(" + text + ")");
  }

  /**
   * Any exception during setup is printed and swallowed, so the constructor always returns, even
   * if the panel is only partly built.
   */
  public RegisterPanel() {
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sets the text, limits and listeners on each widget, then places them on a three-column grid:
   * register names, their values, and the flag boxes.
   */
  void initComponents() throws Exception {
    // GUI helpers
    titleLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, titleLabel.getFont().getSize()));
    titleLabel.setText("CPU Registers");
    this.setLocale(Locale.getDefault());
    this.setBorder(BorderFactory.createEtchedBorder());
    this.setToolTipText("Set/view CPU register values. PC can be set to a label.");
    this.setLayout(layout);
    labelA.setText("A");
    labelB.setText("B");
    labelD.setText("D");
    labelIX.setText("IX");
    labelIY.setText("IY");
    labelPC.setText("PC");
    labelSP.setText("SP");
    fieldA.setText("00");
    fieldA.setColumns(2);
    fieldA.setRadix(2);
    fieldA.setScrollOffset(1);
    fieldA.setMaxValue(255);
    // The A and B listeners only redraw the pair label and never write to the CPU.
    fieldA.addPropertyChangeListener(new PropertyChangeListener() { public void propertyChange(PropertyChangeEvent evt) { onHighChanged(evt); } });
    fieldB.setText("00");
    fieldB.setColumns(2);
    fieldB.setRadix(2);
    fieldB.setScrollOffset(1);
    fieldB.setMaxValue(255);
    fieldB.addPropertyChangeListener(new PropertyChangeListener() { public void propertyChange(PropertyChangeEvent evt) { onLowChanged(evt); } });
    fieldIX.setText("0000");
    fieldIX.setColumns(4);
    fieldIX.setRadix(4);
    fieldIX.setMaxValue(65535);
    fieldIY.setText("0000");
    fieldIY.setColumns(4);
    fieldIY.setRadix(4);
    fieldIY.setMaxValue(65535);
    fieldPC.setText("0000");
    fieldPC.setColumns(4);
    fieldPC.setRadix(4);
    // PC is the only field with focus and action listeners, so pressing Enter in PC or leaving it
    // commits every field through storeToCpu; editing another field alone commits nothing.
    fieldPC.addFocusListener(new FocusAdapter() { public void focusLost(FocusEvent e) { onPcFocusLost(e); } });
    fieldPC.setMaxValue(65535);
    fieldPC.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { onPcAction(evt); } });
    fieldSP.setText("0000");
    fieldSP.setColumns(4);
    fieldSP.setRadix(4);
    fieldSP.setMaxValue(65535);
    pairLabel.setText("(0000)");
    checkSign.setText("S");
    checkX.setText("X");
    checkHalfCarry.setText("H");
    checkInterrupt.setText("I ");
    checkNegative.setText("N");
    checkZero.setText("Z");
    checkOverflow.setText("V");
    checkCarry.setSelected(false);
    checkCarry.setText("C");
    // The title fills row 0 and spans all three columns.
    add(titleLabel,      new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));

//col,row,1,1 - locations on grid

    add(labelA,          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(labelB,          new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(labelD,          new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(labelIX,         new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(labelIY,         new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(labelSP,         new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(labelPC,         new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 5, 0, 0),  0,  0));
    add(fieldA,          new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    add(fieldB,          new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    add(fieldIX,         new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    add(fieldIY,         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    add(fieldSP,         new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    add(fieldPC,         new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    // The pair label takes row 3 beside the D label, because D has no field of its own.
    add(pairLabel,       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0,  0));
    // Flag boxes fill rows 1 to 8 of the third column with a 10-pixel left gap, so C sits one row
    // below the last register row.
    add(checkSign,       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkX,          new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkHalfCarry,  new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkInterrupt,  new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkNegative,   new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkZero,       new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkOverflow,   new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
    add(checkCarry,      new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,  0));
  }
  void onHighChanged(PropertyChangeEvent e) { refreshPairLabel(); }
  
  void onLowChanged(PropertyChangeEvent e) { refreshPairLabel(); }

  /**
   * Enter in the PC field commits every register and flag, not just PC.
   */
  void onPcAction(ActionEvent e) { storeToCpu(); }
  
  /**
   * Writes every widget and cache whether or not the value changed; use it for a full redraw, and
   * syncFromCpu for cheaper periodic updates.
   */
  public void loadFromCpu() {
    fieldA.setDisplayValue(cachedA = cpu.getA());
    fieldB.setDisplayValue(cachedB = cpu.getB());
    
    fieldIX.setDisplayValue(cachedIX = cpu.getIx());
    fieldIY.setDisplayValue(cachedIY = cpu.getIy());
    
    fieldPC.setDisplayValue(    cachedPC = cpu.getPc()   );
    
    fieldSP.setDisplayValue(cachedSP = cpu.getSp());
    
    checkSign.setSelected(cachedSign = cpu.isStopDisable());
    
    checkX.setSelected(cachedX = cpu.isXirqMask());
    
    checkHalfCarry.setSelected(cachedHalfCarry = cpu.isHalfCarry());
    
    checkInterrupt.setSelected(cachedInterrupt = cpu.isIrqMask());
    
    checkNegative.setSelected(cachedNegative = cpu.isNegative());
    
    checkZero.setSelected(cachedZero = cpu.isZero());
    
    checkOverflow.setSelected(cachedOverflow = cpu.isOverflow());
    
    checkCarry.setSelected(cachedCarry = cpu.isCarry());
    
  }
  
  // Writes the UI values back to the CPU
  public void storeToCpu() {
    // Each value goes into its cache as it goes to the CPU, so a following syncFromCpu finds no
    // difference and does not overwrite the field just edited.
    cpu.setA(cachedA = fieldA.getValue());
    cpu.setB(cachedB = fieldB.getValue());
    
    cpu.setIx(cachedIX = fieldIX.getValue());
    cpu.setIy(cachedIY = fieldIY.getValue());
    
    // Listeners are only told when the PC value actually changes
    if (cpu.getPc()!= fieldPC.getValue()){
    	cachedPC = fieldPC.getValue();
    	cpu.setPc(fieldPC.getValue());
    	// Built with this panel as the source and the arguments 1 and 0; listeners receive it
    	// after the CPU already holds the new PC.
    	fireEvent(new PortEvent2(this, 1, 0));
    }else{
    	cpu.setPc(fieldPC.getValue());
    }
    
   
    cpu.setSp(cachedSP = fieldSP.getValue());
    
    cpu.setCarry(cachedCarry = checkCarry.isSelected());
    
    cpu.setHalfCarry(cachedHalfCarry = checkHalfCarry.isSelected()); 
    
   
    cpu.setIrqMask(cachedInterrupt = checkInterrupt.isSelected()); 
    
    cpu.setNegative(cachedNegative = checkNegative.isSelected());
    
    
    cpu.setStopDisable(cachedSign = checkSign.isSelected());
    
    cpu.setOverflow(cachedOverflow = checkOverflow.isSelected());
    
    cpu.setXirqMask(cachedX = checkX.isSelected());
    
    cpu.setZero(cachedZero = checkZero.isSelected());
    
  }
  
  //ONLY USED FOR UPDATING/REFRESHING - NOT FOR EVENTS!
  
  /**
   * Compares the UI values to the CPU,
   * and updates the differences.
   */
  public void syncFromCpu() {
    // Touches only widgets whose CPU value differs from the cache, so a register that has not
    // changed keeps any uncommitted text typed into its field.
    if (cpu.getA() != cachedA)
      fieldA.setDisplayValue(cachedA = cpu.getA());
    if (cpu.getB() != cachedB)
      fieldB.setDisplayValue(cachedB = cpu.getB());
    
    if (cpu.getIx() != cachedIX)
      fieldIX.setDisplayValue(cachedIX = cpu.getIx());
    if (cpu.getIy() != cachedIY)
      fieldIY.setDisplayValue(cachedIY = cpu.getIy());
    
    if (cpu.getPc() != cachedPC)
      fieldPC.setDisplayValue(cachedPC = cpu.getPc());
    
    if (cpu.getSp() != cachedSP)
      fieldSP.setDisplayValue(cachedSP = cpu.getSp());
    
    if (cpu.isStopDisable() != cachedSign)
      checkSign.setSelected(cachedSign = cpu.isStopDisable());
    
    if (cpu.isXirqMask() != cachedX)
      checkX.setSelected(cachedX = cpu.isXirqMask());
    
    if (cpu.isHalfCarry() != cachedHalfCarry)
      checkHalfCarry.setSelected(cachedHalfCarry = cpu.isHalfCarry());
    
    if (cpu.isIrqMask() != cachedInterrupt)
      checkInterrupt.setSelected(cachedInterrupt = cpu.isIrqMask());
    
    if (cpu.isNegative() != cachedNegative)
      checkNegative.setSelected(cachedNegative = cpu.isNegative());
    
    if (cpu.isZero() != cachedZero)
      checkZero.setSelected(cachedZero = cpu.isZero());
    
    if (cpu.isOverflow() != cachedOverflow)
      checkOverflow.setSelected(cachedOverflow = cpu.isOverflow());
    
    if (cpu.isCarry() != cachedCarry)
      checkCarry.setSelected(cachedCarry = cpu.isCarry());
  }

  /**
   * PC, SP, IX and IY share one symbol map, while A and B get none.
   */
  public void applyFieldMap(HashMap symbols) {
    // Give the fields a symbol map to translate labels to values
    fieldPC.setSymbols(symbols);
    fieldSP.setSymbols(symbols);
    fieldIX.setSymbols(symbols);
    fieldIY.setSymbols(symbols);
  }

  // java.awt.event listener helper methods

  public void onPcFocusLost(FocusEvent e) { storeToCpu(); }
}
