package emu.core;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * CPU12 instruction groups run on the simulator as the program builds it: code at 0x2000 (RAM),
 * reset vector on it, CPU reset (a full resetPartial needs the terminal windows), stack at 0x3F00.
 */
public class Hc11CpuTest {

  private Simulator sim;
  private ConditionCodes r;

  private void load(String hex) throws Exception {
    sim = new Simulator();
    poke(0x2000, hex);
    poke(0xFFFE, "2000");
    sim.getCpu().reset();
    r = sim.getCcr();
    r.setSp(0x3F00);
  }

  private void poke(int addr, String hex) throws Exception {
    hex = hex.replaceAll(" ", "");
    for (int i = 0; i < hex.length(); i += 2)
      sim.getCore().writePort(addr + i / 2, Integer.parseInt(hex.substring(i, i + 2), 16));
  }

  private void step(int n) throws Exception {
    while (n-- > 0)
      sim.getCpu().execute();
  }

  private int peek(int addr) {
    return sim.getCore().readRegister(addr).intValue();
  }

  /** Bus cycles elapsed since the simulator was built. */
  private long cycles() {
    return Math.round(sim.getSerial().getTime() / sim.getSerial().getCyclePeriod());
  }

  @Test
  public void arithmeticSetsFlagsAndTakesManualCycles() throws Exception {
    load("867F 8B01 7A3000 C6FF FB3000 CC1234 831235 863C 5A30 D630");
    step(2); // LDAA #$7F, ADDA #1
    assertEquals(0x80, r.getA());
    assertEquals(0x2A, r.getPacked() & 0x2F); // H N V set, Z C clear
    step(3); // STAA ext, LDAB #$FF, ADDB ext
    assertEquals(0x80, peek(0x3000));
    assertEquals(0x7F, r.getB());
    assertEquals(0x03, r.getPacked() & 0x0F); // V C set
    step(2); // LDD #$1234, SUBD #$1235
    assertEquals(0xFFFF, r.getD());
    assertEquals(0x09, r.getPacked() & 0x0F); // N C set
    step(3); // LDAA #, STAA dir (PPAGE), LDAB dir
    assertEquals(0x3C, r.getB());
    assertEquals(0x2018, r.getPc());
    assertEquals(1 + 1 + 3 + 1 + 3 + 2 + 2 + 1 + 2 + 3, cycles());
  }

  @Test
  public void indexedModesReachTheirAddresses() throws Exception {
    load("CE3000 8611 6A05 6A1F 6AE1F0 6AE20100 6A30 6A2C C604 A6E5 A6E30020 CC0060 A6E7 1A02 1AC0");
    poke(0x3004, "42");
    poke(0x3020, "3050");
    poke(0x3050, "99");
    poke(0x3060, "3070");
    poke(0x3070, "77");
    step(8); // stores: 5,X  -1,X  -16,X  $100,X  1,X+  4,-X
    assertEquals(0x11, peek(0x3005));
    assertEquals(0x11, peek(0x2FFF));
    assertEquals(0x11, peek(0x2FF0));
    assertEquals(0x11, peek(0x3100));
    assertEquals(0x11, peek(0x3000));
    assertEquals(0x11, peek(0x2FFD));
    assertEquals(0x2FFD, r.getIx());
    r.setIx(0x3000);
    step(2); // LDAB #4, LDAA B,X
    assertEquals(0x42, r.getA());
    step(1); // LDAA [$20,X]
    assertEquals(0x99, r.getA());
    step(2); // LDD #$60, LDAA [D,X]
    assertEquals(0x77, r.getA());
    step(2); // LEAX 2,X ; LEAX 0,PC
    assertEquals(0x2025, r.getIx());
    assertEquals(2 + 1 + 2 + 2 + 3 + 3 + 2 + 2 + 1 + 3 + 6 + 2 + 6 + 2 + 2, cycles());
  }

  @Test
  public void readModifyWriteAndShifts() throws Exception {
    load("8680 40 48 CE3000 6200 763000 C681 57 51 49 793000");
    poke(0x3000, "7F");
    step(2); // LDAA #$80, NEGA
    assertEquals(0x80, r.getA());
    assertEquals(0x0B, r.getPacked() & 0x0F); // N V C
    step(1); // ASLA
    assertEquals(0x07, r.getPacked() & 0x0F); // Z V C
    step(2); // LDX, INC 0,X
    assertEquals(0x80, peek(0x3000));
    assertTrue(r.isOverflow()); // V
    step(1); // ROR ext: carry in
    assertEquals(0xC0, peek(0x3000));
    assertEquals(0x0A, r.getPacked() & 0x0F); // N V, C out 0
    step(3); // LDAB #$81, ASRB, COMB
    assertEquals(0x3F, r.getB());
    assertEquals(0x01, r.getPacked() & 0x0F); // COM sets C
    step(1); // LSRD
    assertEquals(0x001F, r.getD());
    assertEquals(0x03, r.getPacked() & 0x0F); // V = C = 1
    step(1); // CLR ext
    assertEquals(0, peek(0x3000));
    assertEquals(0x04, r.getPacked() & 0x0F);
    assertEquals(1 + 1 + 1 + 2 + 3 + 4 + 1 + 1 + 1 + 1 + 3, cycles());
  }

