/*
 * Shows the program as a browser applet. init sets the locale from the "lang" parameter or the
 * saved setting and shows a waiting label. start first checks that a system property can be read,
 * and shows an error if it cannot. Otherwise it copies applet parameters into
 * SubmittableExercise's static fields, builds a caption, an HTML description pane and a button,
 * and may load one exercise into a new MainWindow, which it shows after a short delay. The static
 * setters work on components that start creates, so they need start to have run; stop and destroy
 * act only when the check passed.
 */
package privalor;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.net.URL;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.parser.ParserDelegator;

import privalor.exercises.Exercise;
import privalor.exercises.Exercises;
import privalor.exercises.SubmittableExercise;
import privalor.exercises.TraklaExercise;
import privalor.gui.MainWindow;

/**
 * All state is static and shared with the rest of the program, so each start replaces what the
 * previous start built.
 */
@SuppressWarnings("serial")
public class MainApplet extends JApplet {
	/**
	 * True if the client is AppletMode; 
	 * false if in application mode
	 */
	private static boolean appletMode = false; 
	/**
	 * The caption, description and button stay null until start builds them, so calling
	 * setCaption, setDescription or changeLanguage earlier throws NullPointerException.
	 */
	private static JEditorPane description;
	private static JLabel caption;
	private static JButton button;
	private static URL appletURL;
	/**
	 * The value starts as an empty string, but start sets it to null before reading the
	 * parameters, so it stays null when neither session parameter is given.
	 */
	private static String sessionId = "";
	/**
	 * Set from the "panel" parameter with Boolean.parseBoolean, so any value other than "true" (in
	 * any letter case) turns the panel off.
	 */
	public static boolean showAppletPanel = true;
	private static MainWindow window;
	/**
	 * Set only when start can read a system property; stop and destroy check it before touching
	 * the window or settings.
	 */
	private boolean securityCheckOK;
	public static void changeLanguage() {
		button.setText(Utils.getTranslatedString("applet.button")); //$NON-NLS-1$
	}
	public static URL getAppletURL()
	{
		return appletURL;
	}
	public static String getSessionId() {
		return sessionId;
	}
	public static boolean isInAppletMode() {
		return appletMode;
		}
	/**
	 * Set only in start, so openURL needs applet mode and a completed start.
	 */
	private static AppletContext appletContext;
	public static void openURL(URL url) {
		// The "_blank" target asks the browser to open the page in a new window.
		appletContext.showDocument(url, "_blank"); //$NON-NLS-1$
	}
	/**
	 * Sets the caption of the applet.
	 */
	public static void setCaption(String text) {
		caption.setText(text);
	}
	/**
	 * Sets the description of the applet.
	 */
	public static void setDescription(String text) {
		// The text must not be null. An empty string becomes an empty HTML document, so the pane
		// always gets an HTML document.
		if (text.equals("")) { //$NON-NLS-1$
			text = "<HTML><HEAD></HEAD><BODY></BODY></HTML>"; //$NON-NLS-1$
		}
		description.setText(text);
		// Moves the view back to the top of the new content.
		description.setCaretPosition(0);
	}
	public static void setWindow(MainWindow newWindow) {
		window = newWindow;
	}
	
	/**
	 * The first adjustment event is skipped, so the window is not pulled forward while the page is
	 * still being laid out.
	 */
	private boolean firstScroll = true; //first scroll event is ignored
	
	@Override
	public void destroy() {
		// If the check failed, start returned before creating anything, so there is no window to
		// hide and no settings to save.
		if (securityCheckOK) {
			// The window is null when the first start failed before it was made.
			if (window != null) {
				window.getFrame().setVisible(false);
			}
			Utils.saveSettings();
		}
		super.destroy();
	}
	
