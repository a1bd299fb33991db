/*
 * Turns the machine code at pc into one line of assembler text, reading bytes through
 * memory.readRegister and moving pc past every byte it uses. disassemble fetches the opcode and
 * hands off to operand formatters, which fetch their own bytes. Java evaluates each string
 * concatenation left to right, and that order is what makes the fetches follow the byte stream.
 * When noLookup is false, operands also show effective addresses and the memory contents there,
 * worked out from the values held in registers. The decimal flag switches numbers between decimal
 * and $-prefixed hex, and it is forced off while jump and call targets are formatted.
 */
package emu.core;

/**
 * Display Formatter
 * 
 */
public final class DisplayFormatter {

  /**
   * memory
   */
  private SignalPort memory;

  /**
   * Registers
   */
  private ConditionCodes registers;

  /**
   * Program Counter
   */
  private int pc = 0;

  /**
   * Don't look up values
   */
  private boolean noLookup = false;

  /**
   * Use decimal addresses
   */
  private boolean decimal = false;

  /**
   * Formats a byte value. In decimal mode it is plain unsigned decimal, so 200 stays "200";
   * otherwise it is "$" followed by TextFormat.formatByteHex. It is used for direct addresses,
   * immediates, masks and 5-bit offsets alike.
   */
  private String formatByte(int i) {
    if (decimal) {
      return Integer.toString(i);
    }
    return "$" + TextFormat.formatByteHex(i);
  }

  /**
   * A null here means readRegister could not supply that location, and it is shown as "??" rather
   * than a number.
   */
  private String formatOptionalByte(Integer i) {
    if (i == null) {
      return "??";
    }
    return formatByte(i.intValue());
  }

  /**
   * Implements 'dm' opcode format
   */
  private String formatDirect() throws SimulatorException {
    // Uses one operand byte with no memory lookup. That makes it serve as plain direct-address
    // text, as the printer for mask and page bytes, and as the noLookup fallback for the two
    // methods below.
    return " " + formatByte(fetchByte());
  }

  /**
   * Implements 'dmlxx' opcode format
   */
  private String formatDirectWithValue() throws SimulatorException {
    // With noLookup set this still uses exactly the one address byte, so pc ends in the same place
    // either way.
    if (noLookup)
      return formatDirect();
    int address = fetchByte();
    // Shows the direct-page address, then "(=" with the byte stored at that address and ")". An
    // unreadable location shows "??".
    return " " + formatByte(address) + " (=" + formatOptionalByte(memory.readRegister(address)) + ")";
  }

  /**
   * Implements 'dmlww' opcode format
   */
  private String formatDirectWithWord() throws SimulatorException {
    if (noLookup)
      return formatDirect();
    int address = fetchByte();
    // The word shown is read high byte first from address and address+1 by formatWordValue; it is
    // used for the word-sized loads, compares and arithmetic.
    return " " + formatByte(address) + " (=" + formatWordValue(address) + ")";
  }

