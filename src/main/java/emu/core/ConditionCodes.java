package emu.core;

public final class
  ConditionCodes {

  private int a = 0;
  private int b = 0;
  private int pc = 0;
  private int sp = 0;
  private int ix = 0;
  private int iy = 0;
   
  /*-----------------------------------------------------------------*
   * CCR flags
   *-----------------------------------------------------------------*/
  private boolean carry = false;
  private boolean overflow = false;
  private boolean zero = false;
  private boolean negative = false;
  private boolean irqMask = false;
  private boolean xirqMask = false;
  private boolean halfCarry = false;
  private boolean stop = false;
   
  public int getA() {
    
    return a;
  }
  
  public int getB() {
    
    return b;
  }
  
  public int getC() {
    
    return pc;
  }
  
  public int getD() {
    
    return (getA()<<8)+getB();
  }
  
  public int getE() {
    
    return ix;
  }
  
  public int getF() {
    
    return iy;
  }
  
  public int getPacked() {
    
    return((isCarry()?0x80:0)+(isOverflow()?0x40:0)+(isZero()?0x20:0)+(isNegative()?0x10:0)+(isIrqMask()?0x08:0)+(isXirqMask()?0x04:0)+(isHalfCarry()?0x02:0)+(getStop()?0x1:0));
  }
  
  public boolean getStop(){
    
    return stop;
  }
  
  public boolean isCarry() {
    
    return carry;
  }
  
  public boolean isHalfCarry() {
    
    return halfCarry;
  }
  
  public boolean isIrqMask() {
    
    return irqMask;
  }

	public boolean isNegative() {
		return negative;
	}

	public boolean isOverflow() {
		return overflow;
	}
	
	public boolean isXirqMask() {
		return xirqMask;
	}
	
	public boolean isZero() {
		return zero;
	}
	
  
  public void setA(int a) {
    
    this.a = a & 0x000ff;
  }

  public void setB(int b) {
    
    this.b = b & 0x000ff;
  }
  
  public void setC(int c) {
    
    this.pc = c;
  }
  
  public void setE(int sp) {
    this.sp = sp;
  }
  
  public void setF(int f) {
    
    this.ix = f;
  }
  
  public void setG(int g) {
    
    this.iy = g;
  }
  
  public void setPacked(int packed) {
    
    setCarry((packed&0x80)!=0);
    setZero((packed&0x20)!=0);
    setNegative((packed&0x10)!=0);
    setIrqMask((packed&0x08)!=0);
    setXirqMask((packed&0x04)!=0);
    setHalfCarry((packed&0x02)!=0);
    setStop((packed&0x01)!=0);
    setOverflow((packed&0x40)!=0 && isOverflow());
  }
  
  public void setResetMasks(){
  
    setNegative(true);
    setOverflow(true);
    setCarry(true);
  }
    
  public void setStop(boolean stop){
    
    this.stop=stop;
  }  
  
  public void setD(int d) {
    
    a = (d>>8) & 0x000ff;
    setB(d & 0x000ff);
  }
  
  public void setZero(boolean zero) {
    
    this.zero = zero;
  }
  
  public void setNegative(boolean negative) {
    
    this.negative = negative;
  }

  public void setIrqMask(boolean irqmask) {
    
    irqMask = irqmask;
  }

  public void setCarry(boolean carry) {
    
    this.carry = carry;
  }
  
  public void setHalfCarry(boolean halfCarry) {
    
    this.halfCarry = halfCarry;
  }
  
  public void setOverflow(boolean overflow) {
    
    this.overflow = overflow;
  }
  
  public void setXirqMask(boolean xirqMask) {
    
    this.xirqMask = xirqMask;
  }

  public int getStopFlag() {
    return sp;
  }
  
}