	@Override
	public void init() {
		try {
			// A "lang" applet parameter takes precedence over the saved setting.
			String language = getParameter("lang"); //$NON-NLS-1$
			if (language == null) {
				language = Utils.getSettingString("lang", "en"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Only "fi" and "sv" are kept; for example "de" or "EN" becomes "en".
			if (!"fi".equals(language)&&!"sv".equals(language)) {
				language = "en"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			Locale.setDefault(new Locale(language));		
			// Translations are reloaded after the locale changes, so the waiting label below is in
			// the chosen language.
			Utils.resetTranslations();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = null;
		JLabel label = new JLabel(Utils.getTranslatedString("info.applet_wait")); //$NON-NLS-1$
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		getContentPane().add(label, gbc);
		getContentPane().validate();
		getContentPane().repaint();
	};

	@Override
	public void start() {
		// Reset on each start, so a failed check on a reload also turns off the save in stop and
		// destroy.
		securityCheckOK = false;
		try {
			// Reading a system property is the test itself: in a restricted sandbox it throws
			// SecurityException, and the value is not used.
			System.getProperty("user.dir"); //$NON-NLS-1$
			securityCheckOK = true;
		}
		catch (SecurityException se) {
			// Replaces the waiting label from init with a security error message.
			getContentPane().removeAll();
			getContentPane().validate();
			getContentPane().repaint();
			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints gbc = null;
			JLabel label = new JLabel(Utils.getTranslatedString("info.security_error")); //$NON-NLS-1$
			gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
			getContentPane().add(label, gbc);
			getContentPane().validate();
			getContentPane().repaint();
			JOptionPane.showMessageDialog(null, Utils.getTranslatedString("info.security_error2"), Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE,  null); //$NON-NLS-1$ //$NON-NLS-2$
			// Returning here leaves securityCheckOK false and builds no window.
			return;
			
		}
		super.start();
		try {
			try {
		        // If the system look and feel cannot be set, the error is printed and Swing's
		        // default look stays.
		        UIManager.setLookAndFeel(
		            UIManager.getSystemLookAndFeelClassName());
		    } catch (Exception e) { 
		    	e.printStackTrace();
		    }
			
			appletMode = true;
			appletURL = getCodeBase();
			appletContext = getAppletContext();
			caption = new JLabel(""); //$NON-NLS-1$
			caption.setFont(new Font("Sans", Font.BOLD, 16)); //$NON-NLS-1$

			description = new JEditorPane();
			description.setEditable(false);
			description.setBackground(Color.WHITE);
			description.setContentType("text/html"); //$NON-NLS-1$
			// The new instance is thrown away; the line exists only for what constructing it does.
			new ParserDelegator();
			description.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent event) {
					// Only clicks (ACTIVATED) open a link; events for entering or leaving a link
					// are ignored.
					if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						Utils.openURL(event.getURL(), window);
					}
				}
			});
			
			SubmittableExercise.resetInformation();
			try {
				//url-parameters
				String appletPanel = getParameter("panel"); //$NON-NLS-1$
				if (appletPanel != null) {
					showAppletPanel = Boolean.parseBoolean(appletPanel);
				}				
				// The language is resolved again on each start, by the same rules as in init.
				String language = getParameter("lang"); //$NON-NLS-1$
				if (language == null) {
					language = Utils.getSettingString("lang", "en"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (!"fi".equals(language)&&!"sv".equals(language)) {
					language = "en"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				Locale.setDefault(new Locale(language));
				Utils.resetTranslations();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (getParameter("submit_type") != null) { //$NON-NLS-1$
				SubmittableExercise.exerciseType = SubmittableExercise.stringToType(getParameter("submit_type")); //$NON-NLS-1$
			}
			
			// When server_url, exercises and user_id are all given, the TRAKLA type overrides any
			// submit_type set above.
			if (getParameter("server_url") != null && getParameter("exercises") != null && getParameter("user_id") != null) //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			{
				SubmittableExercise.exerciseType = SubmittableExercise.ExerciseTypes.TRAKLA;
			}

			if (getParameter("course_id") != null) //$NON-NLS-1$
			{
				SubmittableExercise.courseID = getParameter("course_id") ; //$NON-NLS-1$
			}
			if (getParameter("submit_url") != null) { //$NON-NLS-1$
				SubmittableExercise.server = getParameter("submit_url"); //$NON-NLS-1$
			}				
			// Checked after submit_url, so server_url wins when both are given.
			if (getParameter("server_url") != null) { //$NON-NLS-1$
				SubmittableExercise.server = getParameter("server_url"); //$NON-NLS-1$
			}
			if (getParameter("user_id") != null) //$NON-NLS-1$
			{
				SubmittableExercise.userID = getParameter("user_id"); //$NON-NLS-1$
			}
			if (getParameter("teacher") != null) //$NON-NLS-1$
			{
				SubmittableExercise.teacher = getParameter("teacher"); //$NON-NLS-1$
			}
			// Cleared first, and "session" is read after "jsessionid", so "session" wins when both
			// are given.
			sessionId = null;
			if (getParameter("jsessionid") != null) { //$NON-NLS-1$
				sessionId = getParameter("jsessionid"); //$NON-NLS-1$
			}
			if (getParameter("session") != null) { //$NON-NLS-1$
				sessionId = getParameter("session"); //$NON-NLS-1$
			}
			if (getParameter("exercise_id") != null) //$NON-NLS-1$
			{
				// An id such as "algo.ex3" splits into "algo" and "ex3", and "algo" becomes the
				// course id. An id with no dot leaves any course_id parameter in place.
				String[] parts = getParameter("exercise_id").split("\\."); //$NON-NLS-1$ //$NON-NLS-2$
				if (parts.length > 1) {
					SubmittableExercise.courseID = getParameter("exercise_id").split("\\.")[0]; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if (getParameter("exercises") != null) { //$NON-NLS-1$
				SubmittableExercise.exerciseAddress = getParameter("exercises");
				// The exercise list is reset after the address changes.
				Exercises.resetExercises();
			}

			// Removes the waiting label before the final layout is built.
			getContentPane().removeAll();
			getContentPane().validate();
			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints gbc = null;

			// Row 0 holds the caption: it stretches horizontally and gets no extra vertical space.
			gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0, 0);
			getContentPane().add(caption, gbc);
			JScrollPane scroll = new JScrollPane(description);
			// 400 by 600 is only a preferred size; the grid weights below still let the pane grow.
			scroll.setPreferredSize(new Dimension(400, 600));
			
			// The same listener serves both scroll bars. It may raise the main window while the
			// user scrolls, but only if the frame is in the NORMAL state and its left edge is at
			// screen x 580 or more. For example, a frame at x=300 is left alone, while one at
			// x=600 is set always on top.
			AdjustmentListener adl = new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent event) {
					// Repaints on every event, before any of the early returns.
					description.repaint();
					if (firstScroll) {
						firstScroll = false;
						return;
					}
					if (window!=null&&MainWindow.mainFrame.getState() != Frame.NORMAL) {
						return;
					}
					try {
						// If the frame is not showing, getLocationOnScreen throws; the catch below
						// treats that as a reason to skip.
						if (window!=null&&window.getFrame().getLocationOnScreen().x < 580) {
							return;
						}
					}
					catch (Exception e) {
						return;
					}
					if (window!=null&&MainWindow.mainFrame.getState() == Frame.NORMAL) {
						window.getFrame().setAlwaysOnTop(true);
					}
					// The frame is brought to the front and focused only while the scroll bar is
					// being dragged.
					if (event.getValueIsAdjusting()) {
						window.getFrame().toFront();
						window.getFrame().requestFocus();
					}
				}
			};
			scroll.getHorizontalScrollBar().addAdjustmentListener(adl);
			scroll.getVerticalScrollBar().addAdjustmentListener(adl);
			// Row 1 holds the description and takes all extra width and height.
			gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0);
			getContentPane().add(scroll, gbc);
			// Row 2 keeps the button at its natural size, centred, with a 5-pixel bottom gap.
			gbc = new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,5,0), 0, 0);
			button = new JButton(Utils.getTranslatedString("applet.button")); //$NON-NLS-1$
			//Restart the program on reload
			if (window != null) {
				// On a reload, the frame from the earlier start is hidden before a new MainWindow
				// replaces it.
				window.getFrame().setVisible(false);
			}
			window = new MainWindow();
			
			if (getParameter("exercise_id") != null) //$NON-NLS-1$
			{
				// The course's exercise XML is loaded first, using the courseID set from course_id
				// or exercise_id, so loadExercise can find the id.
				Exercises.loadXML(SubmittableExercise.courseID);
				Exercise exercise = Exercises.loadExercise(getParameter("exercise_id")); //$NON-NLS-1$
				// On a missing exercise, start returns before the button is added and before the
				// delayed show, so the new window is never shown.
				if (exercise == null) {
					setDescription("<HTML><HEAD></HEAD><BODY><FONT color=\"red\">" + Utils.getTranslatedString("trakla.not_found") + "</FONT></BODY></HTML>");
					return;
				}
				// random_seed must parse as a long. Otherwise Long.valueOf throws
				// NumberFormatException, which the last catch below prints, ending start.
				if (exercise instanceof TraklaExercise)
				{
					((TraklaExercise)exercise).setParameters(Long.valueOf(getParameter("random_seed")), getParameter("submit_checksum")); //$NON-NLS-1$ //$NON-NLS-2$

				}
				window.setExerciseMode(exercise);
			}
			
			getContentPane().add(button, gbc);
			// The button shows the window again, restores it from iconified and keeps it on top.
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					window.getFrame().setVisible(true);
					window.getFrame().setExtendedState(Frame.NORMAL);
					window.getFrame().setAlwaysOnTop(true);
					description.repaint();
				}
			});
			getContentPane().validate();
			getContentPane().repaint();	
			Runnable showWindow = new Runnable() { 
				public void run() {      
					window.getFrame().setVisible(true);
					window.showWelcome();
				}
			};
			// Sleeps 500 ms on a separate thread, then passes showWindow to the event dispatch
			// thread, so the applet page does not wait and the Swing calls run on that thread.
			Runnable delayedShow = new Runnable() { 
				public void run() {      
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SwingUtilities.invokeLater(showWindow);
				}
			};
			Thread t = new Thread(delayedShow);
			t.start();

		}
		catch (UnsupportedClassVersionError e) {
			// This error is reported in the description pane with the translated
			// "info.incorrect_XML" message.
			setDescription("<HTML><HEAD></HEAD><BODY><FONT color=\"red\">" + Utils.getTranslatedString("info.incorrect_XML") + "</FONT></BODY></HTML>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
		// Same check as destroy: nothing was built if the security check failed.
		if (securityCheckOK) {
			// The window is null when the first start failed before it was made.
			if (window != null) {
				window.getFrame().setVisible(false);
			}
			Utils.saveSettings();
		}
		super.stop();
	}	
}
