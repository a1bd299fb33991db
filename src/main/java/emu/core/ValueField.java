package emu.core;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Field which holds a numeric value which need not be an integer. Includes range checking and parsing SI prefixes.
 */
public class ValueField extends JTextField {

    private Color normalBackground;
    private Color invalidColor = Color.red;
    private double minimum;
    private double maximum;
    private double value;
    private transient PropertyChangeSupport changeSupport;
    private boolean validValue;
    private String pendingText = "";
    private Document document;
    private double scale = 1.0;
    private double offset;

    public ValueField() {
        try {
            this.installDocumentListener();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Color getNormalBackground() {
        if (normalBackground == null) {
            normalBackground = this.getBackground();
        }
        return normalBackground;
    }

    public void setNormalBackground(Color normalBackground) {
        this.normalBackground = normalBackground;
    }

    public Color getInvalidColor() {
        return invalidColor;
    }

    public void setInvalidColor(Color invalidColor) {
        this.invalidColor = invalidColor;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public double getValue() {
        // If text is pending, set it now so it gets parsed before returning value.
        if (!pendingText.equals("")) {
            setText(pendingText);
            pendingText = "";
        }
        return value;
    }

    public void setValue(double value) {
        double oldValue = this.value;
        this.value = value;
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.firePropertyChange("value", new Double(oldValue), new Double(value));
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.removePropertyChangeListener(l);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(l);
    }

    public boolean isValidValue() {
        return validValue;
    }

    public void setValidValue(boolean validValue) {
        boolean oldValidValue = this.validValue;
        this.validValue = validValue;
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.firePropertyChange("validValue", new Boolean(oldValidValue), new Boolean(validValue));
    }

    /**
     * This method should be called whenever the internal text changes. If valid, it sets "validValue" to true, and
     * sets the "value". Otherwise, it sets "validValue" to false.
     */
    void parseText() {
        // Get text
        String s = this.getText().trim();
        try {
            // Throw exception if it is == ""
            if (s.length() == 0) {
                throw new NumberFormatException("");
            }
            // Get multiplier, either from last character in text or 1
            double multi = 1.0;
            switch (s.charAt(s.length() - 1)) {
                case 'M':
                    multi = 1E6;
                    break;
                case 'k':
                    multi = 1E3;
                    break;
                case 'm':
                    multi = 1E-3;
                    break;
                case 'u':
                    multi = 1E-6;
                    break;
                case 'n':
                    multi = 1E-9;
                    break;
                default:
                    // No change
                    break;
            }

            // Remove multiplier from text
            if (multi != 1.0) {
                s = s.substring(0, s.length() - 1);
            }

            // Check whether only the multiplier was given
            if (s.length() == 0) {
                throw new NumberFormatException("");
            }

            // Get base value of units
            double val = (new Double(s)).doubleValue() * multi;

            // Check if within range
            if ((getMinimum() < getMaximum()) && ((val < getMinimum()) || (val > getMaximum()))) {
                throw new NumberFormatException("");
            }

            // Set value of field
            setValue((val * getScale()) + getOffset());
            // Set background to normal
            setBackground(getNormalBackground());
            // Set validity to true
            setValidValue(true);

        } catch (Exception nfe) {
            // Set background to invalid color.
            setBackground(getInvalidColor());
            // Set validity to false
            setValidValue(false);
        }
    }

    private void installDocumentListener()
            throws Exception {
        document = this.getDocument();
        document.addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                ValueField.this.parseText();
            }

            public void insertUpdate(DocumentEvent e) {
                ValueField.this.parseText();
            }

            public void removeUpdate(DocumentEvent e) {
                ValueField.this.parseText();
            }
        });
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }
}