  /**
   * Decodes one instruction starting at pc and leaves pc on the first byte of the next one, so
   * repeated calls walk through code. The opcode is fetched first. Each case then calls operand
   * formatters whose fetches run in the order the concatenation evaluates them, and that order
   * must match the byte order of the instruction.
   */
  public String disassemble() {
    try {
      switch (fetchByte()) {
        case 0x00:
          return "BGND";
        case 0x01:
          return "MEM";
        case 0x02:
          return "INY";
        case 0x03:
          return "DEY";
        case 0x04:
          return formatLoopBranch();
        case 0x05:
          return "JMP  " + formatIndexedRegister();
        case 0x06: {
          // jump targets are shown in hex, the setting is restored afterwards
          boolean saved = decimal;
          decimal = false;
          // formatExtended reads two bytes high first, so the bytes 06 12 34 print the target
          // 0x1234 through formatWord in hex.
          String result = "JMP  " + formatExtended();
          decimal = saved;
          return result;
        }
        case 0x07:
          // The 8-bit displacement is counted from the byte after it, because formatRelative adds
          // it to the pc that has already moved past it.
          return "BSR  " + formatRelative();
        case 0x08:
          return "INX";
        case 0x09:
          return "DEX";
        case 0x0a:
          return "RTC";
        case 0x0b:
          return "RTI";
        case 0x0c:
          // Bit operations read the operand addressing first and then the mask byte; formatDirect
          // is reused here only to print that mask.
          return "BSET " + formatIndexedByteValue() + formatDirect();
        case 0x0d:
          return "BCLR " + formatIndexedByteValue() + formatDirect();
        case 0x0e:
          // BRSET/BRCLR add a displacement after the mask, so the target is relative to the end of
          // the whole instruction. No space follows the mnemonic because each operand formatter
          // starts its text with a space.
          return "BRSET" + formatIndexedByteValue() + formatDirect() + formatRelative();
        case 0x0f:
          return "BRCLR" + formatIndexedByteValue() + formatDirect() + formatRelative();

        case 0x10:
          return "ANDCC" + formatImmediateByte();
        case 0x11:
          return "EDIV";
        case 0x12:
          return "MUL";
        case 0x13:
          return "EMUL";
        case 0x14:
          return "ORCC " + formatImmediateByte();
        case 0x15: {
          boolean saved = decimal;
          decimal = false;
          // Indexed JSR shows only the effective address, not memory contents, because
          // formatIndexedOperand passes withValue false.
          String result = "JSR  " + formatIndexedOperand();
          decimal = saved;
          return result;
        }
        case 0x16: {
          boolean saved = decimal;
          decimal = false;
          String result = "JSR  " + formatExtended();
          decimal = saved;
          return result;
        }
        case 0x17: {
          boolean saved = decimal;
          decimal = false;
          // The one-byte direct target is printed in hex like the other call targets, because
          // decimal is cleared around it.
          String result = "JSR  " + formatDirect();
          decimal = saved;
          return result;
        }
        case 0x18:
          // 0x18 is a prefix: formatPage18 reads the second byte and decodes it from a separate
          // table.
          return formatPage18();
        case 0x19:
          return "LEAY " + formatIndexedOperand();
        case 0x1a:
          return "LEAX " + formatIndexedOperand();
        case 0x1b:
          return "LEAS " + formatIndexedOperand();
        case 0x1c:
          // The same bit operations as 0x0c/0x0d but with a 16-bit extended address, annotated
          // with the byte stored there.
          return "BSET " + formatExtendedWithValue() + formatDirect();
        case 0x1d:
          return "BCLR " + formatExtendedWithValue() + formatDirect();
        case 0x1e:
          return "BRSET" + formatExtendedWithValue() + formatDirect() + formatRelative();
        case 0x1f:
          return "BRCLR" + formatExtendedWithValue() + formatDirect() + formatRelative();

        case 0x20:
          // The sixteen short branches 0x20-0x2f differ only in mnemonic; all share
          // formatRelative.
          return "BRA  " + formatRelative();
        case 0x21:
          return "BRN  " + formatRelative();
        case 0x22:
          return "BHI  " + formatRelative();
        case 0x23:
          return "BLS  " + formatRelative();
        case 0x24:
          return "BCC  " + formatRelative();
        case 0x25:
          return "BCS  " + formatRelative();
        case 0x26:
          return "BNE  " + formatRelative();
        case 0x27:
          return "BEQ  " + formatRelative();
        case 0x28:
          return "BVC  " + formatRelative();
        case 0x29:
          return "BVS  " + formatRelative();
        case 0x2a:
          return "BPL  " + formatRelative();
        case 0x2b:
          return "BMI  " + formatRelative();
        case 0x2c:
          return "BGE  " + formatRelative();
        case 0x2d:
          return "BLT  " + formatRelative();
        case 0x2e:
          return "BGT  " + formatRelative();
        case 0x2f:
          return "BLE  " + formatRelative();

        case 0x30:
          // Stack operations 0x30-0x3f take no operand bytes, so pc moves only past the opcode.
          return "PULX";
        case 0x31:
          return "PULY";
        case 0x32:
          return "PULA";
        case 0x33:
          return "PULB";
        case 0x34:
          return "PSHX";
        case 0x35:
          return "PSHY";
        case 0x36:
          return "PSHA";
        case 0x37:
          return "PSHB";
        case 0x38:
          return "PULC";
        case 0x39:
          return "PSHC";
        case 0x3a:
          return "PULD";
        case 0x3b:
          return "PSHD";
        case 0x3c:
          return "wavr";
        case 0x3d:
          return "RTS";
        case 0x3e:
          return "WAI";
        case 0x3f:
          return "SWI";

        case 0x40:
          return "NEGA";
        case 0x41:
          return "COMA";
        case 0x42:
          return "INCA";
        case 0x43:
          return "DECA";
        case 0x44:
          return "LSRA";
        case 0x45:
          return "ROLA";
        case 0x46:
          return "RORA";
        case 0x47:
          return "ASRA";
        case 0x48:
          return "ASLA";
        case 0x49:
          return "LSRD";
        case 0x4a: {
          boolean saved = decimal;
          decimal = false;
          // The extended CALL form is a 16-bit address followed by one more byte, which
          // formatDirect prints after it.
          String result = "CALL " + formatExtended() + formatDirect();
          decimal = saved;
          return result;
        }
        case 0x4b: {
          boolean saved = decimal;
          decimal = false;
          // The indexed CALL form uses formatIndexedTrailing, which appends the extra byte after
          // non-indirect operands.
          String result = "CALL " + formatIndexedTrailing();
          decimal = saved;
          return result;
        }

        case 0x4c:
          // Direct-page bit operations print the address byte with its current contents, then the
          // mask.
          return "BSET " + formatDirectWithValue() + formatDirect();
        case 0x4d:
          return "BCLR " + formatDirectWithValue() + formatDirect();
        case 0x4e:
          return "BRSET" + formatDirectWithValue() + formatDirect() + formatRelative();
        case 0x4f:
          return "BRCLR" + formatDirectWithValue() + formatDirect() + formatRelative();

        case 0x50:
          return "NEGB";
        case 0x51:
          return "COMB";
        case 0x52:
          return "INCB";
        case 0x53:
          return "DECB";
        case 0x54:
          return "LSRB";
        case 0x55:
          return "ROLB";
        case 0x56:
          return "RORB";
        case 0x57:
          return "ASRB";
        case 0x58:
          return "ASLB";
        case 0x59:
          return "ASLD";
        case 0x5a:
          // Direct-mode stores print the address without looking up the value there.
          return "STAA " + formatDirect();
        case 0x5b:
          return "STAB " + formatDirect();
        case 0x5c:
          return "STD  " + formatDirect();
        case 0x5d:
          return "STY  " + formatDirect();
        case 0x5e:
          return "STX  " + formatDirect();
        case 0x5f:
          return "STS  " + formatDirect();

        case 0x60:
          // Indexed read-modify-write ops show the byte at the effective address; CLR and the
          // stores below use formatIndexedOperand, which gives the address without contents.
          return "NEG  " + formatIndexedByteValue();
        case 0x61:
          return "COM  " + formatIndexedByteValue();
        case 0x62:
          return "INC  " + formatIndexedByteValue();
        case 0x63:
          return "DEC  " + formatIndexedByteValue();
        case 0x64:
          return "LSR  " + formatIndexedByteValue();
        case 0x65:
          return "ROL  " + formatIndexedByteValue();
        case 0x66:
          return "ROR  " + formatIndexedByteValue();
        case 0x67:
          return "ASR  " + formatIndexedByteValue();
        case 0x68:
          return "ASL  " + formatIndexedByteValue();
        case 0x69:
          return "CLR  " + formatIndexedOperand();
        case 0x6a:
          return "STAA " + formatIndexedOperand();
        case 0x6b:
          return "STAB " + formatIndexedOperand();
        case 0x6c:
          return "STD  " + formatIndexedOperand();
        case 0x6d:
          return "STY  " + formatIndexedOperand();
        case 0x6e:
          return "STX  " + formatIndexedOperand();
        case 0x6f:
          return "STS  " + formatIndexedOperand();

        case 0x70:
          // Extended forms read a 16-bit address and, unless noLookup is set, show the byte there;
          // the stores 0x7a-0x7f print only the address.
          return "NEG  " + formatExtendedWithValue();
        case 0x71:
          return "COM  " + formatExtendedWithValue();
        case 0x72:
          return "INC  " + formatExtendedWithValue();
        case 0x73:
          return "DEC  " + formatExtendedWithValue();
        case 0x74:
          return "LSR  " + formatExtendedWithValue();
        case 0x75:
          return "ROL  " + formatExtendedWithValue();
        case 0x76:
          return "ROR  " + formatExtendedWithValue();
        case 0x77:
          return "ASR  " + formatExtendedWithValue();
        case 0x78:
          return "ASL  " + formatExtendedWithValue();
        case 0x79:
          return "CLR  " + formatExtendedWithValue();
        case 0x7a:
          return "STAA " + formatExtended();
        case 0x7b:
          return "STAB " + formatExtended();
        case 0x7c:
          return "STD  " + formatExtended();
        case 0x7d:
          return "STY  " + formatExtended();
        case 0x7e:
          return "STX  " + formatExtended();
        case 0x7f:
          return "STS  " + formatExtended();

        case 0x80:
          // From 0x80 on, each group of sixteen opcodes repeats one addressing mode: immediate,
          // then direct, indexed and extended. A/B operations format byte operands, while the
          // D/X/Y/SP ones (xx3, xxc-xxf) format words.
          return "SUBA " + formatImmediateByte();
        case 0x81:
          return "CMPA " + formatImmediateByte();
        case 0x82:
          return "SBCA " + formatImmediateByte();
        case 0x83:
          return "SUBD " + formatImmediateWord();
        case 0x84:
          return "ANDA " + formatImmediateByte();
        case 0x85:
          return "BITA " + formatImmediateByte();
        case 0x86:
          return "LDAA " + formatImmediateByte();
        case 0x87:
          return "CLRA";
        case 0x88:
          return "EORA " + formatImmediateByte();
        case 0x89:
          return "ADCA " + formatImmediateByte();
        case 0x8a:
          return "ORAA " + formatImmediateByte();
        case 0x8b:
          return "ADDA " + formatImmediateByte();
        case 0x8c:
          return "CPD  " + formatImmediateWord();
        case 0x8d:
          return "CPY  " + formatImmediateWord();
        case 0x8e:
          return "CPX  " + formatImmediateWord();
        case 0x8f:
          return "CPS  " + formatImmediateWord();

        case 0x90:
          return "SUBA " + formatDirectWithValue();
        case 0x91:
          return "CMPA " + formatDirectWithValue();
        case 0x92:
          return "SBCA " + formatDirectWithValue();
        case 0x93:
          return "SUBD " + formatDirectWithWord();
        case 0x94:
          return "ANDA " + formatDirectWithValue();
        case 0x95:
          return "BITA " + formatDirectWithValue();
        case 0x96:
          return "LDAA " + formatDirectWithValue();
        case 0x97:
          return "TSTA";
        case 0x98:
          return "EORA " + formatDirectWithValue();
        case 0x99:
          return "ADCA " + formatDirectWithValue();
        case 0x9a:
          return "ORAA " + formatDirectWithValue();
        case 0x9b:
          return "ADDA " + formatDirectWithValue();
        case 0x9c:
          return "CPD  " + formatDirectWithWord();
        case 0x9d:
          return "CPY  " + formatDirectWithWord();
        case 0x9e:
          return "CPX  " + formatDirectWithWord();
        case 0x9f:
          return "CPS  " + formatDirectWithWord();

        case 0xa0:
          return "SUBA " + formatIndexedByteValue();
        case 0xa1:
          return "CMPA " + formatIndexedByteValue();
        case 0xa2:
          return "SBCA " + formatIndexedByteValue();
        case 0xa3:
          // Word-sized indexed operands show two bytes read at the effective address through
          // formatWordValue.
          return "SUBD " + formatIndexedWordValue();
        case 0xa4:
          return "ANDA " + formatIndexedByteValue();
        case 0xa5:
          return "BITA " + formatIndexedByteValue();
        case 0xa6:
          return "LDAA " + formatIndexedByteValue();
        case 0xa7:
          return "NOP";
        case 0xa8:
          return "EORA " + formatIndexedByteValue();
        case 0xa9:
          return "ADCA " + formatIndexedByteValue();
        case 0xaa:
          return "ORAA " + formatIndexedByteValue();
        case 0xab:
          return "ADDA " + formatIndexedByteValue();
        case 0xac:
          return "CPD  " + formatIndexedWordValue();
        case 0xad:
          return "CPY  " + formatIndexedWordValue();
        case 0xae:
          return "CPX  " + formatIndexedWordValue();
        case 0xaf:
          return "CPS  " + formatIndexedWordValue();

        case 0xb0:
          return "SUBA " + formatExtendedWithValue();
        case 0xb1:
          return "CMPA " + formatExtendedWithValue();
        case 0xb2:
          return "SBCA " + formatExtendedWithValue();
        case 0xb3:
          return "SUBD " + formatExtendedWithWord();
        case 0xb4:
          return "ANDA " + formatExtendedWithValue();
        case 0xb5:
          return "BITA " + formatExtendedWithValue();
        case 0xb6:
          return "LDAA " + formatExtendedWithValue();
        case 0xb7:
          // 0xb7 is decoded as transfer/exchange with a register postbyte rather than as an
          // extended operand.
          return formatTransfer();
        case 0xb8:
          return "EORA " + formatExtendedWithValue();
        case 0xb9:
          return "ADCA " + formatExtendedWithValue();
        case 0xba:
          return "ORAA " + formatExtendedWithValue();
        case 0xbb:
          return "ADDA " + formatExtendedWithValue();
        case 0xbc:
          return "CPD  " + formatExtendedWithWord();
        case 0xbd:
          return "CPY  " + formatExtendedWithWord();
        case 0xbe:
          return "CPX  " + formatExtendedWithWord();
        case 0xbf:
          return "CPS  " + formatExtendedWithWord();

        case 0xc0:
          return "SUBB " + formatImmediateByte();
        case 0xc1:
          return "CMPB " + formatImmediateByte();
        case 0xc2:
          return "SBCB " + formatImmediateByte();
        case 0xc3:
          return "ADDD " + formatImmediateWord();
        case 0xc4:
          return "ANDB " + formatImmediateByte();
        case 0xc5:
          return "BITB " + formatImmediateByte();
        case 0xc6:
          return "LDAB " + formatImmediateByte();
        case 0xc7:
          return "CLRB";
        case 0xc8:
          return "EORB " + formatImmediateByte();
        case 0xc9:
          return "ADCB " + formatImmediateByte();
        case 0xca:
          return "ORAB " + formatImmediateByte();
        case 0xcb:
          return "ADDB " + formatImmediateByte();
        case 0xcc:
          return "LDD  " + formatImmediateWord();
        case 0xcd:
          return "LDY  " + formatImmediateWord();
        case 0xce:
          return "LDX  " + formatImmediateWord();
        case 0xcf:
          return "LDS  " + formatImmediateWord();

        case 0xd0:
          return "SUBB " + formatDirectWithValue();
        case 0xd1:
          return "CMPB " + formatDirectWithValue();
        case 0xd2:
          return "SBCB " + formatDirectWithValue();
        case 0xd3:
          return "ADDD " + formatDirectWithWord();
        case 0xd4:
          return "ANDB " + formatDirectWithValue();
        case 0xd5:
          return "BITB " + formatDirectWithValue();
        case 0xd6:
          return "LDAB " + formatDirectWithValue();
        case 0xd7:
          return "TSTB";
        case 0xd8:
          return "EORB " + formatDirectWithValue();
        case 0xd9:
          return "ADCB " + formatDirectWithValue();
        case 0xda:
          return "ORAB " + formatDirectWithValue();
        case 0xdb:
          return "ADDB " + formatDirectWithValue();
        case 0xdc:
          return "LDD  " + formatDirectWithWord();
        case 0xdd:
          return "LDY  " + formatDirectWithWord();
        case 0xde:
          return "LDX  " + formatDirectWithWord();
        case 0xdf:
          return "LDS  " + formatDirectWithWord();

        case 0xe0:
          return "SUBB " + formatIndexedByteValue();
        case 0xe1:
          return "CMPB " + formatIndexedByteValue();
        case 0xe2:
          return "SBCB " + formatIndexedByteValue();
        case 0xe3:
          return "ADDD " + formatIndexedWordValue();
        case 0xe4:
          return "ANDB " + formatIndexedByteValue();
        case 0xe5:
          return "BITB " + formatIndexedByteValue();
        case 0xe6:
          return "LDAB " + formatIndexedByteValue();
        case 0xe7:
          return "TST  " + formatIndexedByteValue();
        case 0xe8:
          return "EORB " + formatIndexedByteValue();
        case 0xe9:
          return "ADCB " + formatIndexedByteValue();
        case 0xea:
          return "ORAB " + formatIndexedByteValue();
        case 0xeb:
          return "ADDB " + formatIndexedByteValue();
        case 0xec:
          return "LDD  " + formatIndexedWordValue();
        case 0xed:
          return "LDY  " + formatIndexedWordValue();
        case 0xee:
          return "LDX  " + formatIndexedWordValue();
        case 0xef:
          return "LDS  " + formatIndexedWordValue();

        case 0xf0:
          return "SUBB " + formatExtendedWithValue();
        case 0xf1:
          return "CMPB " + formatExtendedWithValue();
        case 0xf2:
          return "SBCB " + formatExtendedWithValue();
        case 0xf3:
          return "ADDD " + formatExtendedWithWord();
        case 0xf4:
          return "ANDB " + formatExtendedWithValue();
        case 0xf5:
          return "BITB " + formatExtendedWithValue();
        case 0xf6:
          return "LDAB " + formatExtendedWithValue();
        case 0xf7:
          return "TST" + formatExtendedWithValue();
        case 0xf8:
          return "EORB " + formatExtendedWithValue();
        case 0xf9:
          return "ADCB " + formatExtendedWithValue();
        case 0xfa:
          return "ORAB " + formatExtendedWithValue();
        case 0xfb:
          return "ADDB " + formatExtendedWithValue();
        case 0xfc:
          return "LDD  " + formatExtendedWithWord();
        case 0xfd:
          return "LDY  " + formatExtendedWithWord();
        case 0xfe:
          return "LDX  " + formatExtendedWithWord();
        case 0xff:
          return "LDS  " + formatExtendedWithWord();
      }
    } catch (SimulatorException se) {
      // Any fetch that hit an unreadable byte ends up here. pc has still moved past every byte
      // read so far, including the failed one.
      return "???";
    }
    // Reached only if fetchByte returns a value outside 0x00-0xff, since every value in that range
    // has a case.
    return "";
  }

