/*
 * Shows assembler output in a read-only text area under a bold heading, with Load and Cancel
 * buttons along the bottom. The dialog is modal, so a caller shows it and then asks isLoaded
 * whether the user pressed Load. Both buttons dispose the dialog, and only Load sets the flag. The
 * results constructor fills in the text and disables Load whenever the reported error count is
 * above zero.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AssemblerResultsDialog extends JDialog {
    private JPanel mainPanel = new JPanel();
    private BorderLayout layout = new BorderLayout();
    private JScrollPane scrollPane = new JScrollPane();
    private JTextArea resultArea = new JTextArea();
    private JLabel titleLabel = new JLabel();
    private JPanel buttonPanel = new JPanel();
    private JButton loadButton = new JButton();
    private JButton cancelButton = new JButton();
    /**
     * Stays false unless onLoad runs, so closing with Cancel or the window control reads as not
     * loaded.
     */
    private boolean loaded = false;

    public AssemblerResultsDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        // Any exception while building the components is printed and swallowed, so the dialog can
        // still appear half-built.
        try {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            initComponents();
            setSize(400, 300);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public AssemblerResultsDialog() {
        this(new Frame(), "AssemblerResults", false);
    }

    /**
     * Chains to the main constructor first so the components exist before the text and button
     * state are set; an errorCount of zero or less leaves Load enabled.
     */
    public AssemblerResultsDialog(Frame frame, String text, int errorCount) {
        this(frame, "68HCS12 Simulator", true);
        resultArea.setText(text);
        if (errorCount > 0)
            loadButton.setEnabled(false);
    }

    private void initComponents() throws Exception {
        mainPanel.setLayout(layout);
        resultArea.setEditable(false);
        // Forces the dialog modal and resets the title, overriding whatever the constructor passed
        // to super.
        setModal(true);
        setTitle("68HCS12 Simulator");
        titleLabel.setText("Assembler Results");
        loadButton.setText("Load");
        loadButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent) {
                onLoad(actionevent);
            }

        });
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent) {
                onCancel(actionevent);
            }

        });
        getContentPane().add(mainPanel);
        mainPanel.add(scrollPane, "Center");
        mainPanel.add(buttonPanel, "South");
        buttonPanel.add(loadButton);
        buttonPanel.add(cancelButton);
        mainPanel.add(titleLabel, "North");
        // Placing the text area in the viewport lets long assembler listings scroll instead of
        // stretching the dialog.
        scrollPane.getViewport().add(resultArea);
        // Keeps the label's current point size and only switches it to bold.
        titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
    }

    private void onLoad(ActionEvent actionevent) {
        loaded = true;
        dispose();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void onCancel(ActionEvent actionevent) {
        dispose();
    }

}
