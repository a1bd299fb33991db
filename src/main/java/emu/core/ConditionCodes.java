/*
 * Holds the processor's registers (accumulators A and B, the 16-bit pair D built from them, PC,
 * SP, IX, IY) and the eight condition-code flags as separate booleans. The flags can be read and
 * written one at a time, or as a single byte through getPacked and setPacked, which use the same
 * bit order; setResetMasks raises the three mask flags at reset.
 */
package emu.core;

public final class
  ConditionCodes {

  /**
   * A and B are kept to 0..255 by their setters; PC, SP, IX and IY are stored exactly as passed,
   * with no masking.
   */
  private int a = 0;
  private int b = 0;
  private int pc = 0;
  private int sp = 0;
  private int ix = 0;
  private int iy = 0;
   
  /*-----------------------------------------------------------------*
   * CCR flags
   *-----------------------------------------------------------------*/
  private boolean stopDisable = false;
  private boolean xirqMask = false;
  private boolean halfCarry = false;
  private boolean irqMask = false;
  private boolean negative = false;
  private boolean zero = false;
  private boolean overflow = false;
  private boolean carry = false;
   
  public int getA() {
    
    return a;
  }
  
  public int getB() {
    
    return b;
  }
  
  public int getPc() {
    
    return pc;
  }
  
  public int getD() {
    
    // D is A in the high byte and B in the low byte: A=0x12 and B=0x34 give 0x1234.
    return (getA()<<8)+getB();
  }
  
  public int getIx() {
    
    return ix;
  }
  
  public int getIy() {
    
    return iy;
  }
  
  public int getPacked() {
    
    // Bits from 0x80 down to 0x01 are stop-disable, XIRQ mask, half carry, IRQ mask, negative,
    // zero, overflow and carry; with only zero and carry set the result is 0x05.
    return((isStopDisable()?0x80:0)+(isXirqMask()?0x40:0)+(isHalfCarry()?0x20:0)+(isIrqMask()?0x10:0)+(isNegative()?0x08:0)+(isZero()?0x04:0)+(isOverflow()?0x02:0)+(isCarry()?0x1:0));
  }
  
  public boolean isCarry(){
    
    return carry;
  }
  
  public boolean isStopDisable() {
    
    return stopDisable;
  }
  
  public boolean isOverflow() {
    
    return overflow;
  }
  
  public boolean isNegative() {
    
    return negative;
  }

	public boolean isIrqMask() {
		return irqMask;
	}

	public boolean isXirqMask() {
		return xirqMask;
	}
	
	public boolean isZero() {
		return zero;
	}
	
	public boolean isHalfCarry() {
		return halfCarry;
	}
	
  
  public void setA(int a) {
    
    this.a = a & 0x000ff;
  }

  public void setB(int b) {
    
    this.b = b & 0x000ff;
  }
  
  public void setPc(int pc) {
    
    this.pc = pc;
  }
  
  public void setSp(int sp) {
    this.sp = sp;
  }
  
  public void setIx(int ix) {
    
    this.ix = ix;
  }
  
  public void setIy(int iy) {
    
    this.iy = iy;
  }
  
  public void setPacked(int packed) {
    
    setStopDisable((packed&0x80)!=0);
    setHalfCarry((packed&0x20)!=0);
    setIrqMask((packed&0x10)!=0);
    setNegative((packed&0x08)!=0);
    setZero((packed&0x04)!=0);
    setOverflow((packed&0x02)!=0);
    setCarry((packed&0x01)!=0);
    // The XIRQ mask is written last and can only stay set or be cleared, never newly set: it ends
    // true only when bit 0x40 is set and the mask was already true.
    setXirqMask((packed&0x40)!=0 && isXirqMask());
  }
  
  /**
   * Leaves half carry, negative, zero, overflow and carry untouched.
   */
  public void setResetMasks(){
  
    setIrqMask(true);
    setXirqMask(true);
    setStopDisable(true);
  }
    
  public void setCarry(boolean carry){
    
    this.carry=carry;
  }  
  
  public void setD(int d) {
    
    // Only the low 16 bits matter: d=0x12345 gives A=0x23 and B=0x45.
    a = (d>>8) & 0x000ff;
    setB(d & 0x000ff);
  }
  
  public void setHalfCarry(boolean halfCarry) {
    
    this.halfCarry = halfCarry;
  }
  
  public void setIrqMask(boolean irqMask) {
    
    this.irqMask = irqMask;
  }

  public void setNegative(boolean negative) {
    
    this.negative = negative;
  }

  public void setStopDisable(boolean stopDisable) {
    
    this.stopDisable = stopDisable;
  }
  
  public void setOverflow(boolean overflow) {
    
    this.overflow = overflow;
  }
  
  public void setXirqMask(boolean xirqMask) {
    
    this.xirqMask = xirqMask;
  }
  
  public void setZero(boolean zero) {
    
    this.zero = zero;
  }

  public int getSp() {
    return sp;
  }
  
}
