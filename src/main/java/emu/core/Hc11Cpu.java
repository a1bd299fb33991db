/*
 * The CPU12 (68HCS12) processor. Registers live in ConditionCodes, memory is reached through the
 * simulator's SignalPort and every bus cycle ticks the chip once (Cartridge.step). execute() runs
 * one instruction or one interrupt entry.
 */
package emu.core;

public class Hc11Cpu {

  public static final int RUN = 0;
  public static final int STOP = 1;
  public static final int WAIT = 2;

  private ConditionCodes regs;
  private SignalPort mem;
  private InterruptController irq;
  private Cartridge clock;
  private int state = RUN;

  /** Start address of the instruction being executed */
  private int opcodeAddress = 0;

  /** Kind of the last indexed operand: 0 IDX, 1 IDX1, 2 IDX2, 3 [D,IDX], 4 [IDX2] */
  private int idxKind = 0;

  /** Where the indirect forms read their pointer */
  private int idxPointer = 0;

  /** Halted by BGND: the next execute() goes on with the next instruction */
  private boolean background = false;

  /** Hidden transfer registers: TFR/EXG write tmp2 and read tmp3 */
  private int tmp2 = 0;
  private int tmp3 = 0;

  public Hc11Cpu() {
  }

  public void setBoard(Simulator board) {
    mem = board.getCore();
    regs = board.getCcr();
    irq = board.getInterrupts();
    clock = board.getSerial();
  }

  public int getState() {
    return state;
  }

  public void reset() throws SimulatorException {
    state = RUN;
    background = false;
    setS(true);
    setXMask(true);
    setIMask(true);
    regs.setPc(read16(0xFFFE));
  }

  /**
   * Runs one instruction or one interrupt entry. Stopped or waiting, it lets one bus cycle pass
   * unless an interrupt wakes the CPU. On an error PC is left at the instruction that failed.
   */
  public void execute() throws SimulatorException, SignalException {
    opcodeAddress = pc();
    try {
      if (background) {
        // BGND halted: go on with the next instruction
        background = false;
        state = RUN;
      }
      int vector = irq.getHighestPending();
      if (vector >= 0xFFFA) {
        // reset, COP or clock monitor: the chip resets as File > Reset does, no stacking
        irq.getProcessor().resetPartial();
        setPc(read16(vector));
        return;
      }
      if (state != RUN) {
        if (vector == 0) {
          cycles(1);
          return;
        }
        // the frame was stacked by WAI or STOP
        state = RUN;
        vectorTo(vector);
        cycles(6);
        return;
      }
      if (vector != 0) {
        stackFrame();
        vectorTo(vector);
        cycles(9);
        return;
      }
      executePage1(fetch8());
    } catch (SimulatorException e) {
      setPc(opcodeAddress);
      if (e.getMessage() == null)
        throw new SimulatorException("Bus error in the instruction at $" + TextFormat.formatHexWord(opcodeAddress));
      throw e;
    } catch (SignalException e) {
      setPc(opcodeAddress);
      if (e.getMessage() == null)
        throw new SignalException("Error in the instruction at $" + TextFormat.formatHexWord(opcodeAddress));
      throw e;
    }
  }

  /** Sets I (and X for XIRQ) and loads PC from the vector. */
  private void vectorTo(int vector) throws SimulatorException {
    setIMask(true);
    if (vector == 0xFFF4)
      setXMask(true);
    setPc(read16(vector));
  }

