package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import privalor.Parser;
import privalor.Utils;

/**
 * This can be used in the main area to visualize the code input.
 *
 */
public class SimpleCodeVisualizer extends Visualizer implements AdjustmentListener, KeyListener, ActionListener,
                    MouseListener, DocumentListener
{
  protected JTextPane codeArea;
  protected JScrollPane scroll;
  protected boolean arrowIsVisible;
  protected int lines, startLine = -1, endLine = -1;
  /**
   * Both fields are static, so the command history and its cursor are shared by every instance.
   */
  private static int completionLine = 0;
  private static ArrayList<String> history = new ArrayList<String>();
  protected LineNumberVisualizer lnv;
  protected CurrentLineHighlighter highlighter;
  protected String code;
  private boolean isPresentationDragOn;

 /**
  * Initiates the simple code visualizer component, that contains a scrollable JTextPane component.
  * @param area The drawing area that contains this visualizer
  */
  public SimpleCodeVisualizer(DrawingArea area)
  {
    super(area);
    this.area.getController().getState().addActionEventListener(this);

    if (this.area.isInInteractiveMode()) {
      setBorder(Utils.getBorder("main.code_inputarea"));
    } else {
      setBorder(Utils.getBorder("main.code_area"));
    }
    setLayout(new GridBagLayout());
    codeArea = new JTextPane() {
      // Returning false keeps long lines unwrapped and lets the horizontal scroll bar appear.
      public boolean getScrollableTracksViewportWidth()
      {
        //Try not to break lines!
        return false;
      }
    };
    codeArea.addMouseMotionListener(this);
    codeArea.addMouseListener(this);
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    
    codeArea.setFont(new Font("SansSerif", Font.PLAIN, (int)(11*Utils.getFontRatio())));
    codeArea.setEditable(true);

    codeArea.addKeyListener(this);
    codeArea.setBorder(new EmptyBorderWithMargin());
    codeArea.setBackground(Color.white);
    codeArea.getDocument().addDocumentListener(this);
    highlighter = new CurrentLineHighlighter(codeArea);

    scroll = new JScrollPane(codeArea);
    scroll.setPreferredSize(new Dimension(315, 400));
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scroll.getViewport().setBackground(Color.white);
    scroll.setBorder(BorderFactory.createLineBorder(SystemColor.control.darker()));
    scroll.setViewportBorder(null);
    scroll.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e)
      {
        codeArea.requestFocusInWindow();
      }
      
      public void mouseEntered(MouseEvent e)
      {
        // Entering the scroll pane's own area counts as leaving the text area, which clears any
        // line-number hover state.
        getLineNumberVisualizer().mouseExited(e);
      }
      public void mouseExited(MouseEvent e) { }
      public void mousePressed(MouseEvent e) {}
      public void mouseReleased(MouseEvent e) {}      
    });
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(0,5,5,5);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;

    lnv = new LineNumberVisualizer(this.area, codeArea, scroll, this);
    // If this is not a code visualizer (but "output area") set different colors to line number visualizer
    if (!(this instanceof CodeVisualizer)) {
      lnv.setColors(new Color(60,60,60), Color.WHITE);
    }
    scroll.setRowHeaderView(lnv);
    scroll.getVerticalScrollBar().setUnitIncrement(12);
    scroll.getVerticalScrollBar().addAdjustmentListener(this);
    add(scroll, gbc);
  }


  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    lnv.update();
  }

  public void changedUpdate(DocumentEvent e)
  {
    codeChanged();
  }


  /**
   * This method is started when the code has been changed. It modifies the  LineNumberVisualizer
   * accordingly.
   */
  protected void codeChanged()
  {
    // Counts newline characters, so "a\nb" gives 1 and a text without a newline gives 0.
    int curLines = codeArea.getText().replaceAll("[^\n]", "").length();

    // The line number view is refreshed only when the line count changes, not on every keystroke.
    if(curLines != lines && lnv != null) {
      lnv.update();
      lines = curLines;
    }
    area.repaint();
    area.codeChanged();
    // Outside interactive mode, also update the buttons and status
    if (area.getController() != null && area.getCodeVisualizer() != null && !area.isInInteractiveMode()) {
      area.updateButtonsAndStatus();
    }
  }
  
  /**
   * Returns the content of the area.
   */
  public String getCode()
  {
    return codeArea.getText();
  }
  
  /**
   * Returns the number of lines of code.
   */
  public int getLineCount()
  {
    return lines;
  }
  
  /**
   * Returns the line number visualizer component in this visualizer.
   */
  public LineNumberVisualizer getLineNumberVisualizer() {
    return lnv;
  }

  public Dimension getMinimumSize()
  {
    return new Dimension(150,150);
  }
  
  public void insertUpdate(DocumentEvent e)
  {
    codeChanged();
  }

 /**
  * Handles key pressing events. Up and down browse the command history; enter checks whether the input is a
  * complete command and, if it parses, adds it to the code and runs it.
  */
  public void keyPressed(KeyEvent e)
  {
    // Up and down browse the history only in the input area, and only while the input holds a
    // single line. Up stops at entry 0 and down stops at the last entry, which is the empty line
    // appended after each command.
    if ((!(this instanceof CodeVisualizer)) && e.getKeyCode() == KeyEvent.VK_UP) {
      String text = getCode().replace("\r", "");
      String[] codelines = text.split("\\n");
      if (codelines.length == 1 && !history.isEmpty()) {
        completionLine = Math.max(completionLine-1, 0);
        setCode(history.get(completionLine));
        codeArea.setCaretPosition(history.get(completionLine).length());
        e.consume();
      }
    } else if ((!(this instanceof CodeVisualizer)) && e.getKeyCode() == KeyEvent.VK_DOWN) {
      String text = getCode().replace("\r", "");
      String[] codelines = text.split("\\n");
      if (codelines.length == 1 && !history.isEmpty()) {
        completionLine = Math.min(completionLine+1, history.size()-1);
        setCode(history.get(completionLine));
        codeArea.setCaretPosition(history.get(completionLine).length());
        e.consume();
      }
    } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      // Pressing Enter on blank input, or while the interpreter is not ready, only strips trailing
      // whitespace and swallows the key.
      if (!area.getController().interpreterReady || codeArea.getText().trim().length() == 0) { // Do not accept empty input
        codeArea.setText(codeArea.getText().replaceAll("\\s+$",""));
        e.consume();
        return;
      }
      String text = codeArea.getText().replace("\r","");
      String[] lines = text.split("\\n");
      String codeText = area.getCodeVisualizer().getCode().replace("\r",""); // Remove CRs
      String[] codelines = codeText.split("\\n");

      // A line ending in ":" opens a block, and multi-line input is accepted only once it ends
      // with an empty line. Until then the Enter key is passed on to insert a newline.
      if (text.replaceAll("\\s+$","").endsWith(":") || (lines.length > 1 && !text.endsWith("\n"))) {
        // Do nothing: The command is not ready.
      } else {
        e.consume();
        String currentCode = area.getCodeVisualizer().getCode();
        try {
          codeArea.setText(text.trim());
          // Verify that the command will parse without errors
          Parser parser = new Parser(text, text, area.getController(), null, null, false, true);
          parser.getFirstLine();
          // Test if the last command was parsed OK and animation is running: if so, the new command should be added to the current buffer
          if ((area.getController().isParsed && area.automationSequenceInProgress) || area.getController().lastActionUndo) {
            if (area.getController().lastActionUndo) {
              // After an undo, keep only the lines before the current line and append the new command
              StringBuffer sb = new StringBuffer();
              int currentLine = area.getController().getState().getLine();
              String[] currentLines = area.getCodeVisualizer().getCode().split("\\n");
              // The current line is 1-based, so the loop copies lines 1 to currentLine-1.
              for(int i = 0; i < currentLine-1 && i < currentLines.length; i++) {
                sb.append(currentLines[i].replace("\r", "")+"\n");
              }            
              area.getCodeVisualizer().setCode(sb.toString()+codeArea.getText().replaceAll("\\s+$","")+"\n");
              area.getCodeVisualizer().clearBuffer();
              area.getController().lastActionUndo = false;
            } else {
              // Add the command to the code buffer
              area.getCodeVisualizer().addCodeToBuffer(codeArea.getText().replaceAll("\\s+$","")+"\n");
            }
          } else {
            // If the code is not terminated by newline, add one
            if (!area.getCodeVisualizer().getCode().endsWith("\n") && !area.getCodeVisualizer().getCode().equals("")) {
              area.getCodeVisualizer().setCode(currentCode+"\n"+codeArea.getText().replaceAll("\\s+$","")+"\n"); // Add command (first line break ends previous line)
            } else {
              area.getCodeVisualizer().setCode(currentCode+codeArea.getText().replaceAll("\\s+$","")+"\n");
            }
          }
          area.getCodeVisualizer().updateHighlight();
          codeText = codeArea.getText().replace("\r", "");
          codelines = codeText.split("\\n");
          // Replaces the trailing empty entry with the new command lines and then appends a fresh
          // empty entry. This keeps exactly one blank entry at the end, and the cursor points at
          // it.
          if (history.size() > 0) {
            history.remove(history.size()-1);
          }
          for(String line : codelines) {
            history.add(line);
          }
          history.add(""); // Add an empty line to the end
          completionLine = history.size()-1;
          codeArea.setText("");
          
          // The code is parsed right away only when nothing is running; otherwise only the
          // highlight is refreshed.
          if (!area.automationInProgress && !area.animationInProgress && area.getController().interpreterReady) {
            area.parseCode();
          } else {
            // Show updated highlighting in main area
            area.codeAdded();
          }

          if (area.isStepEnabled()) {
            codeArea.setEditable(false);
          }
        } catch(Exception  ex) {
          // Show the parsing error
          area.showParsingError(ex, this);
        }
      }
    }
  }

  public void keyReleased(KeyEvent e)
  {
  }

  public void keyTyped(KeyEvent e)
  {
    codeChanged();
    resetHighlight();
  }

  public void mouseClicked(MouseEvent e)
  {
    if (e.getSource() == codeArea) {
      // A left click reaches the line number view only after the code has been parsed; clicks with
      // any other button always do.
      if (e.getButton() != MouseEvent.BUTTON1 || area.getController().isParsed) {
        // Pass the click on to the line number visualizer
        getLineNumberVisualizer().mouseClicked(e);
      }
    }
    super.mouseClicked(e);
  }
  
  public void mouseDragged(MouseEvent e)
  {
    boolean button1 = (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK;
    // In presentation mode, a drag without the left button draws a path point in area coordinates
    // instead of selecting text.
    if (!button1 && e.getSource() == codeArea && area.getController().getSettings().presentationModeInUse) {
      isPresentationDragOn = true;
      area.addPresentationPoint(SwingUtilities.convertPoint(codeArea, e.getPoint(), area));
      area.repaint();
    } else {
      super.mouseDragged(e);
    }
  }

  public void mouseExited(MouseEvent e)
  {
    getLineNumberVisualizer().mouseExited(e);
    super.mouseExited(e);
  }

  public void mouseMoved(MouseEvent e)
  {
    if (e.getSource() == codeArea) {
      getLineNumberVisualizer().mouseMoved(e);
    }
    super.mouseMoved(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    if (isPresentationDragOn && e.getSource() == codeArea) {
      isPresentationDragOn = false;
      // Releasing the button ends the current presentation stroke, so the next drag starts a new
      // path.
      area.addNewPresentationPath();
    }
    super.mouseReleased(e);
  }

  public void removeUpdate(DocumentEvent e)
  {
    codeChanged();
  }

  /**
   * Removes highlights if there are any.
   */
  public void resetHighlight()
  {
    updateHighlight(-1, true);
  }
  
  public void setCaretTo(int position)
  {
    codeArea.setCaretPosition(position);
  }
  
  public void setCode(String code)
  {
    this.code = code;
    codeArea.setText(code);
  }
  
  /**
   * Sets the code visualizer (in main area or in output area) to read-only when value is true.
   * Otherwise the user may add code in the area.
   * @param value Whether the code area should be read-only
   */
  public void setCodeReadonly(boolean value)
  {
    // Returns early when the read-only state would not change. Otherwise focus moves to the area
    // before the editable flag is toggled.
    if (value == !codeArea.isEditable()) return; // No changes
    area.requestFocus();
    codeArea.setEditable(!value);
  }
  
  public void setFocusToCode()
  {
    codeArea.requestFocusInWindow();
  }
  
  public void updateHighlight()
  {
    highlighter.repaintHighlight();
  }

  /**
   * Marks a certain line as having an error, thus it is now  red in a line number visualizer.
   * @param Line the line to be updated.
   * @param highlight Will the line be marked with background change or not.
   */
  public void updateHighlight(int Line, boolean highlight)
  {
    if(arrowIsVisible || highlight) {
      // Highlighting a line other than the stored start line discards the stored range, so only
      // that single line is highlighted.
      if(Line != startLine) {
        startLine = -1;
        endLine = -1;
      }
      highlighter.highlightRow(Line, endLine, highlight);
    }
  }


  /**
   * Highlights a range of lines of code.
   * @param startLine First line to be highlighted.
   * @param endLine Last line to be highlighted.
   * @param highlight Will the line be marked with background change or not.
   */
  public void updateHighlight(int startLine, int endLine, boolean highlight)
  {
    this.startLine = startLine;
    this.endLine = endLine;
    if(arrowIsVisible || highlight) {
      highlighter.highlightRow(startLine, endLine, highlight);
    }
  }
}
