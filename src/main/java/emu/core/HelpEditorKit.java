package emu.core;

import javax.swing.text.html.HTMLEditorKit;

/**
 * Editor kit of the help window. The help pages are plain HTML 3.2 read from
 * the classpath with no base URL, so their relative links reach HelpFrame with
 * a null URL and their href as description; the standard kit does all of that.
 */
public class HelpEditorKit extends HTMLEditorKit {
}
