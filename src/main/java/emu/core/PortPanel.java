/*
 * Swing panel that shows a simulated device's elapsed time, its TCNT count and the eight bits of
 * Port T, and lets the user set input bits. The owner calls setDevice, then calls updateDisplay or
 * refreshDisplayForced to pull the time, TCNT and three port bytes from the Cartridge.
 * updateDisplay caches the last bytes it saw, so it only touches controls whose source byte
 * changed. Checkbox clicks flow the other way: applyCheckboxes packs all eight boxes into one
 * byte, writes it to the device with setOutput, then notifies the registered PortListeners. The
 * buttons open a crystal-period dialog and reset the elapsed time, and the Log Output box is
 * passed to the device's setEnabled.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PortPanel extends JPanel
{
	private BorderLayout borderLayout = new BorderLayout();
	private JPanel northPanel = new JPanel();
	private GridBagLayout northPanelLayout = new GridBagLayout();
	private JLabel titleLabel = new JLabel();
	private JButton setCrystalButton = new JButton();
	private JLabel timeLabel = new JLabel();
	private JTextField executionTimeField = new JTextField();
	private JButton resetTimeButton = new JButton();
	private JLabel tcntLabel = new JLabel();
	private JTextField tcntField = new JTextField();
	private JPanel timePanel = new JPanel();
	private FlowLayout timeFlowLayout = new FlowLayout();
	private JPanel portPanel = new JPanel();
	private GridBagLayout portLayout = new GridBagLayout();
	private JLabel portTLabel = new JLabel();
	private JCheckBox logOutputBox = new JCheckBox();
	/**
	 * One checkbox per Port T bit; a selected box sets its bit in the byte applyCheckboxes writes,
	 * and a box is disabled while the matching bit of readCombinedBits() is 1.
	 */
	private JCheckBox pt7Box = new JCheckBox();
	private JCheckBox pt6Box = new JCheckBox();
	private JCheckBox pt5Box = new JCheckBox();
	private JCheckBox pt4Box = new JCheckBox();
	/**
	 * Read-only cells, two columns wide, each showing 1 or 0 for a driven bit and Z otherwise.
	 */
	private JTextField drive7Field = new JTextField();
	private JTextField drive6Field = new JTextField();
	private JTextField drive5Field = new JTextField();
	private JTextField drive4Field = new JTextField();
	private JCheckBox pt3Box = new JCheckBox();
	private JCheckBox pt2Box = new JCheckBox();
	private JCheckBox pt1Box = new JCheckBox();
	private JCheckBox pt0Box = new JCheckBox();
	private JTextField drive3Field = new JTextField();
	private JTextField drive2Field = new JTextField();
	private JTextField drive1Field = new JTextField();
	private JTextField drive0Field = new JTextField();
	/**
	 * Bytes seen on the previous refresh. They start at 0, so a first updateDisplay with all-zero
	 * readings changes no control and relies on the initial Z texts and on unselected, enabled
	 * boxes already matching that state.
	 */
	private int lastDdr;
	private int lastPin;
	private int lastPort;
	private Cartridge	device;

	/**
	 * Created on the first addPortListener call. Because it is transient, a deserialized panel has
	 * null here until a listener is added again, and firePortChanged returns early while it is
	 * null.
	 */
	protected transient Vector	listeners = null;

	/**
	 * Duplicates are not checked, so a listener added twice is notified twice per event.
	 */
	public void addPortListener( PortListener listener )
	{
		if( listeners == null )
		{
			listeners = new Vector();
		}
		listeners.addElement( listener );
	}

	/**
	 * Calls each listener synchronously in registration order on the caller's thread and skips
	 * null entries.
	 */
	protected void firePortChanged( PortEvent2 e )
	{
		if( listeners == null )
			return;
		int n = listeners.size();
		PortListener target = null;

		for( int i = 0; i < n; i++ )
		{
			target = (PortListener)listeners.elementAt( i);
			if( target != null )
			{
				target.onChanged(e);
			}
		}
	}
	/**
	 * Removes only the first matching entry, so a listener registered twice stays registered once.
	 */
	public void removePortListener( PortListener listener )
	{
		if( listeners != null )
		{
			listeners.removeElement(listener);
		}
	}  
	/**
	 * Redraws at once from the new device, so the device must be non-null: updateDisplay calls its
	 * getters without a null check.
	 */
	public void setDevice(Cartridge device)
	{
		this.device = device;
		updateDisplay();
	}
	public Cartridge getDevice()
	{
		return device;
	}

	/**
	 * An exception while building the controls is printed and swallowed, leaving the panel with
	 * whatever was built up to that point.
	 */
	public PortPanel()
	{
		try
		{
			initComponents();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Configures every control, then lays them out. The title and Set Crystal button sit on row 0
	 * of the north grid, with the time row below. In the port grid, PT7 to PT4 sit on row 1 at
	 * columns 0, 2, 4 and 6, their drive cells on row 5, PT3 to PT0 on row 6 and their drive cells
	 * on row 7, so bits read from high to low, left to right.
	 */
	void initComponents() throws Exception
	{
		setLayout(borderLayout);
		northPanel.setLayout(northPanelLayout);
		titleLabel.setFont(new java.awt.Font("Dialog", 1, titleLabel.getFont().getSize()));
		titleLabel.setText("Clock and Timer");
		setCrystalButton.setToolTipText("Set the crystal frequency");
		setCrystalButton.setText("Set Crystal...");
		setCrystalButton.addActionListener(this::onSetCrystalClicked);
		timeLabel.setText("Time");
		executionTimeField.setDebugGraphicsOptions(0);
		executionTimeField.setRequestFocusEnabled(false);
		executionTimeField.setToolTipText("Execution time");
		executionTimeField.setEditable(false);
		executionTimeField.setText("0");
		executionTimeField.setColumns(11);
		resetTimeButton.setToolTipText("Reset time to zero");
		resetTimeButton.setMargin(new Insets(2, 4, 2, 4));
		resetTimeButton.setText("0");
		resetTimeButton.addActionListener(this::onResetTimeClicked);
		tcntLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		tcntLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		tcntLabel.setText("   TCNT");
		tcntField.setRequestFocusEnabled(false);
		tcntField.setToolTipText("TCNT register value");
		tcntField.setEditable(false);
		tcntField.setText("0");
		tcntField.setColumns(4);
		timePanel.setLayout(timeFlowLayout);
		portPanel.setLayout(portLayout);
		portTLabel.setText("Port T");
		logOutputBox.setToolTipText("Log Port T changes");
		logOutputBox.setText("Log Output");
		logOutputBox.addActionListener(this::onLogOutputChanged);
		pt7Box.setText("PT7");
		pt7Box.addActionListener(this::onPT7Toggled);
		pt6Box.setToolTipText("");
		pt6Box.setText("PT6");
		pt6Box.addActionListener(this::onPT6Toggled);
		pt5Box.setText("PT5");
		pt5Box.addActionListener(this::onPT5Toggled);
		pt4Box.setText("PT4");
		pt4Box.addActionListener(this::onPT4Toggled);
		drive7Field.setRequestFocusEnabled(false);
		drive7Field.setEditable(false);
		drive7Field.setText("Z");
		drive7Field.setColumns(2);
		drive7Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive6Field.setColumns(2);
		drive6Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive6Field.setRequestFocusEnabled(false);
		drive6Field.setEditable(false);
		drive6Field.setText("Z");
		drive5Field.setColumns(2);
		drive5Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive5Field.setRequestFocusEnabled(false);
		drive5Field.setEditable(false);
		drive5Field.setText("Z");
		drive4Field.setColumns(2);
		drive4Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive4Field.setRequestFocusEnabled(false);
		drive4Field.setEditable(false);
		drive4Field.setText("Z");
		pt3Box.setText("PT3");
		pt3Box.addActionListener(this::onPT3Toggled);
		pt2Box.setText("PT2");
		pt2Box.addActionListener(this::onPT2Toggled);
		pt1Box.setText("PT1");
		pt1Box.addActionListener(this::onPT1Toggled);
		pt0Box.setText("PT0");
		pt0Box.addActionListener(this::onPT0Toggled);
		drive3Field.setColumns(2);
		drive3Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive3Field.setRequestFocusEnabled(false);
		drive3Field.setEditable(false);
		drive3Field.setText("Z");
		drive2Field.setColumns(2);
		drive2Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive2Field.setRequestFocusEnabled(false);
		drive2Field.setEditable(false);
		drive2Field.setText("Z");
		drive1Field.setRequestFocusEnabled(false);
		drive1Field.setEditable(false);
		drive1Field.setText("Z");
		drive1Field.setColumns(2);
		drive1Field.setHorizontalAlignment(SwingConstants.CENTER);
		drive0Field.setRequestFocusEnabled(false);
		drive0Field.setEditable(false);
		drive0Field.setText("Z");
		drive0Field.setColumns(2);
		drive0Field.setHorizontalAlignment(SwingConstants.CENTER);
		this.setBorder(BorderFactory.createEtchedBorder());
		portPanel.setToolTipText("Set Port T input values and view drive values");
		add(northPanel, BorderLayout.NORTH);
		northPanel.add(setCrystalButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		// Weight 1.0 lets the title's column take the spare width, which keeps the button at the
		// right.
		northPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		northPanel.add(timePanel, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		timePanel.add(timeLabel, null);
		timePanel.add(executionTimeField, null);
		timePanel.add(resetTimeButton, null);
		timePanel.add(tcntLabel, null);
		timePanel.add(tcntField, null);
		add(portPanel, BorderLayout.CENTER);
		portPanel.add(portTLabel, new GridBagConstraints(0, 0, 4, 1, 0.0D, 1.0D, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(logOutputBox, new GridBagConstraints(4, 0, 3, 1, 0.0D, 0.0D, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt7Box, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt6Box, new GridBagConstraints(2, 1, 1, 2, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt5Box, new GridBagConstraints(4, 1, 1, 3, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt4Box, new GridBagConstraints(6, 1, 1, 4, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive7Field, new GridBagConstraints(0, 5, 2, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive6Field, new GridBagConstraints(2, 5, 2, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive5Field, new GridBagConstraints(4, 5, 2, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive4Field, new GridBagConstraints(6, 5, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt3Box, new GridBagConstraints(0, 6, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt2Box, new GridBagConstraints(2, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt1Box, new GridBagConstraints(4, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(pt0Box, new GridBagConstraints(6, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive3Field, new GridBagConstraints(0, 7, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive2Field, new GridBagConstraints(2, 7, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive1Field, new GridBagConstraints(4, 7, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		portPanel.add(drive0Field, new GridBagConstraints(6, 7, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
	/**
	 * Seeds the dialog with the device's current clock and cycle periods. Once show() returns, it
	 * writes back whatever crystal period the dialog reports; no cancel result is checked here.
	 */
	void onSetCrystalClicked(ActionEvent e)
	{
		FrequencyDialog dlg = new FrequencyDialog();
		dlg.setPeriods(getDevice().getClockPeriod(), getDevice().getCyclePeriod());
		dlg.pack();
		dlg.show();
		getDevice().setClockPeriod(dlg.getCrystalPeriod());
	}
	/**
	 * Redraws right away so the time field shows zero without waiting for the next refresh.
	 */
	void onResetTimeClicked(ActionEvent e)
	{
		getDevice().setElapsed(0.0D);
		updateDisplay();
	}
	/**
	 * Forwards the Log Output state to the device's setEnabled each time the box is clicked.
	 */
	void onLogOutputChanged(ActionEvent e)
	{
		getDevice().setEnabled(logOutputBox.isSelected());
	}
	/**
	 * Each bit handler rebuilds the whole byte instead of flipping one bit, so the written value
	 * always matches all eight boxes.
	 */
	void onPT7Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT6Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT5Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT4Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT3Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT2Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT1Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	void onPT0Toggled(ActionEvent e)
	{
		applyCheckboxes();
	}
	/**
	 * Sums one weight per selected box, giving 0 to 255; for example, PT7 and PT0 selected give
	 * 0x80 + 0x01 = 0x81 (129). The device is written before the event fires, so listeners that
	 * read the device see the new byte. The event itself carries flags 1 and value 0, not the
	 * byte.
	 */
	public void applyCheckboxes()
	{
		int data = 	(pt7Box.isSelected() ? 0x80 : 0) + 
					(pt6Box.isSelected() ? 0x40 : 0) + 
					(pt5Box.isSelected() ? 0x20 : 0) + 
					(pt4Box.isSelected() ? 0x10 : 0) + 
					(pt3Box.isSelected() ? 0x08 : 0) + 
					(pt2Box.isSelected() ? 0x04 : 0) + 
					(pt1Box.isSelected() ? 0x02 : 0) + 
					(pt0Box.isSelected() ? 0x01 : 0);
		this.getDevice().setOutput(data);
		this.firePortChanged(new PortEvent2(this, 1, 0));
	}
	// TCNT as the memory window reads it, without the side effects of a program's read
	private void showTcnt()
	{
		try
		{
			// Joins register 0x44 as the high byte and 0x45 as the low byte, so 0x12 and 0x34 give
			// 0x1234. If either peek throws SimulatorException, the field keeps its previous text.
			tcntField.setText(TextFormat.formatHexWord((getDevice().peekRegister(0x44) << 8) + getDevice().peekRegister(0x45)));
		}
		catch(SimulatorException ex)
		{
		}
	}
	/**
	 * Lighter refresh meant for repeated calls. Time and TCNT are always rewritten, but each group
	 * of port controls is touched only when the byte it depends on differs from the cached one.
	 */
	public void updateDisplay()
	{
		executionTimeField.setText(TextFormat.formatWithSiPrefix(getDevice().getTime(), 6, false) + "s");
		// TCNT high and low bytes
		showTcnt();

		// ddr decides which bits count as driven, pin gives the level shown for driven bits, and
		// port decides which boxes are selected.
		int ddr = 	getDevice().readCombinedBits();
		int pin = 	getDevice().computeOutput();
		int port = 	getDevice().getOutput();

		// only refresh the controls whose source values changed
		if(ddr != lastDdr)
		{
			// A set bit disables its box, so the user can only change bits that are not driven;
			// ddr 0x0F, for example, leaves only PT7 to PT4 enabled.
			pt7Box.setEnabled((ddr & 0x80) == 0x00);
			pt6Box.setEnabled((ddr & 0x40) == 0x00);
			pt5Box.setEnabled((ddr & 0x20) == 0x00);
			pt4Box.setEnabled((ddr & 0x10) == 0x00);
			pt3Box.setEnabled((ddr & 0x08) == 0x00);
			pt2Box.setEnabled((ddr & 0x04) == 0x00);
			pt1Box.setEnabled((ddr & 0x02) == 0x00);
			pt0Box.setEnabled((ddr & 0x01) == 0x00);
		}
		if(port != lastPort)
		{
			// setSelected does not fire ActionListeners, so syncing the boxes here does not loop
			// back into applyCheckboxes or write to the device.
			lastPort = port;
			pt7Box.setSelected((port & 0x80) != 0);
			pt6Box.setSelected((port & 0x40) != 0);
			pt5Box.setSelected((port & 0x20) != 0);
			pt4Box.setSelected((port & 0x10) != 0);
			pt3Box.setSelected((port & 0x08) != 0);
			pt2Box.setSelected((port & 0x04) != 0);
			pt1Box.setSelected((port & 0x02) != 0);
			pt0Box.setSelected((port & 0x01) != 0);
		}
		// Drive cells depend on both bytes, so a change in either redraws them. With ddr 0x0F and
		// pin 0x05, PT7 to PT4 show Z and PT3 to PT0 show 0, 1, 0, 1.
		if(pin != lastPin || ddr != lastDdr)
		{
			lastPin = pin;
			drive7Field.setText((ddr & 0x80) != 0 ? ((pin & 0x80) != 0 ? "1" : "0") : "Z");
			drive6Field.setText((ddr & 0x40) != 0 ? ((pin & 0x40) != 0 ? "1" : "0") : "Z");
			drive5Field.setText((ddr & 0x20) != 0 ? ((pin & 0x20) != 0 ? "1" : "0") : "Z");
			drive4Field.setText((ddr & 0x10) != 0 ? ((pin & 0x10) != 0 ? "1" : "0") : "Z");
			drive3Field.setText((ddr & 0x08) != 0 ? ((pin & 0x08) != 0 ? "1" : "0") : "Z");
			drive2Field.setText((ddr & 0x04) != 0 ? ((pin & 0x04) != 0 ? "1" : "0") : "Z");
			drive1Field.setText((ddr & 0x02) != 0 ? ((pin & 0x02) != 0 ? "1" : "0") : "Z");
			drive0Field.setText((ddr & 0x01) != 0 ? ((pin & 0x01) != 0 ? "1" : "0") : "Z");
		}
		// Updated only after the drive check, because that check also compares against the old
		// ddr; updating it earlier would skip redrawing the drive cells when only ddr changed.
		lastDdr = ddr;
	}
	/**
	 * Takes the same readings as updateDisplay but rewrites every control regardless of the cache.
	 * It also resets lastPort, lastPin and lastDdr to the shown values, so later updateDisplay
	 * calls compare against what is on screen.
	 */
	public void refreshDisplayForced()
	{
		executionTimeField.setText(TextFormat.formatWithSiPrefix(getDevice().getTime(), 6, false) + "s");
		showTcnt();

		int ddr = 	getDevice().readCombinedBits();
		int pin = 	getDevice().computeOutput();
		int port = 	getDevice().getOutput();

		pt7Box.setEnabled((ddr & 0x80) == 0x00);
		pt6Box.setEnabled((ddr & 0x40) == 0x00);
		pt5Box.setEnabled((ddr & 0x20) == 0x00);
		pt4Box.setEnabled((ddr & 0x10) == 0x00);
		pt3Box.setEnabled((ddr & 0x08) == 0x00);
		pt2Box.setEnabled((ddr & 0x04) == 0x00);
		pt1Box.setEnabled((ddr & 0x02) == 0x00);
		pt0Box.setEnabled((ddr & 0x01) == 0x00);

		lastPort = port;
		pt7Box.setSelected((port & 0x80) != 0);
		pt6Box.setSelected((port & 0x40) != 0);
		pt5Box.setSelected((port & 0x20) != 0);
		pt4Box.setSelected((port & 0x10) != 0);
		pt3Box.setSelected((port & 0x08) != 0);
		pt2Box.setSelected((port & 0x04) != 0);
		pt1Box.setSelected((port & 0x02) != 0);
		pt0Box.setSelected((port & 0x01) != 0);

		lastPin = pin;
		// Same rule as in updateDisplay: driven bits show their pin level, and undriven bits show
		// Z.
		drive7Field.setText((ddr & 0x80) != 0 ? ((pin & 0x80) != 0 ? "1" : "0") : "Z");
		drive6Field.setText((ddr & 0x40) != 0 ? ((pin & 0x40) != 0 ? "1" : "0") : "Z");
		drive5Field.setText((ddr & 0x20) != 0 ? ((pin & 0x20) != 0 ? "1" : "0") : "Z");
		drive4Field.setText((ddr & 0x10) != 0 ? ((pin & 0x10) != 0 ? "1" : "0") : "Z");
		drive3Field.setText((ddr & 0x08) != 0 ? ((pin & 0x08) != 0 ? "1" : "0") : "Z");
		drive2Field.setText((ddr & 0x04) != 0 ? ((pin & 0x04) != 0 ? "1" : "0") : "Z");
		drive1Field.setText((ddr & 0x02) != 0 ? ((pin & 0x02) != 0 ? "1" : "0") : "Z");
		drive0Field.setText((ddr & 0x01) != 0 ? ((pin & 0x01) != 0 ? "1" : "0") : "Z");
		
		lastDdr = ddr;
	}
}
