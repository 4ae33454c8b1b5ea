package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * STAND-IN, not part of the program: does a browser's part for the applet {@code privalor.MainApplet},
 * since no browser here runs applets. It puts the applet in a frame, answers the page's parameters
 * given on the command line, gives the code base URL given there, prints every document the applet
 * asks to show, and calls {@code init()} and {@code start()} as a browser would.
 * Usage: {@code java -cp <program and test classes> stubs.AppletHost <code base URL> [name=value ...]}
 */
@SuppressWarnings("deprecation")
public class AppletHost implements AppletStub, AppletContext {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private final URL codeBase;
	private Applet applet;

	/**
	 * @param codeBase The applet's code base.
	 * @param parameters The page's parameters as name=value.
	 */
	public AppletHost(URL codeBase, String... parameters) {
		this.codeBase = codeBase;
		for (String parameter : parameters) {
			int eq = parameter.indexOf('=');
			this.parameters.put(parameter.substring(0, eq), parameter.substring(eq + 1));
		}
	}

	/**
	 * Creates the applet in a frame and starts it as a browser would. The applet builds Swing
	 * windows in start(), so init() and start() are called on the Swing event thread.
	 * @return The running applet.
	 */
	public Applet open() throws Exception {
		applet = (Applet) java.lang.Class.forName("privalor.MainApplet").getDeclaredConstructor().newInstance();
		applet.setStub(this);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Applet");
			frame.add(applet);
			frame.setSize(400, 500);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setVisible(true);
			applet.init();
			applet.start();
			// Like a browser's applet panel, lay the applet out again once it has started.
			applet.validate();
			applet.repaint();
		});
		return applet;
	}

	@Override
	public boolean isActive() {
		return applet != null;
	}

	@Override
	public URL getDocumentBase() {
		// The document base is the code base, since no page is shown.
		return codeBase;
	}

	@Override
	public URL getCodeBase() {
		return codeBase;
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		// Any name gives this one applet, unlike a browser's AppletContext, which gives null for a
		// name not on the page.
		return applet;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	@Override
	public void showDocument(URL url, String target) {
		// This only prints; a browser would show the document.
		System.out.println("showDocument " + url + " " + target);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	@Override
	public InputStream getStream(String key) {
		return streams.get(key);
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}

	/**
	 * Runs the applet from the command line.
	 * @param args The code base URL, then the page's parameters as name=value.
	 */
	public static void main(String[] args) throws Exception {
		String[] parameters = new String[args.length - 1];
		System.arraycopy(args, 1, parameters, 0, parameters.length);
		new AppletHost(new URL(args[0]), parameters).open();
	}
}