  @Test
  public void branchesLoopsAndBitOperations() throws Exception {
    load("C603 8600 8B02 0431FB 8680 8101 2D02 20FE 2202 20FE"
        + "1C300081 1D300001 1E30008002 0000 1F300080FE 86FF 048002 20FE C605 0471FD");
    step(2 + 2 * 3); // count B down, adding 2 to A
    assertEquals(6, r.getA());
    assertEquals(0, r.getB());
    assertEquals(0x2009, r.getPc());
    assertEquals(2 + 3 * 4, cycles());
    step(4); // CMPA: BLT and BHI taken
    assertEquals(0x2015, r.getPc());
    step(2); // BSET, BCLR
    assertEquals(0x80, peek(0x3000));
    assertTrue(r.isNegative()); // N
    step(2); // BRSET taken, BRCLR not
    assertEquals(0x2029, r.getPc());
    step(2); // LDAA #$FF, IBEQ A taken
    assertEquals(0, r.getA());
    assertEquals(0x2030, r.getPc());
    step(2); // TBNE B loops on itself
    assertEquals(0x2032, r.getPc());
    assertEquals(5, r.getB());
  }

  @Test
  public void subroutinesStackAndPagedCalls() throws Exception {
    load("162010 4A210032 4BE30000");
    poke(0x2010, "34 30 3D");
    poke(0x2100, "0A");
    step(1); // JSR ext
    assertEquals(0x2010, r.getPc());
    assertEquals(0x3EFE, r.getSp());
    assertEquals(0x2003, (peek(0x3EFE) << 8) | peek(0x3EFF));
    step(3); // PSHX, PULX, RTS
    assertEquals(0x2003, r.getPc());
    assertEquals(0x3F00, r.getSp());
    step(1); // CALL ext
    assertEquals(0x2100, r.getPc());
    assertEquals(0x32, sim.getCore().getPpage());
    assertEquals(0x3EFD, r.getSp());
    assertEquals(0x00, peek(0x3EFD));
    assertEquals(0x2007, (peek(0x3EFE) << 8) | peek(0x3EFF));
    step(1); // RTC
    assertEquals(0x2007, r.getPc());
    assertEquals(0, sim.getCore().getPpage());
    assertEquals(4 + 2 + 3 + 5 + 7 + 7, cycles());
    r.setIx(0x2FF0);
    poke(0x2FF0, "210035");
    step(1); // CALL [0,X]: address and page from the pointed bytes
    assertEquals(0x2100, r.getPc());
    assertEquals(0x35, sim.getCore().getPpage());
    assertEquals(0x200B, (peek(0x3EFE) << 8) | peek(0x3EFF));
  }

  @Test
  public void transfersExchangesAndCcr() throws Exception {
    load("86F0 B705 C612 B781 B7C5 B785 10BF B702");
    step(2); // TFR A,X sign-extends
    assertEquals(0xFFF0, r.getIx());
    step(2); // EXG A,B
    assertEquals(0x12F0, r.getD());
    step(1); // EXG D,X
    assertEquals(0xFFF0, r.getD());
    assertEquals(0x12F0, r.getIx());
    step(1); // EXG A,X: $00:A to X, XL to A
    assertEquals(0x00FF, r.getIx());
    assertEquals(0xF0, r.getA());
    step(2); // ANDCC #$BF clears X; TFR A,CCR cannot set it again
    assertEquals(0xB0, r.getPacked());
  }

  @Test
  public void multiplyAndDivide() throws Exception {
    load("8610 C620 12 CC1234 CD1000 13 CE0010 11 CE1000 11 CE0000 11");
    step(3);
    assertEquals(0x0200, r.getD());
    step(3); // EMUL
    assertEquals(0x0123, r.getIy());
    assertEquals(0x4000, r.getD());
    step(2); // EDIV overflow leaves Y:D
    assertEquals(0x0123, r.getIy());
    assertTrue(r.isOverflow()); // V
    step(2); // EDIV
    assertEquals(0x1234, r.getIy());
    assertEquals(0, r.getD());
    assertEquals(0, r.getPacked() & 0x03);
    step(2); // EDIV by zero sets C
    assertTrue(r.isCarry());
    assertEquals(1 + 1 + 3 + 2 + 2 + 3 + 2 + 11 + 2 + 11 + 2 + 11, cycles());
  }

