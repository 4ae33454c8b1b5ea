package privalor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyInstance;
import org.python.core.PyInteger;
import org.python.core.PyIterator;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.core.PySet;
import org.python.core.PyString;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.core.PyTuple;
import org.python.core.PyUnicode;
import org.python.util.InteractiveInterpreter;

import privalor.exercises.Exercise;
import privalor.gui.MainWindow;
import privalor.gui.visualizers.ClassInstanceVisualizer;
import privalor.gui.visualizers.CollectionVisualizer;
import privalor.gui.visualizers.DrawingArea;
import privalor.gui.visualizers.ErrorVisualizer;
import privalor.gui.visualizers.ExpressionVisualizer;
import privalor.gui.visualizers.Visualizer;
import privalor.languages.ProgrammingLanguage;

/**
 * Controller controls relations between heap, stackframe and visualization and
 * updates data.
 */
public class Controller extends BaseElement {

    private volatile DrawingArea area; // Drawing area that controller follows.
    private InteractiveInterpreter interpreter; // Interpreter shows real or emulated results.
    private State state; // State of program that is currently being shown.
    private ArrayList<byte[]> undo;
    // How many times user has used undo-function.
    private int undoRedoCounter;
    // The variable indicates that in last program state change user had made
    // action. (Not feedback or something else)
    public boolean actionMadeByUser;
    private Settings settings;
    private Settings defaults;
    private Exercise exercise;
    private Settings allowedSettings;
    private Automation automation;
    private HashMap<Integer, ArrayList<Action>> actions; // Model solutions
    private HashSet<Integer> breakpoints; // Line numbers of breakpoints
    // True if code has been successfully parsed and actions created.
    public volatile boolean isParsed;
    // List of undo positions.
    private ArrayList<Integer> undoList;
    // Current undo position in undoList.
    private int undoIndex;
    // Log of user actions
    private StringBuffer events;

    /**
     * Variable and function lists for autocomplete
     */
    public ArrayList<String> varnames = new ArrayList<String>();
    public HashSet<Function> functions = new HashSet<Function>();
    public HashSet<String> classes = new HashSet<String>();
    public HashSet<Function> methods = new HashSet<Function>();
    // Exception blocks
    private ArrayList<ExceptionBlock> exceptionBlocks = new ArrayList<ExceptionBlock>();
    // Previous class id
    private int previousClassId;
    // Last action is undo or redo
    public boolean lastActionUndo = false;
    // Program has ended
    public boolean programEnded = false;
    // Program end has been already shown
    public boolean programEndedShown = false;
    // Interpreter is ready
    public volatile boolean interpreterReady = false;
    // User defined shortcut action
    private Action userShortcutAction;
    // Run to line number
    public int runToLine = -1;
    // Run to next jump
    public boolean runToNextJump = false;