  /*-----------------------------------------------------------------*
   * Page 1
   *-----------------------------------------------------------------*/
  private void executePage1(int op) throws SimulatorException, SignalException {
    if (op >= 0x80) {
      executeAlu(op);
      return;
    }
    switch (op) {
      case 0x00: // BGND
        state = STOP;
        background = true;
        cycles(5);
        return;
      case 0x01:
        membership();
        return;
      case 0x02: // INY
        setIy(iy() + 1);
        setZ(iy() == 0);
        cycles(1);
        return;
      case 0x03: // DEY
        setIy(iy() - 1);
        setZ(iy() == 0);
        cycles(1);
        return;
      case 0x04:
        loop();
        return;
      case 0x05: // JMP idx
        setPc(indexed());
        cycles(pick(3, 3, 4, 6, 6));
        return;
      case 0x06: // JMP ext
        setPc(fetch16());
        cycles(3);
        return;
      case 0x07: { // BSR
        int rel = (byte) fetch8();
        push16(pc());
        branch(true, rel);
        cycles(4);
        return;
      }
      case 0x08: // INX
        setIx(ix() + 1);
        setZ(ix() == 0);
        cycles(1);
        return;
      case 0x09: // DEX
        setIx(ix() - 1);
        setZ(ix() == 0);
        cycles(1);
        return;
      case 0x0A: { // RTC
        mem.setPpage(pull8());
        setPc(pull16());
        cycles(7);
        return;
      }
      case 0x0B:
        rti();
        return;
      case 0x0C: // BSET idx
      case 0x0D: // BCLR idx
        bitOp(op, indexed(), pick(4, 4, 6, 6, 6));
        return;
      case 0x0E: // BRSET idx
      case 0x0F: // BRCLR idx
        bitBranch(op, indexed(), pick(4, 5, 6, 6, 6));
        return;
      case 0x10: // ANDCC
        regs.setPacked(regs.getPacked() & fetch8());
        cycles(1);
        return;
      case 0x11:
        ediv();
        return;
      case 0x12: { // MUL
        int r = regs.getA() * regs.getB();
        regs.setD(r);
        setC((r & 0x80) != 0);
        cycles(3);
        return;
      }
      case 0x13: { // EMUL
        long r = (long) regs.getD() * iy();
        setIy((int) (r >> 16));
        regs.setD((int) r & 0xFFFF);
        setN((r & 0x80000000L) != 0);
        setZ(r == 0);
        setC((r & 0x8000) != 0);
        cycles(3);
        return;
      }
      case 0x14: // ORCC
        regs.setPacked(regs.getPacked() | fetch8());
        cycles(1);
        return;
      case 0x15: { // JSR idx
        int ea = indexed();
        push16(pc());
        setPc(ea);
        cycles(pick(4, 4, 5, 7, 7));
        return;
      }
      case 0x16: { // JSR ext
        int ea = fetch16();
        push16(pc());
        setPc(ea);
        cycles(4);
        return;
      }
      case 0x17: { // JSR dir
        int ea = fetch8();
        push16(pc());
        setPc(ea);
        cycles(4);
        return;
      }
      case 0x18:
        executePage2();
        return;
      case 0x19: // LEAY
        setIy(indexed());
        cycles(2);
        return;
      case 0x1A: // LEAX
        setIx(indexed());
        cycles(2);
        return;
      case 0x1B: // LEAS
        setSp(indexed());
        cycles(2);
        return;
      case 0x1C: // BSET ext
      case 0x1D: // BCLR ext
        bitOp(op, fetch16(), 4);
        return;
      case 0x1E: // BRSET ext
      case 0x1F: // BRCLR ext
        bitBranch(op, fetch16(), 5);
        return;
      case 0x30: // PULX
        setIx(pull16());
        cycles(3);
        return;
      case 0x31: // PULY
        setIy(pull16());
        cycles(3);
        return;
      case 0x32: // PULA
        regs.setA(pull8());
        cycles(3);
        return;
      case 0x33: // PULB
        regs.setB(pull8());
        cycles(3);
        return;
      case 0x34: // PSHX
        push16(ix());
        cycles(2);
        return;
      case 0x35: // PSHY
        push16(iy());
        cycles(2);
        return;
      case 0x36: // PSHA
        push8(regs.getA());
        cycles(2);
        return;
      case 0x37: // PSHB
        push8(regs.getB());
        cycles(2);
        return;
      case 0x38: // PULC
        regs.setPacked(pull8());
        cycles(3);
        return;
      case 0x39: // PSHC
        push8(regs.getPacked());
        cycles(2);
        return;
      case 0x3A: // PULD
        regs.setD(pull16());
        cycles(3);
        return;
      case 0x3B: // PSHD
        push16(regs.getD());
        cycles(2);
        return;
      case 0x3C: { // wavr: resume an interrupted WAV from the stacked sums
        int high = pull16() & 0xFF;
        int low = pull16();
        int sw = pull16();
        cycles(3);
        wavLoop((high << 16) | low, sw);
        return;
      }
      case 0x3D: // RTS
        setPc(pull16());
        cycles(5);
        return;
      case 0x3E: // WAI
        stackFrame();
        cycles(7);
        state = WAIT;
        return;
      case 0x3F: // SWI
        trap(0xFFF6);
        cycles(9);
        return;
      case 0x49: { // LSRD
        int d = regs.getD();
        setC((d & 1) != 0);
        d >>= 1;
        regs.setD(d);
        setNZ16(d);
        setV(isC());
        cycles(1);
        return;
      }
      case 0x4A: { // CALL ext
        int ea = fetch16();
        int page = fetch8();
        call(ea, page);
        cycles(7);
        return;
      }
      case 0x4B: { // CALL idx
        int ea = indexed();
        int page = idxKind >= 3 ? read8(idxPointer + 2) : fetch8();
        call(ea, page);
        cycles(pick(7, 7, 8, 10, 10));
        return;
      }
      case 0x4C: // BSET dir
      case 0x4D: // BCLR dir
        bitOp(op, fetch8(), 4);
        return;
      case 0x4E: // BRSET dir
      case 0x4F: // BRCLR dir
        bitBranch(op, fetch8(), 4);
        return;
      case 0x59: { // ASLD
        int d = regs.getD();
        setC((d & 0x8000) != 0);
        d = (d << 1) & 0xFFFF;
        regs.setD(d);
        setNZ16(d);
        setV(isN() != isC());
        cycles(1);
        return;
      }
    }
    if (op >= 0x20 && op <= 0x2F) {
      int rel = (byte) fetch8();
      boolean taken = condition(op);
      branch(taken, rel);
      cycles(taken ? 3 : 1);
      return;
    }
    if (op >= 0x40 && op <= 0x58) {
      // inherent A (0x40-0x48) and B (0x50-0x58)
      if (op < 0x50)
        regs.setA(modify(op & 0x0F, regs.getA()));
      else
        regs.setB(modify(op & 0x0F, regs.getB()));
      cycles(1);
      return;
    }
    int col = op & 0x0F;
    if (col >= 0x0A) {
      // stores: 0x5A-0x5F dir, 0x6A-0x6F idx, 0x7A-0x7F ext
      int ea;
      int n;
      if (op < 0x60) {
        ea = fetch8();
        n = 2;
      } else if (op < 0x70) {
        ea = indexed();
        n = pick(2, 3, 3, 5, 5);
      } else {
        ea = fetch16();
        n = 3;
      }
      store(col, ea);
      cycles(n);
      return;
    }
    // memory NEG..ASL and CLR: 0x60-0x69 idx, 0x70-0x79 ext
    int ea;
    if (op < 0x70)
      ea = indexed();
    else
      ea = fetch16();
    if (col == 9) { // CLR
      write8(ea, 0);
      setN(false);
      setZ(true);
      setV(false);
      setC(false);
      cycles(op < 0x70 ? pick(2, 3, 3, 5, 5) : 3);
      return;
    }
    write8(ea, modify(col, read8(ea)));
    cycles(op < 0x70 ? pick(3, 4, 5, 6, 6) : 4);
  }

