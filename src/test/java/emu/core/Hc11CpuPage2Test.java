/*
 * Checks page-2 CPU12 instructions by writing their bytes at $1000 with poke, stepping them with
 * run, and comparing registers, flags and memory with worked results. run also checks each
 * instruction's bus cycles, taken as the serial clock's elapsed time divided by its cycle period
 * and rounded. setUp builds a fresh simulator for every test with SP at $3F00 and PC at $1000, so
 * tests share no state. op rewinds PC and loads D, X and Y before running one instruction, for
 * single-result cases.
 */
package emu.core;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Page-2 (0x18) instructions of the CPU12, run through the simulator; code in RAM at $1000. */
public class Hc11CpuPage2Test {
  private Simulator sim;
  private ConditionCodes r;
  private SignalPort m;

  @Before
  public void setUp() {
    sim = new Simulator();
    r = sim.getCcr();
    m = sim.getCore();
    r.setSp(0x3F00);
    r.setPc(0x1000);
  }

  private void poke(int addr, String hex) throws Exception {
    // Bytes are separated by single spaces and each token is read as hex, then written to
    // consecutive addresses from addr.
    String[] b = hex.split(" ");
    for (int i = 0; i < b.length; i++)
      m.writeByte(addr + i, Integer.parseInt(b[i], 16));
  }

  /** Runs one instruction per count and checks the bus cycles each took. */
  private void run(int[] counts) throws Exception {
    for (int i = 0; i < counts.length; i++) {
      double t = sim.getSerial().getTime();
      sim.step();
      // Time is a double, so the quotient is rounded before comparing; a count of 5 means five
      // cycle periods elapsed during the step.
      double n = (sim.getSerial().getTime() - t) / sim.getSerial().getCyclePeriod();
      assertEquals("instruction " + i, counts[i], (int) Math.round(n));
    }
  }

  @Test
  public void movesInAllForms() throws Exception {
    poke(0x1000, "18 03 12 34 20 10 18 04 20 10 20 12 18 00 31 AB CD 18 01 31 20 12 18 02 1E 31 "
        + "18 05 1E 20 30 18 0B 5A 20 40 18 0C 20 40 20 41 18 08 30 77 18 09 30 20 41 18 0A 1F 30 "
        + "18 0D 1E 20 50");
    r.setIx(0x2020);
    // One cycle count per instruction in the byte string, so the twelve counts step exactly twelve
    // instructions.
    run(new int[] {5, 6, 4, 5, 5, 5, 4, 6, 4, 5, 5, 5});
    assertEquals(0x1234, m.readWord(0x2012));
    assertEquals(0xABCD1234, (m.readWord(0x2020) << 16) | m.readWord(0x2022));
    assertEquals(0x1234, m.readWord(0x2024));
    assertEquals(0x1234, m.readWord(0x2030));
    assertEquals(0x5A5A, m.readWord(0x2040));
    assertEquals(0x775A, m.readWord(0x2026));
    assertEquals(0x5A, m.readByte(0x2028));
    assertEquals(0x5A, m.readByte(0x2050));
    assertEquals(0x2029, r.getIx());
  }

  @Test
  public void accumulatorOpsAndDaa() throws Exception {
    poke(0x1000, "18 06 18 07 18 17 18 16 18 0E 18 06 18 07");
    r.setA(0x99);
    r.setB(0x01);
    run(new int[] {2, 3});
    assertEquals(0x00, r.getA());
    assertEquals(0x05, r.getPacked() & 0x0F); // Z C
    run(new int[] {2, 2});
    assertEquals(0xFF, r.getA());
    assertEquals(0x09, r.getPacked() & 0x0F); // N C
    run(new int[] {2});
    assertEquals(0xFF, r.getB());
    r.setA(0x19);
    r.setB(0x28);
    r.setPacked(0);
    run(new int[] {2, 3});
    // 0x19 + 0x28 is 0x41 in binary; the half carry out of the low digit makes the adjustment add
    // 6, giving BCD 47.
    assertEquals(0x47, r.getA()); // half carry corrects the low digit
  }

