package emu.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A class with static methods to format objects as a string.
 */
public class TextFormat {

	/**
	 * Format a 16-bit integer. Instead of a decimal representation, this 
	 * format always shows 4 hexadecimal digits. If any padding is needed, it
	 * is always in front of the string, never after the string. This makes the 
	 * string more suitable for tabular multi-column format, and left-aligned text.
	 * Examples:
	 * <code>
	 * <li>formatIntHex(0x012f) -> " 012f"</li>
	 * <li>formatIntHex(0x123f) -> " 123f"</li>
	 * </code>
	 * @param integer An (short) integer to be formatted.
	 * @return The formatted integer as a string.
	 */
	public static final String formatIntHex(int integer) {
		
		String value = Integer.toString(integer, 16);
		int len = value.length();
		
		if (len < 4) {
			return ' ' + "0000".substring(len) + value; 
		} else if (len == 4) {
			return ' ' + value;
		} else {
			return value;
		}
		
	}
	
	/**
	 * Format a 8-bit integer (byte). This format always shows 2 hexadecimal 
	 * digits. If any padding is needed, it is always in front of the string, 
	 * never after the string. This makes the string more suitable for tabular 
	 * multi-column format, and left-aligned text.
	 * Examples:
	 * <code>
	 * <li>formatByteHex(0x7b) -> "7b"</li>
	 * <li>formatByteHex(0x0b) -> "0b"</li>
	 * </code>
	 * @param byte_value A byte to be formatted.
	 * @return The formatted integer as a string.
	 */
	public static final String formatByteHex(int byte_value) {
		
		String value = Integer.toString(byte_value, 16);
		int len = value.length();
		
		if (len == 1) {
			return '0' + value;
		} else {
			return value;
		}
		
	}
	
	/**
	 * Like formatByteHex, but returns "??" for a null value.
	 */
	public static final String formatNullableByteHex(Integer byte_value) {
		
		if (byte_value == null) {
			return "??";
		} else {
			String value = Integer.toString(byte_value.intValue(), 16);
			int len = value.length();
			
			if (len == 1) {
				return '0' + value;
			} else {
				return value;
			}
		}
	}
	
	/**
	 * Convert 16-bit unsigned integers that originally were
	 * signed, back to signed value to get negative values.
	 * 
	 * @param unsigned unsigned representation
	 * @return signed representation
	 */
	public static final int toSignedShort(int unsigned) {
		if (unsigned > 0x7fff) {
			return unsigned - 0xffff - 1; 
		} else {
			return unsigned;
		}
	}

	/**
	 * Convert 8-bit unsigned integers that originally were
	 * signed, back to signed value to get negative values.
	 * 
	 * @param unsigned unsigned representation
	 * @return signed representation
	 */
	public static final int toSignedByte(int unsigned) {
		if (unsigned > 0x7f) {
			return unsigned - 0xff - 1; 
		} else {
			return unsigned;
		}
	}

	/**
	 * Format a significant floating point value. The resulting string
	 * has <i>significantDigits</i> significant digits. For values with an
	 * exponent larger or equal to <i>significantDigits</i>, computerized
	 * scientific notation is used (e.g. 1.5e3).
	 * 
	 * Values with an exponent smaller than -4 already start with leading zeros
	 * after the decimal point (e.g. 0.000045). For numbers smaller than 1e-4,
	 * the computerized scientific notation is used here as well, just to reduce
	 * the length of the string (e.g. 4.5e-5).
	 * 
	 * @param x            A floating point number.
	 * @param digits       The number of significant digits. 
	 * @return A string with the significant floating point value.
	 */
	public static String formatSignificant(double x, int digits) {
		if (x == 0.0) {
			return "0.0";
		}
		
		boolean sign;
		if (x < 0.0) {
			sign = true;
			x = - x;
		} else {
			sign = false;
		}
		
		int exp = (int) Math.floor(Math.log(x) /Math.log(10));
		
		String s;
		if (exp >= digits) {
			x = Math.round(x / Math.pow(10, exp - digits + 1)) / Math.pow(10, digits - 1);
			s =  Double.toString(x) + "e" + Integer.toString(exp); 
		} else if (exp < -4) {
			x = Math.round(x * Math.pow(10, digits - exp - 1)) / Math.pow(10, digits - 1);
			s =  Double.toString(x) + "e" + Integer.toString(exp);
		} else {
			x = Math.round(x * Math.pow(10, digits - exp - 1)) / Math.pow(10, digits - exp - 1);
			s =  Double.toString(x);
		}
		
		if (sign) {
			return "-" + s;
		} else {
			return s;
		}
	}
	
