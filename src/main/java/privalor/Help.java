package privalor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;

/**
 * Help texts and guidance of the program.
 * <p>
 * The static part expands help references into HTML and shows them in a help dialog.
 * A reference is a translation key, optionally followed by parameters:
 * <code>key?name=value&amp;name=value...</code>, for example
 * <code>explain.class?s1=explain.class_main&amp;p5=p5</code>. A parameter whose name starts
 * with <code>s</code> gives the <em>translation</em> of its value (another key); a parameter
 * whose name starts with <code>p</code> gives the text registered with
 * {@link #addParameter(String, String)} under its value (an unregistered name gives an empty
 * text).
 * <p>
 * Placeholder syntax inside the translated help texts (they are HTML fragments):
 * <ul>
 * <li><code>{s1}</code>, <code>{p1}</code> ... : replaced by the value of that parameter of
 * the reference; a placeholder the reference does not name is replaced by nothing.</li>
 * <li><code>{?p1:text}</code> : the text (which may hold placeholders) is used only when the
 * parameter p1 has a non-empty value.</li>
 * <li><code>[img:file.png]</code> : an image of the folder <code>/privalor/images/</code>,
 * see {@link #replaceTagsWithImages(String)}. This tag may be used in any translation.</li>
 * <li><code>&lt;a href="key?..."&gt;</code> : a link in the help dialog opens that reference.</li>
 * </ul>
 * Any other brace is left as it is, so Python examples such as <code>{'a': 1}</code> can be
 * written as such.
 * <p>
 * The instance part lives in the State (and so in every undo snapshot): it keeps the help links
 * of the latest mistake, gives the status bar the help links for the next step and, in tutorial
 * mode, the hint of the next step.
 */
public class Help implements Serializable {

	/** Start of an image tag in the translations. */
	private static final String IMAGE_TAG = "[img:";

	/** Folder of the images that image tags name. */
	private static final String IMAGE_FOLDER = "/privalor/images/";

	/** Help topic that tells how to make a jump; its link obeys the "no_jump_howto" preference. */
	private static final String JUMP_TOPIC = "help.jump";

	/** Help topic that tells how to run the program faster. */
	private static final String FASTER_TOPIC = "help.faster";

	/**
	 * Values registered for the p-parameters of help references. Static, so that they are not
	 * part of the undo snapshots.
	 */
	private static HashMap<String, String> parameters = new HashMap<String, String>();

	/** The live State whose guidance this Help gives. Re-attached after every undo. */
	private transient State state;

	/** Help links ("target:caption") given after the latest user mistake. */
	private String[] errorLinks;

	/**
	 * Creates the help of a new State, with no help links.
	 */
	public Help() {
		// This starts as an empty array rather than null, because setHelpLinks() passes it to
		// Arrays.asList().
		errorLinks = new String[0];
	}

	/**
	 * Registers (or replaces) the value of a help parameter.
	 * @param name Name of the parameter, used as the value of a p-parameter in a reference.
	 * @param value Text of the parameter (HTML allowed).
	 */
	public static void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Expands the help reference and shows it in the help dialog.
	 * @param ref Help reference: key and optional parameters.
	 */
	public static void showHelp(String ref) {
		String key = getKey(ref);
		String title = Utils.existsTranslation(key + "_title") ? Utils.getTranslatedString(key + "_title") : Utils.getTranslatedString("help.title");
		showDialog(title, getHelpString(ref, true));
	}

	/**
	 * Shows the given HTML text in the help dialog. The title is the translation of
	 * "help." + key + "_title" when there is one.
	 * @param key Key of the text, for example "explain_line".
	 * @param text HTML text to show, for example the explanation of a code line.
	 */
	public static void showHelp(String key, String text) {
		String title = Utils.existsTranslation("help." + key + "_title") ? Utils.getTranslatedString("help." + key + "_title") : Utils.getTranslatedString("help.title");
		showDialog(title, toDocument(replaceTagsWithImages(text == null ? "" : text)));
	}