  public String formatLine() {
    // Left-to-right evaluation captures pc as the instruction's start address before disassemble
    // moves it. Swapping the two operands would print the next instruction's address instead.
    return TextFormat.formatHexWord(pc) + "  " + disassemble();
  }

  private String formatExtended() throws SimulatorException {
    // Extended addressing is a 16-bit address, high byte first, with no memory lookup.
    return " " + formatWord(fetchWord());
  }

  private String formatExtendedWithValue() throws SimulatorException {
    if (noLookup)
      return formatExtended();
    int address = fetchWord();
    // Looks up one byte at the full 16-bit address.
    return " " + formatWord(address) + " (=" + formatOptionalByte(memory.readRegister(address)) + ")";
  }

  private String formatExtendedWithWord() throws SimulatorException {
    if (noLookup)
      return formatExtended();
    int address = fetchWord();
    // Like formatExtendedWithValue, but shows the 16-bit value at address and address+1.
    return " " + formatWord(address) + " (=" + formatWordValue(address) + ")";
  }

  /**
   * Address of the next byte to decode; after disassemble this is the start of the following
   * instruction.
   */
  public int getPc() {
    return pc;
  }

  public boolean isDecimal() {
    return decimal;
  }

  public boolean isNoLookup() {
    return noLookup;
  }

