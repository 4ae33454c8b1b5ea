package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.Element;

import privalor.Utils;

/**
 * The class for line number visualization in the visualization area.
 */
public class LineNumberVisualizer extends Visualizer {

	/** The text panel for code. */
	private JTextPane textPane;

	/** The font used in the code. */
	private Font font;

	/** The height of one line in the code. */
	private int lineHeight;

	/** The number of lines in the code. */
	private int lines;

	/** The arrow visualizer pointing at the current line. */
	private ArrowVisualizer av;

	/** The scroll pane of the code. */
	private JScrollPane scrollPane;

	/** 
	 * The reference to code visualizer to which this line number
	 * visualizer belongs. Can be SimpleCodeVisualizer if the line
	 * numbers are displayed in interactive mode.
	 */
	private SimpleCodeVisualizer cv;

	/** The current line the mouse is hovering. */
	private int hoverLine = -1;

	/** The color for feedback. */
	private Color feedbackColor;

	/** The current background color. */
	private Color currentColor = new Color(232, 241, 249);

	/** List of baseline y-coordinates of the lines. */
	private ArrayList<Integer> heights =  new ArrayList<Integer>();

	/** The color of the text. */
	private Color textColor = new Color(65,135,200);

	/** The current color of the text, changed while blinking. */
	private Color currentTextColor = textColor;

	/** The timer to let some items to blink. */
	private Timer timer;

	/** The current state in blinking. */
	private int blink;

	/** The first blinking color of text. */
	private Color blinkColor = textColor;

	/** The second blinking color of text. */
	private Color blinkColor2 = Color.blue;

	/** The first blinking color of background. */
	private Color blinkBackColor = currentColor;

	/** The second blinking color of background. */
	private Color blinkBackColor2 = new Color(165,210,250);

	/** The background color for blinking. */
	private Color blinkBackground = currentColor;

	/** If true, line numbers do not react to the mouse. */
	private boolean disabled = false;