  /** 0x80-0xFF: A side 0x80-0xBF, B side 0xC0-0xFF; rows imm, dir, idx, ext. */
  private void executeAlu(int op) throws SimulatorException, SignalException {
    int col = op & 0x0F;
    int mode = (op >> 4) & 3;
    boolean sideB = op >= 0xC0;
    if (col == 7) {
      switch (op) {
        case 0x87: // CLRA
          regs.setA(0);
          break;
        case 0xC7: // CLRB
          regs.setB(0);
          break;
        case 0x97: // TSTA
          test(regs.getA());
          cycles(1);
          return;
        case 0xD7: // TSTB
          test(regs.getB());
          cycles(1);
          return;
        case 0xA7: // NOP
          cycles(1);
          return;
        case 0xB7:
          transfer(fetch8());
          cycles(1);
          return;
        case 0xE7: // TST idx
          test(read8(indexed()));
          cycles(pick(3, 3, 4, 6, 6));
          return;
        default: // TST ext
          test(read8(fetch16()));
          cycles(3);
          return;
      }
      setN(false);
      setZ(true);
      setV(false);
      setC(false);
      cycles(1);
      return;
    }
    boolean word = col == 3 || col >= 0x0C;
    int m;
    if (mode == 0) {
      if (word) {
        m = fetch16();
        cycles(2);
      } else {
        m = fetch8();
        cycles(1);
      }
    } else {
      int ea;
      int n;
      if (mode == 1) {
        ea = fetch8();
        n = 3;
      } else if (mode == 2) {
        ea = indexed();
        n = pick(3, 3, 4, 6, 6);
      } else {
        ea = fetch16();
        n = 3;
      }
      m = word ? read16(ea) : read8(ea);
      cycles(n);
    }
    if (word) {
      switch (col) {
        case 0x03:
          if (sideB)
            regs.setD(add16(regs.getD(), m));
          else
            regs.setD(sub16(regs.getD(), m));
          return;
        case 0x0C:
          if (sideB)
            regs.setD(load16(m));
          else
            sub16(regs.getD(), m);
          return;
        case 0x0D:
          if (sideB)
            setIy(load16(m));
          else
            sub16(iy(), m);
          return;
        case 0x0E:
          if (sideB)
            setIx(load16(m));
          else
            sub16(ix(), m);
          return;
        default:
          if (sideB)
            setSp(load16(m));
          else
            sub16(sp(), m);
          return;
      }
    }
    int acc = sideB ? regs.getB() : regs.getA();
    int r;
    switch (col) {
      case 0x00: // SUB
        r = sub8(acc, m, 0);
        break;
      case 0x01: // CMP
        sub8(acc, m, 0);
        return;
      case 0x02: // SBC
        r = sub8(acc, m, isC() ? 1 : 0);
        break;
      case 0x04: // AND
        r = acc & m;
        logic(r);
        break;
      case 0x05: // BIT
        logic(acc & m);
        return;
      case 0x06: // LDA
        r = m;
        logic(r);
        break;
      case 0x08: // EOR
        r = acc ^ m;
        logic(r);
        break;
      case 0x09: // ADC
        r = add8(acc, m, isC() ? 1 : 0);
        break;
      case 0x0A: // ORA
        r = acc | m;
        logic(r);
        break;
      default: // ADD
        r = add8(acc, m, 0);
        break;
    }
    if (sideB)
      regs.setB(r);
    else
      regs.setA(r);
  }

  /** Cycle count for the indexed kind of the last operand. */
  private int pick(int idx, int idx1, int idx2, int indD, int ind2) {
    switch (idxKind) {
      case 0:
        return idx;
      case 1:
        return idx1;
      case 2:
        return idx2;
      case 3:
        return indD;
      default:
        return ind2;
    }
  }

  /*-----------------------------------------------------------------*
   * ALU
   *-----------------------------------------------------------------*/
  private int add8(int a, int m, int c) {
    int r = a + m + c;
    setH(((a & 0x0F) + (m & 0x0F) + c) > 0x0F);
    setV(((~(a ^ m)) & (a ^ r) & 0x80) != 0);
    setC(r > 0xFF);
    setNZ8(r);
    return r & 0xFF;
  }

  private int sub8(int a, int m, int c) {
    int r = a - m - c;
    setV(((a ^ m) & (a ^ r) & 0x80) != 0);
    setC(r < 0);
    setNZ8(r);
    return r & 0xFF;
  }

  private int add16(int a, int m) {
    int r = a + m;
    setV(((~(a ^ m)) & (a ^ r) & 0x8000) != 0);
    setC(r > 0xFFFF);
    setNZ16(r);
    return r & 0xFFFF;
  }

  private int sub16(int a, int m) {
    int r = a - m;
    setV(((a ^ m) & (a ^ r) & 0x8000) != 0);
    setC(r < 0);
    setNZ16(r);
    return r & 0xFFFF;
  }

  private void logic(int r) {
    setNZ8(r);
    setV(false);
  }