  public SignalPort getMemory() {
    return memory;
  }

  private int readWord(int address) {
    // Masks both addresses to 16 bits, so a pointer at 0xFFFF takes its low byte from 0x0000. The
    // high byte comes first.
    Integer h = memory.readRegister(address & 0xFFFF);
    Integer l = memory.readRegister((address + 1) & 0xFFFF);
    // If either byte is unreadable it returns 0x10000, one above the largest 16-bit value, instead
    // of throwing.
    if (h == null || l == null)
      return 0x10000;
    return (h.intValue() << 8) + (l.intValue());
  }

  private int fetchByte() throws SimulatorException {
    // pc is incremented before the null check, so a failed read still uses up the byte.
    Integer val = memory.readRegister(pc);
    // Wraps from 0xFFFF to 0x0000.
    pc = (pc + 1) & 0xFFFF;
    if (val == null)
      throw new SimulatorException();
    return val.intValue();
  }

  private int fetchWord() throws SimulatorException {
    // The left fetch runs first, so the first byte becomes the high byte: bytes 0x12 then 0x34
    // give 0x1234.
    return (fetchByte() << 8) | fetchByte();
  }

  public ConditionCodes getRegisters() {
    return registers;
  }

  private String formatImmediateByte() throws SimulatorException {
    // Immediate operands are prefixed with '#' and use one byte.
    return " #" + formatByte(fetchByte());
  }

  private String formatImmediateWord() throws SimulatorException {
    // Two-byte immediate, high byte first.
    return " #" + formatWord(fetchWord());
  }