	/**
	 * Constructor for line numbers.
	 * @param area The drawing area containing this visualizer.
	 * @param tp The text panel of the code.
	 * @param sp The scroll pane of the code.
	 * @param cv The code visualizer where this visualizer belongs to.
	 */
	public LineNumberVisualizer(DrawingArea area, JTextPane tp, JScrollPane sp, SimpleCodeVisualizer cv) {
		super(area);
		this.setLayout(null);
		// The timer ticks every 10 ms and is handled by actionPerformed; it stays idle until
		// setBlink(true) starts it.
		timer = new Timer(10,this);
		timer.stop();
		backColor = new Color(232, 241, 249);

		this.cv = cv;
		scrollPane = sp;
		font = tp.getFont();
		textPane = tp;

		FontMetrics fm = getFontMetrics(font);
		lineHeight = fm.getHeight();

		this.setDoubleBuffered(true);

		av = new ArrowVisualizer(this.area, this, cv);
		av.setBounds(1,1,13,13);
		this.add(av);
		av.repaint();

		this.setToolTipText(Utils.getTranslatedString("main.linenumbers_tooltip"));

		// Places the arrow on the first line and records the line count, then hides it until
		// setArrowVisible(true) is called.
		this.moveArrowToLine(1);
		av.setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer) {
			// blink runs 0..79, jumps to -80 and climbs back to -1, so Math.abs(blink) rises 0→80
			// and falls to 1. One fade to the second colours and back takes 160 ticks, about 1.6
			// s.
			currentTextColor = fade(blinkColor, blinkColor2, 80, Math.abs(blink));
			blinkBackground = fade(blinkBackColor, blinkBackColor2, 80, Math.abs(blink));
			blink++;
			if (blink >= 80) blink = -80;
			repaint();
		}
	}

	/**
	 * Disables mouse interaction with the line numbers.
	 */
	public void disableLineNumbers() {
		disabled = true;
	}

	/**
	 * Returns the arrow visualizer of this line visualizer.
	 * @return the arrow visualizer.
	 */
	public ArrowVisualizer getArrowVisualizer() {
		return av;
	}

	/**
	 * Returns the current color.
	 * @return the current color.
	 */
	public Color getCurrentColor() {
		return currentColor;
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(font);
		// Width reserved for three-digit line numbers
		return new Dimension(fm.stringWidth("200")+25, this.getHeight());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!disabled && cv instanceof CodeVisualizer) {
			// Final copy of the hit line so the anonymous menu listeners can capture it.
			final int line;
			int hitLine = -1;
			// heights holds each line's baseline y. The first baseline below the click gives the
			// zero-based line. A click below the last baseline leaves -1, which both branches
			// ignore.
			for (int i = 0; i < heights.size(); i++) {
				if (e.getY() < heights.get(i)) {
					hitLine = i;
					break;
				}
			}
			line = hitLine;
			if (!area.getController().interpreterReady) return;
			// Any button other than the left one opens the context menu. A left click moves
			// execution to the line instead.
			if (line <= lines && line >= 0 && e.getButton() != MouseEvent.BUTTON1) {
				JPopupMenu menu = new JPopupMenu();
				JMenuItem bpoint = new JMenuItem();
				if (area.getController().isBreakpoint(line)) {
					bpoint.setText(Utils.removeMnemonic(Utils.getTranslatedString("main.remove_breakpoint")));
					bpoint.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.remove_breakpoint")));
				} else {
					bpoint.setText(Utils.removeMnemonic(Utils.getTranslatedString("main.add_breakpoint")));
					bpoint.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.add_breakpoint")));
				}

				bpoint.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						area.getController().toggleBreakpoint(line);
						repaint();
					}
				});

				JMenuItem runToLine = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.run_to_line")));
				runToLine.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.run_to_line")));
				runToLine.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						area.animationSkip = true;
						// line is zero-based, while run-to-line and setLineNumber take one-based
						// numbers.
						area.getController().runToLine = line+1;
						area.getController().logEvent("RUNTO " + (line + 1));
						area.actionPerformed(new ActionEvent(this, 0, "start"));
					}
				});

				JMenuItem moveToLine = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.move_to_line")));
				moveToLine.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.move_to_line")));
				moveToLine.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						area.getController().setLineNumber(line+1);
					}
				});
				// Run to line is disabled once the program has ended, or when it is parsed and no
				// operation is pending.
				if (((!area.getController().getAutomation().isOperationToDo() && area.getController().isParsed) ||
						(area.getController().isParsed && area.getController().programEnded))) {
					runToLine.setEnabled(false);
				}

				if (!area.getController().isParsed || !area.getController().getSettings().allowSimulation) moveToLine.setEnabled(false);

				JMenuItem caption = new JMenuItem(Utils.getTranslatedString("info.line") + " "+ (line+1));
				menu.add(caption);
				menu.addSeparator();
				// The first item is only a caption. It is bolded and stripped of mouse listeners
				// so it cannot be hovered or clicked like an action.
				menu.getComponent(0).setFont(menu.getComponent(0).getFont().deriveFont(Font.BOLD));
				for(MouseListener mml : menu.getComponent(0).getMouseListeners()) {
					menu.getComponent(0).removeMouseListener(mml);
				}
				for(MouseMotionListener mml : menu.getComponent(0).getMouseMotionListeners()) {
					menu.getComponent(0).removeMouseMotionListener(mml);
				}
				menu.add(moveToLine);
				// Breakpoints defined by the exercise cannot be toggled, so the item is left out
				// for those lines.
				if (area.getController().getExercise() == null || !area.getController().getExercise().isBreakpoint(line))
					menu.add(bpoint);
				menu.add(runToLine);
				menu.show(this, e.getX(), e.getY());
			} else if (area.getController().getSettings().allowSimulation &&
					line <= lines && line >= 0 && e.getButton() == MouseEvent.BUTTON1
					&& area.getController().isParsed && !area.animationInProgress 
					&& !area.getController().programEnded) {
				area.getController().setLineNumber(line+1);
			}
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		hoverLine = -1;
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (!disabled && cv instanceof CodeVisualizer) {
			super.mouseMoved(e);
			if (area.animationInProgress) return;
			try {
				int line = -1;
				for (int i = 0; i < heights.size(); i++) {
					if (e.getY() < heights.get(i)) {
						line = i;
						break;
					}
				}
				if (line != hoverLine) {
					hoverLine = line;
					repaint();
					if (hoverLine <= lines && hoverLine >= 0 && area.isSimulationAllowed()) {
						if (area.isSimulationAllowed() && area.getController().isParsed && !area.animationInProgress && !area.getController().programEnded
								&& getCursor().getType() != Cursor.HAND_CURSOR) {
							this.setCursor(new Cursor(Cursor.HAND_CURSOR));
						}

					} else if (getCursor().getType() != Cursor.DEFAULT_CURSOR) {
						this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				}
			} catch (Exception ex) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				hoverLine = -1;
				repaint();
			}
		}
	}

	/**
	 * Method for moving the arrow visualizer. The location is given as
	 * y-coordinate.
	 * @param y The y-coordinate of the new position.
	 */
	public void moveArrow(int y) {
		if (cv instanceof CodeVisualizer) {
			// The arrow is 13 px tall. It only moves when it fits wholly inside the visible
			// viewport; otherwise the scroll flag for that direction is set.
			if (y+13 <= scrollPane.getViewport().getViewPosition().y+scrollPane.getHeight() &&
					y >= scrollPane.getViewport().getViewPosition().y) {
				// Example: y = 40 and lineHeight = 16 give zero-based line 2, so the arrow goes to
				// line 3.
				int line = y / lineHeight;
				this.moveArrowToLine(line+1);
				((CodeVisualizer)cv).scrollUp = false;
				((CodeVisualizer)cv).scrollDown = false;
			} else if (y+13 > scrollPane.getViewport().getViewPosition().y+scrollPane.getHeight()) {
				((CodeVisualizer)cv).scrollUp = false;
				((CodeVisualizer)cv).scrollDown = true;
			} else if (y < scrollPane.getViewport().getViewPosition().y) {
				((CodeVisualizer)cv).scrollUp = true;
				((CodeVisualizer)cv).scrollDown = false;
			}
		}
	}

	/**
	 * Method for moving the arrow visualizer. The movement is made to the line number given as parameter.
	 * @param line The new line number for the arrow visualizer.
	 */
	public void moveArrowToLine(int line) {
		try {
			// With empty text the arrow is parked at y = 4 and the line count is left unchanged.
			if (textPane.getText().length() == 0) {
				av.setLocation(av.getLocation().x, 4);
				return;
			}

			// Counts newline characters, so lines is the last zero-based line index: "a\nb" gives
			// 1. The field is left to paintComponent, which compares it with the text.
			int lines = textPane.getText().replaceAll("[^\n]", "").length();

			// Line numbers below 1 are clamped to 1. A line past the end makes getElement fail,
			// and the catch leaves the arrow where it was.
			line = Math.max(1, line);
			av.setLineNumber(line);
			cv.updateHighlight(line, false);

			FontMetrics fm = getFontMetrics(font);

			Element root = textPane.getDocument().getDefaultRootElement();
			int startChar = root.getElement(line-1).getStartOffset();
			int y = textPane.modelToView(startChar).y+lineHeight-fm.getDescent();

			if (line >= 0 && line-1 <= lines) {
				// Centres the 13 px arrow vertically on the text line's glyphs.
				av.setLocation(av.getLocation().x, y-av.getHeight()/2-fm.getHeight()/2+fm.getDescent());
			}
		} catch(Exception e) {}
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;	
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON  );

		Rectangle clip = g.getClipBounds();

		// Set initial color
		Color color = this.area.getWindow().getFrame().getBackground();
		if (feedbackColor == null) {
			if (timer.isRunning()) {
				color = blinkBackground;
			} else {
				color = backColor;
			}
		} else if (timer.isRunning()) {
			color = blinkBackground;
		} else {
			color = feedbackColor;
		}

		currentColor = color;
		g.setColor(color);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		g.setFont(font);
		g.setColor(Color.black);

		// Remove breakpoints from lines that no longer exist.
		int oldLineCount = lines;
		// Breakpoint indices are zero-based and lines is the last valid index. When the text
		// shrinks from 10 to 7 indices, breakpoints 8 to 10 are removed.
		lines = textPane.getText().replaceAll("[^\n]", "").length();
		if (lines < oldLineCount) {
			for (int i = lines+1; i <= oldLineCount; i++) {
				this.area.getController().removeBreakpoint(i);
			}
		}

		FontMetrics fm = getFontMetrics(font);
		Element root = textPane.getDocument().getDefaultRootElement();
		boolean addHeights = false;
		// heights is rebuilt when the line count changes or nothing is cached yet; otherwise the
		// cached baselines are reused for hit testing.
		if (lines != oldLineCount || heights.isEmpty()) {
			heights.clear();
			addHeights = true;
		}
		// In interactive mode the last line of a code visualizer gets no number.
		int interactive = this.area.isInInteractiveMode() && cv instanceof CodeVisualizer ? 1 : 0;
		for (int i = 0; i <= lines-interactive; i++) {
			try {
				int startChar = root.getElement(i).getStartOffset();
				int y = textPane.modelToView(startChar).y+lineHeight-fm.getDescent();
				if (addHeights) heights.add(y);
				boolean bp = (this.area.getController().isBreakpoint(i) && cv instanceof CodeVisualizer);
				// The hover colour takes precedence over the breakpoint colour.
				if (i == hoverLine) g.setColor(new Color(205,125,25));
				else if (bp) g.setColor(new Color(127,0,0));
				else g.setColor(currentTextColor);
				if (bp) g.fillOval(5, y-8, 7, 7);
				if (cv instanceof CodeVisualizer) g.drawString(new Integer(i+1).toString(), this.getWidth()-fm.stringWidth(String.valueOf(i+1))-5, y);
				else {
					// Outside a code visualizer the lines are prompt marks: ">>>" on the first
					// line and "..." on the others, right-aligned 5 px from the edge.
					if (i == 0) g.drawString(">>>", this.getWidth()-fm.stringWidth(">>>")-5, y);
					else g.drawString("...", this.getWidth()-fm.stringWidth("...")-5, y);
				}
			} catch(Exception e) {}
		}
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF  );
	}

	/**
	 * Resets the color of this visualizer to the normal color.
	 */
	public void resetColor() {
		feedbackColor = null;
		repaint();
		av.repaint();
	}

	/**
	 * Used to set the visibility of the arrow visualizer
	 * @param v The visibility of the arrow visualizer.
	 */
	public void setArrowVisible(boolean v) {
		av.setVisible(v);
	}

	/**
	 * Sets the blinking of the line numbers
	 */
	public void setBlink(boolean enabled) {
		// Repeated calls with the same state do nothing, so a running blink is not restarted.
		if (enabled && timer.isRunning()) return;
		if (!enabled && !timer.isRunning()) return;
		if (!enabled) {
			timer.stop();
			currentTextColor = textColor;
		}
		else if (area.isStepEnabled() || !area.getController().getAutomation().isOperationToDo()) {
			blink = 0;
			timer.start();
		}
	}

	/**
	 * Sets the colors of the line number visualizer.
	 * @param background The background color.
	 * @param lineNumber The line number text color.
	 */
	public void setColors(Color background, Color lineNumber) {
		backColor = background;
		textColor = lineNumber;
		currentTextColor = lineNumber;
	}

	/**
	 * Sets a color for feedback visualization.
	 */
	public void setFeedbackColor(Color c) {
		// c must not be null. Repainting happens only when the colour actually changes.
		if (!c.equals(feedbackColor)) {
			feedbackColor = c;
			repaint();
			av.repaint();
		}
	}

	/**
	 * Updates the visualizers bounds.
	 */
	public void update() {
		// The height follows the text pane so the numbers stay aligned with the code lines while
		// scrolling.
		setSize(new Dimension(this.getWidth(), textPane.getHeight()));
		revalidate();
		repaint();
	}
}