  private void op(String code, int d, int x, int y, int cycles) throws Exception {
    r.setPc(0x1000);
    poke(0x1000, code);
    r.setD(d);
    r.setIx(x);
    r.setIy(y);
    run(new int[] {cycles});
  }

  @Test
  public void multiplyAndDivide() throws Exception {
    // 1000 / 7 is 142 remainder 6: quotient to X, remainder to D.
    op("18 10", 1000, 7, 0, 12); // IDIV
    assertEquals(142, r.getIx());
    assertEquals(6, r.getD());
    // Dividing by zero sets X to 0xFFFF and C, leaving V clear.
    op("18 10", 1000, 0, 0, 12);
    assertEquals(0xFFFF, r.getIx());
    assertEquals(0x01, r.getPacked() & 0x03); // C, not V
    // The fractional divide forms 1 * 0x10000 / 3 = 0x5555 remainder 1; with 5 / 3 the numerator
    // is not below the divisor, so V is set.
    op("18 11", 1, 3, 0, 12); // FDIV
    assertEquals(0x5555, r.getIx());
    assertEquals(1, r.getD());
    op("18 11", 5, 3, 0, 12);
    assertEquals(0xFFFF, r.getIx());
    assertEquals(0x02, r.getPacked() & 0x03); // V: overflow
    // Signed division truncates toward zero: -7 / 2 is -3 (0xFFFD) remainder -1 (0xFFFF).
    op("18 15", 0xFFF9, 2, 0, 12); // IDIVS -7 / 2
    assertEquals(0xFFFD, r.getIx());
    assertEquals(0xFFFF, r.getD());
    // Y:D is 0xFFFE7960, that is -100000; -100000 / 7 is -14285 (0xC833) remainder -5 (0xFFFB).
    op("18 14", 0x7960, 7, 0xFFFE, 12); // EDIVS -100000 / 7
    assertEquals(0xC833, r.getIy());
    assertEquals(0xFFFB, r.getD());
    op("18 13", 0xFFFD, 0, 1000, 3); // EMULS -3 * 1000
    // -3 * 1000 = -3000, which is 0xFFFFF448 across Y:D; flags 0x09 are N and C.
    assertEquals(0xFFFFF448, (r.getIy() << 16) | r.getD());
    assertEquals(0x09, r.getPacked() & 0x0F);
    poke(0x2000, "00 01 00 00 01 00 FF 00");
    op("18 12 20 00", 0, 0x2004, 0x2006, 13); // EMACS 256 * -256 + 65536
    assertEquals(0, m.readWord(0x2000) | m.readWord(0x2002));
    assertEquals(0x05, r.getPacked() & 0x0F); // Z C
  }

  @Test
  public void minimumAndMaximum() throws Exception {
    poke(0x2000, "30 50 12 34 40 10 11 00 20 04");
    poke(0x1000, "18 19 00 18 18 E0 01 18 1B E2 00 02 18 1C E3 00 08 18 1F E0 05 18 1D E2 00 04");
    r.setA(0x40);
    r.setIx(0x2000);
    run(new int[] {4});
    assertEquals(0x30, r.getA()); // MINA
    run(new int[] {4});
    assertEquals(0x50, r.getA()); // MAXA
    assertEquals(0x01, r.getPacked() & 0x01);
    r.setD(0x2000);
    run(new int[] {5});
    assertEquals(0x1234, r.getD()); // EMIND
    r.setA(0x50);
    run(new int[] {7});
    assertEquals(0x50, m.readByte(0x2004)); // MAXM [8,X]: through the pointer at $2008
    r.setD(0x1000);
    run(new int[] {5, 6});
    assertEquals(0x1000, m.readWord(0x2005)); // EMINM
    assertEquals(0x10, m.readByte(0x2004)); // MINM
  }