  /**
   * Decodes an indexed postbyte and any offset bytes into operand text only, with no address
   * arithmetic; it is used when noLookup is set. The top bits split the postbyte into three
   * groups. 111xxxxx covers the 9-bit, 16-bit, indirect and accumulator forms, xx0xxxxx the 5-bit
   * constants, and the rest auto increment/decrement.
   */
  private String formatIndexedRegister() throws SimulatorException {
    int nextByte = fetchByte();
    // Example: 0xE1 has the top three bits set, bit 2 clear and low bits 01. One more byte b is
    // read and b+0xFF00 is printed by formatOffset, so b=0xF0 gives 0xFFF0, shown as " -$10,X" in
    // hex mode.
    if ((nextByte & 0xe0) == 0xe0) {
      int sz = (nextByte & 0x04);
      int ptrsz;
      if (sz == 0) {
        int off;
        ptrsz = (nextByte & 0x03);
        switch (ptrsz) {
          case 0:
            // Offset 0-255, never negative.
            off = fetchByte();
            break;
          case 1:
            // Adding 0xFF00 makes the byte the 16-bit pattern of a negative offset, which
            // formatOffset prints with a minus sign.
            off = fetchByte() + 0xFF00;
            break;
          case 2:
            off = fetchWord();
            break;
          default: {
            // Indirect
            off = fetchWord();
            // Bits 4-3 pick the base register for all 111xx0xx forms.
            int ix = (nextByte >> 3) & 3;
            switch (ix) {
              case 0:
                return " [" + formatOffset(off) + ",X]";
              case 1:
                return " [" + formatOffset(off) + ",Y]";
              case 2:
                return " [" + formatOffset(off) + ",SP]";
              case 3:
                return " [" + formatOffset(off) + ",PC]";
            }
            break;
          }
        }

        //
        // print the value of the pointer
        //
        int ix = (nextByte >> 3) & 3;
        switch (ix) {
          case 0:
            return " " + formatOffset(off) + ",X";
          case 1:
            return " " + formatOffset(off) + ",Y";
          case 2:
            return " " + formatOffset(off) + ",SP";
          default:
            return " " + formatOffset(off) + ",PC";
        }

      } else {
        // Bit 2 set means an accumulator offset. Low bits 00 give A, 01 B, 10 D and 11 D indirect;
        // for example 0xE6 gives " D,X" and 0xE7 gives " [D,X]".
        String ireg = "", areg = "";

        // format the accumulator
        switch (nextByte & 3) {
          case 0:
            areg = "A,";
            break;
          case 1:
            areg = "B,";
            break;
          default:
            areg = "D,";
            break;
        }

        // format the index
        ptrsz = (nextByte >> 3) & 3;
        switch (ptrsz) {
          case 0:
            ireg = "X";
            break;
          case 1:
            ireg = "Y";
            break;
          case 2:
            ireg = "SP";
            break;
          default:
            ireg = "PC";
            break;
        }
        // format, dependent upon indirect or not
        if ((nextByte & 3) == 3) {
          return " [" + areg + ireg + "]";
        } else {
          return " " + areg + ireg;
        }
      }
    } else if ((nextByte & 32) == 0) {
      // 5-bit offset indexing
      int offset = (nextByte & 31);
      String offsetText = "";
      // A zero offset prints only the comma, so 0x00 gives " ,X".
      if (offset == 0) {
        offsetText = " ,";
      } else {
        // Bit 4 is the sign of the 5-bit value. ORing with 0xffffffe0 sign-extends it, so 0x1F
        // becomes -1 and is printed as " -" followed by the byte 1.
        if ((offset & 16) != 0) {
          offsetText = " -" + formatByte(-(nextByte | 0xffffffe0)) + ",";
        } else {
          offsetText = " " + formatByte(offset) + ",";
        }
      }
      // Bits 7-6 choose the register, so postbytes 0xC0-0xDF land on PC.
      int ix = (nextByte >> 6);
      switch (ix) {
        case 0:
          return offsetText + "X";
        case 1:
          return offsetText + "Y";
        case 2:
          return offsetText + "SP";
        default:
          return offsetText + "PC";
      }
    } else {
      // preincrement/postincrement/predecrement/postdecrement
      int amount = (nextByte & 15);
      String incr = "";
      if ((amount & 8) == 8) {
        amount = -(nextByte | 0xfffffff8);
        incr = "-";
      } else {
        amount = amount + 1;
        incr = "+";
      }
      String ireg = "";
      // Bits 7-6 can only be 0, 1 or 2 here, because 3 with bit 5 set would have matched the first
      // branch.
      int ix = (nextByte >> 6);
      switch (ix) {
        case 0:
          ireg = "X";
          break;
        case 1:
          ireg = "Y";
          break;
        default:
          ireg = "SP";
          break;
      }
      // Bit 4 set is the post form, with the sign after the register: 0x30 gives " 1,X+", while
      // 0x2F (bit 4 clear) gives " 1,-X".
      if ((nextByte & 16) != 0) {
        return " " + Integer.toString(amount) + "," + ireg + incr;
      } else {
        return " " + Integer.toString(amount) + "," + incr + ireg;
      }
    }
  }

