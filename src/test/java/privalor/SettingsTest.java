package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

import privalor.gui.MainWindow;
import privalor.gui.SettingsWindow;
import privalor.gui.visualizers.DrawingArea;

/**
 * Settings and languages: Settings → Change settings and the Settings menu's items.
 */
public class SettingsTest {

	private MainWindow window;

	@After
	public void close() throws Exception {
		// Settings, the locale and the font ratio are static, so they are restored for the tests
		// that follow.
		TestSupport.close(window);
		Utils.setSetting("show_developer", false);
		Utils.setSetting("big_fonts", false);
		Utils.setSetting("lang", "en");
		Locale.setDefault(Locale.ENGLISH);
		Utils.setFontRatio(0);
		Utils.resetTranslations();
	}

	/**
	 * Options without a restart take effect at once, also from the Settings menu's item; a new
	 * language and big fonts ask for a restart, and the window is rebuilt in Finnish with the
	 * code and the settings kept, then in English again; a language that the box does not offer
	 * stays when the box is left untouched.
	 */
	@Test
	public void settingsApplyAndLanguageRebuildsTheWindow() throws Exception {
		window = TestSupport.open(false);
		Settings settings = window.getDrawingArea().getController().getSettings();
		TestSupport.edt(() -> window.getDrawingArea().getCodeVisualizer().setCode("x = [1, 2]\n"));

		SettingsWindow dialog = openSettings();
		// Each click flips a check box: instances and developer on, stepping off.
		TestSupport.click(dialog, Utils.getTranslatedString("settings.show_all_as_instances"));
		TestSupport.click(dialog, Utils.getTranslatedString("settings.show_developer"));
		TestSupport.click(dialog, Utils.removeMnemonic(Utils.getTranslatedString("main.step")));
		TestSupport.click(dialog, Utils.getTranslatedString("general.OK"));
		TestSupport.waitFor(() -> !dialog.isShowing(), 10);
		assertTrue(settings.showAllAsClassInstances);
		assertFalse(settings.useStepping || window.getDrawingArea().isStepEnabled());
		// Menu 3 is shown only with the developer option.
		assertTrue(TestSupport.onEdt(() -> menuText(window.getFrame(), 3) != null));

		// The menu syncs its item when it opens, as it does for the user.
		TestSupport.edt(() -> window.getFrame().getJMenuBar().getMenu(2).setSelected(true));
		TestSupport.menu(window, "settings.show_all_as_instances");
		TestSupport.waitFor(() -> !settings.showAllAsClassInstances, 10);

		// switchLanguage also flips big fonts: on here (ratio 1.6), off again in the second switch
		// (ratio 1.0).
		window = switchLanguage("settings.fi");
		// The expected text comes from the Finnish bundle itself.
		ResourceBundle finnish = ResourceBundle.getBundle("privalor.translations.messages", new Locale("fi"));
		assertEquals(Utils.removeMnemonic(finnish.getString("main.settings")), TestSupport.onEdt(() -> menuText(window.getFrame(), 2)));
		assertEquals("x = [1, 2]\n", TestSupport.onEdt(() -> window.getDrawingArea().getCodeVisualizer().getCode()));
		Settings kept = window.getDrawingArea().getController().getSettings();
		assertTrue(kept.useBigFonts && !kept.useStepping);
		assertEquals(1.6, Utils.getFontRatio(), 0);

		window = switchLanguage("settings.en");
		assertEquals("Settings", TestSupport.onEdt(() -> menuText(window.getFrame(), 2)));
		assertEquals(1.0, Utils.getFontRatio(), 0);

		// Swedish, which the box shows as English, is kept by an OK that leaves the box as it is.
		Locale.setDefault(new Locale("sv"));
		SettingsWindow untouched = openSettings();
		TestSupport.click(untouched, Utils.getTranslatedString("general.OK"));
		TestSupport.waitFor(() -> !untouched.isShowing(), 10);
		assertEquals("sv", Locale.getDefault().getLanguage());
	}

	/** Opens Settings → Change settings. */
	private SettingsWindow openSettings() throws Exception {
		TestSupport.menu(window, "main.change_settings");
		return (SettingsWindow) TestSupport.dialog(10);
	}

	/**
	 * Chooses the language, flips big fonts, accepts the restart and returns the rebuilt window.
	 */
	private MainWindow switchLanguage(String languageKey) throws Exception {
		// Kept, to wait until a new frame replaces it.
		JFrame old = MainWindow.mainFrame;
		SettingsWindow dialog = openSettings();
		TestSupport.edt(() -> {
			for (JComboBox<?> combo : TestSupport.find(dialog, JComboBox.class)) {
				// The language box is the one combo box that is not editable.
				if (!combo.isEditable()) {
					combo.setSelectedItem(Utils.getTranslatedString(languageKey));
				}
			}
		});
		TestSupport.click(dialog, Utils.getTranslatedString("settings.use_big_fonts"));
		TestSupport.click(dialog, Utils.getTranslatedString("general.OK"));
		JOptionPane question = TestSupport.optionPane(10);
		assertEquals(Utils.getTranslatedString("info.restart_required"), question.getMessage());
		TestSupport.click(question, Utils.getTranslatedString("general.yes"));
		TestSupport.waitFor(() -> MainWindow.mainFrame != old && MainWindow.mainFrame.isShowing(), 20);
		// The old frame was disposed, not only hidden.
		assertFalse(old.isDisplayable());
		return TestSupport.onEdt(() -> TestSupport.find(MainWindow.mainFrame, DrawingArea.class).get(0).getWindow());
	}

	/** The text of a visible menu of the frame's menu bar, or null. */
	private static String menuText(JFrame frame, int index) {
		return frame.getJMenuBar().getMenu(index).isVisible() ? frame.getJMenuBar().getMenu(index).getText() : null;
	}
}
