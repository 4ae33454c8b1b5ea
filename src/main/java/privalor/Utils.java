package privalor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

import privalor.exercises.SubmittableExercise;
import privalor.exercises.TraklaExercise;
import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;
import privalor.languages.ProgrammingLanguage;

/**
 * Class for different static utils. Manages the translation and user
 * interface settings.
 */
public class Utils {

	/**
	 * Defines whether the student mode is used.
	 */
	public static final boolean studentMode = false;

	/**
	 * Version string of the program.
	 */
	public static final String version = "9.1.2014 (Python, full version)";

	/**
	 * Version number string of the program.
	 */
	public static final String versionString = "0.6.1d";

	/**
	 * Determines if this version is public release or not.
	 */
	public static final boolean publicRelease = true;

	/**
	 * The xml compatible versions list.
	 */
	public static final String[] compatibleXMLVersions = {"0.4","0.4.1","0.4.2","0.4.3","0.4.4", "0.5", "0.5.1", "0.5.2", "0.5.3", "0.6", "0.6.1"};

	/**
	 * Default resource bundle for the translated strings, used as a fallback.
	 */
	private static ResourceBundle resourceBundle = null;

	/**
	 * Resource bundle for the translations of the current programming language.
	 */
	private static ResourceBundle languageResourceBundle = null;

	/**
	 * Store for the current user settings and preferences.
	 */
	private static Properties userSettings = null;

	/**
	 * File to store the user settings.
	 */
	private static File settingsFile = null;

	/**
	 * If this boolean is true, the ui needs to be restarted.
	 */
	public static boolean restartRequired = false;

	/**
	 * The current ratio of the font size, compared with default size.
	 */
	private static double fontRatio = 0.0;

	/**
	 * Allows antialias. This is disabled if OpenJDK is used.
	 */
	private static boolean allowAntialias = true;