  private String formatIndexed(boolean wordValue, boolean withValue) throws SimulatorException {
    StringBuffer value = new StringBuffer();
    int address = 0;

    int nextByte = fetchByte();
    if ((nextByte & 0xe0) == 0xe0) {
      int sz = (nextByte & 0x04);
      int ptrsz;
      if (sz == 0) {
        int off;
        ptrsz = (nextByte & 0x03);
        switch (ptrsz) {
          case 0:
            off = fetchByte();
            break;
          case 1:
            off = fetchByte() + 0xFF00;
            break;
          case 2:
            off = fetchWord();
            break;
          default: {
            // Indirect
            off = fetchWord();
            int ix = (nextByte >> 3) & 3;
            switch (ix) {
              case 0: {
                value.append(" [" + formatOffset(off) + ",X]");
                // Indirect form: the 16-bit pointer stored at offset plus base is read and becomes
                // the effective address; readWord masks the sum.
                address = readWord(off + registers.getIx());
                break;
              }
              case 1: {
                value.append(" [" + formatOffset(off) + ",Y]");
                address = readWord(off + registers.getIy());
                break;
              }
              case 2: {
                value.append(" [" + formatOffset(off) + ",SP]");
                address = readWord(off + registers.getSp());
                break;
              }
              case 3: {
                value.append(" [" + formatOffset(off) + ",PC]");
                address = readWord(off + registers.getPc());
                break;
              }
            }
            break;
          }
        }

        // Skips the direct calculation for the indirect form, so the pointer read above is kept
        // and the operand text is not appended twice.
        if ((nextByte & 3) != 3) {
          //
          // print the value of the pointer
          //
          int ix = (nextByte >> 3) & 3;
          switch (ix) {
            case 0: {
              value.append(" " + formatOffset(off) + ",X");
              // The mask keeps the sum inside 64K: base 0xFFF0 plus offset 0x20 gives 0x0010.
              address = (off + registers.getIx()) & 0xFFFF;
              break;
            }
            case 1: {
              value.append(" " + formatOffset(off) + ",Y");
              address = (off + registers.getIy()) & 0xFFFF;
              break;
            }
            case 2: {
              value.append(" " + formatOffset(off) + ",SP");
              address = (off + registers.getSp()) & 0xFFFF;
              break;
            }
            default: {
              value.append(" " + formatOffset(off) + ",PC");
              address = (off + registers.getPc()) & 0xFFFF;
              break;
            }
          }
        }
      } else {
        String ireg = "", areg = "";

        // format the accumulator
        switch (nextByte & 3) {
          case 0:
            areg = "A,";
            // The accumulator value is added to the base register below; for example A=0x10 with a
            // ,X base of 0x1000 gives 0x1010.
            address = registers.getA();
            break;
          case 1:
            areg = "B,";
            address = registers.getB();
            break;
          default:
            areg = "D,";
            address = registers.getD();
            break;
        }

        // format the index
        ptrsz = (nextByte >> 3) & 3;
        switch (ptrsz) {
          case 0:
            ireg = "X";
            address += registers.getIx();
            break;
          case 1:
            ireg = "Y";
            address += registers.getIy();
            break;
          case 2:
            ireg = "SP";
            address += registers.getSp();
            break;
          default:
            ireg = "PC";
            address += registers.getPc();
            break;
        }
        // format, dependent upon indirect or not
        if ((nextByte & 3) == 3) {
          value.append(" [" + areg + ireg + "]");
          // The [D,r] form reads the pointer stored at D plus base.
          address = readWord(address);
        } else {
          address = address & 0xFFFF;
          value.append(" " + areg + ireg);
        }
      }
    } else if ((nextByte & 32) == 0) {
      // 5-bit offset indexing
      int offset = (nextByte & 31);
      String offsetText = "";
      if (offset == 0) {
        offsetText = " ,";
      } else {
        if ((offset & 16) != 0) {
          // offset is replaced by the sign-extended value so the address sum subtracts: 0x1F makes
          // offset -1 and the address base minus 1.
          offset = (nextByte | 0xffffffe0);
          offsetText = " -" + formatByte(-(nextByte | 0xffffffe0)) + ",";
        } else {
          offsetText = " " + formatByte(offset) + ",";
        }
      }
      int ix = (nextByte >> 6);
      switch (ix) {
        case 0: {
          value.append(offsetText + "X");
          address = (offset + registers.getIx()) & 0xFFFF;
          break;
        }
        case 1: {
          value.append(offsetText + "Y");
          address = (offset + registers.getIy()) & 0xFFFF;
          break;
        }
        case 2: {
          value.append(offsetText + "SP");
          address = (offset + registers.getSp()) & 0xFFFF;
          break;
        }
        default: {
          value.append(offsetText + "PC");
          address = (offset + registers.getPc()) & 0xFFFF;
          break;
        }
      }
    } else {
      // preincrement/postincrement/predecrement/postdecrement
      int amount = (nextByte & 15);
      String incr = "";
      int delta;
      if ((amount & 8) == 8) {
        amount = -(nextByte | 0xfffffff8);
        incr = "-";
        delta = -amount;
      } else {
        amount = amount + 1;
        incr = "+";
        delta = amount;
      }
      String ireg = "";
      int ix = (nextByte >> 6);
      switch (ix) {
        case 0:
          ireg = "X";
          // Auto modes start from the unchanged register value.
          address = registers.getIx();
          break;
        case 1:
          ireg = "Y";
          address = registers.getIy();
          break;
        default:
          ireg = "SP";
          address = registers.getSp();
          break;
      }
      // Post forms address the register as it is now, while pre forms add delta first. For example
      // 0x2F with a base of 0x2000 gives @ 0x1FFF.
      if ((nextByte & 16) != 0) {
        value.append(" " + Integer.toString(amount) + "," + ireg + incr);
      } else {
        value.append(" " + Integer.toString(amount) + "," + incr + ireg);
        address = (address + delta) & 0xFFFF;
      }
    }
    // The annotation is added only when noLookup is false; with withValue false it is just "
    // (@addr)".
    if (!noLookup) {
      value.append(" (@").append(formatWord(address));
      if (withValue) {
        if (wordValue) {
          value.append("=").append(formatWordValue(address)).append(")");
        } else {
          // The byte read at the effective address; null prints "??".
          value.append("=").append(formatOptionalByte(memory.readRegister(address))).append(")");
        }
      } else {
        value.append(")");
      }
    }
    return value.toString();
  }

  /**
   * Address-only indexed form for operands whose contents are not shown, such as LEA, stores, CLR,
   * JSR and MOV destinations.
   */
  private String formatIndexedOperand() throws SimulatorException {
    if (noLookup)
      return formatIndexedRegister();
    return formatIndexed(true, false);
  }