	/**
	 * Expands the help reference into HTML.
	 * @param ref Help reference: key and optional parameters.
	 * @param document True for a whole HTML document (as shown in the help dialog), false for
	 * an HTML fragment that can be put inside other HTML, such as the status bar.
	 * @return The expanded help text.
	 */
	public static String getHelpString(String ref, boolean document) {
		LinkedHashMap<String, String> refParameters = new LinkedHashMap<String, String>();
		int question = ref.indexOf('?');
		if (question >= 0) {
			// The string is split only at the first '=' of each pair, so "a=b=c" gives a → "b=c".
			// Pairs with no '=' or with an empty name are skipped. When a name repeats, the last
			// value wins.
			for (String pair : ref.substring(question + 1).split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					refParameters.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
		}
		// Images are replaced after expansion, so image tags inside s- and p-parameter texts
		// become images too.
		String text = replaceTagsWithImages(expand(Utils.getTranslatedString(getKey(ref)), refParameters));
		if (document) {
			return toDocument(text);
		}
		return text;
	}

	/**
	 * Replaces the image tags <code>[img:file]</code> with HTML image elements of the
	 * images in /privalor/images/. A tag naming a missing image is left as it is. Text without
	 * tags is returned as such.
	 * @param html Text that may contain image tags.
	 * @return Text with the tags replaced.
	 */
	public static String replaceTagsWithImages(String html) {
		// Text without tags, and null, are returned unchanged.
		if (html == null || html.indexOf(IMAGE_TAG) < 0) {
			return html;
		}
		StringBuilder result = new StringBuilder();
		int from = 0;
		int start = html.indexOf(IMAGE_TAG);
		while (start >= 0) {
			int end = html.indexOf(']', start);
			// An image tag that is never closed ends the scan. The rest of the text is copied as
			// it is.
			if (end < 0) {
				break;
			}
			URL image = Help.class.getResource(IMAGE_FOLDER + html.substring(start + IMAGE_TAG.length(), end));
			result.append(html, from, start);
			// getResource gives null for a missing file, and then the whole tag, including ']', is
			// kept.
			if (image != null) {
				result.append("<img src=\"").append(image).append("\">");
			} else {
				result.append(html, start, end + 1);
			}
			from = end + 1;
			start = html.indexOf(IMAGE_TAG, from);
		}
		result.append(html.substring(from));
		return result.toString();
	}

	/**
	 * Updates the guidance after an action: after a mistake of the user, the link to the help
	 * of the step that was expected; then the help links (and in tutorial mode the hint) of the
	 * next step, when the action was the user's or the next step waits for the user.
	 * @param occurred The action that occurred.
	 * @param straightLineExpected The action expected in the straight line model program
	 * (used when the expected action has no help topic).
	 * @param expected The action that was expected.
	 * @param s The live State.
	 */
	public void actionOccurred(Action occurred, Action straightLineExpected, Action expected, State s) {
		state = s;
		// The links of an earlier mistake disappear with every new action.
		errorLinks = new String[0];
		// This reads the colour the Feedback set for the same action, so the Feedback must judge
		// the action first. A colour of 2 or more means yellow or red.
		if (occurred.isMadeByUser() && s.getFeedback().getIconColor() >= 2) {
			String topic = getTopic(expected);
			if (topic == null) {
				topic = getTopic(straightLineExpected);
			}
			if (topic != null) {
				errorLinks = new String[] {getLink(topic)};
			}
		}
		if (occurred.isMadeByUser() && s.getFeedback().getIconColor() == 1 && s.getController().getArea() != null) {
			// The tip of the step just made is no longer current.
			s.getController().getArea().getStatusVisualizer().setActionText(null, true);
		}
		if (occurred.isMadeByUser() || isWaitingForUser()) {
			setHelpLinks();
		}
	}

	/**
	 * Shows the current help links in the status bar: the links of the latest mistake, the
	 * "how to" link of the next step when it waits for the user (if explanations are shown),
	 * and the link that tells how to go faster when the stepping stops. In tutorial mode the
	 * hint of the next step is shown too.
	 */
	public void setHelpLinks() {
		if (state == null || state.getController() == null || state.getController().getArea() == null) {
			return;
		}
		Controller controller = state.getController();
		DrawingArea area = controller.getArea();
		Automation automation = state.getAutomation();
		// The array is copied into an ArrayList because the list from Arrays.asList() has a fixed
		// size and add() would throw.
		ArrayList<String> links = new ArrayList<String>(Arrays.asList(errorLinks));

		boolean waiting = isWaitingForUser();
		if (waiting && area.isSimulationAllowed() && controller.getSettings().showExplanations) {
			String topic = getTopic(automation.getNextAction());
			// The contains() check stops the "how to" link from repeating the error link. The
			// "no_jump_howto" setting hides only the jump topic.
			if (topic != null && !links.contains(getLink(topic))
					&& (!topic.equals(JUMP_TOPIC) || !Utils.getSettingBoolean("no_jump_howto", false))) {
				links.add(getLink(topic));
			}
		}
		if (controller.isParsed && !controller.programEnded && area.isStepEnabled() && area.animationStopped
				&& automation.isOperationToDo() && !Utils.getSettingBoolean("no_faster_link", false)) {
			links.add(getLink(FASTER_TOPIC));
		}
		if (waiting && controller.getSettings().tutorialMode) {
			area.getStatusVisualizer().setActionText(Tutorial.getActionString(null, automation.getNextAction(), state), true);
		}
		// When there are no links, null is passed instead of an empty array.
		area.getStatusVisualizer().setHelpLinks(links.isEmpty() ? null : links.toArray(new String[0]));
	}

	/**
	 * Attaches the State. Controller calls this after an undo, first with the live State and
	 * then with the restored snapshot: the live one is kept, and the snapshot makes the cached
	 * tutorial hint be built again for the restored situation.
	 * @param s The State.
	 * @param live True for the live State, false for a restored snapshot.
	 */
	public void setState(State s, boolean live) {
		if (live) {
			state = s;
		} else {
			// A restored snapshot does not replace the live State; it only clears the cached
			// tutorial hint.
			Tutorial.reset();
		}
	}

	/**
	 * Tells whether a program runs and its next step is one the user must make.
	 * @return True if the next step waits for the user.
	 */
	private boolean isWaitingForUser() {
		Controller controller = state.getController();
		Automation automation = state.getAutomation();
		// The next step waits for the user when the queue still holds actions and none of them is
		// an operation the program makes by itself.
		return controller.isParsed && !controller.programEnded && !automation.isQueueEmpty()
				&& !automation.isOperationToDo();
	}

	/**
	 * Returns the help topic that tells how to make the given step.
	 * @param action A model action.
	 * @return Key of the help topic, or null if the step has none.
	 */
	private static String getTopic(Action action) {
		if (action == null) {
			return null;
		}
		if (action.nameEquals("add_value") || action.nameEquals("add_ref")) {
			return "help.add_value";
		} else if (action.nameEquals("add_var")) {
			return "help.add_var";
		} else if (action.nameEquals("add_field")) {
			return "help.add_field";
		} else if (action.nameEquals("add_operator")) {
			return "help.add_operator";
		} else if (action.nameEquals("add_function") || action.nameEquals("add_method") || action.nameEquals("add_initializer")) {
			return "help.add_function";
		} else if (action.nameEquals("operator") || action.nameEquals("function") || action.nameEquals("method")
				|| action.nameEquals("initialize")) {
			return "help.evaluate";
		} else if (action.nameEquals("assign") || action.nameEquals("assign_field") || action.nameEquals("assign_param")) {
			return "help.assign";
		} else if (action.nameEquals("create_var") || action.nameEquals("create_param") || action.nameEquals("create_field")) {
			return "help.create_var";
		} else if (action.nameEquals("create_frame")) {
			return "help.create_frame";
		} else if (action.nameEquals("create_instance")) {
			return "help.create_instance";
		} else if (action.nameEquals("def_function") || action.nameEquals("def_method") || action.nameEquals("def_class")) {
			return "help.define";
		} else if (action.nameEquals("return")) {
			return "help.return";
		} else if (action.nameEquals("jump*") || action.nameEquals("return_jump")) {
			return JUMP_TOPIC;
		} else if (action.nameEquals("clear")) {
			return "help.clear";
		}
		return null;
	}

	/**
	 * Returns the status bar link of a help topic; its caption is the translation of the topic
	 * key + "_link".
	 * @param topic Key of the help topic.
	 * @return Link in the form "target:caption".
	 */
	private static String getLink(String topic) {
		return topic + ":" + Utils.getTranslatedString(topic + "_link");
	}

	/**
	 * Returns the key part of a help reference.
	 * @param ref Help reference.
	 * @return The key.
	 */
	private static String getKey(String ref) {
		int question = ref.indexOf('?');
		return question >= 0 ? ref.substring(0, question) : ref;
	}

	/**
	 * Replaces the placeholders of a help text.
	 * @param text Translated help text.
	 * @param refParameters Parameters of the reference.
	 * @return Text with the placeholders replaced.
	 */
	private static String expand(String text, HashMap<String, String> refParameters) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '{') {
				// This is the first '}' after the brace, which closes a plain placeholder such as
				// "{p1}".
				int end = text.indexOf('}', i);
				if (text.startsWith("{?", i)) {
					// Conditional section: find the brace that closes it.
					int colon = text.indexOf(':', i);
					int depth = 0;
					end = -1;
					// Braces are counted so that placeholders inside the conditional text do not
					// end it early. In "{?p1:see {p1}}" the first '}' closes "{p1}", and the last
					// '}' closes the section. With unbalanced braces end stays -1.
					for (int j = i; j < text.length(); j++) {
						if (text.charAt(j) == '{') {
							depth++;
						} else if (text.charAt(j) == '}') {
							depth--;
							if (depth == 0) {
								end = j;
								break;
							}
						}
					}
					if (colon > i && end > colon) {
						// The condition name lies between "{?" and ':', for example "p1".
						if (getValue(text.substring(i + 2, colon), refParameters).length() > 0) {
							result.append(expand(text.substring(colon + 1, end), refParameters));
						}
						i = end + 1;
						continue;
					}
				} else if (end > i && text.substring(i + 1, end).matches("[sp][0-9]+")) {
					result.append(getValue(text.substring(i + 1, end), refParameters));
					i = end + 1;
					continue;
				}
			}
			result.append(c);
			i++;
		}
		return result.toString();
	}

	/**
	 * Returns the value of a reference parameter: for s-parameters the expanded translation of
	 * the key given as value, for p-parameters the registered text. A parameter that the
	 * reference does not name, or an unregistered text, gives an empty string.
	 * @param name Name of the parameter, for example "s1" or "p2".
	 * @param refParameters Parameters of the reference.
	 * @return Value of the parameter.
	 */
	private static String getValue(String name, HashMap<String, String> refParameters) {
		String value = refParameters.get(name);
		if (value == null) {
			return "";
		}
		if (name.startsWith("s")) {
			// The translation is expanded with the same reference parameters, so the nested text
			// can use the placeholders of the reference.
			return expand(Utils.getTranslatedString(value), refParameters);
		}
		// Every name that does not start with "s" is looked up among the registered texts,
		// including names used in "{?name:...}".
		String registered = parameters.get(value);
		return registered == null ? "" : registered;
	}

	/**
	 * Makes an HTML document of a help text, unless it already is one.
	 * @param text HTML fragment.
	 * @return HTML document.
	 */
	private static String toDocument(String text) {
		// A text that is already a whole document is not wrapped a second time.
		if (text.trim().toLowerCase().startsWith("<html")) {
			return text;
		}
		// The font size is 11pt times the font ratio, cut to an int. For example, a ratio of 1.5
		// gives 16pt.
		return "<html><head></head><body style=\"font-family: Sans-Serif; font-size: " + (int) (11 * Utils.getFontRatio()) + "pt;\">"
				+ text + "</body></html>";
	}

	/**
	 * Shows the help dialog: the HTML text with a close button. A link in the text opens its
	 * help reference in the same dialog (a web address is opened through Utils.openURL).
	 * The dialog is modal, except in the test mode of the main window.
	 * @param title Title of the dialog.
	 * @param html HTML document to show.
	 */
	private static void showDialog(String title, String html) {
		final JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.setText(html);
		// The caret is set to 0 so the dialog opens scrolled to the top.
		pane.setCaretPosition(0);
		pane.addHyperlinkListener(new HyperlinkListener() {
			/**
			 * Opens the clicked link.
			 * @param event The hyperlink event.
			 */
			public void hyperlinkUpdate(HyperlinkEvent event) {
				if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					String target = event.getDescription();
					// The description is the raw href. For a help reference such as "help.assign",
					// getURL() would be null, so it is only used for web addresses.
					if (target.startsWith("http:") || target.startsWith("https:")) {
						Utils.openURL(event.getURL(), null);
					} else {
						// A help link replaces the text in the same dialog instead of opening a
						// new one.
						pane.setText(getHelpString(target, true));
						pane.setCaretPosition(0);
					}
				}
			}
		});
		JScrollPane scroll = new JScrollPane(pane);
		// The base size is 560×420, scaled by the font ratio. For example, a ratio of 1.25 gives
		// 700×525.
		scroll.setPreferredSize(new Dimension((int) (560 * Utils.getFontRatio()), (int) (420 * Utils.getFontRatio())));

		// In test mode the dialog is not modal, so setVisible() does not block until it is closed.
		final JDialog dialog = new JDialog(MainWindow.mainFrame, title, !MainWindow.testMode);
		JButton close = new JButton(Utils.getTranslatedString("general.close"));
		close.addActionListener(new ActionListener() {
			/**
			 * Closes the dialog.
			 * @param event The action event.
			 */
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter closes the dialog.
		dialog.getRootPane().setDefaultButton(close);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		// Without a main frame, the dialog is centred on the screen.
		if (MainWindow.mainFrame != null) {
			Utils.setDialogPosition(dialog);
		} else {
			Utils.setCenterToScreen(dialog);
		}
		dialog.setVisible(true);
	}
}