  @Test
  public void memGradesMembership() throws Exception {
    load("CE3000 CD3010 8624 01");
    poke(0x3000, "20800804");
    step(4);
    assertEquals(0x20, peek(0x3010));
    assertEquals(0x3004, r.getIx());
    assertEquals(0x3011, r.getIy());
  }

  @Test
  public void swiStacksFrameAndRtiChainsPendingInterrupt() throws Exception {
    load("CC0102 CE3344 CD5566 10EF 3F");
    poke(0xFFF6, "2100");
    poke(0xFFF2, "2200");
    poke(0x2100, "0B");
    poke(0x2200, "0B");
    step(5);
    assertEquals(0x2100, r.getPc());
    assertEquals(0x3EF7, r.getSp());
    assertEquals("020133445566200C", dump(0x3EF8, 8));
    assertTrue(r.isIrqMask()); // I
    long before = cycles();
    sim.getInterrupts().setPending(0xFFF2, true);
    step(1); // RTI finds the IRQ pending: frame kept, new vector
    assertEquals(0x2200, r.getPc());
    assertEquals(0x3EF7, r.getSp());
    assertEquals(0x5566, r.getIy());
    assertEquals(10, cycles() - before);
    sim.getInterrupts().setPending(0xFFF2, false);
    step(1);
    assertEquals(0x200C, r.getPc());
    assertEquals(0x3F00, r.getSp());
    assertFalse(r.isIrqMask());
  }

  @Test
  public void irqIsTakenWhileHprioNamesNoVector() throws Exception {
    load("C600 5B1F 10EF 20FE"); // HPRIO = 0, CLI, BRA *
    poke(0xFFF2, "2100");
    step(3);
    sim.getInterrupts().setPending(0xFFF2, true);
    step(1);
    assertEquals(0x2100, r.getPc());
  }

  private String dump(int addr, int n) {
    String s = "";
    for (int i = 0; i < n; i++)
      s += TextFormat.formatByteHex(peek(addr + i)).toUpperCase();
    return s;
  }

  @Test
  public void timerInterruptWakesWai() throws Exception {
    load("8601 5A40 5A4C CC0040 5C50 8680 5A46 10EF 3E 20FE");
    poke(0xFFEE, "2100");
    poke(0x2100, "8601 5A4E 0B");
    step(9);
    assertEquals(2, sim.getCpu().getState());
    assertEquals(0x3EF7, r.getSp());
    long before = cycles();
    step(1);
    assertEquals(1, cycles() - before);
    int n = 0;
    while (sim.getCpu().getState() == 2 && n++ < 500)
      step(1);
    assertEquals(0x2100, r.getPc());
    assertEquals(0x3EF7, r.getSp());
    step(3); // ISR clears the flag and returns
    assertEquals(0x2012, r.getPc());
    assertEquals(0x3F00, r.getSp());
    assertFalse(sim.getInterrupts().isPending(0xFFEE));
  }

  @Test
  public void stopIsNopWithSSetElseStopsUntilInterrupt() throws Exception {
    load("183E 106F 183E 20FE");
    poke(0xFFF2, "2100");
    step(1);
    assertEquals(0, sim.getCpu().getState());
    assertEquals(2, cycles());
    step(2); // ANDCC clears S and I, STOP
    assertEquals(1, sim.getCpu().getState());
    assertEquals(0x3EF7, r.getSp());
    step(1);
    assertEquals(1, sim.getCpu().getState());
    sim.getInterrupts().setPending(0xFFF2, true);
    step(1); // IRQ wakes it: vector fetch, no second frame
    assertEquals(0, sim.getCpu().getState());
    assertEquals(0x2100, r.getPc());
    assertEquals(0x3EF7, r.getSp());
  }

  @Test
  public void bgndHaltsAndErrorsKeepPc() throws Exception {
    load("00 8605 B68000 04E000");
    step(1);
    assertEquals(1, sim.getCpu().getState());
    step(1); // goes on after BGND
    assertEquals(0, sim.getCpu().getState());
    assertEquals(5, r.getA());
    sim.getCore().setErrorMode(2); // throw on a bad access
    try {
      step(1);
      fail();
    } catch (SimulatorException e) {
      assertTrue(e.getMessage().indexOf("8000") >= 0);
    }
    assertEquals(0x2003, r.getPc());
    r.setPc(0x2006);
    try {
      step(1);
      fail();
    } catch (SignalException e) {
      assertNotNull(e.getMessage());
    }
    assertEquals(0x2006, r.getPc());
  }
}