  /**
   * Decodes like formatIndexedRegister, but the non-indirect forms fetch one more byte after the
   * offset and append it with formatByte. The indirect forms return before reading that byte, so
   * pc then stops right after the offset.
   */
  private String formatIndexedTrailing() throws SimulatorException {
    int nextByte = fetchByte();
    if ((nextByte & 0xe0) == 0xe0) {
      int sz = (nextByte & 0x04);
      int ptrsz;
      if (sz == 0) {
        int off;
        ptrsz = (nextByte & 0x03);
        switch (ptrsz) {
          case 0:
            off = fetchByte();
            break;
          case 1:
            off = fetchByte() + 0xFF00;
            break;
          case 2:
            off = fetchWord();
            break;
          default: {
            // Indirect
            off = fetchWord();
            int ix = (nextByte >> 3) & 3;
            switch (ix) {
              case 0:
                return " [" + formatOffset(off) + ",X]";
              case 1:
                return " [" + formatOffset(off) + ",Y]";
              case 2:
                return " [" + formatOffset(off) + ",SP]";
              case 3:
                return " [" + formatOffset(off) + ",PC]";
            }
            break;
          }
        }

        //
        // print the value of the pointer
        //
        int ix = (nextByte >> 3) & 3;
        switch (ix) {
          case 0:
            return " " + formatOffset(off) + ",X " + formatByte(fetchByte());
          case 1:
            return " " + formatOffset(off) + ",Y " + formatByte(fetchByte());
          case 2:
            return " " + formatOffset(off) + ",SP " + formatByte(fetchByte());
          default:
            return " " + formatOffset(off) + ",PC " + formatByte(fetchByte());
        }

      } else {
        String ireg = "", areg = "";

        // format the accumulator
        switch (nextByte & 3) {
          case 0:
            areg = "A,";
            break;
          case 1:
            areg = "B,";
            break;
          default:
            areg = "D,";
            break;
        }

        // format the index
        ptrsz = (nextByte >> 3) & 3;
        switch (ptrsz) {
          case 0:
            ireg = "X";
            break;
          case 1:
            ireg = "Y";
            break;
          case 2:
            ireg = "SP";
            break;
          default:
            ireg = "PC";
            break;
        }
        // format, dependent upon indirect or not
        if ((nextByte & 3) == 3) {
          return " [" + areg + ireg + "]";
        } else {
          return " " + areg + ireg + " " + formatByte(fetchByte());
        }
      }
    } else if ((nextByte & 32) == 0) {
      // 5-bit offset indexing
      int offset = (nextByte & 31);
      String offsetText = "";
      if (offset == 0) {
        offsetText = " ,";
      } else {
        if ((offset & 16) != 0) {
          offsetText = " -" + formatByte(-(nextByte | 0xffffffe0)) + ",";
        } else {
          offsetText = " " + formatByte(offset) + ",";
        }
      }
      int ix = (nextByte >> 6);
      switch (ix) {
        case 0:
          return offsetText + "X " + formatByte(fetchByte());
        case 1:
          return offsetText + "Y " + formatByte(fetchByte());
        case 2:
          return offsetText + "SP " + formatByte(fetchByte());
        default:
          return offsetText + "PC " + formatByte(fetchByte());
      }
    } else {
      // preincrement/postincrement/predecrement/postdecrement
      int amount = (nextByte & 15);
      String incr = "";
      if ((amount & 8) == 8) {
        amount = -(nextByte | 0xfffffff8);
        incr = "-";
      } else {
        amount = amount + 1;
        incr = "+";
      }
      String ireg = "";
      int ix = (nextByte >> 6);
      switch (ix) {
        case 0:
          ireg = "X";
          break;
        case 1:
          ireg = "Y";
          break;
        default:
          ireg = "SP";
          break;
      }
      if ((nextByte & 16) != 0) {
        return " " + Integer.toString(amount) + "," + ireg + incr + " " + formatByte(fetchByte());
      } else {
        return " " + Integer.toString(amount) + "," + incr + ireg + " " + formatByte(fetchByte());
      }
    }
  }

  /**
   * Byte-sized value annotation. With noLookup only the operand text is produced, but the same
   * bytes are still used up.
   */
  private String formatIndexedByteValue() throws SimulatorException {
    if (noLookup)
      return formatIndexedRegister();
    return formatIndexed(false, true);
  }

  /**
   * Word-sized counterpart of formatIndexedByteValue.
   */
  private String formatIndexedWordValue() throws SimulatorException {
    if (noLookup)
      return formatIndexedRegister();
    return formatIndexed(true, true);
  }

  public boolean isNoLookupEnabled() {
    return noLookup;
  }

  /**
   * Decodes the loop branches from a postbyte and one displacement byte. Bits 7-5 choose the
   * mnemonic, bit 4 is the sign of a 9-bit displacement and the low nibble names the counter
   * register. The displacement is added to pc after both bytes are fetched, so it is relative to
   * the next instruction.
   */
  private String formatLoopBranch() throws SimulatorException {
    String mnemonic, counter;
    int postbyte = fetchByte();
    int signExtension = 0;

    int displacement = fetchByte();
    if ((postbyte & 0x10) != 0) {
      // Example: displacement 0xFE with bit 4 set becomes 0xFFFE, and with pc at 0x1003 the sum
      // 0x11001 masks to 0x1001.
      signExtension = 0xFF00;
    }
    switch ((postbyte >> 5) & 7) {
      case 0:
        mnemonic = "DBEQ  ";
        break;
      case 1:
        mnemonic = "DBNE  ";
        break;
      case 2:
        mnemonic = "TBEQ  ";
        break;
      case 3:
        mnemonic = "TBNE  ";
        break;
      case 4:
        mnemonic = "IBEQ  ";
        break;
      case 5:
        mnemonic = "IBNE  ";
        break;
      default:
        // Values 6 and 7 in bits 7-5 have no mnemonic here.
        mnemonic = "????  ";
        break;
    }

    switch (postbyte & 15) {
      case 0:
        counter = "A ";
        break;
      case 1:
        counter = "B ";
        break;
      case 4:
        counter = "D ";
        break;
      case 5:
        counter = "X ";
        break;
      case 6:
        counter = "Y ";
        break;
      case 7:
        counter = "SP ";
        break;
      default:
        counter = "? ";
        break;
    }
    // Always printed as $ plus hex, whatever the decimal setting.
    return mnemonic + counter + "$" + TextFormat.formatHexWord(((signExtension | displacement) + pc) & 0xFFFF);
  }

  /**
   * Reads high byte first. address+1 wraps to 0 at 0xFFFF, and "??" is returned when either byte
   * is missing.
   */
  private String formatWordValue(int address) {
    Integer h = memory.readRegister(address);
    Integer l = memory.readRegister((address + 1) & 0xFFFF);
    if (h == null || l == null)
      return "??";
    return formatWord((h.intValue() << 8) + l.intValue());
  }

