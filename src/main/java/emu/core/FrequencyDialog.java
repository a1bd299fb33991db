/*
 * Modal dialog for entering the simulated crystal frequency in hertz, which also shows the current
 * bus frequency. The caller fills it with setPeriods, shows it and, after it closes, reads
 * getCrystalPeriod. OK converts the entered frequency back into a period, while Cancel keeps the
 * period passed to setPeriods. Periods are in seconds and frequencies are their reciprocals, so a
 * period of 2.5e-7 appears as 4e6.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FrequencyDialog extends JDialog {
    private JPanel contentPanel = new JPanel();
    private JLabel frequencyLabel = new JLabel();
    private ValueField frequencyField = new ValueField();
    private GridBagLayout layout = new GridBagLayout();
    private JLabel busFrequencyLabel = new JLabel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();

    /**
     * The result read by the caller; it stays 0.0 if neither setPeriods nor OK has set it.
     */
    private double crystalPeriod;

    public FrequencyDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        try {
            initComponents();
            pack();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FrequencyDialog() {
        this(null, "", false);
    }

    private void initComponents() throws Exception {
        contentPanel.setLayout(layout);
        // Called after the constructor's super call, so the dialog is modal whatever modal
        // argument was passed.
        setModal(true);
        setResizable(false);
        setTitle("68HCS12 Simulator");
        frequencyLabel.setFont(new Font("Dialog", Font.BOLD, frequencyLabel.getFont().getSize()));
        frequencyLabel.setText("Crystal Frequency");
        frequencyField.setBackground(Color.white);
        frequencyField.setToolTipText("Crystal frequency in Hertz");
        // Shown until setPeriods writes the current frequency.
        frequencyField.setText("4e6");
        frequencyField.setColumns(12);
        frequencyField.setNormalBackground(Color.white);
        // Replaced by setPeriods with the bus frequency text.
        busFrequencyLabel.setText("jLabel2");
        okButton.setText("OK");
        okButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    FrequencyDialog.this.onOk(e);
                }
            }
        );
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    FrequencyDialog.this.onCancel(e);
                }
            }
        );
        // The label, field and bus label each span both columns on rows 0 to 2; OK and Cancel
        // share row 3.
        contentPanel.add(
            frequencyLabel,
            new GridBagConstraints(
                0,
                0,
                2,
                1,
                0,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        contentPanel.add(
            frequencyField,
            new GridBagConstraints(
                0,
                1,
                2,
                1,
                0,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        contentPanel.add(
            busFrequencyLabel,
            new GridBagConstraints(
                0,
                2,
                2,
                1,
                0,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));
        contentPanel.add(
            okButton,
            new GridBagConstraints(
                0,
                3,
                1,
                1,
                1,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        contentPanel.add(
            cancelButton,
            new GridBagConstraints(
                1,
                3,
                1,
                1,
                1,
                0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    public void setPeriods(double crystalPeriod, double busPeriod) {
        // Shown to six significant digits; a crystal period of 1.25e-7 gives a frequency of
        // 8,000,000 Hz.
        frequencyField.setText(TextFormat.formatSignificant(1 / crystalPeriod, 6));
        busFrequencyLabel.setText("(Bus frequency is currently " + TextFormat.formatWithSiPrefix(1 / busPeriod, 6, false) + "Hz)");
        // Stored so that Cancel hands back the same period unchanged.
        this.crystalPeriod = crystalPeriod;
    }

    public double getCrystalPeriod() {
        return crystalPeriod;
    }

    void onCancel(ActionEvent e) {
        dispose();
    }

    void onOk(ActionEvent e) {
        // The field value is read as hertz and inverted; an entry of 0 gives an infinite period
        // under double division.
        crystalPeriod = 1.0 / frequencyField.getValue();
        dispose();
    }
}