  private int load16(int m) {
    setNZ16(m);
    setV(false);
    return m;
  }

  private void test(int m) {
    setNZ8(m);
    setV(false);
    setC(false);
  }

  /** NEG, COM, INC, DEC, LSR, ROL, ROR, ASR, ASL by the low opcode nibble 0-8. */
  private int modify(int kind, int m) {
    int r;
    switch (kind) {
      case 0: // NEG
        return sub8(0, m, 0);
      case 1: // COM
        r = ~m & 0xFF;
        logic(r);
        setC(true);
        return r;
      case 2: // INC
        r = (m + 1) & 0xFF;
        setNZ8(r);
        setV(m == 0x7F);
        return r;
      case 3: // DEC
        r = (m - 1) & 0xFF;
        setNZ8(r);
        setV(m == 0x80);
        return r;
      case 4: // LSR
        r = m >> 1;
        setC((m & 1) != 0);
        break;
      case 5: // ROL
        r = ((m << 1) | (isC() ? 1 : 0)) & 0xFF;
        setC((m & 0x80) != 0);
        break;
      case 6: // ROR
        r = (m >> 1) | (isC() ? 0x80 : 0);
        setC((m & 1) != 0);
        break;
      case 7: // ASR
        r = (m >> 1) | (m & 0x80);
        setC((m & 1) != 0);
        break;
      default: // ASL
        r = (m << 1) & 0xFF;
        setC((m & 0x80) != 0);
        break;
    }
    setNZ8(r);
    setV(isN() != isC());
    return r;
  }

  /** STAA, STAB, STD, STY, STX, STS by the low opcode nibble A-F. */
  private void store(int col, int ea) throws SimulatorException {
    int v;
    switch (col) {
      case 0x0A:
        v = regs.getA();
        write8(ea, v);
        logic(v);
        return;
      case 0x0B:
        v = regs.getB();
        write8(ea, v);
        logic(v);
        return;
      case 0x0C:
        v = regs.getD();
        break;
      case 0x0D:
        v = iy();
        break;
      case 0x0E:
        v = ix();
        break;
      default:
        v = sp();
        break;
    }
    write16(ea, v);
    load16(v);
  }

  /** Branch condition of the low opcode nibble (BRA..BLE, also LBRA..LBLE). */
  private boolean condition(int op) {
    boolean lt = isN() != isV();
    switch (op & 0x0F) {
      case 0x0:
        return true;
      case 0x1:
        return false;
      case 0x2:
        return !(isC() || isZ());
      case 0x3:
        return isC() || isZ();
      case 0x4:
        return !isC();
      case 0x5:
        return isC();
      case 0x6:
        return !isZ();
      case 0x7:
        return isZ();
      case 0x8:
        return !isV();
      case 0x9:
        return isV();
      case 0xA:
        return !isN();
      case 0xB:
        return isN();
      case 0xC:
        return !lt;
      case 0xD:
        return lt;
      case 0xE:
        return !(isZ() || lt);
      default:
        return isZ() || lt;
    }
  }

  /** BSET (bit 0 of op clear) or BCLR: the mask follows the operand. */
  private void bitOp(int op, int ea, int n) throws SimulatorException {
    int mask = fetch8();
    int m = read8(ea);
    int r = (op & 1) == 0 ? (m | mask) : (m & ~mask & 0xFF);
    write8(ea, r);
    logic(r);
    cycles(n);
  }

  /** BRSET (bit 0 of op clear) or BRCLR: mask and displacement follow the operand. */
  private void bitBranch(int op, int ea, int n) throws SimulatorException {
    int mask = fetch8();
    int rel = (byte) fetch8();
    int m = read8(ea);
    if ((op & 1) == 0)
      m = ~m;
    branch((m & mask) == 0, rel);
    cycles(n);
  }

  private void call(int ea, int page) throws SimulatorException {
    push16(pc());
    push8(mem.getPpage());
    mem.setPpage(page);
    setPc(ea);
  }

  private void rti() throws SimulatorException {
    regs.setPacked(pull8());
    int ba = pull16();
    regs.setB(ba >> 8);
    regs.setA(ba);
    setIx(pull16());
    setIy(pull16());
    setPc(pull16());
    int vector = irq.getHighestPending();
    if (vector >= 0xFFFA) {
      irq.getProcessor().resetPartial();
      setPc(read16(vector));
    } else if (vector != 0) {
      // another interrupt is pending: the frame stays on the stack
      setSp(sp() - 9);
      vectorTo(vector);
      cycles(10);
    } else
      cycles(8);
  }

  private void ediv() {
    long dividend = ((long) iy() << 16) | regs.getD();
    int divisor = ix();
    if (divisor == 0) {
      setV(false);
      setC(true);
    } else if (dividend / divisor > 0xFFFF) {
      setV(true);
      setC(false);
    } else {
      int q = (int) (dividend / divisor);
      regs.setD((int) (dividend % divisor));
      setIy(q);
      setNZ16(q);
      setV(false);
      setC(false);
    }
    cycles(11);
  }

  /** MEM: grade of membership of A in the trapezoid at X, written at Y. */
  private void membership() throws SimulatorException {
    int x = ix();
    int y = iy();
    int points = read16(x);
    int slopes = read16(x + 2);
    int a = regs.getA();
    int p1 = points >> 8;
    int p2 = points & 0xFF;
    int s1 = slopes >> 8;
    int s2 = slopes & 0xFF;
    int grade = 0;
    if (a >= p1 && a <= p2) {
      int g1 = s1 == 0 ? 0xFF : Math.min((a - p1) * s1, 0xFF);
      int g2 = s2 == 0 ? 0xFF : Math.min((p2 - a) * s2, 0xFF);
      grade = Math.min(g1, g2);
    }
    write8(y, grade);
    setIx(x + 4);
    setIy(y + 1);
    cycles(5);
  }

