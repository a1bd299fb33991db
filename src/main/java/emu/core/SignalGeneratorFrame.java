/*
 * Builds a small signal generator window and, through drive, toggles one bit of a chip's output
 * word as simulated time passes. The user picks square wave (frequency and duty) or pulse train
 * (width, rate and polarity), a bit from 0 to 7 and an enable box; the mode radio buttons swap the
 * two parameter panels in a CardLayout. drive reads these widgets on every call and keeps
 * lastTime, nextEdge and levelHigh between calls, so it is meant to be called over and over with
 * advancing time. Changing the pulse width recomputes the highest allowed pulse rate.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SignalGeneratorFrame
    extends JFrame {
    private BorderLayout mainLayout = new BorderLayout();
    private JPanel southPanel = new JPanel();
    private FlowLayout southLayout = new FlowLayout();
    private JRadioButton squareButton = new JRadioButton();
    private JRadioButton pulseButton = new JRadioButton();
    private ButtonGroup modeGroup = new ButtonGroup();
    private JLabel portLabel = new JLabel();
    /**
     * Combo indices 0 to 7 select the output bit that drive toggles; the strings are only
     * displayed.
     */
    private String[] portNames = { "0", "1", "2", "3", "4", "5", "6", "7" };
    private JComboBox portBox = new JComboBox(portNames);
    private JCheckBox enableBox = new JCheckBox();
    private JPanel cardPanel = new JPanel();
    private CardLayout cardLayout = new CardLayout();
    private JPanel squarePanel = new JPanel();
    private JPanel pulsePanel = new JPanel();
    private GridBagLayout pulseLayout = new GridBagLayout();
    private GridBagLayout squareLayout = new GridBagLayout();
    private JLabel frequencyLabel = new JLabel();
    private JLabel frequencyRangeLabel = new JLabel();
    private JLabel dutyCycleLabel = new JLabel();
    private JLabel dutyRangeLabel = new JLabel();
    private ValueField frequencyField = new ValueField();
    private ValueField dutyField = new ValueField();
    private JLabel pulseWidthLabel = new JLabel();
    private JLabel pulseWidthRangeLabel = new JLabel();
    private JLabel pulseRateLabel = new JLabel();
    private JLabel rateLimitLabel = new JLabel();
    private JRadioButton positiveButton = new JRadioButton();
    private ValueField pulseWidthField = new ValueField();
    private ValueField pulseRateField = new ValueField();
    private JRadioButton negativeButton = new JRadioButton();
    private ButtonGroup polarityGroup = new ButtonGroup();
    private JLabel titleLabel = new JLabel();
    /**
     * Chip time seen by the previous drive call; a current time not greater than it restarts the
     * waveform.
     */
    private double lastTime = 0.0;
    /**
     * Chip time at which the next level change is due.
     */
    private double nextEdge = 0.0;
    /**
     * True when the next edge starts the high phase of a square wave or the pulse of a pulse
     * train; false when it starts the gap.
     */
    private boolean levelHigh = true;

  public SignalGeneratorFrame()
  {
    try
    {
      buildUi();
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }

  void buildUi()
    throws Exception
  {
    //--------------- Build UI Components ---------------
    getContentPane().setLayout(mainLayout);
    southPanel.setLayout(southLayout);
    squareButton.setToolTipText("Generate square wave");
    squareButton.setSelected(true);
    squareButton.setText("Square Wave");
    squareButton.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Switch front panel tabs when square wave mode is selected.
        showSquare(e);
      }
    });
    pulseButton.setToolTipText("Generate pulse train");
    pulseButton.setText("Pulse");
    pulseButton.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Switch front panel tabs when pulse train mode is selected.
        showPulse(e);
      }
    });
    portLabel.setLabelFor(portBox);
    portLabel.setText("Port");
    enableBox.setToolTipText("Check here to enable the generator");
    enableBox.setText("Enable");
    cardPanel.setLayout(cardLayout);
    squarePanel.setLayout(squareLayout);
    pulsePanel.setLayout(pulseLayout);
    frequencyLabel.setText("Frequency (Hz)");
    frequencyRangeLabel.setText("Frequency range is 1Hz to 5MHz");
    dutyCycleLabel.setText("Duty Cycle %");
    dutyRangeLabel.setText("Duty cycle range is 1% to 99%");
    frequencyField.setText("1");
    frequencyField.setColumns(15);
    // Limits match the range label: 1 Hz to 5 MHz, as the duty limits below match 1 to 99 percent.
    frequencyField.setMaximum(5000000.0);
    frequencyField.setMinimum(1.0);
    dutyField.setText("50");
    dutyField.setColumns(15);
    dutyField.setMaximum(99.0);
    dutyField.setMinimum(1.0);
    pulseWidthLabel.setText("Pulse Width (sec)");
    pulseWidthRangeLabel.setText("Pulse width range is 100ns to 1sec");
    pulseRateLabel.setText("Pulse Rate (Hz)");
    rateLimitLabel.setText("Rate is limited by pulse width");
    positiveButton.setSelected(true);
    positiveButton.setText("Postive Pulse");
    pulseWidthField.setText("1e-4");
    pulseWidthField.setColumns(15);
    pulseWidthField.setMaximum(1.0);
    // 1.0E-7 s is the 100 ns lower bound stated on the range label.
    pulseWidthField.setMinimum(1.0E-7);
    pulseWidthField.setValue(1.0E-4);
    // The listener is added after the initial setValue, so that value does not reach
    // onRateChanged.
    pulseWidthField.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        // Limit maximum rate to prevent pulse overlap.
        onRateChanged(e);
      }
    });
    pulseRateField.setText("1000");
    pulseRateField.setColumns(15);
    // The rate starts with a 1000 Hz cap, which is recomputed from the width when the width field
    // reports a property change.
    pulseRateField.setMaximum(1000.0);
    pulseRateField.setMinimum(1.0);
    pulseRateField.setValue(1000.0);
    negativeButton.setText("Negative Pulse");
    titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
    titleLabel.setText("Signal Generator");
    setResizable(false);
    setTitle("68HCS12 Simulator");
    portBox.setToolTipText("Generator connects to a single port T pin");
    //--------------- Build the Hierarchy ---------------
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    southPanel.add(squareButton, null);
    southPanel.add(pulseButton, null);
    // Grouping makes square and pulse exclusive, so selecting one deselects the other and both
    // change listeners fire.
    modeGroup.add(pulseButton);
    modeGroup.add(squareButton);
    southPanel.add(portLabel, null);
    southPanel.add(portBox, null);
    southPanel.add(enableBox, null);
    getContentPane().add(cardPanel, BorderLayout.CENTER);
    // The square panel is added first and the pulse panel last, which the first() and last() calls
    // in the mode handlers rely on.
    cardPanel.add(squarePanel, "jPanelSquare");
    squarePanel.add(frequencyLabel, 
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    squarePanel.add(frequencyRangeLabel, 
        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    squarePanel.add(dutyCycleLabel, 
        new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    squarePanel.add(dutyRangeLabel, 
        new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    squarePanel.add(frequencyField, 
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    squarePanel.add(dutyField, 
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cardPanel.add(pulsePanel, "jPanelPulse");
    pulsePanel.add(pulseWidthLabel, 
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(pulseWidthRangeLabel, 
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(pulseRateLabel, 
        new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(rateLimitLabel, 
        new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(positiveButton, 
        new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(pulseWidthField, 
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(pulseRateField, 
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pulsePanel.add(negativeButton, 
        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(titleLabel, BorderLayout.NORTH);
    // Positive and negative are exclusive; drive reads only positiveButton, so negative simply
    // means not positive.
    polarityGroup.add(positiveButton);
    polarityGroup.add(negativeButton);
  }

  //-------------------- Event Handlers --------------------
  void showSquare(ChangeEvent e)
  {
    // Switch front panel tabs when square wave mode is selected.
    if (squareButton.isSelected())
      cardLayout.first(cardPanel);
  }

  /**
   * A ChangeListener also fires on rollover, press and deselection, so the card is switched only
   * while this button is selected.
   */
  void showPulse(ChangeEvent e)
  {
    // Switch front panel tabs when pulse train mode is selected.
    if (pulseButton.isSelected())
      cardLayout.last(cardPanel);
  }

  /**
   * The cap keeps one period longer than the pulse: with width 1e-4 s the maximum rate is 0.99 /
   * 1e-4 = 9900 Hz. That is a period of about 1.01e-4 s, which leaves a positive gap in drive.
   */
  void onRateChanged(PropertyChangeEvent e)
  {
    // Limit maximum rate to prevent pulse overlap.
    pulseRateField.setMaximum(0.99 / pulseWidthField.getValue());
    pulseRateField.setText(pulseRateField.getText());
  }

  /**
   * Moves the waveform up to the chip's current time. At most one edge is applied per call. Each
   * new edge is scheduled from the previous nextEdge rather than from now, so edges keep their
   * spacing when a call comes late.
   */
  public void drive(ChipCore chip)
  {
    double now;

    now = chip.getTime();
    // While disabled, the output bit is left alone and the schedule is pinned to now, so after
    // enabling the first high-phase edge fires on the next call.
    if (!enableBox.isSelected()) {
      // the waveform starts at the time it is enabled
      lastTime = now;
      nextEdge = now;
      levelHigh = true;
      return;
    }
    //------------- Implement Signal Generator -------------
    if (now <= lastTime) {
      // A clock that did not move forward, such as after a reset, restarts the cycle at the high
      // phase.
      nextEdge = now;
      levelHigh = true;
    }
    if (now >= nextEdge) {
      boolean sourceHigh = false;

      if (levelHigh) {
        // Square wave phases split one period by duty: at 1000 Hz and 25 %, the high phase is (25
        // / 1000) / 100 = 0.00025 s and the low phase is (75 / 1000) / 100 = 0.00075 s, together 1
        // / 1000 s.
        if (squareButton.isSelected()) {
          // Advance to positive to negative edge.
          nextEdge += (dutyField.getValue() / frequencyField.getValue()) / 100.0;
          sourceHigh = true;
        }
        else {
          // Advance to negative edge.
          nextEdge += pulseWidthField.getValue();
          // The pulse lasts the pulse width; a positive pulse drives the bit high and a negative
          // one drives it low.
          sourceHigh = positiveButton.isSelected();
        }
      }
      else {
        if (squareButton.isSelected()) {
          // Advance to negative to positive edge.
          nextEdge += ((100.0 - dutyField.getValue()) / frequencyField.getValue()) / 100;
        }
        else {
          // Advance to positive edge.
          nextEdge += (1.0 / pulseRateField.getValue()) - pulseWidthField.getValue();
          // The gap fills the rest of the period, at the level opposite the pulse: at 1000 Hz and
          // width 1e-4 s it is 0.001 - 0.0001 = 0.0009 s.
          sourceHigh = !positiveButton.isSelected();
        }
      }
      // Flip the phase so the next edge takes the other branch.
      levelHigh = !levelHigh;
      // Only the chosen bit changes: with port index 5 the mask is 1 << 5 = 0x20. It is ORed in to
      // set the bit or ANDed out with its complement to clear it, keeping the other bits.
      if (sourceHigh)
        chip.setOutput(chip.getOutput() | (1 << portBox.getSelectedIndex()));
      else
        chip.setOutput(chip.getOutput() & ~(1 << portBox.getSelectedIndex()));
    }
    // Remembered so the next call can detect a clock that did not advance.
    lastTime = now;
  }
}
