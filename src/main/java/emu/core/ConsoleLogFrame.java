/*
 * Shows log text in a read-only, scrolling Swing window, or writes it to a file once openFile
 * succeeds. print and println choose by the logToFile flag. In file mode the text goes straight to
 * the PrintWriter. Otherwise it is parked in pendingText, and appendTask adds it on the event
 * dispatch thread while the caller waits until it appears. closeFile switches back to the window.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ConsoleLogFrame
    extends JFrame {
    /**
     * Set by openFile and closed and cleared by closeFile, so it is non-null whenever logToFile is
     * true.
     */
    private PrintWriter writer;
    private boolean logToFile = false;
    private BorderLayout frameLayout = new BorderLayout();
    private JPanel buttonPanel = new JPanel();
    private JLabel headerLabel = new JLabel();
    private JButton clearButton = new JButton();
    private JButton copyButton = new JButton();
    private JScrollPane logScroll = new JScrollPane();
    private JTextArea logArea = new JTextArea();
    /**
     * Handoff from print and println to appendTask: it is assigned just before the task runs, and
     * the caller waits for the task to finish.
     */
    private String pendingText;

  Runnable appendTask = new Runnable()
  {
    public void run()
    {
      // Append the pending text and scroll to the end of the log.
      logArea.append(pendingText);
      logArea.setCaretPosition(logArea.getDocument().getLength());
    }
  };

  /**
   * Errors while building the widgets are printed, and the frame is still constructed.
   */
  public ConsoleLogFrame()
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

  /**
   * Does nothing when no file is open, so a second call has no further effect.
   */
  public void closeFile()
  {
    if(logToFile)
    {
      logToFile=false;
      writer.close();
      writer=null;
    }
  }

  /**
   * The new file is opened before the old writer is closed, and FileOutputStream truncates an
   * existing file. If opening fails, the previous writer and logging mode stay as they were and
   * the IOException is rethrown. On success the window is also hidden.
   */
  public void openFile(File file)throws IOException
  {
    PrintWriter prevWriter;

    prevWriter=writer;
    try {
      writer=new PrintWriter(new FileOutputStream(file));
      if(logToFile)
        prevWriter.close();
      logToFile=true;
      this.hide();
    }
    catch(IOException x)
    {
      writer=prevWriter;
      throw x;
    }
  }
  
  private void buildUi()
    throws Exception
  {
    //--------------- Build UI Components ---------------
    getContentPane().setLayout(frameLayout);
    setTitle("68HCS12 Simulator");
    clearButton.setToolTipText("Clear the log");
    clearButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Erase entire log window contents.
        clearLog(e);
      }
    });
    copyButton.setToolTipText("Copy selected text to clipboard");
    copyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Copy selected text to system clipboard.
        copySelection(e);
      }
    });
    logScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.
        VERTICAL_SCROLLBAR_ALWAYS);
    logArea.setEditable(false);
    headerLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    //--------------- Build the Hierarchy ---------------
    getContentPane().add(buttonPanel, BorderLayout.NORTH);
    clearButton.setText("Clear");
    copyButton.setText("Copy to Clipboard");
    buttonPanel.add(headerLabel);
    buttonPanel.add(clearButton);
    buttonPanel.add(copyButton);
    getContentPane().add(logScroll, BorderLayout.CENTER);
    logScroll.getViewport().add(logArea);
    headerLabel.setText("Console Log");
    this.setSize(400, 400);
  }

  public void print(String s)
  {
    if(logToFile)
      writer.print(s);
    else
    {
      pendingText=s;
      // invokeAndWait cannot be called from the event dispatch thread itself, so on that thread
      // the task runs directly.
      if (EventQueue.isDispatchThread())
        appendTask.run();
      else
      {
        try
        {
          SwingUtilities.invokeAndWait(appendTask);
        }
        catch (InvocationTargetException ie)
        {
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
  }

  public void println(String s)
  {
    if(logToFile)
      writer.println(s);
    else
    {
      // The window gets a plain \n line end, while file mode uses println and so the platform line
      // separator.
      pendingText = s + "\n";

      // Update the text area in the swing thread so the log sees printed
      // text immediately.
      if (EventQueue.isDispatchThread())
        appendTask.run();
      else
      {
        try
        {
          SwingUtilities.invokeAndWait(appendTask);
        }
        catch (InvocationTargetException ie)
        {
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
  }

  public void flush()
  {
    // Window output is appended at once, so only the file writer needs flushing.
    if(logToFile)
      writer.flush();
  }
  
  /**
   * Clears only the window; text already written to a file is kept.
   */
  public void clearLog(ActionEvent e)
  {
    // Erase entire log window contents.
    logArea.setText("");
  }

  public void copySelection(ActionEvent e)
  {
    // Copy selected text to system clipboard.
    logArea.copy();
  }
}