  /*-----------------------------------------------------------------*
   * Register codes of TFR/EXG and the loop primitives:
   * 0 A, 1 B, 2 CCR, 3 tmp3 (read) / tmp2 (written), 4 D, 5 X, 6 Y, 7 SP
   *-----------------------------------------------------------------*/
  private int getReg(int code) {
    switch (code) {
      case 0:
        return regs.getA();
      case 1:
        return regs.getB();
      case 2:
        return regs.getPacked();
      case 3:
        return tmp3;
      case 4:
        return regs.getD();
      case 5:
        return ix();
      case 6:
        return iy();
      default:
        return sp();
    }
  }

  private void setReg(int code, int v) {
    switch (code) {
      case 0:
        regs.setA(v);
        break;
      case 1:
        regs.setB(v);
        break;
      case 2:
        regs.setPacked(v & 0xFF);
        break;
      case 3:
        tmp2 = v & 0xFFFF;
        break;
      case 4:
        regs.setD(v & 0xFFFF);
        break;
      case 5:
        setIx(v);
        break;
      case 6:
        setIy(v);
        break;
      default:
        setSp(v);
        break;
    }
  }

  /** TFR (bit 7 clear; 8 to 16 bits sign-extends, as SEX) or EXG (8/16 mixed: $00:r8, low byte). */
  private void transfer(int pb) {
    int src = (pb >> 4) & 7;
    int dst = pb & 7;
    int a = getReg(src);
    if ((pb & 0x80) == 0) {
      if (src < 3 && dst >= 3)
        a = (byte) a & 0xFFFF;
      setReg(dst, a);
      return;
    }
    int b = getReg(dst);
    // the 16-bit register first, so that D against A or B ends right
    if (src >= 3) {
      setReg(src, dst < 3 ? b & 0xFF : b);
      setReg(dst, a);
    } else {
      setReg(dst, dst >= 3 ? a & 0xFF : a);
      setReg(src, b);
    }
  }

  /** DBEQ, DBNE, TBEQ, TBNE, IBEQ, IBNE with a 9-bit displacement. */
  private void loop() throws SimulatorException, SignalException {
    int pb = fetch8();
    int rel = fetch8();
    if ((pb & 0x10) != 0)
      rel -= 256;
    int code = pb & 0x0F;
    int kind = (pb >> 5) & 7;
    if (kind > 5 || code == 2 || code == 3 || code > 7)
      throw new SignalException("Invalid loop primitive postbyte $" + TextFormat.formatByteHex(pb));
    int mask = code < 2 ? 0xFF : 0xFFFF;
    int v = getReg(code);
    if (kind < 2)
      v = (v - 1) & mask;
    else if (kind > 3)
      v = (v + 1) & mask;
    if (kind < 2 || kind > 3)
      setReg(code, v);
    // even kinds branch on zero
    branch((v == 0) == ((kind & 1) == 0), rel);
    cycles(3);
  }