	/**
	 * Format a floating point value with an SI prefix (f, p, n, u, m, k, M, G, T).
	 * 
	 * @param x              A floating point number.
	 * @param digits         The number of significant digits, or 0 for no rounding.
	 * @param addWhitespace  Whether a space is put between value and prefix.
	 * @return A string with the value and its SI prefix.
	 */
	public static String formatWithSiPrefix(double x, int digits, boolean addWhitespace) {
		
		if (x == 0.0) {
			if (addWhitespace) {
				return "0.0 ";
			} else {
				return "0.0";
			}
		}
		
		if (Double.isInfinite(x) || Double.isNaN(x)) {
			if (addWhitespace) {
				return Double.toString(x) + ' ';
			} else {
				return Double.toString(x);
			}
		}
		
		boolean sign;
		if (x < 0) {
			sign = true;
			x = - x;
		} else {
			sign = false;
		}
		
		String prefix = "";
		if (x >= 1e12) {
			x = x / 1e12;
			prefix = "T";
		} else if (x >= 1e9) {
			x = x / 1e9;
			prefix = "G";
		} else if (x >= 1e6) {
			x = x / 1e6;
			prefix = "M";
		} else if (x >= 1e3) {
			x = x / 1e3;
			prefix = "k";
		} else if (x >= 1e0) {
			// no prefix needed
		} else if (x >= 1e-3) {
			x = x * 1e3;
			prefix = "m";
		} else if (x >= 1e-6) {
			x = x * 1e6;
			prefix = "u";
		} else if (x >= 1e-9) {
			x = x * 1e9;
			prefix = "n";
		} else if (x >= 1e-12) {
			x = x * 1e12;
			prefix = "p";
		} else {
			x = x * 1e15;
			prefix = "f";
		}
		
		String s;
		if (digits > 0) {
			int exp = (int) Math.floor(Math.log(x) /Math.log(10));	
			x = Math.round(x * Math.pow(10, digits - exp - 1)) / Math.pow(10, digits - exp - 1);
			s =  Double.toString(x);
		} else {
			s = Double.toString(x);
		}
		
		if ((s.length() > digits + 1) && (s.endsWith(".0"))) {
			s = s.substring(0, s.length() - 2);  
		}
		
		if (sign) {
			s = "-" + s;
		}
	
		if (addWhitespace) {
			return s + ' ' + prefix;
		} else {
			return s + prefix;
		}
	}	
	
	/**
	 * Format an integer in hexadecimal representation with leading zeros 
	 * and a fixed length.
	 * Examples:
	 * <code>
	 * <li>formatHexPadded(0x7b, 4) -> "007b"</li>
	 * <li>formatHexPadded(0x7b, 3) -> "07b"</li>
	 * <li>formatHexPadded(0x7b, 2) -> "7b"</li>
	 * <li>formatHexPadded(0x7b, 1) -> "7b"</li>
	 * </code>
	 * @param integer  An integer value.
	 * @param length   The total length of the output string with leading zeros.  
	 * @return The formatted integer as a string.
	 */
	public static final String formatHexPadded(int integer, int length) {
		
		String s = Integer.toString(integer, 16);
		int len = s.length();
		if (len < length) {
			return ("00000000".substring(8 - length + len)) + s;
		} else {
			 return s;
		}
		
	}
	
	/**
	 * Format a short integer in hexadecimal representation with leading zeros 
	 * and a fixed length of four.
	 * Examples:
	 * <code>
	 * <li>formatHexWord(0x7b) -> "007b"</li>
	 * <li>formatHexWord(0x123f) -> "123f"</li>
	 * </code>
	 * @param integer  An integer value.
	 * @return The formatted integer as a string.
	 */
	public static final String formatHexWord(int integer) {
		
		String s = Integer.toString(integer, 16);
		int len = s.length();
		if (len < 4) {
			return ("0000".substring(len)) + s;
		} else {
			 return s;
		}
		
	}
	
	/**
	 * Read HTML help text from input stream.
	 * @param inputStream The input stream to be read. 
	 * @return A string with the input stream contents.
	 */
	public static String readHelpText(InputStream inputStream) {
		
		if (inputStream == null) {
			return "<p>Help file not found.</p>";
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		StringBuffer buf = new StringBuffer();
		String s;
		String nl = System.getProperty("line.separator");

		try {
			while (in.ready()) {
				s = in.readLine();
				if (s == null)
					break;
				buf.append(s);
				buf.append(nl);
			}
			in.close();
		} catch (IOException e) {
			return "<p>Help file read error.</p>";
		}
		return buf.toString();
	}
		
}
