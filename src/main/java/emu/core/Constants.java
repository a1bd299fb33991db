/*
 * Shared settings, all kept as strings, so a caller must parse each one before using it as a
 * number.
 */
package emu.core;

public class Constants 
{
  public final static String frequencyHz= "8e6";
  public final static String maxBufferSize = "8192";
  public final static String defaultBufferSize = "8192";
  public final static String radix = "2";
  public final static String zero = "0";
  public final static String maxValue = "256";
  public final static String asciiZero = "48";
}