  /*-----------------------------------------------------------------*
   * Page 2 (0x18 prefix)
   *-----------------------------------------------------------------*/
  private void executePage2() throws SimulatorException, SignalException {
    int op = fetch8();
    if (op >= 0x20 && op <= 0x2F) { // LBRA..LBLE
      int off = fetch16();
      if ((off & 0x8000) != 0)
        off -= 0x10000;
      boolean taken = condition(op);
      branch(taken, off);
      cycles(taken ? 4 : 3);
      return;
    }
    switch (op) {
      case 0x00: { // MOVW #,idx: the postbyte comes before the immediate
        int ea = indexed();
        write16(ea, fetch16());
        cycles(4);
        break;
      }
      case 0x01: { // MOVW ext,idx
        int ea = indexed();
        write16(ea, read16(fetch16()));
        cycles(5);
        break;
      }
      case 0x02: { // MOVW idx,idx
        int v = read16(indexed());
        write16(indexed(), v);
        cycles(5);
        break;
      }
      case 0x03: { // MOVW #,ext
        int v = fetch16();
        write16(fetch16(), v);
        cycles(5);
        break;
      }
      case 0x04: { // MOVW ext,ext
        int v = read16(fetch16());
        write16(fetch16(), v);
        cycles(6);
        break;
      }
      case 0x05: { // MOVW idx,ext
        int v = read16(indexed());
        write16(fetch16(), v);
        cycles(5);
        break;
      }
      case 0x06: // ABA
        regs.setA(add8(regs.getA(), regs.getB(), 0));
        cycles(2);
        break;
      case 0x07: { // DAA
        int a = regs.getA();
        int fix = 0;
        if (isH() || (a & 0x0F) > 9)
          fix = 0x06;
        if (isC() || a > 0x99) {
          fix |= 0x60;
          setC(true);
        }
        a = (a + fix) & 0xFF;
        setNZ8(a);
        regs.setA(a);
        cycles(3);
        break;
      }
      case 0x08: { // MOVB #,idx
        int ea = indexed();
        write8(ea, fetch8());
        cycles(4);
        break;
      }
      case 0x09: { // MOVB ext,idx
        int ea = indexed();
        write8(ea, read8(fetch16()));
        cycles(5);
        break;
      }
      case 0x0A: { // MOVB idx,idx
        int v = read8(indexed());
        write8(indexed(), v);
        cycles(5);
        break;
      }
      case 0x0B: { // MOVB #,ext
        int v = fetch8();
        write8(fetch16(), v);
        cycles(4);
        break;
      }
      case 0x0C: { // MOVB ext,ext
        int v = read8(fetch16());
        write8(fetch16(), v);
        cycles(6);
        break;
      }
      case 0x0D: { // MOVB idx,ext
        int v = read8(indexed());
        write8(fetch16(), v);
        cycles(5);
        break;
      }
      case 0x0E: // TAB
        regs.setB(regs.getA());
        logic(regs.getB());
        cycles(2);
        break;
      case 0x0F: // TBA
        regs.setA(regs.getB());
        logic(regs.getA());
        cycles(2);
        break;
      case 0x10: { // IDIV: D / X, quotient to X, remainder to D
        int d = regs.getD();
        int x = ix();
        setV(false);
        setC(x == 0);
        if (x == 0)
          setIx(0xFFFF);
        else {
          setIx(d / x);
          regs.setD(d % x);
        }
        setZ(ix() == 0);
        cycles(12);
        break;
      }
      case 0x11: { // FDIV: (D:0) / X
        int d = regs.getD();
        int x = ix();
        setC(x == 0);
        setV(x <= d);
        if (x <= d)
          setIx(0xFFFF);
        else {
          long n = (long) d << 16;
          setIx((int) (n / x));
          regs.setD((int) (n % x));
        }
        setZ(ix() == 0);
        cycles(12);
        break;
      }
      case 0x12: { // EMACS: (X)*(Y) signed, added to the long word at opr16a
        int addr = fetch16();
        long p = (long) (short) read16(ix()) * (short) read16(iy());
        long m = ((long) read16(addr) << 16) | read16(addr + 2);
        long r = (m + (p & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
        boolean m31 = (m & 0x80000000L) != 0;
        boolean p31 = (p & 0x80000000L) != 0;
        boolean r31 = (r & 0x80000000L) != 0;
        setN(r31);
        setZ(r == 0);
        setV((m31 && p31 && !r31) || (!m31 && !p31 && r31));
        setC((m31 && p31) || (p31 && !r31) || (!r31 && m31));
        write16(addr, (int) (r >> 16));
        write16(addr + 2, (int) r);
        cycles(13);
        break;
      }
      case 0x13: { // EMULS: D * Y signed to Y:D
        int r = (short) regs.getD() * (short) iy();
        setIy(r >>> 16);
        regs.setD(r & 0xFFFF);
        setN(r < 0);
        setZ(r == 0);
        setC((r & 0x8000) != 0);
        cycles(3);
        break;
      }
      case 0x14: { // EDIVS: Y:D / X signed, quotient to Y, remainder to D
        int x = (short) ix();
        setC(x == 0);
        if (x == 0) {
          cycles(12);
          break;
        }
        long n = (iy() << 16) | regs.getD();
        long q = n / x;
        boolean ovf = q > 0x7FFF || q < -0x8000;
        setV(ovf);
        if (!ovf) {
          setIy((int) q);
          regs.setD((int) (n % x));
          setNZ16((int) q);
        }
        cycles(12);
        break;
      }
      case 0x15: { // IDIVS: D / X signed
        int d = (short) regs.getD();
        int x = (short) ix();
        setC(x == 0);
        if (x == 0) {
          setV(false);
          cycles(12);
          break;
        }
        int q = d / x;
        boolean ovf = q > 0x7FFF;
        setV(ovf);
        if (!ovf) {
          setIx(q);
          regs.setD(d % x);
          setNZ16(q);
        }
        cycles(12);
        break;
      }
      case 0x16: // SBA
        regs.setA(sub8(regs.getA(), regs.getB(), 0));
        cycles(2);
        break;
      case 0x17: // CBA
        sub8(regs.getA(), regs.getB(), 0);
        cycles(2);
        break;
      case 0x18:
      case 0x19: { // MAXA / MINA: flags from A - M
        int m = read8(indexed());
        sub8(regs.getA(), m, 0);
        if (isC() == (op == 0x18))
          regs.setA(m);
        cycles(pick(4, 4, 5, 7, 7));
        break;
      }
      case 0x1A:
      case 0x1B: { // EMAXD / EMIND: flags from D - M:M+1
        int m = read16(indexed());
        sub16(regs.getD(), m);
        if (isC() == (op == 0x1A))
          regs.setD(m);
        cycles(pick(4, 4, 5, 7, 7));
        break;
      }
      case 0x1C:
      case 0x1D: { // MAXM / MINM: the result goes to memory
        int ea = indexed();
        int m = read8(ea);
        sub8(regs.getA(), m, 0);
        write8(ea, isC() == (op == 0x1C) ? m : regs.getA());
        cycles(pick(4, 5, 6, 7, 7));
        break;
      }
      case 0x1E:
      case 0x1F: { // EMAXM / EMINM
        int ea = indexed();
        int m = read16(ea);
        sub16(regs.getD(), m);
        write16(ea, isC() == (op == 0x1E) ? m : regs.getD());
        cycles(pick(4, 5, 6, 7, 7));
        break;
      }
      case 0x3A: // REV
        rev();
        break;
      case 0x3B: // REVW
        revw();
        break;
      case 0x3C: // WAV; the loop counts its own cycles
        cycles(3);
        wavLoop(0, 0);
        break;
      case 0x3D: { // TBL: A = Y1 + B*(Y2-Y1), truncated; C says the fraction rounds up
        int ea = indexed();
        int y1 = read8(ea);
        int p = regs.getB() * (read8(ea + 1) - y1);
        int r = (y1 + (p >> 8)) & 0xFF;
        regs.setA(r);
        setNZ8(r);
        setC((p & 0x80) != 0);
        cycles(8);
        break;
      }
      case 0x3E: // STOP
        stopInstruction();
        break;
      case 0x3F: { // ETBL: D = Y1 + B*(Y2-Y1) on words
        int ea = indexed();
        int y1 = read16(ea);
        int p = regs.getB() * (read16(ea + 2) - y1);
        int r = (y1 + (p >> 8)) & 0xFFFF;
        regs.setD(r);
        setNZ16(r);
        setC((p & 0x80) != 0);
        cycles(10);
        break;
      }
      default:
        // unimplemented opcode trap; the return address follows both opcode bytes
        trap(0xFFF8);
        cycles(10);
        break;
    }
  }

  /**
   * REV: X walks the rule list of offsets from Y ($FE separates, $FF ends). V clear: antecedent,
   * A = min; V set: consequent, M = max(M, A). 3 cycles per element.
   */
  private void rev() throws SimulatorException {
    cycles(3);
    while (true) {
      int e = read8(ix());
      setIx(ix() + 1);
      if (e == 0xFF)
        break;
      if (e == 0xFE) {
        if (isV())
          regs.setA(0xFF);
        setV(!isV());
      } else {
        int addr = iy() + e;
        int m = read8(addr);
        if (!isV()) {
          if (m < regs.getA())
            regs.setA(m);
        } else if (regs.getA() > m)
          write8(addr, regs.getA());
      }
      cycles(3);
    }
    cycles(1);
  }

  /**
   * REVW: rule list of addresses ($FFFE separates, $FFFF ends). With C set, Y walks a table of
   * weights applied to A at the end of each antecedent list (2 more cycles).
   */
  private void revw() throws SimulatorException {
    cycles(3);
    while (true) {
      int e = read16(ix());
      setIx(ix() + 2);
      if (e == 0xFFFF)
        break;
      if (e == 0xFFFE) {
        if (isV())
          regs.setA(0xFF);
        else if (isC()) {
          regs.setA((regs.getA() * read8(iy())) >> 8);
          setIy(iy() + 1);
          cycles(2);
        }
        setV(!isV());
      } else {
        int m = read8(e);
        if (!isV()) {
          if (m < regs.getA())
            regs.setA(m);
        } else if (regs.getA() > m)
          write8(e, regs.getA());
      }
      cycles(3);
    }
    cycles(1);
  }

  /*-----------------------------------------------------------------*
   * Memory and time
   *-----------------------------------------------------------------*/
  private int read8(int addr) throws SimulatorException {
    return mem.readByte(addr & 0xFFFF) & 0xFF;
  }

  private int read16(int addr) throws SimulatorException {
    return mem.readWord(addr & 0xFFFF) & 0xFFFF;
  }

  private void write8(int addr, int v) throws SimulatorException {
    mem.writeByte(addr & 0xFFFF, v & 0xFF);
  }

  private void write16(int addr, int v) throws SimulatorException {
    mem.writeWord(addr & 0xFFFF, v & 0xFFFF);
  }

  private void cycles(int n) {
    while (n-- > 0)
      clock.step();
  }

  // program bytes come through the instruction queue, one byte at a time
  private int fetch8() throws SimulatorException {
    int pc = regs.getPc();
    int v = read8(pc);
    regs.setPc((pc + 1) & 0xFFFF);
    return v;
  }

  private int fetch16() throws SimulatorException {
    int hi = fetch8();
    return (hi << 8) | fetch8();
  }

  /*-----------------------------------------------------------------*
   * Registers
   *-----------------------------------------------------------------*/
  private int pc() {
    return regs.getPc();
  }

  private void setPc(int v) {
    regs.setPc(v & 0xFFFF);
  }

  private int ix() {
    return regs.getIx();
  }

  private void setIx(int v) {
    regs.setIx(v & 0xFFFF);
  }

  private int iy() {
    return regs.getIy();
  }

  private void setIy(int v) {
    regs.setIy(v & 0xFFFF);
  }

  private int sp() {
    return regs.getSp();
  }

  private void setSp(int v) {
    regs.setSp(v & 0xFFFF);
  }

  /*-----------------------------------------------------------------*
   * CCR flags
   *-----------------------------------------------------------------*/
  private boolean isS() {
    return regs.isStopDisable();
  }

  private void setS(boolean f) {
    regs.setStopDisable(f);
  }

  private void setXMask(boolean f) {
    regs.setXirqMask(f);
  }

  private boolean isH() {
    return regs.isHalfCarry();
  }

  private void setH(boolean f) {
    regs.setHalfCarry(f);
  }

  private void setIMask(boolean f) {
    regs.setIrqMask(f);
  }

  private boolean isN() {
    return regs.isNegative();
  }

  private void setN(boolean f) {
    regs.setNegative(f);
  }

  private boolean isZ() {
    return regs.isZero();
  }

  private void setZ(boolean f) {
    regs.setZero(f);
  }

  private boolean isV() {
    return regs.isOverflow();
  }

  private void setV(boolean f) {
    regs.setOverflow(f);
  }

  private boolean isC() {
    return regs.isCarry();
  }

  private void setC(boolean f) {
    regs.setCarry(f);
  }

  private void setNZ8(int v) {
    setN((v & 0x80) != 0);
    setZ((v & 0xFF) == 0);
  }

  private void setNZ16(int v) {
    setN((v & 0x8000) != 0);
    setZ((v & 0xFFFF) == 0);
  }

  /*-----------------------------------------------------------------*
   * Stack
   *-----------------------------------------------------------------*/
  private void push8(int v) throws SimulatorException {
    int s = (sp() - 1) & 0xFFFF;
    setSp(s);
    write8(s, v);
  }

  private void push16(int v) throws SimulatorException {
    int s = (sp() - 2) & 0xFFFF;
    setSp(s);
    write16(s, v);
  }

  private int pull8() throws SimulatorException {
    int s = sp();
    int v = read8(s);
    setSp(s + 1);
    return v;
  }

  private int pull16() throws SimulatorException {
    int s = sp();
    int v = read16(s);
    setSp(s + 2);
    return v;
  }

  /** Stacks PC, Y, X, A, B and CCR (the order of the CPU12 frame). */
  private void stackFrame() throws SimulatorException {
    push16(pc());
    push16(iy());
    push16(ix());
    push16((regs.getB() << 8) | regs.getA());
    push8(regs.getPacked());
  }

  /** Stacks the frame (return address = PC now), sets I and loads PC from the vector. */
  private void trap(int vector) throws SimulatorException {
    stackFrame();
    setIMask(true);
    setPc(read16(vector));
  }

  private void branch(boolean taken, int offset) {
    if (taken)
      setPc(pc() + offset);
  }

  /*-----------------------------------------------------------------*
   * Indexed addressing
   *-----------------------------------------------------------------*/
  private int indexReg(int rr) {
    switch (rr & 3) {
      case 0:
        return ix();
      case 1:
        return iy();
      case 2:
        return sp();
      default:
        return pc();
    }
  }

  private void setIndexReg(int rr, int v) {
    switch (rr & 3) {
      case 0:
        setIx(v);
        break;
      case 1:
        setIy(v);
        break;
      default:
        setSp(v);
        break;
    }
  }

  /**
   * Fetches the postbyte and its extension bytes, does the auto increment/decrement and returns the
   * effective address (for the indirect forms, the pointer read from memory). PC-relative forms use
   * the PC after the extension bytes. Counts no cycles.
   */
  private int indexed() throws SimulatorException {
    int xb = fetch8();
    int rr = (xb >> 6) & 3;
    if ((xb & 0x20) == 0) {
      // 5-bit constant offset
      idxKind = 0;
      int off = xb & 0x1F;
      if ((off & 0x10) != 0)
        off -= 0x20;
      return (indexReg(rr) + off) & 0xFFFF;
    }
    if ((xb & 0xE0) != 0xE0) {
      // auto pre/post increment/decrement
      idxKind = 0;
      int n = xb & 0x0F;
      int delta = (n & 0x08) != 0 ? n - 16 : n + 1;
      int base = indexReg(rr);
      int moved = (base + delta) & 0xFFFF;
      setIndexReg(rr, moved);
      return (xb & 0x10) != 0 ? base : moved;
    }
    rr = (xb >> 3) & 3;
    if ((xb & 0x04) == 0) {
      switch (xb & 3) {
        case 0: {
          idxKind = 1;
          int off = fetch8();
          return (indexReg(rr) + off) & 0xFFFF;
        }
        case 1: {
          idxKind = 1;
          int off = fetch8() - 256;
          return (indexReg(rr) + off) & 0xFFFF;
        }
        case 2: {
          idxKind = 2;
          int off = fetch16();
          return (indexReg(rr) + off) & 0xFFFF;
        }
        default: {
          idxKind = 4;
          int off = fetch16();
          idxPointer = (indexReg(rr) + off) & 0xFFFF;
          return read16(idxPointer);
        }
      }
    }
    switch (xb & 3) {
      case 0:
        idxKind = 0;
        return (indexReg(rr) + regs.getA()) & 0xFFFF;
      case 1:
        idxKind = 0;
        return (indexReg(rr) + regs.getB()) & 0xFFFF;
      case 2:
        idxKind = 0;
        return (indexReg(rr) + regs.getD()) & 0xFFFF;
      default:
        idxKind = 3;
        idxPointer = (indexReg(rr) + regs.getD()) & 0xFFFF;
        return read16(idxPointer);
    }
  }

  /*-----------------------------------------------------------------*
   * Shared by page 1 and page 2
   *-----------------------------------------------------------------*/

  /** STOP: with S set a NOP; else stacks the frame and stops until an interrupt or reset. */
  private void stopInstruction() throws SimulatorException {
    if (isS()) {
      cycles(2);
      return;
    }
    stackFrame();
    cycles(8);
    state = STOP;
  }

  /**
   * WAV loop from the intermediate sum of products and sum of weights: for each of the B pairs
   * (X)*(Y) is added to sop and (Y) to sw; leaves sop in Y:D, sw in X and Z set. 7 cycles a pair.
   */
  private void wavLoop(int sop, int sw) throws SimulatorException {
    while (regs.getB() != 0) {
      int x = ix();
      int y = iy();
      int m = read8(y);
      sop = (sop + read8(x) * m) & 0xFFFFFF;
      sw = (sw + m) & 0xFFFF;
      setIx(x + 1);
      setIy(y + 1);
      regs.setB(regs.getB() - 1);
      cycles(7);
    }
    setIy(sop >> 16);
    regs.setD(sop & 0xFFFF);
    setIx(sw);
    setZ(true);
  }
}
