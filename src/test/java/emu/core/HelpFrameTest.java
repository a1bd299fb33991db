/*
 * Drives the help window on the Swing event thread the way a user would. The test builds the frame
 * with the contents page, takes the home and back buttons and the editor from the content pane by
 * position, then follows links and presses buttons, checking the page title and button states
 * after each. click finds a link by its href and sends a synthetic mouse click to its middle, and
 * press calls doClick. The fields are set inside the test's first invokeAndWait block, so that
 * block must run before any helper.
 */
package emu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

public class HelpFrameTest {
    /**
     * Set on the event thread by the test's first block; until then every helper below would fail
     * on null.
     */
    private HelpFrame frame;
    private JEditorPane editor;
    private JButton home;
    private JButton back;

    // Left click in the middle of the link with this href, as a user would
    private void click(final String href) throws Exception {
        // invokeAndWait returns only after the click has been dispatched on the event thread, so
        // the caller's next check sees its effect.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Walks the document's A elements in order and clicks only the first whose href
                // matches, so a repeated href reaches just its first occurrence.
                HTMLDocument.Iterator it = ((HTMLDocument)editor.getDocument()).getIterator(HTML.Tag.A);
                for (; it.isValid(); it.next()) {
                    if (href.equals(it.getAttributes().getAttribute(HTML.Attribute.HREF))) {
                        try {
                            // The offset halfway between the link's start and end is mapped to a
                            // view rectangle. A link over offsets 100 to 120 is clicked at offset
                            // 110, at mid-height of its line.
                            Rectangle r = editor.modelToView((it.getStartOffset() + it.getEndOffset()) / 2);
                            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0,
                                InputEvent.BUTTON1_DOWN_MASK, r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                        } catch (Exception e) {
                            // modelToView throws a checked exception that run cannot pass on, so
                            // it becomes a test failure here.
                            fail(e.toString());
                        }
                        return;
                    }
                }
                // Reached only when no link's href matched.
                fail("no link " + href);
            }
        });
    }

    private void press(final JButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    private String title() {
        // The HTML kit fills this property from the page's title element.
        return (String)editor.getDocument().getProperty(Document.TitleProperty);
    }

    @Test
    public void contentsLinkAnchorBackAndHome() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame = new HelpFrame();
                frame.showText(TextFormat.readHelpText(HelpFrame.class.getResourceAsStream("/help/index.html")));
                frame.setVisible(true);
                // Depends on the layout: content pane component 0 is the navigation panel with
                // home then back, and component 1 is the scroll pane around the editor.
                JPanel nav = (JPanel)frame.getContentPane().getComponent(0);
                home = (JButton)nav.getComponent(0);
                back = (JButton)nav.getComponent(1);
                editor = (JEditorPane)((JScrollPane)frame.getContentPane().getComponent(1)).getViewport().getView();
            }
        });
        try {
            assertEquals("68HCS12 Simulator Help", title());
            assertFalse(home.isEnabled());
            assertFalse(back.isEnabled());
            // every page named on the contents page ships
            HTMLDocument.Iterator it = ((HTMLDocument)editor.getDocument()).getIterator(HTML.Tag.A);
            for (; it.isValid(); it.next()) {
                String href = (String)it.getAttributes().getAttribute(HTML.Attribute.HREF);
                assertNotNull(href, HelpFrame.class.getResource("/" + href));
            }

            click("help/simulator.html");
            assertEquals("Simulator", title());
            assertTrue(home.isEnabled() && back.isEnabled());
            // Following an anchor keeps the page and its title but scrolls the view, so the
            // visible top must move down from this value.
            int y = editor.getVisibleRect().y;
            click("#breakpoints");
            assertEquals("Simulator", title());
            assertTrue(editor.getVisibleRect().y > y);
            click("help/code.html");
            assertEquals("Code Viewer", title());

            // Back returns to the page before Code Viewer, which is Simulator. Both buttons stay
            // enabled because the contents page is still behind it.
            press(back);
            assertEquals("Simulator", title());
            assertTrue(home.isEnabled() && back.isEnabled());
            press(home);
            assertEquals("68HCS12 Simulator Help", title());
            assertFalse(home.isEnabled());
            assertFalse(back.isEnabled());
        } finally {
            // Disposed in finally so a failed assertion does not leave the window open for later
            // tests.
            frame.dispose();
        }
    }
}
