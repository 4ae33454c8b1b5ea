/*
 * Drives the Help menu of an open main window through TestSupport. The program help item is found
 * by its F1 accelerator, its dialog's pane is checked and then followed through one link, and the
 * About dialog is searched for the version label before it is closed. Pane texts are compared as
 * the document's trimmed text, so HTML from Help is first rendered in a pane of its own.
 */
package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Test;

import privalor.gui.AboutDialog;
import privalor.gui.MainWindow;

/**
 * Help and About.
 */
public class HelpTest {

	private MainWindow window;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
	}

	/**
	 * F1 (Help → Program help) explains the view, and its links open the texts of its parts;
	 * Help → About shows the version.
	 */
	@Test
	public void programHelpAndAboutShowTheirDialogs() throws Exception {
		window = TestSupport.open(false);
		// The menu bar's last menu is searched for the item with F1 and no modifiers as its
		// accelerator; if none matches, programHelp is null and the click below fails.
		JMenuItem programHelp = TestSupport.onEdt(() -> {
			JMenuBar bar = window.getFrame().getJMenuBar();
			for (JMenuItem item : TestSupport.find(bar.getMenu(bar.getMenuCount() - 1).getPopupMenu(), JMenuItem.class)) {
				if (KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0).equals(item.getAccelerator())) {
					return item;
				}
			}
			return null;
		});
		TestSupport.edt(() -> programHelp.doClick());
		JDialog help = TestSupport.dialog(10);
		JEditorPane pane = TestSupport.find(help, JEditorPane.class).get(0);
		assertTrue(text(pane), text(pane).contains("Heap") && text(pane).contains("Stack") && text(pane).contains("Console"));
		// An ACTIVATED event with a null URL and the description "explain.heap" acts as a click on
		// that link.
		TestSupport.edt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "explain.heap")));
		// The expected HTML goes through a fresh pane, so both sides are compared as shown text
		// rather than markup.
		assertEquals(text(Help.getHelpString("explain.heap", true)), text(pane));
		TestSupport.edt(() -> help.dispose());

		TestSupport.menu(window, "main.about");
		JDialog about = TestSupport.dialog(10);
		assertTrue(about instanceof AboutDialog);
		// The label reads about.version with Utils.version as {0} and Utils.versionString as {1}.
		String version = java.text.MessageFormat.format(Utils.getTranslatedString("about.version"), Utils.version, Utils.versionString);
		assertTrue(TestSupport.onEdt(() -> TestSupport.find(about, JLabel.class).stream().anyMatch(l -> version.equals(l.getText()))));
		TestSupport.click(about, Utils.getTranslatedString("general.close"));
		TestSupport.waitFor(() -> !about.isShowing(), 10);
	}

	/** The text that the pane shows. */
	private static String text(JEditorPane pane) throws Exception {
		return TestSupport.onEdt(() -> {
			Document document = pane.getDocument();
			return document.getText(0, document.getLength()).trim();
		});
	}

	/** The text that an HTML document shows. */
	private static String text(String html) throws Exception {
		JEditorPane pane = TestSupport.onEdt(() -> new JEditorPane("text/html", html));
		return text(pane);
	}
}