  private String formatPage18() throws SimulatorException {
    // Second opcode byte. Codes without a case (0x30-0x39 and above 0x3f) print as TRAP with that
    // byte.
    int subcode = fetchByte();
    switch (subcode) {
      case 0x00: {
        // For MOV forms with an indexed destination, that destination's bytes are fetched into dest
        // first, then the source. The text still shows the source before the destination.
        String dest = formatIndexedOperand();
        return "MOVW " + formatImmediateWord() + dest;
      }
      case 0x01: {
        String dest = formatIndexedOperand();
        return "MOVW " + formatExtendedWithWord() + dest;
      }
      case 0x02: {
        // Indexed-to-indexed form: the first postbyte read is printed first, followed by the
        // address-only indexed operand.
        return "MOVW " + formatIndexedWordValue() + formatIndexedOperand();
      }
      case 0x03: {
        // Here the source bytes are fetched first and then the extended address, so fetch order
        // matches display order.
        return "MOVW " + formatImmediateWord() + formatExtended();
      }
      case 0x04: {
        return "MOVW " + formatExtendedWithWord() + formatExtended();
      }
      case 0x05: {
        return "MOVW " + formatIndexedWordValue() + formatExtended();
      }

      case 0x06:
        return "ABA";
      case 0x07:
        return "DAA";

      case 0x08: {
        String dest = formatIndexedOperand();
        return "MOVB " + formatImmediateByte() + dest;
      }
      case 0x09: {
        String dest = formatIndexedOperand();
        return "MOVB " + formatExtendedWithValue() + dest;
      }
      case 0x0a: {
        return "MOVB " + formatIndexedByteValue() + formatIndexedOperand();
      }
      case 0x0b: {
        return "MOVB " + formatImmediateByte() + formatExtended();
      }
      case 0x0c: {
        return "MOVB " + formatExtendedWithValue() + formatExtended();
      }
      case 0x0d: {
        return "MOVB " + formatIndexedByteValue() + formatExtended();
      }

      case 0x0e:
        return "TAB";
      case 0x0f:
        return "TBA";

      case 0x10:
        return "IDIV";
      case 0x11:
        return "FDIV";
      case 0x12:
        return "EMACS" + formatExtended();
      case 0x13:
        return "EMULS";
      case 0x14:
        return "EDIVS";
      case 0x15:
        return "IDIVS";
      case 0x16:
        return "SBA";
      case 0x17:
        return "CBA";
      case 0x18:
        return "MAXA " + formatIndexedByteValue();
      case 0x19:
        return "MINA " + formatIndexedByteValue();
      case 0x1a:
        return "EMAXD" + formatIndexedWordValue();
      case 0x1b:
        return "EMIND" + formatIndexedWordValue();
      case 0x1c:
        return "MAXM " + formatIndexedByteValue();
      case 0x1d:
        return "MINM " + formatIndexedByteValue();
      case 0x1e:
        return "EMAXM" + formatIndexedWordValue();
      case 0x1f:
        return "EMINM" + formatIndexedWordValue();

      case 0x20:
        // Long branches take a 16-bit displacement through formatLongRelative.
        return "LBRA " + formatLongRelative();
      case 0x21:
        return "LBRN " + formatLongRelative();
      case 0x22:
        return "LBHI " + formatLongRelative();
      case 0x23:
        return "LBLS " + formatLongRelative();
      case 0x24:
        return "LBCC " + formatLongRelative();
      case 0x25:
        return "LBCS " + formatLongRelative();
      case 0x26:
        return "LBNE " + formatLongRelative();
      case 0x27:
        return "LBEQ " + formatLongRelative();
      case 0x28:
        return "LBVC " + formatLongRelative();
      case 0x29:
        return "LBVS " + formatLongRelative();
      case 0x2a:
        return "LBPL " + formatLongRelative();
      case 0x2b:
        return "LBMI " + formatLongRelative();
      case 0x2c:
        return "LBGE " + formatLongRelative();
      case 0x2d:
        return "LBLT " + formatLongRelative();
      case 0x2e:
        return "LBGT " + formatLongRelative();
      case 0x2f:
        return "LBLE " + formatLongRelative();

      case 0x3a:
        return "REV";
      case 0x3b:
        return "REVW";
      case 0x3c:
        return "WAV";
      case 0x3d:
        return "TBL  " + formatIndexedByteValue();
      case 0x3e:
        return "STOP";
      case 0x3f:
        return "ETBL " + formatIndexedWordValue();
    }
    // The subcode byte has already been used up, so pc stays past it.
    return "TRAP  " + formatByte(subcode);
  }

  private String formatRelative() throws SimulatorException {
    // The value from TextFormat.toSignedByte is added to pc, which already points past the
    // displacement and any earlier operand bytes. The sum is masked to 16 bits.
    return " $" + TextFormat.formatHexWord((TextFormat.toSignedByte(fetchByte()) + pc) & 0xFFFF);
  }

  /**
   * A 16-bit displacement needs no sign conversion, because masking the sum wraps: 0xFFFC with pc
   * 0x2004 gives 0x2000.
   */
  private String formatLongRelative() throws SimulatorException {
    return " $" + TextFormat.formatHexWord((fetchWord() + pc) & 0xFFFF);
  }

  /**
   * Masks to 16 bits, so 0x10005 becomes 0x0005. Set this before disassemble to choose where
   * decoding starts.
   */
  public void setPc(int address) {
    pc = address & 0xFFFF;
  }

  public void setDecimal(boolean decimal) {
    this.decimal = decimal;
  }

  public void setNoLookup(boolean noLookup) {
    this.noLookup = noLookup;
  }

  /**
   * Must be set before disassemble, because fetchByte reads every byte through it.
   */
  public void setMemory(SignalPort memory) {
    this.memory = memory;
  }

  /**
   * Used only by formatIndexed for address annotation, which is never reached while noLookup is
   * true.
   */
  public void setRegisters(ConditionCodes registers) {
    this.registers = registers;
  }

  /**
   * Postbyte bit 7 selects EXG over TFR, bits 6-4 the source and bits 2-0 the destination; bit 3
   * is not examined. For example 0x89 gives "EXG   A B" and 0x45 gives "TFR   D X".
   */
  private String formatTransfer() throws SimulatorException {
    String source = null;
    String dest = null;
    int postbyte = fetchByte();
    switch ((postbyte >> 4) & 7) {
      case 0:
        source = "A";
        break;
      case 1:
        source = "B";
        break;
      case 2:
        source = "CCR";
        break;
      case 3:
        source = "tmp3";
        break;
      case 4:
        source = "D";
        break;
      case 5:
        source = "X";
        break;
      case 6:
        source = "Y";
        break;
      default:
        source = "SP";
        break;
    }
    switch (postbyte & 7) {
      case 0:
        dest = "A";
        break;
      case 1:
        dest = "B";
        break;
      case 2:
        dest = "CCR";
        break;
      case 3:
        dest = "tmp2";
        break;
      case 4:
        dest = "D";
        break;
      case 5:
        dest = "X";
        break;
      case 6:
        dest = "Y";
        break;
      default:
        dest = "SP";
        break;
    }
    return ((postbyte & 0x80) != 0 ? "EXG   " : "TFR   ") + source + " " + dest;
  }

  /**
   * Decimal mode treats the value as signed 16-bit, so 0xFFFF prints -1 and 0x8000 prints -32768.
   * Hex mode puts "$" before TextFormat.formatHexWord.
   */
  private String formatWord(int value) {
    if (decimal) {
      if (value > 32767)
        value -= 65536;
      return Integer.toString(value);
    }
    return "$" + TextFormat.formatHexWord(value);
  }

  /**
   * Always signed. Hex mode prints the size with its own minus sign, in lowercase and unpadded:
   * 0xFFF0 gives "-$10" and 0x1A gives "$1a".
   */
  private String formatOffset(int value) {
    if (decimal) {
      if (value > 32767)
        value -= 65536;
      return Integer.toString(value);
    }

    if (value > 32767) {
      return "-$" + Integer.toString(65536 - value, 16);
    } else {
      return "$" + Integer.toString(value, 16);
    }
  }

}
