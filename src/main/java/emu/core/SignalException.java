/*
 * Checked exception with an optional message and no added state.
 */
package emu.core;

public class SignalException
    extends Exception
{
  public SignalException()
  {
  }

  public SignalException(String s)
  {
    super(s);
  }
}
