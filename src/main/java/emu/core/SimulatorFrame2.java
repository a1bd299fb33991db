/*
 * Builds a fixed-size window of eight rows, one per analog channel 0 to 7, each pairing a slider
 * that counts 0 to 1023 with a text field holding volts 0 to 5, and keeps both in step with the
 * simulator's timer. Moving a slider sends its count to simulator.getTimer().setAnalogInput and
 * rewrites the field as count*5/1023. Pressing Enter in a valid field converts the volts back to a
 * rounded count, sends it and moves the slider, which in turn runs the slider handler.
 * refreshVolts pulls the timer's values back into the fields. setSimulator must be called before
 * any slider or field event, since every handler dereferences simulator.
 */
package emu.core;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This window allows the user to set the voltages on the eight analog
 * inputs PAD0 to PAD7, either with a slider or by typing a value in volts.
 * 
 */
public class SimulatorFrame2 extends JFrame {

    private JLabel analogTitle = new JLabel();
    private JLabel voltsLabel = new JLabel();
    private JLabel pad7Label = new JLabel();
    private JLabel pad6Label = new JLabel();
    private JLabel pad5Label = new JLabel();
    private JLabel pad4Label = new JLabel();
    private JLabel pad3Label = new JLabel();
    private JLabel pad2Label = new JLabel();
    private JLabel pad1Label = new JLabel();
    private JLabel pad0Label = new JLabel();
    /**
     * Sliders work in converter counts: initComponents gives each the range 0 to 1023, so one step
     * is 5/1023 volts, about 0.00489.
     */
    private JSlider pad0Slider = new JSlider();
    private JSlider pad1Slider = new JSlider();
    private JSlider pad2Slider = new JSlider();
    private JSlider pad3Slider = new JSlider();
    private JSlider pad4Slider = new JSlider();
    private JSlider pad5Slider = new JSlider();
    private JSlider pad6Slider = new JSlider();
    private JSlider pad7Slider = new JSlider();
    /**
     * Text fields in volts; initComponents caps each at 5.0 through setMaximum, and the edit
     * handlers act only when isValidValue accepts the text.
     */
    private ValueField pad0Volts = new ValueField();
    private ValueField pad1Volts = new ValueField();
    private ValueField pad2Volts = new ValueField();
    private ValueField pad3Volts = new ValueField();
    private ValueField pad4Volts = new ValueField();
    private ValueField pad5Volts = new ValueField();
    private ValueField pad6Volts = new ValueField();
    private ValueField pad7Volts = new ValueField();
    /**
     * Shared by the content pane: column 0 holds labels, column 1 sliders and column 2 volt
     * fields, with row 0 the header and rows 1 to 8 running from PAD7 down to PAD0.
     */
    private GridBagLayout layout = new GridBagLayout();

    /**
     * Null until setSimulator is called; every slider and field handler calls getTimer on it, so
     * an event arriving before that throws a NullPointerException.
     */
    private Simulator simulator;

    /**
     * A failure while building the components is only printed, so the frame is still returned,
     * possibly with part of its layout missing.
     */
    public SimulatorFrame2() {
        try {
            initComponents();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets texts and ranges first, then attaches listeners, then places the components; the order
     * of the first two steps matters, as the slider listener block explains.
     */
    void initComponents () throws Exception {
        this.setResizable(false);
        this.setTitle("68HCS12 Simulator");
        getContentPane().setLayout(layout);
        analogTitle.setFont(new Font("Dialog", Font.BOLD, analogTitle.getFont().getSize()));
        analogTitle.setText("Analog Inputs");
        voltsLabel.setText("volts");
        pad7Label.setToolTipText("");
        pad7Label.setText("PAD7");
        pad6Label.setText("PAD6");
        pad5Label.setText("PAD5");
        pad4Label.setText("PAD4");
        pad3Label.setText("PAD3");
        pad2Label.setText("PAD2");
        pad1Label.setText("PAD1");
        pad0Label.setText("PAD0");
        // Each field starts at 0.0 to match its slider's starting count of 0, and ten columns fix
        // its preferred width in the layout.
        pad0Volts.setText("0.0");
        pad0Volts.setColumns(10);
        pad0Volts.setMaximum(5.0D);
        pad1Volts.setText("0.0");
        pad1Volts.setColumns(10);
        pad1Volts.setMaximum(5.0D);
        pad2Volts.setText("0.0");
        pad2Volts.setColumns(10);
        pad2Volts.setMaximum(5.0D);
        pad3Volts.setText("0.0");
        pad3Volts.setColumns(10);
        pad3Volts.setMaximum(5.0D);
        pad4Volts.setText("0.0");
        pad4Volts.setColumns(10);
        pad4Volts.setMaximum(5.0D);
        pad5Volts.setText("0.0");
        pad5Volts.setColumns(10);
        pad5Volts.setMaximum(5.0D);
        pad6Volts.setText("0.0");
        pad6Volts.setColumns(10);
        pad6Volts.setMaximum(5.0D);
        pad7Volts.setText("0.0");
        pad7Volts.setColumns(10);
        pad7Volts.setMaximum(5.0D);
        // Action events fire when Enter is pressed in a field, so typed volts reach the simulator
        // only on Enter, not keystroke by keystroke.
        pad7Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad7VoltsEdited(e);
            }
        });

