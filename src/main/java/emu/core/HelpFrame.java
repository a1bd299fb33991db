/*
 * Shows HTML help text in a scrollable, read-only editor pane with Home and Back buttons and a
 * history of visited pages. Activating a link first pushes the current text, scroll position and
 * caret position onto the front of three parallel lists, then loads the linked classpath resource.
 * Back pops those three lists together, and Home jumps to the oldest saved page and empties the
 * history. Both buttons are enabled only while the history holds at least one page, so the pops
 * never run on empty lists.
 */
package emu.core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpFrame extends JFrame {
    private BorderLayout layout = new BorderLayout();
    private JPanel navPanel = new JPanel();
    private JButton homeButton = new JButton();
    private JButton backButton = new JButton();
    private JScrollPane scrollPane = new JScrollPane();
    private JEditorPane editor = new JEditorPane();
    /**
     * Newest entry first; the three history lists grow and shrink together, so equal positions
     * describe one saved page.
     */
    private LinkedList pageHistory = new LinkedList();
    private LinkedList viewPositions = new LinkedList();
    private LinkedList caretPositions = new LinkedList();

    //Construct the frame
    public HelpFrame() {
        try {
            buildUi();
        } catch(Exception e) {
            e.printStackTrace();
        }
        setSize(new Dimension(600, 500));
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();

        // Centers the frame: on a 1920x1080 screen the 600x500 frame lands at (660, 290).
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    void buildUi() throws Exception {
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setResizable(true);
        this.setState(Frame.NORMAL);
        this.setTitle("68HCS12 Simulator Help");
        getContentPane().setLayout(layout);
        homeButton.setEnabled(false);
        homeButton.setText("Home");
        homeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goHome(e);
            }
        });
        backButton.setEnabled(false);
        backButton.setText("<<Back");
        backButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goBack(e);
            }
        });
        editor.setEditable(false);
        editor.setText("jEditorPane1");
        editor.setContentType("text/html");
        editor.setEditorKit(new HelpEditorKit());
        editor.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                onHyperlink(e);
            }
        });
        getContentPane().add(navPanel, BorderLayout.NORTH);
        navPanel.add(homeButton, null);
        navPanel.add(backButton, null);
        getContentPane().add(scrollPane,  BorderLayout.CENTER);
        scrollPane.getViewport().add(editor, null);
    }

    void goHome(ActionEvent e) {
        // Because onHyperlink adds to the front, the last element is the page shown before any
        // link was followed.
        editor.setText((String)pageHistory.removeLast());
        editor.setCaretPosition(0);
        scrollPane.getViewport().setViewPosition(new Point(0,0));
        // Fresh lists drop every saved page, so Back has nothing to return to after Home.
        pageHistory = new LinkedList();
        viewPositions = new LinkedList();
        caretPositions = new LinkedList();
        homeButton.setEnabled(false);
        backButton.setEnabled(false);
    }

    void goBack(ActionEvent e) {
        // Removing from the front undoes the most recent link; the caret is restored before the
        // scroll position because moving the caret can scroll the view.
        editor.setText((String)pageHistory.removeFirst());
        editor.setCaretPosition(((Integer)caretPositions.removeFirst()).intValue());
        scrollPane.getViewport().setViewPosition((Point)viewPositions.removeFirst());
        if (pageHistory.isEmpty()) {
            homeButton.setEnabled(false);
            backButton.setEnabled(false);
        }
    }

    void onHyperlink(HyperlinkEvent e) {
        // Only clicks are handled; hover enter and exit events are ignored.
        if (!e.getEventType().toString().equals("ACTIVATED"))
            return;
        URL url = e.getURL();
        String resourceName;
        if (url == null) {
            // A link with no resolvable URL that starts with '#' is an anchor inside the current
            // page, so it only scrolls and leaves the history untouched.
            if (e.getDescription().startsWith("#")) {
                editor.scrollToReference(e.getDescription().substring(1));
                return;
            }
            // Other relative links are looked up from the classpath root, e.g. 'intro.html'
            // becomes '/intro.html'.
            resourceName = "/" + e.getDescription();
        } else
            resourceName = url.getFile();
        InputStream in = getClass().getResourceAsStream(resourceName);
        // The current page is saved before the new text replaces it, so Back can return here.
        pageHistory.addFirst(editor.getText());
        viewPositions.addFirst(scrollPane.getViewport().getViewPosition());
        caretPositions.addFirst(new Integer(editor.getCaretPosition()));
        homeButton.setEnabled(true);
        backButton.setEnabled(true);
        editor.setText(TextFormat.readHelpText(in));
        editor.setCaretPosition(0);
        scrollPane.getViewport().setViewPosition(new Point(0,0));
    }

    /**
     * Replaces the displayed text and scrolls to the top without recording history or changing the
     * buttons.
     */
    public void showText(String text) {
        editor.setText(text);
        editor.setCaretPosition(0);
        scrollPane.getViewport().setViewPosition(new Point(0,0));
    }
}
