package emu.core;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class HexField extends JTextField 
  {
  private Color defaultBackground;
  private Color invalidColor = Color.red;
  private int minValue;
  private int maxValue;
  private int radix;
  private HashMap symbols;
  private int value;
  private transient PropertyChangeSupport changeSupport;
  private boolean valid;
  private String pendingText = "";
  
  /**
  * Constructor 
  *
  */
  public HexField() {
    try {
      installDocumentListener();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
  * Getter for default background
  *
  * @return Color representing the default background color.
  */
  public Color getDefaultBackground() {
    if (defaultBackground == null) {
      defaultBackground = getBackground();
    }
    return defaultBackground;
  }

  /**
  * Setter for default background
  *
  * @param newDefaultBackground Color
  */
  public void setDefaultBackground(Color newDefaultBackground) {
    defaultBackground = newDefaultBackground;
  }
  
  /**
  * Getter for invalidColor
  *
  * @return The Color to display when an invalid value
  *         is entered into the field.
  */
  public Color getInvalidColor() {
    return invalidColor;
  }

  /**
  * Setter for invalidColor
  *
  * @param newInvalidColor New Color to display when
  *                        an invalid value is entered.
  */
  public void setInvalidColor(Color newInvalidColor) {
    invalidColor = newInvalidColor;
  }
  
  /**
  * Getter for minValue
  *
  * @return int representing the minimum value for this field.
  */
  public int getMinValue() {
    return minValue;
  }

  /**
  * Setter for minValue
  *
  * @param newMinValue Minimum value for this field.
  */
  public void setMinValue(int newMinValue) {
    minValue = newMinValue;
  }
  
  /**
  * Getter for maxValue
  *
  * @return Maximum value for this field; a number.
  */
  public int getMaxValue() {
    return maxValue;
  }

  /**
  * Setter for maxValue
  *
  * @param newMaxValue New maximum value for this HexField
  */
  public void setMaxValue(int newMaxValue) {
    maxValue = newMaxValue;
  }

  /**
  * Getter for radix
  *
  * @return The radix for this HexField.
  */
  public int getRadix() {
    return radix;
  }

  /**
  * Setter for radix
  *
  * @param newRadix The radix to set for this HexField.
  */
  public void setRadix(int newRadix) {
    radix = newRadix;
  }

  /**
  * Getter for symbols
  *
  * @return HashMap with symbols defined.
  */
  public HashMap getSymbols() {
    return symbols;
  }

  /**
  * Setter for symbols
  *
  * @param newSymbols HashMap containing symbols assigned.
  */
  public void setSymbols(HashMap newSymbols) {
    symbols = newSymbols;
  }

  /** 
  * Getter for value
  * @return The current value of this HexField.
  */
  public int getValue() {
    if (!pendingText.equals("")) {
      setText(pendingText);
      pendingText = "";
    }
    return value;
  }
  
  /**
  * Setter for value
  *
  * @param newValue The new value.
  */
  private void setValue(int newValue) {
    int oldValue = value;
    value = newValue;
    if (changeSupport == null)
      changeSupport =
        new PropertyChangeSupport(this);
    changeSupport.firePropertyChange("value",
                                     new Integer(oldValue),
                                     new Integer(value));
  }
  
  /**
  * Sets the display value to a given integer.
  * This method will automatically set the display
  * to the correct value depending on the existing
  * radix specified.
  *
  * @param newValue Value to set for display.
  */
  public void setDisplayValue(int newValue) {
    if (getRadix() > 0)
      setText(TextFormat.formatHexPadded(newValue, getRadix()));
    else
      setText(Integer.toString(newValue, 16));
  }
  
  /**
  * Removes the given PropertyChangeListener.
  *
  * @param l The listener to remove.
  */
  public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
    super.removePropertyChangeListener(l);
    if (changeSupport == null) {
      changeSupport =
              new PropertyChangeSupport(this);
    }
    changeSupport.removePropertyChangeListener(l);
  }
  
  /**
  * Adds the given PropertyChangeListener.
  *
  * @param l The listener to add.
  */
  public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
    super.addPropertyChangeListener(l);
    if (changeSupport == null) {
      changeSupport =
              new PropertyChangeSupport(this);
    }
    changeSupport.addPropertyChangeListener(l);
  }
  
  /**
  * Getter for valid
  *
  * @return true if the entered text is a valid value.
  */
  public boolean isValidValue() {
    return valid;
  }

  /**
  * Setter for valid
  *
  * @param newValid true if the entered text is a valid value.
  */
  public void setValid(boolean newValid) {
    boolean oldValid = valid;
    valid = newValid;
    if (changeSupport == null)
      changeSupport =
        new PropertyChangeSupport(this);
    changeSupport.firePropertyChange("validValue",
                                     new Boolean(oldValid),
                                     new Boolean(valid));
  }
 
/**
* Internal method used to parse the text
* seen in the JTextField. 
*
*/ 
  void parseText() {
    try {
      String numeric = getText();
      pendingText = "";
      numeric = numeric.trim();
      if (numeric.length() == 0)
        throw new NumberFormatException("");
      else if(Character.isLetter(numeric.charAt(0))&(symbols != null)) {
        Integer sym = (Integer) symbols.get(numeric.toLowerCase());
        
        if (sym != null) {
          setValue(sym.intValue());
          numeric = Integer.toString(sym.intValue(),16);
          pendingText = numeric;
          setValid(true);
          setBackground(getDefaultBackground());
          return;
        }
      }
      int newValue;
      if (numeric.charAt(0) == '+') {
        newValue = Integer.parseInt(numeric.substring(1), 10);
      } else if (numeric.charAt(0) == '-') {
        newValue = Integer.parseInt(numeric, 10);
        switch (radix) {
          case 2 : newValue = newValue & 0xff;
                   break;
          case 4 : newValue = newValue & 0xffff;
                   break;
        }
      }
      else newValue = Integer.parseInt(numeric, 16);
      if ((getMinValue() < getMaxValue()) &&
          ((newValue < getMinValue()) || 
           (newValue > getMaxValue())))
         throw new NumberFormatException("");
      setValue(newValue);
      setValid(true);
      setBackground(getDefaultBackground());
    } catch (NumberFormatException e) {
      setValid(false);
      setBackground(getInvalidColor());
    }
  }

  /*
  * Used to track the changes being made to the JTextField.
  *
  */
  private Document document;
  
  private void installDocumentListener() throws Exception {
   this.document = getDocument();
     document.addDocumentListener(
       new DocumentListener() {
         public void changedUpdate(DocumentEvent de) {
                parseText();
         }
         public void insertUpdate(DocumentEvent de) {
            parseText();
         }
         public void removeUpdate(DocumentEvent de) {
            parseText();
         }
     });
  } 
}
