/*
 * Memory whose start() runs the base start, then writes settings-driven defaults to port 0x30 and
 * to ports 0xfffe and 0xffff; reset() does nothing.
 */
package emu.core;

public final class StudentDefaults extends SimMemory {
  public void reset() {
  }
  
  public void start() {
    super.start();
    try { 
      writePort(0x30, Integer.parseInt(Settings.getInstance().get("StudentPPAGE", "48"))); 
      int init = Integer.parseInt(Settings.getInstance().get("StudentPC", "8192"));
      // The high byte goes first, so the default 8192 writes 32 and then 0; an unparsable setting
      // silently skips the remaining writes.
      writePort(0xfffe, init>>8);
      writePort(0xffff, init&0xff);
    } catch (Exception err) { }      
  }
}