    /**
     * Creates a Controller object by creating a State object (which will
     * contain Heap and Stack objects) as well as a List to contain
     * undo information. A drawing area that the Controller controls must be set
     * via the setDrawingArea() function to operate.
     *
     */
    public Controller(Settings settings) {

        Stack stack = new Stack();
        Heap heap = new Heap(this);
        automation = new Automation(this);

        state = new State(heap, stack, this);
        undo = new ArrayList<byte[]>();
        breakpoints = new HashSet<Integer>();
        undoRedoCounter = 0;
        actions = new HashMap<Integer, ArrayList<Action>>();
        isParsed = false;
        // The undo list starts as reset() leaves it, with the -1 entry at index 0.
        undoList = new ArrayList<Integer>();
        undoList.add(-1);
        undoIndex = 0;
        events = new StringBuffer();

        setSettings(settings);

        // Jython start-up runs on its own thread, so the interpreter field stays null until
        // interpreterReady is set. Callers must check that flag before using the interpreter.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Properties postProperties = new Properties();
                // Tells Jython not to build its package cache.
                postProperties.setProperty("python.cachedir.skip", "true");
                PySystemState.initialize(new Properties(), postProperties, new String[]{""});

                interpreter = new InteractiveInterpreter();
                // VislaamoTemp is the placeholder class that createInstance uses for built-in
                // classes that have an initializer. It only stores the class name.
                interpreter.exec("class VislaamoTemp:\n"
                        + " def __init__(self, name):\n"
                        + "  self.name = name");
                interpreterReady = true;

                // Wait until area is ready.
                while (area == null || area.getStatusVisualizer() == null || !area.ready) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                    }
                }

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (area != null) {
                            area.updateButtonsAndStatus();
                        }
                    }
                };
                // The button and status update is posted to the Swing event thread instead of
                // being run from this worker thread.
                SwingUtilities.invokeLater(r);
            }
        };
        Thread thread = new Thread(r);
        thread.start();

        // Later state changes count as user actions until a caller clears this flag. Every
        // addAction call passes this flag along.
        this.actionMadeByUser = true;
    }

    /**
     * Asks for next automation action from automation and does it.
     *
     * @param action executed action
     */
    public void actionOccurred(Action action) {
        logEvent(action.toString());

        area.resetArrows();
        area.resetHighlight();
        userShortcutAction = null;

        // Undo will not work after the next action.
        lastActionUndo = false;

        if (area.isPresentationPointsAvailable()) {
            area.clearPresentationPoints();
            area.repaint();
        }

        // Next statement excepted in model program.
        Action expected1 = getAutomation().getNextAction(1);
        // Next statement in model program if feedback is given.
        Action expected2 = getAutomation().getNextAction(2);

        // Sets statement excepted by user before his last action.
        state.setPreviousExpected(expected1);

        // Feed action to automation and get next action.
        getAutomation().actionOccurred(action);

        // Reset hint counter and questions.
        Tutorial.reset();

        // Stop visualizers blinking if they were.
        getArea().resetFlashingVisualizers();

        // Disable tooltips if they were shown.
        area.showTip(false);

        boolean prevShortcut = state.wasPreviousActionShortcut();

        int counter = state.getShortcutCounter();

        // A jump ends a run-to-next-jump unless fast forward is held, and it also skips the
        // current animation.
        if (action.getName().startsWith("jump")) {
            state.setJumpsOccurred(state.getJumpsOccurred() + 1);
            if (!area.isFastForwardPressed()) {
                runToNextJump = false;
                area.resetPlayButtonPressed();
                if (area.isStepEnabled()) {
                    area.resetSpeed();
                }
            }
            area.setAnimationSkip();
        }

        // Next statement chosen by user is not intended shortcut
        // statement.
        if (action != state.getActionBeforeShortcut()) {
            // Any action other than the one the shortcut was planned for spends one shortcut step.
            // The counter never goes below 0.
            state.setShortcutCounter(Math.max(0, counter - 1));
        }

        state.setExpressionHidden(false);

        counter = state.getShortcutCounter();
        // Once the shortcut counter reaches 0, the recorded first shortcut action is cleared.
        if (counter == 0) {
            area.getController().getState().setFirstShortcutAction(null);
        }

        // Exercise lines are looked up with the state line minus one. No undo state is saved on a
        // no-stepping line unless the previous action was a jump to that same line.
        boolean noSteppingLine = false;
        if (getExercise() != null && !getAllowedSettings().useStepping
                && isNoStepping(getState().getLine() - 1) && !getAutomation().getPreviousAction().nameEquals("jump*")) {
            noSteppingLine = true;
        }
        if (getAutomation().getPreviousAction().nameEquals("jump*")
                && Integer.parseInt(getAutomation().getPreviousAction().getPosition()) == getState().getLine() - 1) {
            noSteppingLine = false;
        }

        // No undo state is saved on the last step of an automated shortcut, on a no-stepping line,
        // or while running to the next jump. Those states would otherwise become separate undo
        // steps.
        if (!(counter == 1 && !action.isMadeByUser()) && !noSteppingLine && !runToNextJump) {
            addStateToUndoBuffer();
        }

        if (area.animationStopped && !area.isStepEnabled() || automation.isNextFor()) {
            area.startAutomation();
        }

        automation.isOperationToDo();
        automation.isOperationToDo();

        // If user gives correct statement it is counted as shortcut.
        if (action.nameEquals("return*") && action.isMadeByUser()
                && expected2.nameEquals("return*") && state.getFeedback().getIconColor() == 1) {
            prevShortcut = true;
        } else if (action.nameEquals("return*") && !action.isMadeByUser()
                && expected1.nameEquals("return*") && state.getFeedback().getIconColor() == 1) {
            prevShortcut = true;
            expected2 = expected1;
        }

        // A shortcut set during this action through setUserShortcutAction overrides the expected
        // statement given to help.
        if (userShortcutAction != null && !prevShortcut) {
            prevShortcut = true;
            expected2 = userShortcutAction;
        }

        // Give action, statement excepted in straight line model progarm
        // and statement excepted in model program after correct choice
        // or error occurrence.
        state.getHelp().actionOccurred(action, automation.getNextShortcutAction(),
                prevShortcut ? expected2 : expected1, state);

        // Update status of buttons according the situation.
        area.updateButtonsAndStatus();

        // Possible error is shown.
        state.getFeedback().showErrorDialog();

        // Focus is changed according state of visualization area.
        if (area.isInInteractiveMode() && automation.isQueueEmpty() && area.isStepEnabled()) {
            area.requestFocus();
            area.getInteractiveConsole().setCodeReadonly(false);
        } else if (area.isInInteractiveMode() && !automation.isQueueEmpty() && area.isStepEnabled()) {
            area.requestFocus();
            area.getInteractiveConsole().setCodeReadonly(true);
        }
    }

    /**
     * Adds an element to an expression and updates the drawing area.
     *
     * @param element element added
     * @param expression expression where the element is added
     * @param position position of old element
     * @param action possible action where to get the element
     * @return element that was added
     */
    public LanguageElement addElementToExpression(LanguageElement element,
            Expression expression, String position, Action action) {
        LanguageElement oldElement = null;
        // If old element exists in position it is removed.
        if (position != null) {
            Expression exp = state.getStack().getExpressionByPosition(position);
            oldElement = state.getStack().getElementByPosition(position);
            if (oldElement != null) {
                exp.removeElement(oldElement);
            }
        }
        // Element added and action created.
        LanguageElement newElement = expression.addElement(element);
        if (action != null && action.getPosition().equals("-1")) {
            action.changePosition(expression.getRecursivePosition(newElement));
        }
        if (element instanceof Value) {
            if (action == null) {
                getState().addAction("add_value", actionMadeByUser, expression.getRecursivePosition(newElement), element.toString(),
                        new String[]{String.valueOf(((Value) newElement).getId())});
            } else {
                getState().addAction(action.getName(), actionMadeByUser, action.getPosition(), action.getValue(), action.getParameters());
            }
        } else if (element instanceof Operator) {
            // The element that was replaced becomes the first operand of the new operator. It can
            // no longer be dragged elsewhere.
            if (oldElement != null) {
                LanguageElement movedElement = ((Operator) newElement).getParameter(0).addElement(oldElement);
                movedElement.getFirstVisualizer().setDropAllowed(false);
            }
            getState().addAction("add_operator", actionMadeByUser, expression.getRecursivePosition(newElement), element.toString(), null);
        } else if (element instanceof Function) {
            String[] params = new String[]{String.valueOf(((Function) element).getParameterCount()), ""};
            String name = "function";
            // If method is added the expression of first parameter is used.
            if (((Function) element).isMethod()) {
                name = "method";
                params[1] = ((Function) element).getClassName();
                // For a method, the element that was replaced becomes the receiver in the first
                // parameter.
                if (oldElement != null) {
                    LanguageElement movedElement = ((Function) newElement).getParameterValue(0).addElement(oldElement);
                    movedElement.getFirstVisualizer().setDropAllowed(false);
                }
            }
            if (!((Function) element).isInitializer()) {
                getState().addAction("add_" + name, actionMadeByUser,
                        expression.getRecursivePosition(newElement), ((Function) element).getName(), params);
            } else {
                getState().addAction("add_initializer", actionMadeByUser, expression.getRecursivePosition(newElement),
                        String.valueOf(((Function) element).getLine()), params);
            }
        }
        return newElement;
    }

    /**
     * Adds a forEach variable to this stack frame.
     *
     * @param name name of collection
     * @return added variable
     */
    public Variable addFor(String name) {
        try {
            Variable var = new Variable(MessageFormat.format(ProgrammingLanguage.forEachName, name));
            state.getStack().getStackFrame().addVariable(var);
            getState().addAction("create_for", actionMadeByUser, "0", MessageFormat.format(ProgrammingLanguage.forEachName, name), null);
            return var;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(MainWindow.mainFrame,
                    Utils.getTranslatedString("info.var_error"),
                    Utils.getTranslatedString("info.error_title"),
                    JOptionPane.ERROR_MESSAGE,
                    null);
            return null;
        }
    }

    /**
     * Saves the current state into the undo buffer.
     *
     */
    public void addStateToUndoBuffer() {
        // When user continues the program after undo all states after current position are removed.
        for (int i = 0; i < undoRedoCounter; i++) {
            undo.remove(undo.size() - 1);
            if (undoList.get(undoList.size() - 1) + 2 >= undo.size()) {
                undoList.remove(undoList.size() - 1);
                undoIndex = undoList.size() - 1;
            }
        }
        undoRedoCounter = 0;

        // Set current code to state.
        if (area.isInInteractiveMode()) {
            state.setCode(area.getCodeVisualizer().getCode());
        }

        // Add current state into a byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(baos);
            ObjectOutputStream out = new ObjectOutputStream(gzip);
            out.writeObject(getState());
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Manage lists according was state final or intermediate.
        undo.add(baos.toByteArray());
        // Only user actions record a position. The recorded position is the state before the
        // newest one (size - 2), and the same value is never recorded twice in a row. For example,
        // storing the 6th state records 4. With a single stored state this records -1.
        if (actionMadeByUser && (undoList.size() == 0 || undo.size() < 2 || undoList.get(undoList.size() - 1) != undo.size() - 2)) {
            undoList.add(undo.size() - 2);
            undoIndex++;
        }
    }

    /**
     * Adds a state to undo step list.
     */
    public void addStateToUndoStepList() {
        // Records the newest stored state itself as an undo position, unlike addStateToUndoBuffer,
        // which records the one before it.
        undoList.add(undo.size() - 1);
        undoIndex++;
    }

    /**
     * Adds a static variable to class.
     *
     * @param name class name + variable name
     */
    public void addStaticVariable(String name) {

        try {
            String className = name.split("\\.")[0];
            String fieldName = name.split("\\.")[1];

            interpreter.exec("vislaamo_" + fieldName + "=0");

            state.getHeap().getClassByName(className).addStaticVariable(fieldName);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(MainWindow.mainFrame,
                    Utils.getTranslatedString("info.var_error"),
                    Utils.getTranslatedString("info.error_title"),
                    JOptionPane.ERROR_MESSAGE,
                    null);
        }
    }

    /**
     * Ask from user.
     *
     * @param prompt user is asked to enter parameter according to this text
     * @param caption caption of dialog that is shown
     * @return value entered
     */
    public String ask(String prompt, String caption) {
        return ask(prompt, caption, null);
    }

    /**
     * Ask from user.
     *
     * @param prompt user is asked to enter parameter according to this text
     * @param caption caption of dialog that is shown
     * @param options value types that can be selected
     * @return value entered
     */
    public String ask(String prompt, String caption, String[] options) {
        final JTextField textField = new JTextField();
        JComponent[] inputs = null;
        // Draw both text field and options type (if any).
        if (options != null) {
            ButtonGroup group = new ButtonGroup();
            inputs = new JComponent[options.length + 1];
            inputs[0] = new JLabel(prompt);
            for (int i = 1; i < options.length + 1; i++) {
                inputs[i] = new JRadioButton(options[i - 1]);
                group.add((AbstractButton) inputs[i]);
            }
            ((JRadioButton) inputs[1]).setSelected(true);
            Utils.setComponentFocus(inputs);
        } else {
            inputs = new JComponent[]{
                new JLabel(prompt),
                textField
            };
        }

        // Set up message dialog pane
        final JOptionPane pane = new JOptionPane(inputs, JOptionPane.QUESTION_MESSAGE);
        // The dialog is modal, so setVisible blocks until the listener hides it on any value
        // change.
        final JDialog dialog = new JDialog(MainWindow.mainFrame, caption, true);
        pane.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)) {
                    dialog.setVisible(false);
                }
            }
        });
        dialog.setContentPane(pane);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.pack();
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int screenWidth = (int) screenSize.getWidth();
        int screenHeight = (int) screenSize.getHeight();
        dialog.setLocation(screenWidth / 2 - dialog.getWidth() / 2, screenHeight / 2 - dialog.getHeight() / 2);
        dialog.setVisible(true);
        dialog.dispose();

        // Value is returned.
        if (options == null) {
            return textField.getText();
        } else {
            for (int i = 1; i < options.length + 1; i++) {
                if (((JRadioButton) inputs[i]).isSelected()) {
                    return ((JRadioButton) inputs[i]).getText();
                }
            }
        }
        return "";
    }

    /**
     * Assigns a new Value to a Field in a ClassInstance object.
     *
     * @param value value whose pointer is added as a field
     * @param field name of the field where the pointer is added
     * @param instanceId id of the ClassInstance object where the field is added
     */
    public void assignValueToField(Value value, String field, String instanceId) {
        Value instance = state.getHeap().getValueById(instanceId);
        ((PyInstance) instance.getValue()).__setattr__(field, (PyObject) value.getValue());
        ClassInstanceVisualizer civ = (ClassInstanceVisualizer) area.getHeapVisualizer().getVisualizerById(instanceId);

        PyInstance pyInstance = (PyInstance) instance.getValue();
        PyList fields = ((PyStringMap) pyInstance.__dict__).keys();
        PyList currentFields = null;
        // vislaamo_fields lists the assigned field names in first-assignment order, without
        // duplicates. It is kept in the instance's own __dict__.
        if (!fields.contains("vislaamo_fields")) {
            currentFields = new PyList();
            ((PyStringMap) pyInstance.__dict__).__setitem__("vislaamo_fields", currentFields);
        } else {
            currentFields = (PyList) ((PyStringMap) pyInstance.__dict__).__getitem__("vislaamo_fields");
        }
        if (!currentFields.contains(field)) {
            currentFields.add(field);
        }

        civ.updateInstance();
        // Argument expression is cleared, to allow possible list
        // initializing.
        getState().getStack().getStackFrame().getExpression().clear();
        getState().addAction("assign_field", actionMadeByUser, instanceId,
                field,
                new String[]{String.valueOf(value.getId()), "", "0", ""});
    }

    /**
     * Assigns a new value to a variable in the stack frame.
     *
     * @param variable variable which is assigned
     * @param value value to be assigned
     * @param created name of member function of variable that is called
     */
    public void assignValueToVariable(Variable variable, Value value,
            String created, int frameIndex, boolean newVariable) {
        if (created == null) {
            created = "";
        }

        variable.assignValue(value);
        String name = variable.getName();
        if (variable.isStaticVariable()) {
            name = variable.getClassName() + "." + name;
        }

        if (variable.isForVariable()) {
            int line = state.getLine();
            if (!state.getStack().getStackFrame().isForIteratorCreated(line)) {
                // The for-iterator is built once per loop line in the frame. A dictionary iterates
                // its keys, and an array leaves out its last element, which holds the type name
                // added by createInstance.
                interpreter.set("arg0", value.getValue());
                if (value.getValue() instanceof PyDictionary) {
                    state.getStack().getStackFrame().setForIterator(line, (PyIterator) evaluateExpression("iter(arg0.keys())"));
                } else if (ProgrammingLanguage.useListsAsArray && value.getTypeName().endsWith("[]")) {
                    state.getStack().getStackFrame().setForIterator(line, (PyIterator) evaluateExpression("iter(list(arg0)[0:-1])"));
                } else {
                    state.getStack().getStackFrame().setForIterator(line, (PyIterator) evaluateExpression("iter(list(arg0))"));
                }
                // arg0 is deleted so the temporary name does not remain in the interpreter.
                interpreter.exec("del arg0");
            }
        }

        getState().getStack().getStackFrame().getExpression().clear();
        getState().addAction("assign", actionMadeByUser, "", name, new String[]{
            String.valueOf(value.getId()), created,
            String.valueOf(frameIndex), newVariable ? "create" : ""});
    }

    /**
     * Checks if possible to redo.
     *
     * @return true if redo is possible, false otherwise
     */
    public boolean canRedo() {
        if (undoRedoCounter > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if possible to undo.
     *
     * @return true if undo is possible, false otherwise
     */
    public boolean canUndo() {
        // Undo needs the current index (size - counter - 1) to be at least 3, so that the previous
        // state, at index 2 or higher, exists. For example, size 10 and counter 6 allow one undo,
        // back to index 2.
        if ((undo.size() > 0) && (undo.size() - undoRedoCounter - 4 >= 0)) {
            return true;
        }
        return false;
    }
    

    /**
     * Changes current state according to the given state position in undo list.
     *
     * @param index where the undo state is obtained
     */
    private void changeState(int index) {
        ByteArrayInputStream bais = new ByteArrayInputStream(undo.get(index));
        ObjectInputStream in = null;
        try {

            GZIPInputStream gzip = new GZIPInputStream(bais);
            in = new ObjectInputStream(gzip);
            // This local variable shadows the field. Below, state is the restored copy and
            // getState() is the live State. The live object is kept and refilled field by field,
            // not replaced.
            State state = (State) in.readObject();
            in.close();
            // The restored automation and heap are pointed back to this controller.
            setAutomation(state.getAutomation());
            getAutomation().setController(this);
            getState().setAutomation(getAutomation());
            // Index 0 is the state stored at the start. In interactive mode its code is not
            // restored, so reset() keeps the code currently in the editor.
            if (area.isInInteractiveMode() && index != 0) {
                area.getCodeVisualizer().setCode(state.getCode());
                getState().setCode(state.getCode());
            }
            // Old visualizers are removed
            area.getHeapVisualizer().clearVisualizers();

            getState().getStack().clear();
            getState().setStack(state.getStack());

            getState().getHeap().clear();
            getState().setHeap(state.getHeap());
            getState().getHeap().setController(this);

            area.getHeapVisualizer().setHeap(getState().getHeap());
            // Update new heap into visualizers
            area.getHeapVisualizer().updateVisualizers();
            area.getStackVisualizer().setStack(getState().getStack());
            getState().setLine(state.getLine());
            getState().setActions(state.getActions());
            getState().setExecutedLines(state.getExecutedLines());
            getState().setFeedback(state.getFeedback());
            getState().setHelp(state.getHelp());
            getState().setFirstShortcutAction(state.getFirstShortcutAction());
            getState().setSecondShortcutAction(state.getSecondShortcutAction());
            getState().setActionBeforeShortcut(state.getActionBeforeShortcut());
            getState().setUserShortcutAction(state.getUserShortcutAction());
            getState().setShortcutCounter(state.getShortcutCounter());
            getState().setExpressionHidden(false);
            getState().getFeedback().setExercise(exercise);
            getState().getFeedback().setState(getState());
            getState().setPoints(state.getPoints());
            getState().setJumpsOccurred(state.getJumpsOccurred());
            getState().setActionCounter(state.getActionCounter());

            // The first call passes the live State (this.state) and the second the restored one;
            // the boolean distinguishes them.
            getState().getHelp().setState(this.state, true);
            getState().getHelp().setState(state, false);
            getState().getHelp().setHelpLinks();
            // Visualization size, arrangement and scrollbar are set to
            // suitable values.
            area.getStackVisualizer().resetHeight();
            area.getStackVisualizer().rearrange();
            area.getStackVisualizer().scrollToTop();
            area.getCodeVisualizer().getLineNumberVisualizer().resetColor();
            getState().redErrorOccurred = state.redErrorOccurred;
            getState().yellowErrorOccurred = state.yellowErrorOccurred;
            if (exercise != null) {
                exercise.redErrorOccurred = state.redErrorOccurred;
                exercise.yellowErrorOccurred = state.yellowErrorOccurred;
                // Exercise points for the current line are recomputed from the restored
                // automation: they are set unless a yellow error occurred at this line, in which
                // case they are reset.
                if (!state.getAutomation().isYellowErrorAtThisLine()) {
                    exercise.setPointsForCurrentLine(getState().getLine() - 1, false);
                } else {
                    exercise.resetPointsForCurrentLine();
                }
            }
            resetRunTo();
            area.console.setText(state.getConsoleText());
            getState().setConsoleText(state.getConsoleText());
            area.console.setCaretPosition(area.console.getText().length());
            area.clearPresentationPoints();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears evaluation area.
     *
     */
    public void clearEvaluationArea() {
        getState().getStack().getStackFrame().getExpression().clear();
        getState().addAction("clear", actionMadeByUser, "", "", null);
    }

    /**
     * Adds a field to a class instance.
     *
     * @param name name of field
     * @param instanceId id of the ClassInstance where field is being added
     */
    public void createField(String name, String instanceId) {

        try {
            // The name is checked to be valid by trying it in the
            // interpreter.
            interpreter.exec(name + "_vislaamo=0");
            interpreter.exec("del " + name + "_vislaamo");
            Value instance = state.getHeap().getValueById(instanceId);
            ((PyInstance) instance.getValue()).__setattr__(name, interpreter.eval("None"));
            ClassInstanceVisualizer civ = (ClassInstanceVisualizer) area.getHeapVisualizer().getVisualizerById(instanceId);
            civ.updateInstance();
            getState().addAction("create_field", actionMadeByUser, String.valueOf(instanceId), name, new String[]{civ.getValue().getTypeName()});

        } catch (Exception e) {
            JOptionPane.showMessageDialog(MainWindow.mainFrame,
                    Utils.getTranslatedString("info.field_error"),
                    Utils.getTranslatedString("info.error_title"),
                    JOptionPane.ERROR_MESSAGE,
                    null);
            // Action queue is emptied, as user must correct the error
            // and try again.
            automation.clearQueue();
            e.printStackTrace();
        }
    }

    /**
     * Creates a new ClassInstance object.
     *
     * @param className name of class whose instance is created.
     * @return id of instance
     */
    public int createInstance(String className) {
        Object obj = null;
        // Special cases of python built-in types.
        if (className.equals("tuple")) {
            obj = new PyTuple();
        } else if (className.equals("list")) {
            obj = new PyList();
        } else if (className.equals("dict")) {
            obj = new PyDictionary();
        } else if (className.equals("set")) {
            obj = new PySet();
        } // Arrays
        else if (className.endsWith("[]") && ProgrammingLanguage.useListsAsArray) {
            obj = new PyList();
            ((PyList) obj).add(new PyString(className));
        } // Built-in classes with an initializer get a placeholder object.
        else if (state.getHeap().getClassByName(className).hasInit()
                && state.getHeap().getClassByName(className).isBuiltIn()) {
            obj = getInterpreter().eval("VislaamoTemp('" + className + "')");
        } // Other objects creation.
        else {
            obj = getInterpreter().eval(className + "()");
        }
        // Objects is added to heap and action is created.
        int id = getState().getHeap().addValue(obj).getId();
        // Id of previous instance is saved in case the new instance is not defined to
        // variable but to other instance's field.
        previousClassId = id;
        getState().addAction("create_instance", actionMadeByUser, String.valueOf(
                getState().getHeap().getId(obj)), className, null);
        return id;
    }

    /**
     * Creates a new stack frame and adds it to the end of the stack.
     *
     * @param function the name of the function executed in this stack frame
     * @param className name of (expected) class name
     * @return stackframe created
     */
    public StackFrame createNewStackFrame(String function, String className) {
        // "?" means the function is not known yet. The name is taken from the next expected frame
        // or jump action, and for create_frame the class name is taken from its position (read
        // first, while the name is still "?").
        if (function.equals("?") && automation.getNextAction() != null
                && automation.getNextAction().getName().equals("create_frame")
                && !automation.getNextAction().getPosition().equals("")) {
            className = automation.getNextAction().getPosition();
        }
        if (function.equals("?") && automation.getNextAction() != null
                && (automation.getNextAction().getName().equals("create_frame")
                || automation.getNextAction().getName().equals("jump_function")
                || automation.getNextAction().getName().equals("jump_method"))) {
            function = automation.getNextAction().getValue();
        }
        StackFrame frame = new StackFrame(state.getStack(), function, state.getLine(), className);
        state.getStack().addStackFrame(frame);

        getState().addAction("create_frame", actionMadeByUser,
                className == null ? "" : className, function, null);

        return frame;
    }

    /**
     * Creates a variable if it does not exist and adds it to the current
     * StackFrame.
     *
     * @param name name of the new variable
     * @param index index where the variable is added
     * @return new variable created
     */
    public Variable createVariable(String name, int index) {
        try {
            // The name is checked to be valid by trying it in the
            // interpreter.
            interpreter.exec(name + "_vislaamo=0");
            interpreter.exec("del " + name + "_vislaamo");
            Variable var = new Variable(name);
            // Marks the expected create_var action as already created, so it is not carried out
            // again.
            if (automation.getNextAction().nameEquals("create_var") && automation.getNextAction().valueEquals(name)) {
                automation.getNextAction().changeParameters(new String[]{"created"});
            }
            state.getStack().getStackFrame(index).addVariable(var);
            return var;
        } catch (Exception e) {
            e.printStackTrace();
            // Action queue is emptied, as user must correct the error
            // and try again.
            automation.clearQueue();
            JOptionPane.showMessageDialog(MainWindow.mainFrame,
                    Utils.getTranslatedString("info.var_error"),
                    Utils.getTranslatedString("info.error_title"),
                    JOptionPane.ERROR_MESSAGE,
                    null);
            return null;
        }
    }

    /**
     * Creates a new class and adds it to current heap.
     *
     * @param name name of the class
     */
    public void defClass(String name) {
        Class class_ = new Class(name, state.getLine(), false);
        getState().getHeap().addClass(class_);
        getState().addAction("def_class", actionMadeByUser, String.valueOf(state.getLine()), name, null);
    }

    /**
     * Creates a new function and adds it to current heap.
     *
     * @param name name of the function
     * @param parameters names of parameters
     */
    public void defFunction(String name, String[] parameters) {
        Function function = new Function(name, parameters, null, false, false, false, false, false, false, state.getLine());
        // A definition takes its code and end line from the parsed entry with the same name and
        // parameter count. If there is none, both stay unset.
        for (Function parsed : functions) {
            if (parsed.getName().equals(name) && parsed.getParameterCount() == parameters.length) {
                function.setCode(parsed.getCode());
                function.setEndLine(parsed.getEndLine());
                break;
            }
        }
        getState().getHeap().addFunction(function);
        getState().addAction("def_function", actionMadeByUser, String.valueOf(state.getLine()), name, parameters);
    }

    /**
     * Adds a method to its class.
     *
     * @param name class name and method name separated by a dot
     * @param parameters the type and names of parameters
     */
    public void defMethod(String name, String[] parameters) {
        String className = name.split("\\.")[0];
        String methodName = name.split("\\.")[1];
        // parameters[0] is a modifier, and "static" makes the method static. The remaining entries
        // are the parameter names. name must have the form "Class.method", and both parts are
        // required.
        String[] paramNames = new String[parameters.length - 1];
        for (int i = 1; i < parameters.length; i++) {
            paramNames[i - 1] = parameters[i];
        }
        // The method is marked as a constructor when its name equals constructorName formatted
        // with the class name.
        Function function = new Function(methodName, paramNames, null,
                false, true, parameters[0].equals("static"), false, false, MessageFormat.format(ProgrammingLanguage.constructorName, className).equals(methodName), state.getLine());
        for (Function parsed : methods) {
            if (parsed.getName().equals(methodName) && parsed.getParameterCount() == paramNames.length
                    && parsed.getClassName().equals(className)) {
                function.setCode(parsed.getCode());
                function.setEndLine(parsed.getEndLine());
                break;
            }
        }
        function.setClassName(className);
        getState().getHeap().getClassByName(className).addMethod(function);
        getState().addAction("def_method", actionMadeByUser, String.valueOf(state.getLine()), className
                + "." + methodName, parameters);
    }

    /**
     * Evaluate expression in current interpreter and return result as an
     * object. If error occurred the error message is returned instead.
     *
     * @param expression string to be evaluated
     * @return object that was evaluated
     */
    public Object evaluateExpression(String expression) {
        try {
            return interpreter.eval(expression);
        } catch (Exception e) {
            if (e instanceof PyException) {
                ((PyException) e).traceback = null;
                Value errorValue = state.getHeap().addValue(e);
                state.getHeap().instanceInitialized(errorValue.getId());
                return new Error((PyException) e, errorValue.getId());
            }
            return null;
        }
    }

    /**
     * Method for evaluating function with the controller's interpreter. Method
     * saves the parameters of the function to the interpreter and evaluates
     * the function. If an error occurs when the function is executed the
     * error is created, otherwise return value is assigned to function place.
     *
     * @param function function that can be evaluated
     */
    public void evaluateFunction(Function function) {

        for (Expression exp : function.getParameterValues()) {
            // Every argument must have been reduced to a single Value. Otherwise error feedback is
            // shown, queued actions are dropped, and the state is stored for undo.
            if (exp.getElements().size() != 1 || !(exp.getElements().get(0) instanceof Value)) {
                getState().getFeedback().actionOccurred(null,
                        new Action("error", true, "",
                        Utils.getTranslatedString("feedback.wrong_parameters"), null), getState());
                automation.clearQueue();
                addStateToUndoBuffer();
                return;
            }
        }
        // Two extra slots are added at the end. For methods they hold the receiver's id and
        // whether the call changed a collection receiver.
        String[] parameters = new String[function.getParameterNames().length + 2];
        for (int i = 0; i < function.getParameterValues().length; i++) {
            parameters[i] = function.getParameterValues()[i].toString();
        }
        for (int i = 0; i < 2; i++) {
            parameters[parameters.length - 1 - i] = "";
        }
        String name = "function";
        if (function.isMethod()) {
            name = "method";
        }
        if (!function.isBuiltIn()) {
            getState().addAction(name, actionMadeByUser,
                    function.getExpression().getRecursivePosition(function), function.getName(), parameters);
        } else {
            String position = function.getExpression().getRecursivePosition(function);
            // Input functions ask the value from the user.
            if (function.getName().equals("raw_input") || function.getName().equals("input")) {
                String prompt = "";
                if (function.getParameterValues().length > 0) {
                    prompt = ((Value) function.getParameterValue(0).getElementByIndex(0)).toRawString();
                }
                String s = ask(prompt, Utils.getTranslatedString("info.new_value"));
                Value value = getState().getHeap().addValue(new PyString(s));
                function.replaceWithResult(value);
            } else if (function.getName().equals(ProgrammingLanguage.printCommand)
                    || (ProgrammingLanguage.usePrintStream && function.getName().equals("println")
                    && function.getClassName().equals("PrintStream"))) {
                if (area.console.getText().length() > 0) {
                    area.console.append("\n");
                    area.console.repaint();
                }
                // Text which is printed by user program.
                for (int i = 0; i < function.getParameterCount(); i++) {
                    if (i > 0) {
                        area.console.append(" ");
                    }
                    area.console.append(((Value) function.getParameterValue(i).getElementByIndex(0)).toPrintString());
                }
                state.setConsoleText(area.console.getText());
                area.console.setCaretPosition(area.console.getText().length());
                area.console.repaint();
                function.remove();
            } else if (!function.isMethod() || !function.getName().equals(MessageFormat.format(ProgrammingLanguage.constructorName, function.getClassName()))
                    || state.getHeap().getClassByName(function.getClassName()).hasInit()) {
                // Argument values are set to interpreter, so they can be easily used.
                for (int i = 0; i < function.getParameterCount(); i++) {
                    Value val = (Value) function.getParameterValue(i).getElementByIndex(0);
                    interpreter.set("arg" + i, val.getValue());
                }

                PyObject originalCollection = null;
                boolean checkChanged = false;
                // If method is called, the id of value and changed flag are saved as
                // parameters of action.
                if (function.isMethod()) {
                    parameters[parameters.length - 2] = String.valueOf(((Value) function.getParameterValue(0).getElementByIndex(0)).getId());
                    parameters[parameters.length - 1] = "False";
                    // A copy of a list, tuple, dict or set receiver is taken before the call. It
                    // is compared with the receiver afterwards to record whether the receiver was
                    // changed in place.
                    Object originalValue = ((Value) function.getParameterValue(0).getElementByIndex(0)).getValue();
                    if (originalValue instanceof PySequenceList) {
                        originalCollection = ((PySequenceList) originalValue).__mul__(new PyInteger(1));
                        checkChanged = true;
                    } else if (originalValue instanceof PyDictionary) {
                        originalCollection = ((PyDictionary) originalValue).copy();
                        checkChanged = true;
                    } else if (originalValue instanceof PySet) {
                        originalCollection = new PySet((PySet) originalValue);
                        checkChanged = true;
                    }
                }
                // Then function is evaluated or possible error caught.
                String argString = function.getArgString();
                Object returnValue = evaluateExpression(argString);
                if (checkChanged) {
                    Value val = (Value) function.getParameterValue(0).getElementByIndex(0);
                    parameters[parameters.length - 1] = "" + originalCollection.__ne__((PyObject) val.getValue());
                }

                // Unicode results are turned into PyString first, so the wrapper checks below
                // treat both kinds alike.
                if (returnValue instanceof PyUnicode) {
                    returnValue = new PyString(returnValue.toString());
                }
                // If string wrapper is used and return value is a string it is wrapped
                // after evaluation.
                if (returnValue instanceof PyString && ProgrammingLanguage.useStringWrapper
                        && !returnValue.toString().startsWith("§") && !returnValue.toString().endsWith("§")) {
                    interpreter.set("vislaamo_str", returnValue);
                    returnValue = interpreter.eval("String(vislaamo_str)");
                    interpreter.exec("del vislaamo_str");
                } else if (returnValue instanceof PyObject
                        && ((PyObject) returnValue).__tojava__(Set.class) instanceof Set) {
                    interpreter.set("tmp", returnValue);
                    returnValue = interpreter.eval("set(tmp)");
                } else if (ProgrammingLanguage.getLanguageName().equals("java") && returnValue instanceof PyObject
                        && ((PyObject) returnValue).__tojava__(Collection.class) instanceof Collection
                        && !(((PyObject) returnValue).__tojava__(Collection.class) instanceof HashSet)
                        && !(((PyObject) returnValue).__tojava__(Collection.class) instanceof ArrayList)) {
                    interpreter.set("tmp", returnValue);
                    interpreter.exec("def vislaamo_collection_convert(arg):\n"
                            + " tmp = java.util.ArrayList()\n"
                            + " for x in arg:\n"
                            + "  tmp.add(x)\n"
                            + " return tmp");
                    returnValue = interpreter.eval("vislaamo_collection_convert(tmp)");
                } // Wrapped strings are unwrapped.
                else if (returnValue instanceof PyString && !returnValue.toString().equals("§novalue§")
                        && ProgrammingLanguage.useStringWrapper
                        && returnValue.toString().startsWith("§") && returnValue.toString().endsWith("§")
                        && !returnValue.toString().startsWith("§ERROR")) {
                    // Removes the enclosing § characters, for example "§abc§" becomes "abc".
                    returnValue = ((PyString) returnValue).__getslice__(new PyInteger(1), new PyInteger(-1));
                } else if (returnValue instanceof PyString && !returnValue.toString().equals("§novalue§")
                        && ProgrammingLanguage.useStringWrapper
                        && returnValue.toString().startsWith("§") && returnValue.toString().endsWith("§")
                        && returnValue.toString().startsWith("§ERROR")) {
                    // Drops the first seven characters ("§ERROR" plus the one after it) and the
                    // final §, leaving the message text. The message is reported as an unhandled
                    // exception that ends the program.
                    returnValue = ((PyString) returnValue).__getslice__(new PyInteger(7), new PyInteger(-1));
                    if (!MainWindow.testMode) {
                        JOptionPane.showMessageDialog(MainWindow.mainFrame,
                                returnValue.toString(),
                                Utils.getTranslatedString("info.error_title"),
                                JOptionPane.ERROR_MESSAGE,
                                null);
                    }
                    automation.unhandledExceptionOccurred = true;
                    automation.addEnd(false);
                    returnValue = null;
                }

                // Function argument variables are deleted from interpreter, so
                // that they will not appear elsewhere.
                for (int i = 0; i < function.getParameterCount(); i++) {
                    interpreter.exec("del arg" + i);
                }
                // If error occurred it is set to expression position.
                if (returnValue == null || returnValue instanceof Error) {
                    // A null result without an Error only stops the evaluation, and no action is
                    // recorded.
                    if (returnValue != null && returnValue instanceof Error) {
                        area.beginUpdate();
                        state.getStack().getStackFrame().getExpression().clear();
                        state.getStack().getStackFrame().getExpression().addElement((LanguageElement) returnValue);
                        area.endUpdate();
                        state.getStack().getStackFrame().getExpression().getFirstVisualizer().resizeAll();
                        automation.handleError(true);
                        getState().addAction("error_occurred", actionMadeByUser, ((Error) returnValue).getErrorType(), ((Error) returnValue).getErrorValue(), null);
                        return;
                    }
                    function.setIsEvaluating(false);
                    return;
                }

                // If a built-in constructor was called, the value in the heap is
                // replaced with the returned one.
                if (function.isMethod() && function.getName().equals(MessageFormat.format(ProgrammingLanguage.constructorName, function.getClassName())) && function.isBuiltIn()) {
                    // A built-in constructor returns a new object, and that object replaces the
                    // placeholder at the receiver's heap id.
                    state.getHeap().replaceValue(((Value) function.getParameterValue(0).getElementByIndex(0)).getId(), returnValue);
                }
                area.getHeapVisualizer().updateVisualizers();

                if (function.isMethod() && function.getName().equals(MessageFormat.format(ProgrammingLanguage.constructorName, function.getClassName()))) {
                    function.replaceWithResult(
                            getState().getHeap().getValueById(String.valueOf(
                            ((Value) function.getParameterValue(0).getElementByIndex(0)).getId())));
                } else {
                    Value value = null;
                    // "§novalue§" marks a void call. It becomes a void Value with id -9 that is
                    // not stored in the heap.
                    if (returnValue instanceof PyString && returnValue.toString().equals("§novalue§")) {
                        value = new Value(Py.None, -9);
                        value.setVoid();
                    } else {
                        value = getState().getHeap().addValue(returnValue);
                        getState().getHeap().instanceInitialized(value.getId());
                    }
                    function.replaceWithResult(value);
                }
            } // Array initialization
            else if (function.getName().endsWith("[]") && ProgrammingLanguage.useListsAsArray) {
                // Parameters after the first are the dimensions. For example, sizes 3 and 4 give
                // "3, 4".
                String dims = "";
                for (int i = 1; i < function.getParameterCount(); i++) {
                    if (i > 1) {
                        dims += ", ";
                    }
                    dims += function.getParameterValue(i).getElementByIndex(0).toString();
                }
                interpreter.set("arg0", ((Value) function.getParameterValue(0).getElementByIndex(0)).getValue());
                interpreter.set("arg1",
						state.getHeap().getClassByName(function.getClassName()).getArrayDefaultValue());
                // The type name marker is popped from the list before the array contents are
                // built.
                interpreter.exec("arg0.pop()");
                interpreter.eval("vislaamo_array(arg0, [" + dims + "], arg1, '" + function.getClassName().replace("[]", "") + "')");
                area.getHeapVisualizer().updateVisualizers();

                function.replaceWithResult(
                        getState().getHeap().getValueById(String.valueOf(
                        ((Value) function.getParameterValue(0).getElementByIndex(0)).getId())));
            } else {
                area.getHeapVisualizer().updateVisualizers();
                function.replaceWithResult(
                        getState().getHeap().getValueById(String.valueOf(
                        ((Value) function.getParameterValue(0).getElementByIndex(0)).getId())));
            }

            getState().addAction("builtin_" + name, actionMadeByUser,
                    position, function.getName(), parameters);
        }

        area.getHeapVisualizer().updateVisualizers();
    }

    /**
     * Method for evaluating operator with the controller's interpreter.
     * Operator must have two Value objects that are used in operation. Method
     * saves that parameters used to interpreter and evaluates operation inside
     * try-catch block. If an error occurs when the function is executed the
     * error is created, otherwise result value is assigned to operator place.
     *
     * @param operator operator that can be evaluated
     */
    public void evaluateOperator(Operator operator) {
        try {
            Value[] parameters = new Value[]{(Value) operator.previous(), (Value) operator.next()};
            String position = "";
            String[] parameterStrings = new String[]{"", "", "", ""};
            String expression = "";
            // Cases when operator isn't used as normal operator
            if (operator.getOperatorString().equals("[ ] =")) {
                Value tmp = parameters[0];
                parameters[0] = parameters[1];
                parameters[1] = tmp;
            }
            // Arguments are saved to interpreter.
            if (parameters[0] != null) {
                interpreter.set("arg0", parameters[0].getValue());
                if (ProgrammingLanguage.autoStringConversion && operator.getOperatorString().equals("+")
                        && parameters[1] != null && parameters[1].getTypeName().equals("String")) {
                    // With automatic string conversion, "+" next to a String operand converts the
                    // other side with String(...).
                    expression += "String(arg0) ";
                } else if (ProgrammingLanguage.floatDivision && operator.getOperatorString().equals("/")) {
                    // With float division, the left operand is made a float, so "/" does not
                    // truncate. For example, 7 / 2 gives 3.5.
                    expression += "float(arg0) ";
                } else {
                    expression += "arg0 ";
                }
                // parameterStrings holds the left id, the right id, a short-circuit flag and the
                // operand texts joined by a space.
                parameterStrings[0] = String.valueOf(parameters[0].getId());
                parameterStrings[3] = parameters[0].toString();
            }
            // Operator string is used in interpreter.
            expression += operator.getOperatorString();

            if (parameters[1] != null) {
                interpreter.set("arg1", parameters[1].getValue());
                if (ProgrammingLanguage.autoStringConversion && operator.getOperatorString().equals("+")
                        && parameters[0] != null && parameters[0].getTypeName().equals("String")) {
                    expression += " String(arg1)";
                } else {
                    expression += " arg1";            
                }
                parameterStrings[1] = String.valueOf(parameters[1].getId());
                parameterStrings[3] += " " + parameters[1].toString();
                // An and/or operation whose right operand has a negative id is recorded as
                // short-circuited.
                if (parameters[1].getId() < 0 && (operator.getOperatorString().equals("and")
                        || operator.getOperatorString().equals("or"))) {
                    parameterStrings[2] = "short_circuit";
                }
            }

            Object value = null;
            if (!operator.isAssignment()) {
                // Expression is evaluated and returned value is an object.
                value = evaluateExpression(expression);
                if (value instanceof PyUnicode) {
                    value = new PyString(value.toString());
                }
                // If string wrapper is used then returned value is a string it is
                // wrapped.
                if (value instanceof PyString && ProgrammingLanguage.useStringWrapper) {
                    interpreter.set("vislaamo_str", (PyObject) value);
                    value = interpreter.eval("String(vislaamo_str)");
                    interpreter.exec("del vislaamo_str");
                }
            } else {
                try {
                    // Operation is always take place in arg0.
                    interpreter.exec(expression);
                } catch (Exception e) {
                    if (e instanceof PyException) {
                        Value errorValue = state.getHeap().addValue(((PyException) e).value);
                        state.getHeap().instanceInitialized(errorValue.getId());
                        value = new Error((PyException) e, errorValue.getId());
                    }
                }
            }
            // A failed evaluation that is not an Error leaves the operator in place, and no action
            // is recorded.
            if (value == null && !operator.isAssignment()) {
                return;
            }

            Value newValue;
            if (value != null) {
                if (value instanceof Error) {
                    newValue = (Value) value;
                } else {
                    newValue = state.getHeap().addValue(value);
                    state.getHeap().instanceInitialized(newValue.getId());
                }
            } else {
                newValue = null;
            }
            area.getHeapVisualizer().updateVisualizers();

            if (operator.isAssignment()) {
                // For an assignment the changed left operand is scrolled into view.
                Visualizer vis = area.getHeapVisualizer().getVisualizerById(String.valueOf(parameters[0].getId()));
                vis.scrollRectToVisible(vis.getBounds());
            }

            position = operator.getExpression().getRecursivePosition(operator);
            area.beginUpdate();
            if (!(newValue instanceof Error)) {
                ExpressionVisualizer expv = (ExpressionVisualizer) operator.getFirstVisualizer().getParent();
                operator.replaceWithResult(newValue);
                area.endUpdate();
                expv.resizeAll();
                getState().addAction("operator", actionMadeByUser, position, operator.getOperator(),
                        parameterStrings);
            } else {
                // If error occurred it is set to expression position.
                state.getStack().getStackFrame().getExpression().clear();
                state.getStack().getStackFrame().getExpression().addElement(newValue);
                area.endUpdate();
                state.getStack().getStackFrame().getExpression().getFirstVisualizer().resizeAll();
                automation.handleError(true);
                getState().addAction("error_occurred", actionMadeByUser, ((Error) newValue).getErrorType(), ((Error) newValue).getErrorValue(), null);
            }

        } catch (Exception e) {
            String position = operator.getExpression().getRecursivePosition(operator);
            area.getController().logEvent(new Action("operator", actionMadeByUser, position,
                    operator.getOperator(), null).toString());
            area.getController().logEvent("ERROR: info.oper_error");
            JOptionPane.showMessageDialog(MainWindow.mainFrame,
                    Utils.getTranslatedString("info.oper_error"),
                    Utils.getTranslatedString("info.error_title"),
                    JOptionPane.ERROR_MESSAGE,
                    null);
        }
    }

    /**
     * Execute expression in current interpreter. If error occurred the error
     * is returned, otherwise null.
     *
     * @param expression string to be executed
     * @return error that occurred or null
     */
    public Object executeExpression(String expression) {
        try {
            interpreter.exec(expression);
            return null;
        } catch (Exception e) {
            if (e instanceof PyException) {
                Value errorValue = state.getHeap().addValue(e);
                state.getHeap().instanceInitialized(errorValue.getId());
                return new Error((PyException) e, errorValue.getId());
            }
            return null;
        }
    }

    /**
     * Method for getting action sequence from actions -variable.
     *
     * @param line value of line where currently executed
     */
    public ArrayList<Action> getActionSequence(int line) {
        if (actions != null && actions.containsKey(line)) {
            // A copy is returned, so callers can consume it without changing the stored model
            // solution.
            return new ArrayList<Action>(actions.get(line));
        } else {
            return new ArrayList<Action>();
        }
    }

    /**
     * Method for getting all allowed simulation settings.
     *
     * @return allowed settings
     */
    public Settings getAllowedSettings() {
        return allowedSettings;
    }

    /**
     * Method for getting the DrawingArea.
     *
     * @return drawing area
     */
    public DrawingArea getArea() {
        return area;
    }

    /**
     * Method for getting the automation.
     *
     * @return automation
     */
    public Automation getAutomation() {
        return automation;
    }

    /**
     * Method for getting default settings.
     *
     * @return default settings of simulation
     */
    public Settings getDefaultSettings() {
        return defaults;
    }

    /**
     * Returns the log of user events
     *
     * @return events
     */
    public String getEvents() {
        return events.toString();
    }

    /**
     * Method for getting the exception blocks.
     *
     * @return copy of exception blocks
     */
    public ArrayList<ExceptionBlock> getExceptionBlocks() {
        return new ArrayList<ExceptionBlock>(exceptionBlocks);
    }

    /**
     * Method for getting exercise.
     *
     * @return exercise
     */
    public Exercise getExercise() {
        return exercise;
    }

    /**
     * Method for getting the interpreter.
     *
     * @return interpreter
     */
    public InteractiveInterpreter getInterpreter() {
        return interpreter;
    }

    public int getPreviousClassId() {
        return previousClassId;
    }

    /**
     * Method for getting used settings.
     *
     * @return current settings
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * Method for getting the state.
     *
     * @return state
     */
    public State getState() {
        return state;
    }

    /**
     * Method for initializing collection.
     *
     * @param function constructor used for initialization
     */
    public void initializeCollection(Function function) {
        // The constructor's line number is used as the heap id of the collection being
        // initialized. Initialization happens only once per instance.
        if (!state.getHeap().isInstanceInitialized(function.getLine())) {
            PyObject object = (PyObject) state.getHeap().getValueById(String.valueOf(function.getLine())).getValue();
            if (object instanceof PyList) {
                for (int i = 0; i < function.getParameterCount(); i++) {
                    Value value = (Value) function.getParameterValue(i).getElementByIndex(0);
                    if (value != null && !ProgrammingLanguage.useListsAsArray ) {
                        ((PyList) object).append((PyObject) value.getValue());
                    } // Arrays keep their type marker as the last element.
                    else if (value != null && ProgrammingLanguage.useListsAsArray) {
                        ((PyList) object).insert(-1, (PyObject) value.getValue());
                    }
                }
            }
            if (object instanceof PyDictionary) {
                // Dictionary arguments come in key and value pairs.
                for (int i = 0; i < function.getParameterCount(); i += 2) {
                    Value value1 = (Value) function.getParameterValue(i).getElementByIndex(0);
                    Value value2 = (Value) function.getParameterValue(i + 1).getElementByIndex(0);
                    if (value1 != null && value2 != null) {
                        ((PyDictionary) object).put(value1.getValue(), value2.getValue());
                    }
                }
            }
            // Tuples are immutable, so a new tuple replaces the old one in both the visualizer and
            // the heap.
            if (object instanceof PyTuple) {
                PyObject[] objects = new PyObject[function.getParameterCount()];
                for (int i = 0; i < function.getParameterCount(); i++) {
                    Value value = (Value) function.getParameterValue(i).getElementByIndex(0);
                    if (value != null) {
                        objects[i] = (PyObject) value.getValue();
                    } else {
                        objects[i] = interpreter.eval("None");
                    }
                }
                PyTuple tuple = (PyTuple) getState().getHeap().getValueById(String.valueOf(function.getLine())).getValue();
                PyTuple newTuple = new PyTuple(objects, false);
                CollectionVisualizer cv = (CollectionVisualizer) area.getHeapVisualizer().getVisualizerById(String.valueOf(function.getLine()));
                cv.changeValue(new Value(newTuple, cv.getValue().getId()));
                state.getHeap().replaceValue(tuple, newTuple);
            }
        }
        getState().getHeap().instanceInitialized(function.getLine());
        area.getHeapVisualizer().updateVisualizers();

        String position = function.getExpression().getRecursivePosition(function);
        function.replaceWithResult(state.getHeap().getValueById(String.valueOf(function.getLine())));
        getState().addAction("initialize", actionMadeByUser, position, "",
                new String[]{String.valueOf(function.getLine())});
    }

    public boolean isBreakpoint(int line) {
        if (breakpoints.contains(line) || (exercise != null && exercise.isBreakpoint(line))) {
            return true;
        }
        return false;
    }

    public boolean isFastForwardAllowed() {
        int line = state.getLine();
        // Fast forward is allowed if the settings allow it, or if the exercise marks the current
        // line.
        if (!settings.allowFastForward && (exercise == null
                || !exercise.isFastForwardLine(line))) {
            return false;
        }
        return true;
    }

    public boolean isNoStepping(int line) {
        if (getExercise() == null) {
            return false;
        }
        return getExercise().isNoStepping(line);
    }

    /**
     * Adds a string to events.
     *
     * @param event event to be added
     */
    public void logEvent(String event) {
        if (exercise != null) {
            exercise.addEvent(event);
        }
        // Every event is also forwarded to the exercise when there is one.
        events.append(event + "\n");
    }

    /**
     * Prints all model program lines in console. (Debug-function)
     *
     */
    public void printAllActions() {
        for (int i = 0; i < actions.size(); i++) {
            getArea().console.append((i + 1) + ": " + actions.get(i) + "\n");
        }
    }

    /**
     * Redoes the previous user action (if possible).
     *
     */
    public void redo() {
        if (canRedo()) {
            boolean noStepping = false;
            if (getArea().getController().getExercise() != null
                    && !getAllowedSettings().useStepping
                    && isNoStepping(getArea().getController().getState().getLine() - 1)) {
                noStepping = true;
            }
            // Redo state list is changed according state and interactiveness.
            if ((area.isStepEnabled() || noStepping) && !area.isInInteractiveMode()) {
                // Mirrors undo: undoIndex advances only while a later recorded position exists and
                // the state about to be shown lies past the current one.
                if (undoIndex + 1 < undoList.size()
                        && undoRedoCounter < undo.size() - undoList.get(undoIndex) - 1) {
                    undoIndex++;
                }
            } else {
                undoIndex++;
                if (undoIndex + 1 >= undoList.size()) {
                    // With no later recorded position the counter becomes 0 after the decrement,
                    // so the newest stored state is shown.
                    undoRedoCounter = 1;
                    undoIndex = undoList.size() - 1;
                } else {
                    // The counter is set so that, after the decrement below, the restored index is
                    // undoList[undoIndex + 1]. For example, size 20 and next position 14 give
                    // state 13 and counter 6; the counter then becomes 5, and 20 - 5 - 1 = 14 is
                    // shown.
                    int stateIndex = undoList.get(undoIndex + 1) - 1;
                    undoRedoCounter = undo.size() - stateIndex - 1;
                }
            }
            undoRedoCounter--;

            // After the decrement the shown state is the one at size - counter - 1, so a counter
            // of 0 means the newest state.
            changeState(undo.size() - undoRedoCounter - 1);
            lastActionUndo = true;

            // If exercise doesn't allow stepping and line is no stepping line animation
            // is stopped.
            if (getArea().getController().getExercise() != null && !getAllowedSettings().useStepping) {
                if (isNoStepping(getArea().getController().getState().getLine() - 1)) {
                    getArea().setStepEnabled(false);
                } else if (!getArea().isStepEnabled()) {
                    getArea().setStepEnabled(true);
                }
            }

            area.updateButtonsAndStatus();
        }
    }

    /**
     * Redraws drawing area elements.
     *
     */
    public void redrawElements() {
        changeState(undo.size() - undoRedoCounter - 1);
    }

    /**
     * Remove all actions after upperBound.
     *
     * @param upperBound lines after this are not anymore part of solution
     */
    public void removeActions(int upperBound) {
        if (actions != null) {
            // Keys are collected first and removed afterwards, so the key set is not changed while
            // it is being iterated.
            ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
            for (int i : actions.keySet()) {
                if (i > upperBound) {
                    toBeRemoved.add(i);
                }
            }
            for (int i : toBeRemoved) {
                actions.remove(i);
            }
        }
    }

    /**
     * Removes a line from breakpoints.
     *
     * @param line number of line
     */
    public void removeBreakpoint(int line) {
        breakpoints.remove(line);
    }

    /**
     * Remove last undo state (used in error situations because error stated are
     * dublicates).
     *
     */
    public void removeLastUndoState() {
        undo.remove(undo.size() - 1);
    }

    /**
     * Resets the whole Controller, clears undo buffer and all current data. The
     * interpreter is also cleaned up.
     */
    public void reset() {
        // Restores the first stored state before the buffer is cleared, so undo must hold at least
        // one entry here.
        changeState(0);
        isParsed = false;
        events = new StringBuffer();
        undo.clear();
        undoList.clear();
        // undoList always starts with a -1 entry at index 0, so undoIndex 0 points at that entry.
        undoList.add(-1);
        undoRedoCounter = 0;
        undoIndex = 0;
        lastActionUndo = false;
        if (interpreter != null) {
            interpreter.cleanup();
        }
        Feedback.resetErrorUndoCounter();
        functions.clear();
        varnames.clear();
        classes.clear();
        methods.clear();
        state.resetPoints();
        if (exercise != null) {
            exercise.resetExercise();
        }
        // A fresh automation is made, and the state is pointed at it so that both refer to the
        // same object.
        automation = new Automation(this);
        state.setAutomation(automation);
        if (area.isInInteractiveMode()) {
            state.setCode(area.getCodeVisualizer().getCode());
        }
    }

    /**
     * Remove all breakpoints.
     *
     */
    public void resetBreakpoints() {
        breakpoints.clear();
    }

    /**
     * Resets the default settings.
     *
     */
    public void resetDefaultSettings() {
        defaults = new Settings();
        // Simulation is not allowed in interactive mode.
        if (area.isInInteractiveMode()) {
            this.getSettings().allowSimulation = false;
        }
    }

    public void resetRunTo() {
        runToLine = -1;
        runToNextJump = false;
        area.resetSpeed();
        area.setAnimationSkip();
    }

    /**
     * Method for searching functions from functions -variable.
     *
     * @param name name of function to search
     * @return null if not founf, otherwise searched function
     */
    public Function searchFunction(String name, int parameterCount) {
        for (Function function : functions) {
            if (function.getName().equals(name) && function.getParameterCount() == parameterCount) {
                return function;
            }
        }
        return null;
    }

    /**
     * Method for searching functions from methods -variable.
     *
     * @param methodName method name to search
     * @param className name of the class
     * @return null if not founf, otherwise searched function
     */
    public Function searchMethod(String methodName, String className, int parameterCount) {
        for (Function function : methods) {
            if (function.getName().equals(methodName) && function.getParameterCount() == parameterCount
                    && function.getClassName().equals(className)) {
                return function;
            }
        }
        return null;
    }

    /**
     * Method for setting actions to actions -variable.
     *
     * @param actions HashMap of actions to be set
     */
    public void setActions(HashMap<Integer, ArrayList<Action>> actions) {
        this.actions = actions;
    }

    /**
     * Method for setting allowed settings.
     *
     * @param settings allowed settings of simulation
     */
    public void setAllowedSettings(Settings settings) {
        allowedSettings = settings;
    }

    /**
     * Sets an automation for controller.
     *
     * @param automation automation for controller
     */
    public void setAutomation(Automation automation) {
        this.automation = automation;
    }

    /**
     * Sets the drawing area controlled by the Controller and updating is now
     * enabled.
     *
     * @param area DrawingArea to set as the controlled area
     */
    public void setDrawingArea(DrawingArea area) {
        // Setting the area also ends the start-up thread's wait loop in the constructor.
        this.area = area;
    }

    /**
     * Method for setting exception blocks.
     *
     * @param blocks exception blocks to be set
     */
    public void setExceptionBlocks(ArrayList<ExceptionBlock> blocks) {
        exceptionBlocks = blocks;
    }

    /**
     * Sets exercise information for controller.
     *
     * @param exercise exercise information for controller
     */
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        getState().getFeedback().setExercise(exercise);
    }

    /**
     * Saves return value of function to heap and in stack it will replace the
     * function expression.
     *
     * @param function function whose return value is set.
     * @param value return value given (possible error)
     */
    public void setFunctionValue(Function function, Value value) {
        if (actionMadeByUser) {
            // The undo position is recorded before the return is applied, so undo goes back to the
            // state where the call was still on the stack.
            undoList.add(undo.size() - 1);
            undoIndex++;
        }

        String position = function.getExpression().getRecursivePosition(function);
        if (value instanceof Error) {
            // On error the called frame is removed first, and the error becomes the only element
            // of the caller frame's expression.
            state.getStack().removeStackFrame();
            state.getStack().getStackFrame().getExpression().clear();
            state.getStack().getStackFrame().getExpression().addElement(value);
        } else {
            function.replaceWithResult(value);
            state.getStack().removeStackFrame();
        }
        getState().addAction("return", actionMadeByUser, position, value.toString(), new String[]{String.valueOf(
                    value.getId())});
        // An error return also leaves the error in the caller's expression. The newest stored
        // state is dropped after the error has been handled.
        if (value instanceof Error) {
            automation.handleError(false);
            removeLastUndoState();
        }
    }

    /**
     * Set current line number.
     *
     * @param line new line number
     */
    public void setLineNumber(int line) {
        setLineNumber(line, false);
    }

    /**
     * Set current line number.
     *
     * @param line new line number
     */
    public void setLineNumber(int line, boolean firstJump) {
        // If next action is jump but previous line is a function call, executed
        // line is changed in line change.
        if (!automation.getNextAction().nameEquals("jump*")
                || automation.getNextAction().nameEquals("jump_function")
                || automation.getNextAction().nameEquals("jump_method")) {
            if (automation.getPreviousAction().nameEquals("return")) {
                state.addExecutedLine(state.getLine());
            }
        } else {
            state.addExecutedLine(state.getLine());
        }

        // Staying on the same line records no jump unless the latest action was a return.
        if (line != getState().getLine() || state.getLatestAction().getName().equals("return")) {
            state.setLine(line);
        } else {
            return;
        }

        String[] params = new String[]{""};
        if (automation.getNextAction().nameEquals("jump*")) {
            params[0] = automation.getNextAction().getName();
        }
        // A first jump is marked "first", replacing any jump name set above.
        if (firstJump) {
            params[0] = "first";
        }

        getState().addAction("jump", actionMadeByUser, String.valueOf(line), "", params);
    }

    /**
     * Method for setting settings to settings -variable.
     *
     * @param settings Settings to be set
     */
    public void setSettings(Settings settings) {
        // Clones are stored, so later changes to the current settings affect neither the defaults
        // nor the caller's object.
        this.settings = (Settings) settings.clone();
        this.defaults = (Settings) settings.clone();
    }

    public void setUserShortcutAction(Action action) {
        userShortcutAction = action;
    }

    /**
     * Logic for showing an ErrorVisualizer.
     *
     */
    public void showError() {
        automation.clearCalls();
        // The first element of the current expression must be an Error.
        Error error = (Error) state.getStack().getStackFrame().getExpression().getElementByIndex(0);
        ((ErrorVisualizer) error.getFirstVisualizer()).showError();
        getState().addAction("show_error", actionMadeByUser, "", error.getErrorType(), null);
    }

    /**
     * Changes breakpoints status of line.
     *
     * @param line number
     */
    public void toggleBreakpoint(int line) {
        if (breakpoints.contains(line)) {
            breakpoints.remove(line);
        } else {
            breakpoints.add(line);
        }
    }

    /**
     * Undoes the previous undo position saved in the undo buffer (if possible).
     * If not, does nothing.
     *
     */
    public void undo() {
        if (canUndo()) {
            boolean noStepping = false;
            if (getArea().getController().getExercise() != null
                    && !getAllowedSettings().useStepping
                    && isNoStepping(getArea().getController().getState().getLine() - 1)) {
                noStepping = true;
            }

            if ((area.isStepEnabled() || noStepping) && !area.isInInteractiveMode()) {
                // In stepping mode every stored state is one undo step. undoIndex moves back only
                // once the state about to be restored (undo.size() - undoRedoCounter - 2) is at or
                // before the current recorded position.
                if (undoRedoCounter >= undo.size() - undoList.get(undoIndex) - 2) {
                    // Update undo list if needed.
                    undoIndex--;
                }
            } else {
                // The recorded position is raised to at least 2 so that undo never goes below the
                // earliest state that undoToBegin restores.
                int stateIndex = Math.max(undoList.get(undoIndex), 2);
                undoRedoCounter = undo.size() - stateIndex - 2;
                // Update undo list.
                undoIndex--;
                // reset() puts a -1 entry at index 0 of undoList, so the index is kept at 1 or
                // above and never points at that entry.
                undoIndex = Math.max(undoIndex, 1);
            }
            // Restores the state just before the shown one, which sits at undo.size() -
            // undoRedoCounter - 1. In the non-stepping branch the counter was set so that this
            // index equals the undo position read above. For example, size 20 and position 10 give
            // counter 8, so index 20 - 8 - 2 = 10 is restored and the counter then becomes 9.
            changeState(undo.size() - undoRedoCounter - 2);
            undoRedoCounter++;
            lastActionUndo = true;

            // If exercise doesn't allow stepping and line is no stepping line animation
            // is stopped.
            if (getArea().getController().getExercise() != null && !getAllowedSettings().useStepping) {
                if (isNoStepping(getArea().getController().getState().getLine() - 1)) {
                    getArea().setStepEnabled(false);
                } else if (!getArea().isStepEnabled()) {
                    getArea().setStepEnabled(true);
                }
            }
            area.updateButtonsAndStatus();
        }
    }

    /**
     * Undoes to the beginning.
     *
     */
    public void undoToBegin() {
        if (canUndo()) {
            // Index 2 is the earliest state that undo can return to. Together with the counter
            // below, size - counter - 1 equals 2, so redo continues forward from here.
            changeState(2);
            undoRedoCounter = undo.size() - 3;
            // Index 0 of undoList holds the -1 entry added by reset(), so 1 is the first real undo
            // position.
            undoIndex = 1;
            area.updateButtonsAndStatus();
            lastActionUndo = true;
        }
    }

    /**
     * Called when the heap has been updated to also update the UI visualizers
     * for the heap.
     *
     */
    public void updateHeap() {
        area.getHeapVisualizer().setHeap(getState().getHeap());
        area.getHeapVisualizer().updateVisualizers();
    }
}