  @Test
  public void longBranches() throws Exception {
    poke(0x1000, "18 20 00 10");
    poke(0x1014, "18 26 01 00 18 21 00 00 18 2E FF E0");
    r.setPacked(0x04);
    // $1000 + 4 + $10 reaches $1014; the next two four-byte branches fall through to $101C,
    // matching the final PC.
    run(new int[] {4, 3, 3});
    assertEquals(0x101C, r.getPc());
    r.setPacked(0x0A); // N V: greater
    // From $1020, the offset $FFE0 is -32, landing back at $1000.
    run(new int[] {4});
    assertEquals(0x1000, r.getPc());
  }

  @Test
  public void fuzzyRulesAndWeightedAverage() throws Exception {
    poke(0x2000, "40 80 C0 20 00 10 00");
    poke(0x2100, "00 01 FE 04 FE 02 03 FE 04 05 FE 01 FE 05 FF");
    poke(0x1000, "18 3A 18 3B 18 3C");
    r.setIx(0x2100);
    r.setIy(0x2000);
    r.setA(0xFF);
    r.setPacked(0);
    run(new int[] {46}); // REV
    assertEquals(0x4080, m.readWord(0x2004));
    assertEquals(0x210F, r.getIx());
    poke(0x2200, "20 00 20 01 FF FE 20 06 FF FE FF FF 80");
    r.setIx(0x2200);
    r.setIy(0x220C);
    r.setA(0xFF);
    r.setPacked(0x01);
    run(new int[] {21}); // REVW, weighted by $80
    assertEquals(0x20, m.readByte(0x2006));
    poke(0x2300, "10 20 30 40 00 80");
    r.setIx(0x2300);
    r.setIy(0x2303);
    r.setB(3);
    run(new int[] {24}); // WAV
    assertEquals(0xC0, r.getIx());
    assertEquals(0x1C00, (r.getIy() << 16) | r.getD());
    assertEquals(0x04, r.getPacked() & 0x04);
  }

  @Test
  public void tableLookup() throws Exception {
    poke(0x2000, "20 00 10 00 20 00");
    // With B = $41 the result is $20 + ($00 - $20) * $41 / 256 = 23.875, stored as $17 with C set
    // for the dropped fraction.
    op("18 3D 00", 0x0041, 0x2000, 0, 8); // TBL 0,X with B = $41
    assertEquals(0x17, r.getA());
    assertEquals(0x01, r.getPacked() & 0x01); // rounds up
    // The words at $2002 and $2004 give $1000 + ($2000 - $1000) * $40 / 256 = $1400.
    op("18 3F 02", 0x0040, 0x2000, 0, 10); // ETBL 2,X
    assertEquals(0x1400, r.getD());
  }

  @Test
  public void trapAndStop() throws Exception {
    m.writePort(0xFFF8, 0x12);
    m.writePort(0xFFF9, 0x34);
    poke(0x1000, "18 30");
    r.setPacked(0);
    run(new int[] {10});
    assertEquals(0x1234, r.getPc());
    // From SP $3F00 the trap pushes nine bytes, leaving SP at $3EF7; the return address $1002,
    // just past the two-byte trap, sits at $3EFE.
    assertEquals(0x3EF7, r.getSp());
    assertEquals(0x1002, m.readWord(0x3EFE));
    assertEquals(0x10, r.getPacked() & 0x10);
    poke(0x1234, "18 3E 18 3E");
    r.setPacked(0x80);
    // With 0x80 set in the condition codes the first instruction at $1234 takes two cycles and
    // leaves the CPU state 0; once cleared, the second takes eight and moves it to state 1,
    // storing $1238 at $3EF5.
    run(new int[] {2});
    assertEquals(0, sim.getCpu().getState());
    r.setPacked(0);
    run(new int[] {8});
    assertEquals(1, sim.getCpu().getState());
    assertEquals(0x1238, m.readWord(0x3EF5));
  }
}