        pad6Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad6VoltsEdited(e);
            }
        });

        pad5Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad5VoltsEdited(e);
            }
        });

        pad4Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad4VoltsEdited(e);
            }
        });

        pad3Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad3VoltsEdited(e);
            }
        });

        pad2Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad2VoltsEdited(e);
            }
        });

        pad1Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad1VoltsEdited(e);
            }
        });

        pad0Volts.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onPad0VoltsEdited(e);
            }
        });

        // 1023 is the top count; the handlers multiply and divide by this same 1023 when
        // converting, so changing the range here means changing those constants too.
        pad0Slider.setMaximum(1023);
        pad1Slider.setMaximum(1023);
        pad2Slider.setMaximum(1023);
        pad3Slider.setMaximum(1023);
        pad4Slider.setMaximum(1023);
        pad5Slider.setMaximum(1023);
        pad6Slider.setMaximum(1023);
        pad7Slider.setMaximum(1023);
        pad0Slider.setMinimum(0);
        pad1Slider.setMinimum(0);
        pad2Slider.setMinimum(0);
        pad3Slider.setMinimum(0);
        pad4Slider.setMinimum(0);
        pad5Slider.setMinimum(0);
        pad6Slider.setMinimum(0);
        pad7Slider.setValue(0);
        pad0Slider.setValue(0);
        pad1Slider.setValue(0);
        pad2Slider.setValue(0);
        pad3Slider.setValue(0);
        pad4Slider.setValue(0);
        pad5Slider.setValue(0);
        pad6Slider.setValue(0);
        pad7Slider.setValue(0);
        // Listeners are attached only after every slider has been set to 0; a default JSlider
        // starts at 50, so attached earlier, that setValue would fire a change and call
        // setAnalogInput while simulator is still null.
        pad7Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad7SliderChanged(e);
            }
        });

        pad6Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad6SliderChanged(e);
            }
        });

        pad5Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad5SliderChanged(e);
            }
        });

        pad4Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad4SliderChanged(e);
            }
        });

        pad3Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad3SliderChanged(e);
            }
        });

        pad2Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad2SliderChanged(e);
            }
        });

        pad1Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad1SliderChanged(e);
            }
        });

        pad0Slider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                onPad0SliderChanged(e);
            }
        });

        // Weights decide how spare room is shared: the header row and every slider row have
        // weighty 1.0, so vertical space is spread over them while labels and fields keep their
        // preferred size.
        this.getContentPane().add(analogTitle,  new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(voltsLabel,  new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad7Label,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        // Only this slider has weightx 1.0, but GridBagLayout takes the largest weight in each
        // column, so the whole slider column widens and every slider fills it through BOTH.
        this.getContentPane().add(pad7Slider,  new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad7Volts,  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad6Label,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad6Slider,  new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad6Volts,  new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad5Label,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad5Slider,  new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad5Volts,  new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad4Label,  new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad4Slider,  new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad4Volts,  new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad3Label,  new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad3Slider,  new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad3Volts,  new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad2Label,  new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad2Slider,  new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad2Volts,  new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        this.getContentPane().add(pad1Label,  new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad1Slider,  new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(pad1Volts,  new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        // The 3-pixel bottom inset on all three PAD0 components leaves a margin under the last
        // row.
        this.getContentPane().add(pad0Label,  new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        this.getContentPane().add(pad0Slider,  new GridBagConstraints(1, 8, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
        this.getContentPane().add(pad0Volts,  new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 1), 0, 0));
    
    }

    /**
     * Runs on every value change, both user drags and the setValue made by onPad7VoltsEdited,
     * sending the raw count to the timer before showing it in volts.
     */
    void onPad7SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(7, pad7Slider.getValue());
        // Volts are count * 5 / 1023, e.g. count 512 gives about 2.50244 and count 1023 gives
        // exactly 5.0.
        String val = Double.toString((pad7Slider.getValue() * 5D) / 1023D);
        // Keeps at most five characters, so 2.50244… shows as 2.502 and 1 count (about 0.00489) as
        // 0.004; Math.min avoids an out-of-range substring for short strings such as 0.0 or 5.0,
        // and because the smallest nonzero value is above 0.001, Double.toString never switches to
        // exponent form here.
        pad7Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 6.
     */
    void onPad6SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(6, pad6Slider.getValue());
        String val = Double.toString((pad6Slider.getValue() * 5D) / 1023D);
        pad6Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 5.
     */
    void onPad5SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(5, pad5Slider.getValue());
        String val = Double.toString((pad5Slider.getValue() * 5D) / 1023D);
        pad5Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 4.
     */
    void onPad4SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(4, pad4Slider.getValue());
        String val = Double.toString((pad4Slider.getValue() * 5D) / 1023D);
        pad4Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 3.
     */
    void onPad3SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(3, pad3Slider.getValue());
        String val = Double.toString((pad3Slider.getValue() * 5D) / 1023D);
        pad3Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 2.
     */
    void onPad2SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(2, pad2Slider.getValue());
        String val = Double.toString((pad2Slider.getValue() * 5D) / 1023D);
        pad2Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 1.
     */
    void onPad1SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(1, pad1Slider.getValue());
        String val = Double.toString((pad1Slider.getValue() * 5D) / 1023D);
        pad1Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    /**
     * Same conversion as the PAD7 handler, for channel 0; in all eight handlers the literal
     * channel number is the only link between a slider and its timer input.
     */
    void onPad0SliderChanged(ChangeEvent e)
    {
        simulator.getTimer().setAnalogInput(0, pad0Slider.getValue());
        String val = Double.toString((pad0Slider.getValue() * 5D) / 1023D);
        pad0Volts.setText(val.substring(0, Math.min(val.length(), 5)));
    }

    public Simulator getSimulator() {
        return simulator;
    }

    /**
     * Must run before the window receives any user input; the frame keeps only this reference and
     * reads the timer from it on every event.
     */
    public void setSimulator(Simulator sim) {
        simulator = sim;
    }

    /**
     * Copies each channel's current value from the timer into its field through
     * ValueField.setValue, for when inputs have changed elsewhere; this method itself does not
     * move the sliders, so they can disagree with the fields afterwards.
     */
    public void refreshVolts()
    {
        pad0Volts.setValue(simulator.getTimer().getAnalogInput(0));
        pad1Volts.setValue(simulator.getTimer().getAnalogInput(1));
        pad2Volts.setValue(simulator.getTimer().getAnalogInput(2));
        pad3Volts.setValue(simulator.getTimer().getAnalogInput(3));
        pad4Volts.setValue(simulator.getTimer().getAnalogInput(4));
        pad5Volts.setValue(simulator.getTimer().getAnalogInput(5));
        pad6Volts.setValue(simulator.getTimer().getAnalogInput(6));
        pad7Volts.setValue(simulator.getTimer().getAnalogInput(7));
    }

    /**
     * Ignores the Enter press when isValidValue rejects the text, leaving the field, slider and
     * timer unchanged.
     */
    void onPad7VoltsEdited(ActionEvent e)
    {
        if(pad7Volts.isValidValue())
        {
            // Converts volts to the nearest count by adding 0.5 before truncating: 2.5 V gives
            // 2.5*1023/5 = 511.5, plus 0.5 is 512.0, so 512; 5.0 V gives 1023.5, truncated to
            // 1023.
            int counts = (int)(((pad7Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(7, counts);
            // Moving the slider runs onPad7SliderChanged when the count differs from its current
            // value, which sends the same count again and replaces the typed text with the
            // rounded-back volts, e.g. 2.5 becomes 2.502; if the count is unchanged no change
            // event fires and the typed text stays.
            pad7Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 6.
     */
    void onPad6VoltsEdited(ActionEvent e)
    {
        if(pad6Volts.isValidValue())
        {
            int counts = (int)(((pad6Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(6, counts);
            pad6Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 5.
     */
    void onPad5VoltsEdited(ActionEvent e)
    {
        if(pad5Volts.isValidValue())
        {
            int counts = (int)(((pad5Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(5, counts);
            pad5Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 4.
     */
    void onPad4VoltsEdited(ActionEvent e)
    {
        if(pad4Volts.isValidValue())
        {
            int counts = (int)(((pad4Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(4, counts);
            pad4Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 3.
     */
    void onPad3VoltsEdited(ActionEvent e)
    {
        if(pad3Volts.isValidValue())
        {
            int counts = (int)(((pad3Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(3, counts);
            pad3Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 2.
     */
    void onPad2VoltsEdited(ActionEvent e)
    {
        if(pad2Volts.isValidValue())
        {
            int counts = (int)(((pad2Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(2, counts);
            pad2Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 1.
     */
    void onPad1VoltsEdited(ActionEvent e)
    {
        if(pad1Volts.isValidValue())
        {
            int counts = (int)(((pad1Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(1, counts);
            pad1Slider.setValue(counts);
        }
    }

    /**
     * Same Enter handling as PAD7, for channel 0.
     */
    void onPad0VoltsEdited(ActionEvent e)
    {
        if(pad0Volts.isValidValue())
        {
            int counts = (int)(((pad0Volts.getValue() * 1023D) / 5D) + 0.5D);
            simulator.getTimer().setAnalogInput(0, counts);
            pad0Slider.setValue(counts);
        }
    }


}