	static {
		// Runs once when the class is loaded. userSettings is created before anything that can
		// throw, so the settings methods always have an object to use; any exception is printed
		// and leaves antialiasing allowed. A settings file that exists but could not be read is
		// dropped (settingsFile null), so a save does not overwrite it with defaults.
		try {
			// Tries to read user settings from properties file. If file doesn't exists,
			// it will be created.
			userSettings = new Properties();
			String directory = ".privalor";
			String userHome = System.getProperty("user.home");
			String separator = System.getProperty("file.separator");
			// Drops a trailing separator so the path below has no doubled separator, for example
			// "/home/x/" becomes "/home/x".
			if (userHome.endsWith(separator)) {
				userHome = userHome.substring(0, userHome.length() - 1);
			}
			File dir = new File(userHome + separator + directory);
			// mkdir creates only the last directory level, under the user's home.
			if (! dir.exists() || ! dir.isDirectory()) {
				dir.mkdir();
			}
			settingsFile = new File(userHome + separator + directory + separator + "settings.properties");
			// An empty file is created on first run so load below finds a file; an empty file
			// yields no settings.
			if (! settingsFile.exists()) {
				settingsFile.createNewFile();
			}
			FileInputStream in = new FileInputStream(settingsFile);
			userSettings.load(in);
			in.close();

			// The runtime name is compared ignoring case; any runtime whose name contains openjdk
			// disables antialiasing.
			if (System.getProperty("java.runtime.name").toLowerCase().contains("openjdk")) {
				allowAntialias = false;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			if (settingsFile != null && settingsFile.exists()) {
				settingsFile = null;
			}
		}
	}

	/**
	 * Converts date string e.g. "2010-01-01 12:00" to
	 * calendar.
	 * @param date Date as string.
	 * @return Date as Calendar.
	 */
	public static Calendar convertDate(String date) {
		// Expects the form "yyyy-mm-dd hh:mm" with whitespace between date and time; the date part
		// is split on '-' and the time part on ':'.
		String[] dateParts = date.split("\\s")[0].split("-");
		String[] timeParts = date.split("\\s")[1].split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months are zero-based, so one is subtracted from the month field.
		calendar.set(Integer.valueOf(dateParts[0]), Integer.valueOf(dateParts[1])-1, Integer.valueOf(dateParts[2]), Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]));
		// Fields set through Calendar.set are only recomputed lazily; calling getTime forces that
		// now, so the returned calendar is already normalized. For example "2010-01-01 12:00"
		// gives year 2010, month index 0, day 1, 12:00, with seconds and milliseconds zero because
		// of clear().
		calendar.getTime();
		return calendar;
	}

	/**
	 * Returns Date object as string.
	 * @param date Date to be converted.
	 * @return Date as string.
	 */
	public static String convertDateToString(Calendar date) {
		SimpleDateFormat sdf = new SimpleDateFormat(getTranslatedString("trakla.date_format"));
		return sdf.format(date.getTime());
	}

	/**
	 * Converts the new line separated string to array of lables.
	 * @param string String to be converted.
	 * @param extra Extra spaces for labels in array returned.
	 * @return Array of labels.
	 */
	public static Object[] convertStringToLabels(String string, int extra) {
		String[] parts = string.split("\\n");
		// The trailing extra slots are left null for the caller to fill, for example "a\nb" with
		// extra 1 gives two labels followed by one null.
		Object[] labels = new Object[parts.length + extra];
		int i = 0;
		for (String part : parts) {
			labels[i] = new JLabel(part);
			i++;
		}
		return labels;
	}

	/**
	 * Returns true, if the string key has a translation.
	 * @param key Key for the translation.
	 * @return True, if translation exists. False otherwise.
	 */
	public static boolean existsTranslation(String key) {
		if (getTranslatedString(key, null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns round etched border.
	 * @param text Text in the border.
	 * @return Round etched border.
	 */
	public static Border getBorder(String text) {
		return getBorder(text, null);
	}

	/**
	 * Returns round etched border.
	 * @param text Text in the border.
	 * @param area Drawing area.
	 * @return Round etched border.
	 */
	public static Border getBorder(String text, DrawingArea area) {
		// Below 1.05 the look and feel's default title font is used; otherwise a Sans font scaled
		// from 11 points, so a ratio of 1.6 gives (int) 17.6 = 17.
		if (Utils.getFontRatio() < 1.05) {
			return BorderFactory.createTitledBorder(new RoundedEtchedBorder(area), Utils.getTranslatedString(text));
		}
		else {
			return BorderFactory.createTitledBorder(new RoundedEtchedBorder(area), Utils.getTranslatedString(text), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Sans", Font.PLAIN, (int) (11 * Utils.getFontRatio())));
		}
	}

	/**
	 * Returns the ratio of the font size, compared with default size.
	 * @return Font ratio.
	 */
	public static double getFontRatio() {
		// Zero means "not yet computed"; the ratio is then cached until setFontRatio changes it,
		// and reading big_fonts stores false if the key is absent.
		if (fontRatio == 0) {
			if (Utils.getSettingBoolean("big_fonts", false)) {
				fontRatio = 1.6;
			}
			else {
				fontRatio = 1;
			}
		}
		return fontRatio;
	}

	/**
	 * Returns the mnemonic shortcut character from the mnemonic string.
	 * @param string Mnemonic.
	 * @return Mnemonic char.
	 */
	public static char getMnemonic(String string) {
		// Returns char 0 when there is no '&'; otherwise the character right after the first '&',
		// so "&File" gives 'F'.
		if (string.indexOf("&") < 0) {
			return 0;
		}
		return string.charAt(string.indexOf("&") + 1);
	}

	/**
	 * Gets the program setting as a boolean value.
	 * @param key Key associated with the wanted setting.
	 * @param defaultValue Default value of the setting.
	 * @return Value of the setting.
	 */
	public static boolean getSettingBoolean(String key, Boolean defaultValue) {
		if (userSettings.containsKey(key)) {
			return Boolean.parseBoolean(userSettings.getProperty(key));
		}
		// A missing key stores the default in the in-memory settings, so the next saveSettings
		// writes it to the file. Any stored value other than "true", ignoring case, reads as
		// false.
		setSetting(key, defaultValue);
		return defaultValue;
	}

	/**
	 * Gets the program setting as an integer value.
	 * @param key Key associated with the wanted setting.
	 * @param defaultValue Default value of the setting.
	 * @return Value of the setting.
	 */
	public static int getSettingInt(String key, int defaultValue) {
		if (userSettings.containsKey(key)) {
			try {
				return Integer.parseInt(userSettings.getProperty(key));
			} catch (Exception ex) {
				// A stored value that does not parse as an integer is overwritten with the
				// default.
				setSetting(key, defaultValue);
				return defaultValue;
			}
		}
		setSetting(key, defaultValue);
		return defaultValue;
	}

	/**
	 * Gets the program setting as a string value.
	 * @param key Key associated with the wanted setting.
	 * @param defaultValue Default value of the setting.
	 * @return Value of the setting.
	 */
	public static String getSettingString(String key, String defaultValue) {
		// In applet mode exercise_url always comes from SubmittableExercise.exerciseAddress; the
		// stored setting is neither read nor written.
		if (key.equals("exercise_url") && MainApplet.isInAppletMode()) {
			return SubmittableExercise.exerciseAddress;
		}
		if (userSettings.containsKey(key)) {
			return userSettings.getProperty(key);
		}
		setSetting(key, defaultValue);
		return defaultValue;
	}

	/**
	 * Returns string containing the system information.
	 * @return Software information.
	 */
	public static String getSystemInformation() {
		return "PrivaLor " + version + " (" + versionString + ")\n" + System.getProperty("java.runtime.name") + " " + System.getProperty("java.runtime.version") + "\n" + System.getProperty("os.name") + "\n" + UIManager.getSystemLookAndFeelClassName();
	}

	/**
	 * Returns the tooltip string from the key.
	 * @param key Key for the wanted tooltip string.
	 * @return Tooltip string.
	 */
	public static String getToolTipString(String key) {
		//Returns the tooltip string from the key.
		int lineLength = 45;
		String tip = getTranslatedString(key, null);
		if (tip != null) {
			String[] parts = tip.split(" ");
			// Tooltips of up to 45 characters stay plain text. Longer ones become HTML with a <BR>
			// before the next word once the summed word lengths pass 45; spaces are not counted,
			// so a line can run past 45 characters.
			if (tip.length() > lineLength) {
				tip = "<HTML>";
				int currentLength = 0;
				for (String word : parts) {
					if (currentLength > lineLength) {
						tip = tip + "<BR>";
						currentLength = 0;
					}
					tip = tip + word + " ";
					currentLength = currentLength + word.length();
				}
				tip = tip + "</HTML>";
			}
			return tip.trim();
		}
		// A missing translation gives an empty tooltip rather than the missing translation marker.
		return "";
	}

	/**
	 * Returns the translated string of the string key, returns '[missing translation (key)]'
	 * if the translation is not found.
	 * @param key Key for the translation.
	 * @return Translation in current language.
	 */
	public static String getTranslatedString(String key) {
		return getTranslatedString(key, "[missing translation " + key + "]");
	}

	/**
	 * Returns the translated string of the string key, returns defaultTranslation string
	 * if the translation is not found.
	 * @param key Key for the translation.
	 * @param defaultTranslation String to be used if the translation is not found.
	 * @return Translation in current language.
	 */
	public static String getTranslatedString(String key, String defaultTranslation) {
		// An empty key returns an empty string without touching the bundles.
		if ("".equals(key)) {
			return "";
		}
		try {
			// The language bundle is loaded once and cached until resetTranslations or
			// updateTranslation clears or replaces it. A non-empty language name is appended as
			// "_" plus the name.
			if (languageResourceBundle == null) {
				String languageName = "";
				if (! ProgrammingLanguage.getTranslationLanguageName().equals("")) {
					languageName = "_" + ProgrammingLanguage.getTranslationLanguageName();
				}
				languageResourceBundle = ResourceBundle.getBundle("privalor.translations.messages" + languageName);
			}
			return languageResourceBundle.getString(key);
		} catch (Exception ex) {
			try {
				if (resourceBundle == null) {
					resourceBundle = ResourceBundle.getBundle("privalor.translations.messages");
				}
				return resourceBundle.getString(key);
			} catch (Exception ex2) {
				return defaultTranslation;
			}
		}
	}

	/**
	 * Makes JSplitPane invisible. The divider is normal width but invisible.
	 * @param splitPane JSplitPane.
	 */
	public static void invisibleSplit(JSplitPane splitPane) {
		splitPane.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					// The empty setBorder keeps any border from being installed on the divider, so
					// it keeps its width but draws nothing.
					public void setBorder(javax.swing.border.Border b) {}
				};
			}
		});
		splitPane.setBorder(null);
	}

	/**
	 * Returns true if anti-alias is allowed. This is
	 * disabled if OpenJDK is used.
	 * @return True if anti-alias is allowed, otherwise false.
	 */
	public static boolean isAntialiasAllowed() {
		return allowAntialias;
	}

	/**
	 * Tells if the action is the constructor of the class.
	 * @param action Instance of the action class.
	 * @return True, if it's constructor, otherwise false.
	 */
	public static boolean isConstructor(Action action) {
		// The class name is taken from parameter index 1, so the action needs at least two
		// parameters.
		return isConstructor(action.getParameters()[1], action.getValue());
	}

	/**
	 * Tells if the function name is the constructor of the class.
	 * @param className Name of the class.
	 * @param methodName Name of the method.
	 * @return True, if it's constructor, otherwise false.
	 */
	public static boolean isConstructor(String className, String methodName) {
		// constructorName is a MessageFormat pattern in which {0} is replaced by the class name.
		return methodName.equals(MessageFormat.format(ProgrammingLanguage.constructorName, className));
	}

	/**
	 * Transforms the node to string.
	 * @param node Node to be transformed.
	 * @return Contents of the node in string format.
	 */
	public static String nodeToString(Node node) {
		try {
			StringWriter sw = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Only the node's markup is written, without an XML declaration; null is returned on
			// any failure.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));

			return sw.toString();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Opens URL when run in applet mode, first showing a brief dialog informing the user
	 * unless the user has disabled it. Does nothing otherwise.
	 * @param u URL to be opened.
	 * @param mainWindow Main window of the program.
	 */
	public static void openURL(URL u, MainWindow mainWindow) {
		// Outside applet mode nothing happens, not even the help dialog.
		if (! MainApplet.isInAppletMode() ) {
			return;
		}
		if (Utils.getSettingBoolean("show_link_help", true)) {
			JCheckBox again = new JCheckBox(Utils.getTranslatedString("info.dont_show_again"));
			JComponent[] inputs = new JComponent[0];
			ArrayList<JComponent> inputList = new ArrayList<JComponent>();
			for (String part : Utils.getTranslatedString("info.link_help").split("\\n")) {
				inputList.add(new JLabel(part));
			}
			inputList.add(new JLabel(" "));
			inputList.add(again);
			inputs = inputList.toArray(inputs);
			Utils.showDialog(inputs, Utils.getTranslatedString("info.title"), JOptionPane.INFORMATION_MESSAGE);
			// The setting is the inverse of the checkbox: ticking it stores false, which
			// suppresses the dialog next time.
			Utils.setSetting("show_link_help", ! again.isSelected());
		}

		if (MainWindow.mainFrame != null) {
			// The main window is iconified before the URL is opened.
			MainWindow.mainFrame.setState(Frame.ICONIFIED);
		}
		MainApplet.openURL(u);
	}

	/**
	 * Removes mnemonic placeholders from the string, and returns the result.
	 * @param string String to remove the mnemonics from.
	 * @return String with mnemonics removed.
	 */
	public static String removeMnemonic(String string) {
		return string.replace("&", "");
	}

	/**
	 * Clears the loaded resource bundles so that they are loaded again when needed,
	 * and updates the feedback translations.
	 */
	public static void resetTranslations() {
		// Both bundles are reloaded lazily on the next lookup.
		resourceBundle = null;
		languageResourceBundle = null;
		Feedback.updateTranslations();
	}

	/**
	 * Saves program settings to the settings file.
	 */
	public static void saveSettings() {
		try {
			// Writes every in-memory setting, including defaults stored by the getters.
			FileOutputStream out = new FileOutputStream(settingsFile);
			userSettings.store(out, "User settings");
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the center of the window to the center of the screen.
	 * @param window Window to be centered.
	 */
	public static void setCenterToScreen(Window window) {
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		int screenWidth = (int) screenSize.getWidth();
		int screenHeight = (int) screenSize.getHeight();
		// Uses the window's current size, so it should be called after the size is set. For
		// example a 800x600 window on a 1920x1080 screen is placed at (560, 240).
		window.setLocation((screenWidth / 2) - (window.getWidth() / 2), (screenHeight / 2) - (window.getHeight() / 2));
	}

	/**
	 * Sets the focus of the component and its children.
	 * @param comp Component to be focused.
	 */
	private static void setComponentFocus(JComponent comp) {
		if (comp instanceof JCheckBox || comp instanceof JRadioButton) {
			// Check boxes and radio buttons are taken out of focus traversal; children are handled
			// recursively.
			comp.setFocusable(false);
		}
		if (comp instanceof JTextField) {
			comp.requestFocusInWindow();
		}
		if (comp.getComponentCount() > 0) {
			for (Component c : comp.getComponents()) {
				if (c instanceof JComponent) {
					setComponentFocus((JComponent) c);
				}
			}
		}
	}

	/**
	 * Sets the focus of the component array.
	 * @param component Array containing the components to be focused.
	 */
	public static void setComponentFocus(JComponent[] component) {
		for (JComponent comp : component) {
			setComponentFocus(comp);
		}
	}

	/**
	 * Sets the position of the dialog to the center of the application main window on the screen.
	 * @param dialog Dialog to be re-centered.
	 */
	public static void setDialogPosition(JDialog dialog) {
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		int screenWidth = (int) screenSize.getWidth();
		int screenHeight = (int) screenSize.getHeight();
		// Centers on the main frame but keeps the right and bottom edges at least 20 pixels inside
		// the screen; there is no lower bound, so x or y can become negative. For example, with a
		// 1920 wide screen, a 400 wide dialog and a frame at x 1600 that is 800 wide, the centered
		// x 1800 is clamped to 1500. MainWindow.mainFrame must already exist.
		int x = Math.min(screenWidth - dialog.getWidth() - 20, MainWindow.mainFrame.getWidth() / 2 + MainWindow.mainFrame.getX() - dialog.getWidth() / 2);
		int y = Math.min(screenHeight - dialog.getHeight() - 20, MainWindow.mainFrame.getHeight() / 2 + MainWindow.mainFrame.getY() - dialog.getHeight() / 2);
		dialog.setLocation(x, y);
	}

	/**
	 * Sets the ratio of the font size, compared with default size.
	 * @param ratio Ratio of the font size.
	 */
	public static void setFontRatio(double ratio) {
		fontRatio = ratio;
	}

	/**
	 * Sets the program setting with key and the given value.
	 * @param key Key of the setting.
	 * @param value Value of the setting.
	 */
	public static void setSetting(String key, Object value) {
		userSettings.put(key, value.toString());
	}
	
	/**
	 * Sets tooltip text for the component. Text is acquired from
	 * translations, with the described (key) string.
	 * @param component Component for adding the tooltip.
	 * @param key Key for the wanted tooltip string.
	 */
	public static void setToolTip(JComponent component, String key) {
		component.setToolTipText(getToolTipString(key));
	}

	/**
	 * Shows inputs array in a JOptionPane dialog.
	 * @param inputs JComponent array for messages.
	 * @param title Messagebox title.
	 * @param messageType Message type for the dialog icon.
	 */
	public static void showDialog(JComponent[] inputs, String title, int messageType) {
		showDialog(inputs, title, messageType, false, null, false, null);
	}

	/**
	 * Shows inputs array in a JOptionPane dialog.
	 * @param inputs JComponent array for messages.
	 * @param title Messagebox title.
	 * @param messageType Message type for the dialog icon.
	 * @param resizeable True, if the dialog should be resizeable.
	 */
	public static void showDialog(JComponent[] inputs, String title, int messageType, boolean resizeable) {
		showDialog(inputs, title, messageType, resizeable, null, false, null);
	}

	/**
	 * Shows inputs array in a JOptionPane dialog.
	 * @param inputs JComponent array for messages.
	 * @param title Messagebox title.
	 * @param messageType Message type for the dialog icon.
	 * @param resizeable True, if the dialog should be resizeable.
	 * @param size Size of the dialog, null if the dialog's size should be computed.
	 * @param closeButton If true, the button is labelled as a close button instead of OK.
	 * @param notAgain Key of the setting used for showing the message. Otherwise null.
	 */
	public static void showDialog(JComponent[] inputs, String title, int messageType, boolean resizeable, Dimension size, boolean closeButton, String notAgain) {
		JCheckBox again = null;
		if (notAgain != null) {
			// When notAgain is given, the last element of inputs must be the JCheckBox whose state
			// is stored under that key after the dialog closes.
			again = (JCheckBox)inputs[inputs.length-1];
		}

		Object[] options = {getTranslatedString("general.OK")};
		if (closeButton) {
			options = new Object[]{getTranslatedString("general.close")};
		}
		JOptionPane pane = new JOptionPane(inputs, messageType, JOptionPane.DEFAULT_OPTION, null, options);
		setComponentFocus(inputs);

		// The dialog is modal and owned by the main frame, so setVisible(true) below blocks until
		// the pane hides it, and the checkbox is read only after the user has closed it.
		final JDialog dialog = new JDialog(MainWindow.mainFrame, title, true);
		pane.addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Hide the dialog whenever the value of the option pane changes.
					if (evt.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)) {
						dialog.setVisible(false);
					}
				}
		    });
		dialog.setContentPane(pane);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		if (size != null) {
			dialog.setSize(size);
		}
		else {
			dialog.pack();
		}
		if (resizeable) {
			// The minimum size applies only when the dialog is resizable.
			dialog.setMinimumSize(new Dimension(200, 100));
		}
		dialog.setResizable(resizeable);
		// Positioning uses the dialog's own size, so it has to come after setSize or pack.
		Utils.setDialogPosition(dialog);
		dialog.setVisible(true);
		dialog.dispose();
		if (again != null) {
			Utils.setSetting(notAgain, again.isSelected());
		}
	}

	/**
	 * Submits exercise feedback to the course feedback form. The name of the exercise
	 * is added in front of the user's description.
	 * @param description The user's feedback.
	 * @param exercise Name of the exercise from where feedback was sent.
	 * @return True, if successful. Otherwise false.
	 */
	public static boolean submitExerciseFeedback(String description, String exercise) {
		boolean success = false;
		try {
			URL url = new URL("http://feedback.example/cgi-bin/kurssipalaute.pl");
			URLConnection urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// writeBytes writes only the low byte of each char; the content is URL-encoded, so it
			// stays within single bytes.
			DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
			String content =
			"COURSE_ID=" + URLEncoder.encode("vislaamo+vislaamo_tehtava", "ISO-8859-1");
			content += "&TIMEMARK=1";
			content += "&HEADER=" + URLEncoder.encode("Vislaamon tehtäväpalaute", "ISO-8859-1");
			content += "&language=FIN";
			content += "&required=";
			content += "&A_1=" + URLEncoder.encode(exercise + ": " + description, "ISO-8859-1");
			// Send POST output.
			printout.writeBytes(content);
			printout.flush ();
			printout.close ();
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String thisLine = "";
			while ((thisLine = br.readLine()) != null) {
				// Success means some response line contains the marker text; any exception gives
				// false.
				if (thisLine.contains("Kiitos")) {
					success = true;
				}
			}
			br.close();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Submits feedback to the developers through a mail form, together with the
	 * system information. For a visualization exercise, feedback is also sent to the
	 * teacher of the course.
	 * @param description The user's feedback.
	 * @param bugReport If true, the feedback is sent only to the developers.
	 * @return True, if successful. Otherwise false.
	 */
	public static boolean submitFeedback(String description, boolean bugReport) {
		boolean success = false;
		String recipient =  "developer1@feedback.example,developer2@feedback.example";
		// The teacher is added only for non-bug reports while an exercise is active and the
		// teacher value contains '@'.
		if (! bugReport
			&& SubmittableExercise.exerciseType != SubmittableExercise.ExerciseTypes.NONE
			&& TraklaExercise.teacher != null
			&& TraklaExercise.teacher.contains("@")) {
			recipient = recipient + "," + TraklaExercise.teacher;
		}
		try {
			URL url = new URL("http://feedback.example/cgi-bin/FormMail.pl");
			URLConnection urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
			String content =
			"COURSE_ID=" + URLEncoder.encode("developer1+vislaamo", "ISO-8859-1");
			content += "&TIMEMARK=1";
			content += "&HEADER=" + URLEncoder.encode("Vislaamon palaute", "ISO-8859-1");
			content += "&language=FIN";
			content += "&required=AX_1";
			content += "&recipient=" + URLEncoder.encode(recipient, "ISO-8859-1");
			content += "&email=" + URLEncoder.encode("sender@feedback.example", "ISO-8859-1");
			content += "&realname=" + URLEncoder.encode("Vislaamo", "ISO-8859-1");
			content += "&subject=" + URLEncoder.encode("Vislaamon palaute", "ISO-8859-1");
			content += "&bgcolor=" + URLEncoder.encode("#ffffff", "ISO-8859-1");
			// System information follows the user's text after a blank line.
			content += "&AX_1=" + URLEncoder.encode(description + "\n\n" + Utils.getSystemInformation(), "ISO-8859-1");
			// Send POST output.
			printout.writeBytes(content);
			printout.flush ();
			printout.close ();
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String thisLine = "";
			while ((thisLine = br.readLine()) != null) {
				if (thisLine.contains("Filling")) {
					success = true;
				}
			}
			br.close();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Updates all translations.
	 */
	public static void updateTranslation() {
		try {
			// Update resource bundles.
			resourceBundle = ResourceBundle.getBundle("privalor.translations.messages");
			String languageName = "";
			if (! ProgrammingLanguage.getTranslationLanguageName().equals("")) {
				languageName = "_" + ProgrammingLanguage.getTranslationLanguageName();
			}
			languageResourceBundle = ResourceBundle.getBundle("privalor.translations.messages" + languageName);

			if (MainApplet.isInAppletMode()) {
				MainApplet.changeLanguage();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Feedback.updateTranslations();
	}
}
