/*
 * Shows one interpreter action in the DrawingArea on a worker thread. run() picks an animate*
 * method from the action name. That method scrolls the visualizers involved into view and then
 * either slides a value from a start point to an end point (move or oldMove) or fades a newly
 * built visualizer in from the control colour (fade). Swing changes go to the event thread through
 * invokeAndWait, while pacing happens on this thread with busy-waits and sleep(), which poll the
 * area's pause, skip and interrupt flags. Visualizers added by the fade-in animations are not
 * removed here; they are recorded in the static fields visualizerToRemove and visualizerContainer.
 * The second constructor builds a plain timed wait instead.
 */
package privalor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.core.PyString;

import privalor.gui.visualizers.ClassInstanceVisualizer;
import privalor.gui.visualizers.ClassVisualizer;
import privalor.gui.visualizers.CollectionVisualizer;
import privalor.gui.visualizers.DrawingArea;
import privalor.gui.visualizers.ExpressionVisualizer;
import privalor.gui.visualizers.ForVisualizer;
import privalor.gui.visualizers.HeapVisualizer;
import privalor.gui.visualizers.OperatorVisualizer;
import privalor.gui.visualizers.SimpleFunctionVisualizer;
import privalor.gui.visualizers.StackFrameVisualizer;
import privalor.gui.visualizers.TextVisualizer;
import privalor.gui.visualizers.ValueVisualizer;
import privalor.gui.visualizers.VariableVisualizer;
import privalor.gui.visualizers.Visualizer;
import privalor.languages.ProgrammingLanguage;

/**
 * Animations of all available actions.
 *
 */
public class Animation implements Runnable {

    /**
     * Besides painting, the area holds the control flags every loop here polls: animationPaused,
     * animationSkip, animationSkipCurrent, animationInterrupt and animationDelay. It also holds
     * animationInProgress and animationReady, which run() sets.
     */
    private DrawingArea area;                   // The animation panel.
    /**
     * animateAssignToCollection and animateGetFromCollection replace this with a rewritten action
     * before sliding. After that, getVisualizer, getStartPoint and getEndPoint all see the new
     * name, value and parameters.
     */
    private Action action;                      // Action to animate.

    // Common attributes
    private int wait = -1;                      // Time to wait.
    /**
     * Only the first constructor sets this. Its caller stack is what the return and assign_param
     * lookups use to find the calling function.
     */
    private Automation automation;              // Currently used Automation.
    /**
     * The collection animations set this to true because animateHighlight has already paused
     * before them.
     */
    private boolean skipInitialPause = false;  // Do move() and oldMove() start without their initial pause.
    /**
     * move() fills this on the event thread and then reads it from the animation thread, so it is
     * marked volatile.
     */
    private volatile BufferedImage areaImage;   // Image of animation panel and all components except the moving component.
    /**
     * Reused between steps of one slide. It is reallocated only when a union rectangle is wider or
     * taller than the current image.
     */
    private volatile BufferedImage unionImage;  // Image of the area to be repainted.
    /**
     * move() draws the step images straight onto this Graphics instead of going through a normal
     * repaint.
     */
    private volatile Graphics areaGraphics;     // Graphics object of animation panel.

    // Variables for delayed removal of added visualizers.
    public static Visualizer visualizerToRemove;
    /**
     * Both static fields are shared by every Animation. Each fade-in animation overwrites them
     * with its own visualizer and the container it was added to.
     */
    public static JComponent visualizerContainer;

    /**
     * move() sets this to the moving visualizer or its moving container. The event-thread Runnable
     * reads it through Animation.this, so it sees the component actually being moved.
     */
    private Visualizer visualizer;              // Visualizer created for the action.

    /**
     * Creates a new animation for the action in the animation panel.
     *
     * @param area   Animation panel.
     * @param action Action to animate.
     */
    public Animation(DrawingArea area, Action action) {
        this.area = area;
        this.action = action;
        // The Automation is fetched once. The return and assign_param branches need its callers()
        // stack.
        automation = this.area.getController().getAutomation();
    }

    /**
     * Creates an empty animation that just waits for {@code wait} times the animation delay.
     * @param area Animation panel.
     * @param wait How long to wait.
     */
    public Animation(DrawingArea area, int wait) {
        this.area = area;
        // The wait is converted to milliseconds here, so later speed changes do not affect it. For
        // example, wait 3 with animationDelay 40 gives sleep(120) in run().
        this.wait = wait * area.animationDelay;
    }

    /**
     * Animations of add actions.
     */

    private void animateAddField() {

        // Animate sliding in.
        scrollVisible(getVisualizer());
        // Every add_* animation follows the same three steps: scroll the source visualizer into
        // view, scroll the target expression into view, then slide. This lets the slide start and
        // end on visible positions.
        scrollExpression();
        // move() looks up the visualizer and both end points again from the action, so these
        // scroll calls only prepare the view.
        move();
    }

    /**
     * Same pattern as animateAddField. getStartPoint gives function and method calls their own
     * start positions in the function or class panel.
     */
    private void animateAddFunction() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Same sequence. getVisualizer resolves add_initializer like a plain reference, by the heap id
     * in the action value.
     */
    private void animateAddInitializer() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Same sequence for method calls. The class name and parameter count come from the action
     * parameters.
     */
    private void animateAddMethod() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Same sequence. The operator visualizer is found by searching with the operator text.
     */
    private void animateAddOperator() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Also reached from animateGetFromCollection, with a rewritten three-parameter action.
     */
    private void animateAddRef() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Same sequence for a literal value taken from the heap visualizer.
     */
    private void animateAddValue() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Same sequence for reading a variable's current value.
     */
    private void animateAddVar() {
        scrollVisible(getVisualizer());
        scrollExpression();
        move();
    }

    /**
     * Animation of assigning action.
     */
    private void animateAssign() {
        // A null var means the target variable does not exist yet. Its "new variable" area is then
        // shown so that getEndPoint has a place to aim at.
        Variable var = null;
        StackFrame sf = area.getController().getState().getStack().getStackFrame();
        // A value without a dot names a local in the current stack frame. "Cls.name" names a
        // static variable of class Cls.
        if(!action.getValue().contains(".")) {
            var = sf.getVariableByName(action.getValue());
            if(var == null) {
                // The new area is shown, and waited for on the event thread, before scrolling, so
                // it already has bounds when scrolled.
                changeNewVariableVisibility(sf, true);
                scrollVisible(((StackFrameVisualizer)sf.getFirstVisualizer()).getNewVariableVisualizer());
            }
        } else {
            // The split is on a literal dot, so "Point.count" gives class "Point" and variable
            // "count". The class must already be on the heap.
            Class c = area.getController().getState().getHeap().getClassByName(action.getValue().split("\\.")[0]);
            var = c.getStaticVariable(action.getValue().split("\\.")[1]);
            if(var == null) {
                changeNewVariableVisibility((ClassVisualizer)c.getFirstVisualizer(), true);
                scrollVisible(((ClassVisualizer) c.getFirstVisualizer()).getNewVariableVisualizer());
            }
        }
        // The last scroll request decides what stays in view. So when the existing variable is
        // known it is scrolled last, after the source value.
        scrollVisible(getVisualizer());
        if(var != null)
            scrollVisible(var.getFirstVisualizer());

        move();
    }

    private void animateAssignField() {
        // For assign_field the action position holds the instance's heap id, not an expression
        // position.
        ClassInstanceVisualizer civ = ((ClassInstanceVisualizer)area.getHeapVisualizer().getVisualizerById(action.getPosition()));
        VariableVisualizer varv = civ.getVariableVisualizer(action.getValue());
        if(varv == null) {
            changeNewVariableVisibility(civ, true);
            // A missing field gets the instance's new-variable area. This scroll call runs on the
            // current thread directly, not through scrollVisible.
            civ.getNewVariableVisualizer().scrollRectToVisible(civ.getNewVariableVisualizer().getBounds());
        }
        else
            varv.scrollRectToVisible(varv.getBounds());

        scrollVisible(getVisualizer());
        move();
    }

    /**
     * For assign_param the value is the parameter name. getVisualizer reads the action position as
     * the index of the argument being moved.
     */
    private void animateAssignParameter() {
        StackFrame sf = area.getController().getState().getStack().getStackFrame();
        Variable var = sf.getVariableByName(action.getValue());
        scrollVisible(getVisualizer());
        if(var != null)
            var.getFirstVisualizer().scrollRectToVisible(var.getFirstVisualizer().getBounds());
        else {
            // A missing parameter is shown in the frame's new-variable area, like a new local in
            // animateAssign.
            changeNewVariableVisibility(sf, true);
            scrollVisible(((StackFrameVisualizer) sf.getFirstVisualizer()).getNewVariableVisualizer());
        }
        move();
    }

    /**
     * Animation of assigning List or dict items.
     */
    private void animateAssignToCollection() {
        // Operator parameter 0 is the assigned value (getVisualizer moves it), 1 is the collection
        // and 2 is the index.
        Operator op = (Operator) area.getController().getState().getStack().getElementByPosition(action.getPosition());
        Value collection = (Value) op.getParameter(1).getElementByIndex(0);
        Value index = (Value) op.getParameter(2).getElementByIndex(0);
        if(collection.getValue() instanceof PySequenceList) {
            // Negative indexes count from the end, as in Python. For a list of size 4, index -1
            // becomes 3.
            int normalizedIndex = ((PyObject) index.getValue()).asInt();
            if(normalizedIndex < 0)
                normalizedIndex = ((PySequenceList) collection.getValue()).size() + normalizedIndex;
            // An index at or past the size, such as 4 for size 4, returns without any slide.
            if(normalizedIndex >= ((PySequenceList) collection.getValue()).size())
                return;
            // The rewritten action carries the collection id as value and the normalized index as
            // parameter 0. getEndPoint turns that index into a child of the collection visualizer.
            action = new Action("assign_collection", false, action.getPosition(), String.valueOf(collection.getId()),
                    new String[]{String.valueOf(normalizedIndex)});
            CollectionVisualizer cv = (CollectionVisualizer) area.getHeapVisualizer().getVisualizerById(String.valueOf(collection.getId()));
            cv.scrollRectToVisible(cv.getBounds());
            // No extra pause, because animateHighlight already waited before this.
            skipInitialPause = true;
            move();
            return;
        } else if (collection.getValue() instanceof PyDictionary) {
            Visualizer dict = area.getHeapVisualizer().getVisualizerById(String.valueOf(collection.getId()));
            boolean nextKey = true;
            // Keys and values alternate, so only the keys, every other ValueVisualizer child, are
            // compared by id with the index value. The matching
            // child's index plus 2 is passed as the element position: child 3 gives 5. When
            // nothing matches, nothing is animated.
            for(int i = 0; i < dict.getComponentCount(); i++) {
                // A ValueVisualizer met while nextKey is false is a dictionary value. It is
                // skipped, and the flag is reset for the key that follows.
                if(dict.getComponent(i) instanceof ValueVisualizer && !nextKey)
                    nextKey = true;
                else if(dict.getComponent(i) instanceof ValueVisualizer) {
                    ValueVisualizer vv = (ValueVisualizer) dict.getComponent(i);
                    // Keys are matched by Value id, not by equal contents, so the index must be
                    // the same heap value that the dictionary visualizer shows.
                    if(vv.getValue().getId() == index.getId()) {
                        action = new Action("assign_collection", false, action.getPosition(), String.valueOf(collection.getId()),
                                new String[] {String.valueOf(i+2)});
                        CollectionVisualizer cv = (CollectionVisualizer) area.getHeapVisualizer().getVisualizerById(String.valueOf(collection.getId()));
                        cv.scrollRectToVisible(cv.getBounds());
                        skipInitialPause = true;
                        move();
                        return;
                    }
                    nextKey = false;
                }
            }
        }
    }

    /**
     * Animation of clearing the trash bin.
     */
    private void animateClear() {
        // Clearing slides the value into the trash bin only while the bin is shown. Otherwise
        // nothing is animated.
        if(area.getTrashBinVisualizer().isVisible())
            move();
    }

    /**
     * Animation of class field creation.
     */
    private void animateCreateField() {

        // Create the new component.
        ClassInstanceVisualizer civ = (ClassInstanceVisualizer) area.getHeapVisualizer().getVisualizerById(action.getPosition());
        // This Variable exists only for drawing. It is not added to the instance's model here.
        Variable var = new Variable(action.getValue());
        VariableVisualizer vv = new VariableVisualizer(var, area);
        // Painting it in the instance's own background colour keeps it hidden from the moment it
        // is added until the fade starts.
        makeInvisible(vv, civ.backColor);

        // Add and animate fade.
        civ.add(vv);
        civ.validate();
        scrollVisible(vv);
        // The colours are background, border and text, each faded from SystemColor.control to the
        // given target.
        fade(area, vv, new Color[]{new Color(230, 255, 230), new Color(95, 175, 95), Color.black});

        // Prepare to remove the added visualizer.
        visualizerToRemove = vv;
        // The visualizer is left in place; the static fields record what was added and where.
        visualizerContainer = civ;
    }


    /**
     * Animation of class instance creation.
     */
    private void animateCreateInstance() {
        HeapVisualizer hv = area.getHeapVisualizer();

        // Create a placeholder instance to be shown during the fade.
        PyObject obj = null;
        // When the language treats arrays as lists, a type such as "int[]" is shown as a list
        // holding its own type name.
        if(action.getValue().endsWith("[]") && ProgrammingLanguage.useListsAsArray) {
            obj = new PyList();
            ((PyList) obj).add(new PyString(action.getValue()));
        }
        else
            obj = area.getController().getInterpreter().eval("VislaamoTemp('" + action.getValue() + "')");
        Value value = new Value(obj, area.getController().getState().getHeap().getNextId());
        ClassInstanceVisualizer civ = new ClassInstanceVisualizer(value, area);
        value.changeId(area.getController().getState().getHeap().getNextId());
        civ.updateInstance();
        boolean initialized = true;
        // A first parameter of "uninitialized" skips instanceInitialized and selects the grey fade
        // instead of the blue one.
        if(action.getParameters() != null && action.getParameters()[0].equals("uninitialized"))
            initialized = false;
        if(initialized)
            area.getController().getState().getHeap().instanceInitialized(value.getId());
        civ.updateInstance();
        // All direct children and their children are cast to TextVisualizer and hidden. These two
        // levels are the same ones fade() recolours for an instance.
        makeInvisible(civ, SystemColor.control);
        for(Component child: civ.getComponents()) {
            makeInvisible((TextVisualizer) child, SystemColor.control);
            for (Component grandChild : ((TextVisualizer) child).getComponents()) {
                makeInvisible((TextVisualizer) grandChild, SystemColor.control);
            }
        }
        // The fading flag is set here and is not cleared in this class.
        civ.setIsFading(true);
        hv.add(civ);
        civ.validate();
        scrollVisible(civ);

        // Animate the visualizer.
        if(!initialized)
            fade(area, civ, new Color[]{new Color(215, 215, 215), new Color(100, 100, 100), Color.black});
        else
            fade(area, civ, new Color[]{new Color(190, 215, 255), new Color(75, 130, 200), Color.black});

        // Prepare for removal of the new Visualizer.
        visualizerToRemove = civ;
        visualizerContainer = hv;
    }

    /**
     * Creates local variables. Also works with creation of loop variables, and class attributes.
     */
    private void animateCreateVar() {

        // For create_for the value is put into the language's forEachName pattern as argument {0}.
        // Other actions use the value as the name.
        String name = "";
        if(!action.getName().equals("create_for"))
            name = action.getValue();
        else
            name = MessageFormat.format(ProgrammingLanguage.forEachName,action.getValue());

        // Find the place to hold the new component.
        Visualizer holder = null;
        // A dotted value creates a static field. The holder is then the ClassVisualizer itself,
        // and only the part after the dot is kept as the name.
        if(!action.getValue().contains(".")) {
            StackFrameVisualizer sfv = (StackFrameVisualizer) area.getController().
                    getState().getStack().getStackFrame().getFirstVisualizer();
            // Locals go into the current frame's variable area.
            holder = sfv.getVariableArea();
        }
        else {
            Class c = area.getController().getState().getHeap().getClassByName(action.getValue().split("\\.")[0]);
            holder = c.getFirstVisualizer();
            name = name.split("\\.")[1];
        }

        // Create a new variable visualizer.
        final Visualizer v = holder;
        Variable var = new Variable(name);
        VariableVisualizer vv = null;
        // Loop variables get a ForVisualizer, which also fades with a stronger green below.
        if(var.isForVariable())
            vv = new ForVisualizer(var, area);
        else
            vv = new VariableVisualizer(var, area);
        makeInvisible(vv, SystemColor.control);

        // Add the variable visualizer to correct place.
        if(v instanceof ClassVisualizer) {
            // In a class the field goes before the first method visualizer, so fields stay above
            // methods. For example, with two fields and a method at index 2, it is inserted at 2.
            // With no methods, i ends at the component count and it is appended.
            int i = 0;
            for (i = 0; i < v.getComponentCount(); i++)
                if (v.getComponent(i) instanceof SimpleFunctionVisualizer)
                    break;
            v.add(vv, i);
        }
        else
            v.add(vv, v.getComponentCount());

        // Resize all VariableAreas.
        try {
            // resizeAll runs on the event thread, and this thread waits for it, so sizes are
            // settled before scrolling and fading. Exceptions from the wait are ignored.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    v.resizeAll();
                }
            });
        } catch (Exception e) {}

        // Animate the new variable visualizer.
        scrollVisible(v);
        if (var.isForVariable())
            fade(area, vv, new Color[]{new Color(180, 235, 180), new Color(95, 175, 95), Color.black});
        else
            fade(area, vv, new Color[]{new Color(230, 255, 230), new Color(95, 175, 95), Color.black});

        // Prepare for removal of the added visualizer.
        visualizerToRemove = vv;
        visualizerContainer = v;
    }

    /**
     * Animation of class definitions.
     */
    private void animateDefClass() {
        // The class is built only for display and added to the class panel. It is not put on the
        // heap here.
        Class class_ = new Class(action.getValue(), 0, false);
        ClassVisualizer cv = new ClassVisualizer(class_, area);
        makeInvisible(cv, SystemColor.control);
        area.getClassPanel().add(cv);
        area.getClassPanel().validate();
        scrollVisible(cv);
        // Classes and new instances share the blue fade colours.
        fade(area, cv, new Color[]{new Color(190, 215, 255), new Color(75, 130, 200), Color.black});
        visualizerToRemove = cv;
        visualizerContainer = area.getClassPanel();
    }

    /**
     * Animation of function declarations.
     */
    private void animateDefFunction() {
        // The function exists only to be drawn; its parameter names come straight from the action
        // parameters.
        Function function = new Function(action.getValue(), action.getParameters(), null, false, false, false, false, false, false, 0);
        SimpleFunctionVisualizer fv = new SimpleFunctionVisualizer(function, area);
        makeInvisible(fv, SystemColor.control);
        area.getFunctionPanel().add(fv);
        area.getFunctionPanel().validate();
        scrollVisible(fv);
        fade(area, fv, new Color[]{new Color(255, 210, 245), new Color(200, 125, 180), Color.black});
        visualizerToRemove = fv;
        visualizerContainer = area.getFunctionPanel();
    }

    /**
     * Animation of method declarations.
     */
    private void animateDefMethod() {
        String name = action.getValue();
        String parameters[] = action.getParameters();
        // Parameter 0 is a static marker, and the rest are parameter names. ["static","a","b"]
        // gives paramNames ["a","b"]. At least one parameter is required.
        String paramNames[] = new String[parameters.length-1];
        for(int i = 1; i < parameters.length; i++)
            paramNames[i-1] = parameters[i];
        String className = name.split("\\.")[0];
        String methodName = name.split("\\.")[1];
        // The value has the form "Cls.method". The method is static only when parameter 0 is
        // exactly "static".
        Function function = new Function(methodName, paramNames, null, false, true, action.getParameters()[0].equals("static"), false, false, false, 0);
        // The class must already be on the heap. The method visualizer is appended after its
        // existing members.
        ClassVisualizer vis = (ClassVisualizer) area.getController().getState().getHeap().getClassByName(className).getFirstVisualizer();
        SimpleFunctionVisualizer fv = new SimpleFunctionVisualizer(function, area);
        makeInvisible(fv, vis.backColor);
        vis.add(fv);
        vis.validate();
        scrollVisible(fv);
        fade(area, fv, new Color[]{new Color(255, 210, 245), new Color(200, 125, 180), Color.black});
        visualizerToRemove = fv;
        visualizerContainer = vis;
    }

    /**
     * Animation of reading from collections.
     */
    private void animateGetFromCollection() {
        // For reading, operator parameter 0 is the collection and 1 is the index, unlike the
        // assignment operator.
        Operator op = (Operator) area.getController().getState().getStack().getElementByPosition(action.getPosition());
        Value collection = (Value) op.getParameter(0).getElementByIndex(0);
        Value index = (Value) op.getParameter(1).getElementByIndex(0);
        if(collection.getValue() instanceof PySequenceList) {
            // Normalized as in animateAssignToCollection: for size 5, index -2 becomes 3. Indexes
            // at or past the size end the animation.
            int normalizedIndex = ((PyObject) index.getValue()).asInt();
            if(normalizedIndex < 0)
                normalizedIndex = ((PySequenceList) collection.getValue()).size() + normalizedIndex;
            if(normalizedIndex >= ((PySequenceList) collection.getValue()).size())
                return;
            // The action becomes a three-parameter add_ref whose value is the element index.
            // getVisualizer's three-parameter branch then picks that child of the collection
            // visualizer.
            action = new Action("add_ref", false, action.getPosition(), String.valueOf(normalizedIndex), new String[] {"", "", String.valueOf(collection.getId())});
            skipInitialPause = true;
            animateAddRef();
            return;
        } else if (collection.getValue() instanceof PyDictionary) {
            Visualizer dict = area.getHeapVisualizer().getVisualizerById(String.valueOf(collection.getId()));
            // The key search matches animateAssignToCollection. The matching child's index plus 2
            // becomes the add_ref value.
            boolean nextKey = true;
            for(int i = 0; i < dict.getComponentCount(); i++) {
                if(dict.getComponent(i) instanceof ValueVisualizer && !nextKey)
                    nextKey = true;
                else if(dict.getComponent(i) instanceof ValueVisualizer) {
                    ValueVisualizer vv = (ValueVisualizer) dict.getComponent(i);
                    if(vv.getValue().getId() == index.getId()) {
                        action = new Action("add_ref", false, action.getPosition(), String.valueOf(i+2),
                                new String[] {"", "", String.valueOf(collection.getId())});
                        skipInitialPause = true;
                        animateAddRef();
                        return;
                    }
                    nextKey = false;
                }
            }
        }
    }

    /**
     * Animation of all highlight actions.
     */
    private void animateHighlight() {
        // Timing is 5 delays with nothing lit, then the element is highlighted and left for 10
        // delays. Operators turn their highlight off and wait 5 more. Function, method and
        // initialize calls stay highlighted.
        scrollVisible(getVisualizer());
        sleep(5 * area.animationDelay);
        LanguageElement element = area.getController().getState().getStack().getElementByPosition(action.getPosition());
        element.getFirstVisualizer().setHighlight(true);
        // Each pauseWait holds the sequence here while the user has paused.
        pauseWait();
        sleep(10 * area.animationDelay);
        pauseWait();
        if(action.nameEquals("operator")) {
            element.getFirstVisualizer().setHighlight(false);
            sleep(5 * area.animationDelay);
        }
        pauseWait();
    }

    /**
     * Animation of return actions.
     */
    private void animateReturn() {
        // Scroll order: the value, then the caller, then the value again. Last, the caller's frame
        // and the current frame are scrolled together so both stay in view.
        scrollVisible(getVisualizer());
        // The calling function is found from the position on top of the automation's callers()
        // stack.
        Function function = (Function) area.getController().getState().getStack().
                getElementByPosition(automation.getCallers().peek(), -1);
        scrollVisible(function.getFirstVisualizer());
        scrollVisible(getVisualizer());
        scrollVisible(
                area.getController().getState().getStack().getStackFrame(-1).getFirstVisualizer(),
                area.getController().getState().getStack().getStackFrame(0).getFirstVisualizer()
        );
        move();
    }

    /**
     * Changes the new variable area of a class instance.
     *
     * @param civ  Class instance whose new variable area to act.
     * @param show Switch for showing.
     */
    private void changeNewVariableVisibility(final ClassInstanceVisualizer civ, final boolean show) {
        // Showing the area is waited for on the event thread. Every call in this class passes
        // true, so removeNewArea is not reached from here.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if (show)
                        civ.showNewArea();
                    else
                        civ.removeNewArea(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the new variable area of a class.
     *
     * @param cv     Class whose new variable area to act.
     * @param show   Switch for showing.
     */
    private void changeNewVariableVisibility(final ClassVisualizer cv, final boolean show) {
        // Same as the instance overload, for the new-static-field area of a class.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        cv.showNewArea();
                    } else
                        cv.removeNewArea(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the new variable area of a stack frame.
     *
     * @param sf   Stack frame whose new variable area to act.
     * @param show Switch for showing.
     */
    private void changeNewVariableVisibility(final StackFrame sf, final boolean show) {
        // The frame visualizer is looked up inside the Runnable, on the event thread.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    StackFrameVisualizer sfv = (StackFrameVisualizer) sf.getFirstVisualizer();
                    if (show)
                        sfv.showNewArea();
                    else
                        sfv.removeNewArea(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if the action can be shortcut automatically.
     *
     * @return True if the post can be automatically created.
     */
    private boolean checkShortcut() {

        // See if all needed actions have been done.
        int counter = area.getController().getState().getShortcutCounter();
        Settings settings = null;
        // Lines the exercise marks for full automation use the full-automation settings instead of
        // the user's own.
        if(area.getController().getExercise() != null && area.getController().getExercise().isFullAutomationLine(area.getController().getState().getLine()))
            settings = area.getController().getSettings().fullAutomation();
        else
            settings = area.getController().getSettings();
        boolean result = true;
        // Only a counter of 2 can skip the animation. Then the second action's name decides. For
        // example, "assign" with assignVariablesAutomatically off returns false and the step is
        // animated. Any name other than assign, assign_field and return returns true. Every other
        // counter returns false.
        if (counter == 2) {
            String second = area.getController().getState().getSecondShortcutAction().getName();
            if (second.equals("assign") && !settings.assignVariablesAutomatically)
                result = false;
            if (second.equals("assign_field") && !settings.assignFieldsAutomatically)
                result = false;
            if (second.equals("return") && !settings.returnValueAutomatically)
                result = false;

            if (!result)
                return false;
            else
                return true;
        }

        return false;
    }

    /**
     * Fades a visualizer by changing it's color.
     *
     * @param area        Area to repaint.
     * @param visualizer  Visualizer to fade.
     * @param colors      Colors to change between in format [backColor, borderColor, textColor].
     */
    private void fade(DrawingArea area, TextVisualizer visualizer, Color[] colors) {
        // Each fade has 200 colour steps from SystemColor.control to the targets. After every step
        // it busy-waits animationDelay*70000 ns. With delay 40 that is 2.8 ms a step, about 0.56 s
        // in all.
        scrollVisible(visualizer);
        // When the whole animation is skipped, the colours set by makeInvisible are left
        // unchanged.
        if(area.animationSkip)
            return;
        // Children of an instance do not use the colours passed in. Variables fade to green and
        // their first child, the value, fades to light blue.
        final Color[] variableColors = new Color[]{new Color(230, 255, 230), new Color(95, 175, 95), Color.black};
        Color[] valueColors = new Color[]{new Color(200, 240, 255), new Color(75, 130, 200), Color.black};

        for (int i = 0; i < 200; i++) {
            if(visualizer instanceof ClassInstanceVisualizer) {
                for(Component child: visualizer.getComponents()) {
                    TextVisualizer var = (TextVisualizer) child;
                            var.backColor = visualizer.fade(SystemColor.control, variableColors[0], 200, i);
                            var.borderColor = visualizer.fade(SystemColor.control, variableColors[1], 200, i);
                            var.textColor = visualizer.fade(SystemColor.control, variableColors[2], 200, i);
                    if(var.getComponentCount() > 0) {
                        TextVisualizer value = ((TextVisualizer) var.getComponent(0));
                        value.backColor = visualizer.fade(SystemColor.control, valueColors[0], 200, i);
                        value.borderColor = visualizer.fade(SystemColor.control, valueColors[1], 200, i);
                        value.textColor = visualizer.fade(SystemColor.control, valueColors[2], 200, i);
                    }
                }
            }
            // The passed colours only recolour the faded visualizer itself.
            visualizer.backColor = visualizer.fade(SystemColor.control, colors[0], 200, i);
            visualizer.borderColor = visualizer.fade(SystemColor.control, colors[1], 200, i);
            visualizer.textColor = visualizer.fade(SystemColor.control, colors[2], 200, i);
            visualizer.validate();
            visualizer.repaint();

            long time = System.nanoTime();
            while(time+area.animationDelay*70000 > System.nanoTime());

            // While paused it polls every sleep(2). Interrupt or skip-current sets i to 205, past
            // 200, which ends the outer loop with the colours at their current step. If
            // skip-current is already set, this loop exits on its first pass.
            while(area.animationPaused || area.animationSkipCurrent) {
                sleep(2);
                if(area.animationInterrupt || area.animationSkipCurrent) {
                    i = 205;
                    break;
                }
            }
        }
        // The second scroll brings the visualizer back into view if its layout changed during the
        // fade.
        scrollVisible(visualizer);
    }

    /**
     * Gets the end point of an action.
     *
     * @return Point where to action ends.
     */
    private Point getEndPoint() {
        // A field read aims at the element at the action's expression position, using its top-left
        // corner. If there is no element, it aims at the next free slot.
        if(action.nameEquals("add_field")) {
            LanguageElement element = area.getController().getState().getStack().getElementByPosition(action.getPosition());
            if(element != null)
                return element.getFirstVisualizer().getPosition();
            else
                return getFreePosition();
        }
        else if(action.getName().startsWith("add_")) {
            // An add_ref with two or more parameters aims at the centre of the element at its
            // position. This includes the three-parameter form built for collection reads. All
            // other add_* actions take the expression's free slot.
            if(action.nameEquals("add_ref") && action.getParameters().length >= 2) {
                LanguageElement element = area.getController().getState().getStack().getElementByPosition(action.getPosition());
                if(element != null)
                    return element.getFirstVisualizer().getCenterPosition();
            }
            return getFreePosition();
        }
        else if(action.nameEquals("assign")) {
            Variable var = null;
            // The target is found the same way as in animateAssign. The slide aims at the
            // variable's inset position, or at the new-variable area when the variable does not
            // exist yet.
            if(!action.getValue().contains(".")) {
                StackFrame sf = area.getController().getState().getStack().getStackFrame();
                var = sf.getVariableByName(action.getValue());
            }
            else {
                Class c = area.getController().getState().getHeap().getClassByName(action.getValue().split("\\.")[0]);
                var = c.getStaticVariable(action.getValue().split("\\.")[1]);
            }
            if(var != null)
                return var.getFirstVisualizer().getInsetPosition();
            else {
                if(!action.getValue().contains("."))
                    return ((StackFrameVisualizer) area.getController().getState().getStack().getStackFrame().
                            getFirstVisualizer()).getNewVariableVisualizer().getInsetPosition();
                else {
                    Class c = area.getController().getState().getHeap().getClassByName(action.getValue().split("\\.")[0]);
                    return ((ClassVisualizer) c.getFirstVisualizer()).getNewVariableVisualizer().getInsetPosition();
                }
            }
        }
        else if(action.nameEquals("assign_field")) {
            ClassInstanceVisualizer civ = ((ClassInstanceVisualizer)area.getHeapVisualizer().getVisualizerById(action.getPosition()));
            VariableVisualizer varv = civ.getVariableVisualizer(action.getValue());
            if(varv != null)
                return varv.getInsetPosition();
            else
                return civ.getNewVariableVisualizer().getInsetPosition();
        }
        else if(action.nameEquals("assign_collection")) {
            CollectionVisualizer cv = (CollectionVisualizer) area.getHeapVisualizer().getVisualizerById(action.getValue());
            // Parameter 0 is the element index. One is added when the collection shows its length
            // as the first child: index 2 with length shown reads component 3.
            return ((ValueVisualizer) (cv.getComponent(Integer.valueOf(action.getParameters()[0])
                    + (cv.isLengthShown() ? 1 : 0)))).getPosition();
        }
        else if(action.nameEquals("assign_param")) {
            StackFrame sf = area.getController().getState().getStack().getStackFrame();
            Variable var = sf.getVariableByName(action.getValue());
            if(var != null)
                return var.getFirstVisualizer().getInsetPosition();
            else
                return ((StackFrameVisualizer) sf.getFirstVisualizer()).getNewVariableVisualizer().getInsetPosition();
        }
        else if(action.nameEquals("return")) {
            Function function = (Function) area.getController().getState().getStack().
                    getElementByPosition(automation.getCallers().peek(), -1);
            // For a non-static method with parameters, the point moves right past the first
            // argument plus 5 pixels. If that argument is 30 wide, x grows by 35.
            if(function.isMethod() && function.getParameterCount() > 0 && !function.isStatic()) {
                Point point = function.getFirstVisualizer().getInsetPosition();
                point.x += function.getParameterValue(0).getFirstVisualizer().getWidth() + 5;
                return point;
            }
            else
                return function.getFirstVisualizer().getInsetPosition();
        }
        else if(action.nameEquals("clear")) {
            return area.getTrashBinVisualizer().getInsetPosition();
        }
        // Any action name not handled above slides to the panel origin.
        return new Point(0, 0);
    }

    /**
     * Gets a free position in the expression of the action.
     *
     * @return Free position in the expression.
     */
    private Point getFreePosition() {
        Stack stack = area.getController().getState().getStack();
        // The free position is the slot where the expression visualizer would place its next
        // element.
        ExpressionVisualizer expv = (ExpressionVisualizer) stack.getExpressionByPosition(action.getPosition()).getFirstVisualizer();
        return expv.getFreePosition();
    }

    /**
     * Get the starting point of the action.
     *
     * @return Starting point if the action.
     */
    private Point getStartPoint() {
        if(action.nameEquals("add_function")) {
            // Parameter 0 is the argument count. Functions match on name plus either that count or
            // variable length. There is no break, so the last match in the panel wins, and (0,0)
            // is returned when nothing matches.
            int paramCount = Integer.valueOf(action.getParameters()[0]);
            Point position = new Point(0, 0);
            for(Component comp: area.getFunctionPanel().getComponents()) {
                SimpleFunctionVisualizer functionVisualizer = (SimpleFunctionVisualizer) comp;
                if(functionVisualizer.getFunction().getName().equals(action.getValue()) && (functionVisualizer.getFunction().
                        getParameterCount() == paramCount || functionVisualizer.getFunction().isVariableLength())) {
                    functionVisualizer.scrollRectToVisible(functionVisualizer.getBounds());
                    position = functionVisualizer.getPosition();
                }
            }
            return position;
        }
        else if (action.nameEquals("add_method")) {
            int paramCount = Integer.valueOf(action.getParameters()[0]);
            Point position = new Point(0, 0);
            for(Component comp: area.getClassPanel().getComponents()) {
                ClassVisualizer cv = (ClassVisualizer) comp;
                // Parameter 1 names the class. Unlike functions, the first matching method returns
                // at once.
                if(cv.getVisualizedClass().getName().equals(action.getParameters()[1])) {
                    for(Component member: cv.getComponents()) {
                        if(member instanceof  SimpleFunctionVisualizer) {
                            SimpleFunctionVisualizer functionVisualizer = (SimpleFunctionVisualizer) member;
                            if (functionVisualizer.getFunction().getName().equals(action.getValue()) &&
                                    (functionVisualizer.getFunction().getParameterCount() == paramCount ||
                                            functionVisualizer.getFunction().isVariableLength())) {
                                functionVisualizer.scrollRectToVisible(functionVisualizer.getBounds());
                                position = functionVisualizer.getPosition();
                                return position;
                            }
                        }
                    }
                }
            }
            return position;
        }
        // Every other action starts from where its moving visualizer is.
        return getVisualizer().getPosition();
    }

    /**
     * Get the moving visualizer corresponding the action.
     *
     * @return Visualizer corresponding the action.
     */
    private Visualizer getVisualizer() {
        // This local hides the field. When exactly one shortcut step is pending and the latest
        // action was not made by the user, the first shortcut action picks the visualizer.
        Action action = this.action;
        if(area.getController().getState().getShortcutCounter() == 1 && !area.getController().getState().getLatestAction().isMadeByUser())
            action = area.getController().getState().getFirstShortcutAction();

        if (action.getName().equals("add_value")) {
            return area.getHeapVisualizer().getVisualizer(action.getValue());

        } else if (action.getName().equals("operator") || action.getName().equals("function") || action.getName().equals("method") || action.getName().equals("initialize")) {
            Stack stack = area.getController().getState().getStack();
            return stack.getExpressionByPosition(action.getPosition()).getFirstVisualizer();

        } else if(action.getName().equals("add_ref") || action.getName().equals("add_initializer")) {
            // A two-parameter add_ref refers to a collection element. Parameter 1 has the form
            // "collectionId.index", so "12.3" gives collection 12 and, for lists, element position
            // 3. The value is the element's heap id. The heap visualizer of that id is the
            // fallback.
            if(action.getName().equals("add_ref") && action.getParameters().length == 2) {
                Visualizer vis = area.getHeapVisualizer().getVisualizerById(action.getParameters()[1].split("\\.")[0]);
                if(vis instanceof CollectionVisualizer) {
                    Visualizer elementVisualizer = null;
                    if(((CollectionVisualizer) vis).getValue().getValue() instanceof PyList)
                        elementVisualizer = ((CollectionVisualizer) vis).getVisualizerById(Integer.valueOf(action.getValue()), Integer.valueOf(action.getParameters()[1].split("\\.")[1]));
                    else
                        elementVisualizer = ((CollectionVisualizer) vis).getVisualizerById(Integer.valueOf(action.getValue()));

                    if(elementVisualizer != null)
                        return elementVisualizer;
                    else
                        return area.getHeapVisualizer().getVisualizerById(action.getValue());
                }
            }
            // The three-parameter form comes from animateGetFromCollection. The value is the
            // element index, plus one when the length is shown first.
            if(action.getName().equals("add_ref") && action.getParameters().length == 3) {
                Visualizer vis = area.getHeapVisualizer().getVisualizerById(action.getParameters()[2]);
                if(vis instanceof CollectionVisualizer) {
                    return (Visualizer) vis.getComponent(Integer.valueOf(action.getValue())+(((CollectionVisualizer) vis).isLengthShown() ? 1 : 0));
                }
            }
            return area.getHeapVisualizer().getVisualizerById(action.getValue());

        } else if (action.getName().equals("add_field")) {
            ClassInstanceVisualizer civ = (ClassInstanceVisualizer) area.getHeapVisualizer().getVisualizerById(action.getParameters()[0]);
            return civ.getValueVisualizer(action.getValue());

        } else if (action.getName().equals("add_operator")) {
            return OperatorVisualizer.searchOperator(action.getValue(), area.getController().getState());

        } else if (action.getName().equals("add_function")) {
            // The last exact name-and-count match in the panel wins. A variable-length match
            // instead gets a new visualizer for a copy of the heap function; that visualizer is
            // not placed in the panel.
            int paramCount = Integer.valueOf(action.getParameters()[0]);
            SimpleFunctionVisualizer sfv = null;
            for(Component comp: area.getFunctionPanel().getComponents()) {
                SimpleFunctionVisualizer functionVisualizer = (SimpleFunctionVisualizer) comp;
                if(functionVisualizer.getFunction().getName().equals(action.getValue()) && functionVisualizer.getFunction().getParameterCount() == paramCount)
                    sfv = functionVisualizer;
                if(functionVisualizer.getFunction().getName().equals(action.getValue()) && functionVisualizer.getFunction().isVariableLength()) {
                    Function func = area.getController().getState().getHeap().getFunctionByName(action.getValue(), paramCount).makeCopy(null);
                    sfv = new SimpleFunctionVisualizer(func, area);
                }
            }
            return sfv;

        } else if (action.getName().equals("add_method")) {
            // Methods always get a new visualizer for a copy, found by class name, method name and
            // argument count.
            int paramCount = Integer.valueOf(action.getParameters()[0]);
            Function func = area.getController().getState().getHeap().getMethodByName(action.getParameters()[1], action.getValue(),
                    paramCount).makeCopy(null);
            return new SimpleFunctionVisualizer(func, area);

        } else if (action.getName().equals("add_var")) {
            if(!action.getValue().contains(".")) {
                StackFrame sf = area.getController().getState().getStack().getStackFrame();
                // A global variable read inside a function is in the module's frame.
                if (sf.getVariableByName(action.getValue()) == null)
                    sf = area.getController().getState().getStack().getStackFrames().get(0);
                // A variable visualizer's first child is its value, and that value is what slides.
                Visualizer varv = sf.getVariableByName(action.getValue()).getFirstVisualizer();
                return (Visualizer) varv.getComponent(0);
            }
            else {
                Class c = area.getController().getState().getHeap().getClassByName(action.getValue().split("\\.")[0]);
                Visualizer varv = c.getStaticVariable(action.getValue().split("\\.")[1]).getFirstVisualizer();
                return (Visualizer) varv.getComponent(0);
            }

        } else if (action.getName().equals("assign_collection")) {
            Operator op = (Operator) area.getController().getState().getStack().getElementByPosition(action.getPosition());
            return op.getParameter(0).getElementByIndex(0).getFirstVisualizer();

        } else if (action.getName().equals("assign")) {
            StackFrame sf = area.getController().getState().getStack().getStackFrame();
            // For assign, assign_field, return and clear, the moving piece is the first child of
            // the current frame's expression visualizer.
            return (Visualizer) sf.getExpression().getFirstVisualizer().getComponent(0);
        } else if (action.getName().equals("assign_field")) {
            StackFrame sf = area.getController().getState().getStack().getStackFrame();
            return (Visualizer) sf.getExpression().getFirstVisualizer().getComponent(0);
        } else if (action.getName().equals("assign_param")) {
            Function function = (Function) area.getController().getState().getStack().getElementByPosition(automation.getCallers().peek(), -1);
            // The action position is read as the argument index of the calling function.
            int param = Integer.valueOf(action.getPosition());
            return (Visualizer) function.getParameterValue(param).getFirstVisualizer().getComponent(0);

        } else if (action.getName().equals("return") || action.getName().equals("clear")) {
            StackFrame sf = area.getController().getState().getStack().getStackFrame();
            Expression exp = sf.getExpression();
            return (Visualizer) exp.getFirstVisualizer().getComponent(0);
        }
        // Unknown names give null, which makes move() fail with an exception that run() catches.
        return null;
    }

    /**
     * Checks whether {@code comp} is inside an ExpressionVisualizer or not.
     *
     * @param comp Component to check.
     * @return Result if the {@code comp} is inside an ExpressionVisualizer.
     */
    private boolean insideExpressionVisualizer(Component comp) {
        // It walks all ancestors up to the root, so any ExpressionVisualizer above the component
        // counts, not only its direct parent.
        while(comp.getParent() != null) {
            if(comp.getParent() instanceof ExpressionVisualizer)
                return true;
            comp = comp.getParent();
        }
        return false;
    }


    /**
     * Removes drawing of a {@code TextVisualizer}.
     * @param visualizer {@code TextVisualizer} to act.
     * @param color Color value to set.
     */
    private void makeInvisible(TextVisualizer visualizer, Color color) {
        // Giving all three colours the same value makes the visualizer blend into that background
        // until fade() recolours it.
        visualizer.backColor = color;
        visualizer.borderColor = color;
        visualizer.textColor = color;
    }

    /**
     * Graphically move the rectangle representing the value to it's location.
     */
    private void move() {
        // When the whole animation is skipped, neither the snapshot nor the slide happens.
        if(area.animationSkip)
            return;

        // The alternative setting moves the real Swing component with setLocation instead of
        // blitting snapshots.
        if(area.getController().getSettings().useAlternativeAnimation) {
            oldMove();
            return;
        }

        // First, sleep a little bit.
        if(!skipInitialPause)
            sleep(Math.min(20 * area.animationDelay, 500));

        // Get the moving container.
        String type = action.getName();
        // The moving visualizer is sized to its preferred size before any snapshot. For
        // assign-type actions its value reference is dropped from the heap visualizer before the
        // slide.
        visualizer = getVisualizer();
        visualizer.setSize(visualizer.getPreferredSize());
        boolean showOriginal = true;
        if (type.startsWith("assign")) {
            area.getHeapVisualizer().removeVisualizerReference(((ValueVisualizer)visualizer).getValue().getId(), visualizer);
        }

        // Next, see if the value is inside a ExpressionVisualizer.
        if((type.equals("assign") || type.equals("assign_field") || type.equals("clear") || type.equals("return")) && insideExpressionVisualizer(visualizer))
            showOriginal = false;
        else
            visualizer = (Visualizer) visualizer.createMovingContainer();

        // Take a screenshot of the application.
        areaImage = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Two images are used: the panel without the moving piece, and the moving piece alone with
        // transparency. Every step is built from these two.
        final BufferedImage visualizerImage = new BufferedImage(visualizer.getWidth(), visualizer.getHeight(), BufferedImage.TYPE_INT_ARGB);
        if(visualizer instanceof TextVisualizer)
            ((TextVisualizer) visualizer).setDrawDisabled(!showOriginal);
        else
            visualizer.setVisible(showOriginal);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Both paints run on the event thread, and this thread waits for them to finish.
                // The moving visualizer is treated as a TextVisualizer here.
                area.paintAll(areaImage.getGraphics());
                ((TextVisualizer) Animation.this.visualizer).setDrawDisabled(false);
                Animation.this.visualizer.paintComponent(visualizerImage.getGraphics());
            }
        };
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(visualizer instanceof TextVisualizer)
            ((TextVisualizer) visualizer).setDrawDisabled(false);
        else
            visualizer.setVisible(true);

        // Set the size of the moving container.
        if(visualizer.getWidth() == 0)
            visualizer.setSize(visualizer.getPreferredSize());

        // Find start and end points. If they are equal, don't move the rectangle.
        Point startPoint = getStartPoint();
        Point endPoint = getEndPoint();

        // Find how many pixels to move at a time, and change parameters so that animation should take the about the same amount of time regardless of the distance.
        area.add(visualizer);
        Dimension size = visualizer.getPreferredSize();
        visualizer.setBounds(startPoint.x, startPoint.y, size.width, size.height);
        area.setComponentZOrder(visualizer, 0);  // Rectangle to foreground.

        // Change parameters according to difference between start and end.
        float x = startPoint.x, y = startPoint.y;
        // Steps start as the distance in pixels. With delays under 60 they are divided by (60 -
        // delay)/4, with a minimum of 20. For 400 pixels at delay 20 that is 400/10 = 40 steps. At
        // delay 60 or more, steps equal the distance.
        double steps = Math.hypot(startPoint.x - endPoint.x, startPoint.y - endPoint.y);
        if(area.animationDelay < 60) {
            steps = Math.max(20, steps / ((60 - area.animationDelay) / 4.0));
        }
        // dx and dy are subtracted on every step, so they point from the end back to the start.
        double dx = (startPoint.x - endPoint.x) / steps;
        double dy = (startPoint.y - endPoint.y) / steps;

        // Initialize values to store current and previous points.
        int prevX = startPoint.x, prevY = startPoint.y;
        int w = visualizer.getWidth(), h = visualizer.getHeight();
        Graphics2D g = null;

        // Initialize a graphics object of the animation panel.
        areaGraphics = area.getGraphics();
        int prevDelay = area.animationDelay;

        // With zero distance and delay 60 or more there are 0 steps and nothing is drawn. With
        // shorter delays it waits 20 steps in place.
        for (int i = 0; i < steps; i++) {

            // If the animation speed has been changed, change the number of steps using the rate of number of steps already done.
            if(area.animationDelay != prevDelay) {
                // A speed change keeps the fraction already done. At step 10 of 40 (0.25), a new
                // total of 80 resumes at step 20. x and y keep their current values.
                double current = i / steps;
                steps = Math.hypot(startPoint.x - endPoint.x, startPoint.y - endPoint.y);
                if (area.animationDelay < 60)
                    steps = Math.max(20, steps / ((60 - area.animationDelay) / 4.0));
                dx = (startPoint.x - endPoint.x) / steps;
                dy = (startPoint.y - endPoint.y) / steps;
                i = (int) (steps * current);
                prevDelay = area.animationDelay;
            }

            // The loop stops as soon as either axis passes the end point in the direction of
            // travel, when everything is skipped, or when the controller is no longer parsed.
            if((x > endPoint.x && dx < 0) || (y > endPoint.y && dy < 0) || (x < endPoint.x && dx > 0) || (y < endPoint.y && dy > 0) || area.animationSkip || !area.getController().isParsed)
                break;

            // For visual reasons, make the animation of constant speed regardless of the length.
            long time = System.nanoTime();
            while (time + (area.animationDelay*20000000L)/steps > System.nanoTime());

            // Redraw the previous and current areas to make the movement look nicer.
            int newX = (int) x, newY = (int) y;
            // The busy-wait above is animationDelay*20 ms divided by steps, so a whole slide takes
            // about delay*20 ms at any distance. The old and new rectangles are merged so that one
            // blit both erases the old frame and draws the new one.
            Rectangle oldRect = new Rectangle(prevX, prevY, w, h);
            Rectangle newRect = new Rectangle(newX, newY, w, h);
            Rectangle union = oldRect.union(newRect);
            union = new Rectangle(union.x, union.y, union.width, union.height);

            // Reuse the image for drawing to reduce object creation.
            if(unionImage == null || union.height > unionImage.getHeight() || union.width > unionImage.getWidth()) {
                // g is only assigned here. unionImage starts as null for each Animation, so the
                // first step always comes through this branch.
                unionImage = new BufferedImage(union.width, union.height, BufferedImage.TYPE_INT_ARGB);
                g = unionImage.createGraphics();
                g.clearRect(0, 0, unionImage.getWidth(), unionImage.getHeight());
            }
            else
                unionImage.getGraphics().clearRect(0, 0, unionImage.getWidth(), unionImage.getHeight());
            // This copies the panel snapshot under the union into the buffer, which clears the
            // previous frame of the moving piece.
            g.drawImage(areaImage, 0, 0, unionImage.getWidth(), unionImage.getHeight(), union.x, union.y, union.x + unionImage.getWidth(), union.y + unionImage.getHeight(), null);

            // The moving piece's offset inside the union is new minus old when moving right or
            // down, and 0 otherwise. Going from x 100 to 104 gives union x 100 and offset 4.
            g.drawImage(visualizerImage, Math.max(0, newRect.x-oldRect.x), Math.max(0, newRect.y-oldRect.y), w, h, null);

            final int unionX = union.x, unionY = union.y;
            r = new Runnable() {
                @Override
                public void run() {
                    // The frame is drawn straight onto the panel's Graphics on the event thread,
                    // bypassing Swing's repaint.
                    areaGraphics.drawImage(unionImage, unionX, unionY, null);
                }
            };

            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {}
            // After the first frame is drawn, the real component is hidden, and only the blitted
            // images show the moving piece.
            if(i == 0)
                visualizer.setVisible(false);

            // If the animation has been paused, redraw the moving rectangle
            // till the animation has been continued or interrupted.
            boolean updateImage = false;
            // While paused, the real component is shown where the last frame put it and repainted,
            // because direct drawing can be lost on a repaint.
            while (area.animationPaused) {
                visualizer.setVisible(true);
                visualizer.setLocation(Math.max(0, newRect.x-oldRect.x) + union.x, Math.max(0, newRect.y-oldRect.y) + union.y);
                visualizer.repaint();
                sleep(2);
                if (area.animationInterrupt) {
                    // On interrupt during a pause, i is set past the last step, which ends the
                    // slide.
                    i = (int) (steps+1);
                    break;
                }
                updateImage = true;
            }

            // Redraw the image of the whole application when stopped.
            if(updateImage) {
                // After a pause, the background under the union is drawn again and the real
                // component is hidden once more. The next step then draws the moving piece again.
                g.drawImage(areaImage, 0, 0, unionImage.getWidth(), unionImage.getHeight(), union.x, union.y, union.x + unionImage.getWidth(), union.y + unionImage.getHeight(), null);
                areaGraphics.drawImage(unionImage, union.x, union.y, null);
                visualizer.setVisible(false);
                updateImage = false;
            }

            // Update previous values.
            prevX = newX; prevY = newY;

            // Place the moving rectangle in it's new location before next iteration.
            y = (float) (y - dy);
            // Positions are kept as floats so that steps of less than a pixel add up instead of
            // being lost to rounding.
            x = (float) (x - dx);
            if(area.animationInterrupt)
                 break;
            if(area.animationSkipCurrent)
                break;
            // animationInProgress is reset to true on every step.
            area.animationInProgress = true;
        }

        // Remove the moving rectangle.
        area.remove(visualizer);
        // A normal repaint replaces everything drawn directly with the real components.
        area.repaint();
    }

    /**
     * Graphically move the rectangle representing the value to it's location.
     */
    private void oldMove() {
        // First, sleep a little bit.
        if(!skipInitialPause)
            sleep(Math.min(20*area.animationDelay, 500));

        // Set up the DrawingArea for animation.
        Visualizer visualizer = null;

        // Next, see if the value is inside a ExpressionVisualizer.
        String type = action.getName();
        // The choice of moving piece is the same as in move(). Here the heap reference is not
        // removed and no snapshot is taken.
        visualizer = getVisualizer();
        if(!(type.equals("assign") || type.equals("assign_field") || type.equals("clear") || type.equals("return")) || !insideExpressionVisualizer(visualizer))
            visualizer = (Visualizer) visualizer.createMovingContainer();

        // Find start and end points. If they are equal, don't move the rectangle.
        Point startPoint = getStartPoint();
        Point endPoint = getEndPoint();

        // Find how many pixels to move at a time, and change parameters so that animation should take the about the same amount of time regardless of the distance.
        area.add(visualizer);
        Dimension size = visualizer.getPreferredSize();
        visualizer.setBounds(startPoint.x, startPoint.y, size.width, size.height);
        area.setComponentZOrder(visualizer, 0);  // Rectangle to foreground.

        // Change parameters according to difference between start and end.
        float x = startPoint.x, y = startPoint.y;
        // Steps equal the pixel distance, with no minimum and no speed scaling.
        double steps = Math.hypot(startPoint.x - endPoint.x, startPoint.y - endPoint.y);
        double dx = (startPoint.x - endPoint.x) / steps;
        double dy = (startPoint.y - endPoint.y) / steps;

        // Do the actual animation.
        for (int i = 0; i < steps; i++) {
            if(area.animationSkip || area.animationSkipCurrent)
                break;
            // Each step waits delay*100000*(250/steps) ns, so the whole slide takes about delay*25
            // ms. At delay 20 that is 0.5 s.
            long time = System.nanoTime();
            while (time + area.animationDelay*100000*(250/steps) > System.nanoTime());
            y = (float) (y - dy);
            x = (float) (x - dx);
            // The real component is moved, and Swing repaints it at its new location.
            visualizer.setLocation((int) x, (int) y);

            // If the animation has been paused, redraw the moving rectangle
            // till the animation has been continued or interrupted.
            while (area.animationPaused) {
                visualizer.setLocation((int) x, (int) y);
                visualizer.repaint();
                sleep(2);
                if (area.animationInterrupt) {
                    i = (int) (steps+1);
                    break;
                }
            }

            // If the animation has been stopped, remove the moving rectangle.
            if (area.animationInterrupt)
                break;
            area.animationInProgress = true;
        }

        // Remove the moving rectangle.
        area.remove(visualizer);
        area.repaint();
    }

    /**
     * Pause animation AT THIS POINT.
     */
    public void pauseWait() {
        // It blocks the animation thread, polling through sleep(), for as long as the user keeps
        // the animation paused.
        while (area.animationPaused)
            sleep(2);
    }

    /**
     * Runs the animation in a thread.
     */
    public void run() {
        // Make the animation visible in the entire duration of the run() method to prevent starting multiple runs.
        area.animationInProgress = true;

        // Clear the status visualizer.
        area.getStatusVisualizer().setActionText("");

        // If only a wait animation is needed, do it.
        if (wait > 0) {
            // A wait animation never touches an action. It sleeps, marks the area ready, and
            // updates the buttons later on the event thread.
            sleep(wait);
            area.animationInProgress = false;
            area.animationReady = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    area.updateButtonsAndStatus();
                    area.updateButtonsAndStatus();
                }
            };
            // invokeLater does not wait, so run() returns before the buttons are updated.
            SwingUtilities.invokeLater(r);
            return;
        }

        // A paused area holds the start of every real animation, polling every 10 ms.
        while (area.animationPaused)
            sleep(10);

        // Disable scroll panes and splits.
        area.setSplitsEnabled(false);
        // When a shortcut will create the step automatically, nothing is animated and the
        // expression is hidden instead.
        if(!checkShortcut()) {
            try {
                // If we are not in stepping mode, sleep for a while so that
                // user can understand what is happening.
                if(!area.isStepEnabled())
                    sleep(5 * area.animationDelay);

                // Highlight animations.
                if (action.nameEquals("operator") || action.nameEquals("function") || action.nameEquals("method") || action.nameEquals("initialize")) {
                    // Every call, operator or initializer is first highlighted. The two indexing
                    // operators then also slide the element involved.
                    animateHighlight();
                    if(action.nameEquals("operator") && action.getValue().equals("[ ]"))
                        animateGetFromCollection();
                    else if(action.nameEquals("operator") && action.getValue().equals("[ ] ="))
                        animateAssignToCollection();

                } else if (action.nameEquals("add_value")) {
                    animateAddValue();

                } else if (action.nameEquals("add_field") && !action.getParameters()[0].equals("NameError") && !action.getParameters()[0].equals("AttributeError")) {
                    // Field reads whose parameter 0 names NameError or AttributeError match no
                    // branch, so nothing is animated for them.
                    animateAddField();

                } else if (action.nameEquals("add_ref")) {
                    animateAddRef();

                } else if (action.nameEquals("add_operator")) {
                    animateAddOperator();

                } else if (action.nameEquals("add_function")) {
                    animateAddFunction();

                } else if (action.nameEquals("add_method") && !action.getParameters()[0].endsWith("Error")) {
                    // Method calls whose parameter 0 ends in "Error" are not animated, and neither
                    // are add_var actions carrying NameError.
                    animateAddMethod();

                } else if (action.nameEquals("add_var") && !action.getParameters()[0].equals("NameError")) {
                    animateAddVar();

                } else if (action.nameEquals("add_initializer")) {
                    animateAddInitializer();

                } else if (action.nameEquals("assign")) {
                    animateAssign();

                } else if (action.nameEquals("assign_field")) {
                    animateAssignField();

                } else if (action.nameEquals("assign_param")) {
                    animateAssignParameter();

                } else if (action.nameEquals("return")) {
                    animateReturn();

                } else if (action.nameEquals("def_function")) {
                    animateDefFunction();

                } else if (action.nameEquals("def_class")) {
                    animateDefClass();

                } else if (action.nameEquals("def_method")) {
                    animateDefMethod();

                } else if (action.nameEquals("create_var") || action.nameEquals("create_param") || action.nameEquals("create_for")) {
                    animateCreateVar();

                } else if (action.nameEquals("create_field") && (action.getParameters() == null || !action.getParameters()[0].endsWith("Error"))) {
                    // A create_field with no parameters is animated. One whose parameter 0 ends in
                    // "Error" is not.
                    animateCreateField();

                } else if (action.nameEquals("create_instance")) {
                    animateCreateInstance();
                } else if(action.nameEquals("clear")) {
                    animateClear();
                }
            } catch (Exception e) {
            }
        }
        else
            area.getController().getState().setExpressionHidden(true);

        // Reached after an animation, after a shortcut, or after any exception swallowed above.
        // Clearing animationSkipCurrent means the next animation is not skipped as well.
        area.animationInProgress = false;
        area.animationReady = true;
        area.animationSkipCurrent = false;
        // Unlike the wait path, this update is called from the animation thread directly.
        area.updateButtonsAndStatus();
    }

    /**
     * Scrolls the current expression visible.
     */
    private void scrollExpression() {
        Stack stack = area.getController().getState().getStack();
        // The same expression lookup as getFreePosition. The scroll is made on the current thread,
        // not through invokeAndWait.
        ExpressionVisualizer expv = (ExpressionVisualizer) stack.getExpressionByPosition(action.getPosition()).getFirstVisualizer();
        expv.scrollRectToVisible(expv.getBounds());
    }


    /**
     * Scrolls a visualizer visible.
     *
     * @param visualizer  Visualizer to scroll.
     */
    private void scrollVisible(final Visualizer visualizer) {
        Runnable r = new Runnable() {
            public void run() {
                final Visualizer c = visualizer;
                // getBounds is in parent coordinates, but only its size is kept, because
                // scrollRectToVisible reads the rectangle in the visualizer's own coordinates.
                Rectangle rect = c.getBounds();
                // x and y are in the visualizer's own coordinates, so the request also covers 5
                // pixels to its left.
                rect.x = -5;
                rect.y = 0;
                c.scrollRectToVisible(rect);
            }
        };

        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {}
    }

    /**
     * Scrolls the area covering two visualizers visible.
     *
     * @param outer  First visualizer.
     * @param inner  Second visualizer.
     */
    private void scrollVisible(final Visualizer outer, final Visualizer inner) {
        Runnable r = new Runnable() {
            public void run() {
                final Visualizer first = outer;
                final Visualizer second = inner;
                // The union of both bounds is in the first visualizer's parent coordinates. Both
                // visualizers are assumed to share that coordinate space.
                Rectangle firstRect = first.getBounds();
                Rectangle secondRect = second.getBounds();
                firstRect.add(secondRect);
                // The search walks up to each ancestor that is the view of a JViewport. A viewport
                // that already shows the whole region is left alone, and the search goes on
                // outward.
                for(Component c = first; c != null; c = c.getParent()) {
                    if(c.getParent() != null && c.getParent() instanceof JViewport) {
                        // We have found a JViewport to check.
                        Rectangle visibleRect = ((JComponent) c).getVisibleRect();
                        Rectangle convertedRect = SwingUtilities.convertRectangle(first.getParent(), firstRect, c);
                        if(!visibleRect.contains(convertedRect)) {
                            // The area has to be scrolled.
                            JViewport view = ((JViewport) c.getParent());
                            // Only the vertical position changes. The top of the region is aligned
                            // with the top of the view, and x stays where it was.
                            view.setViewPosition(new Point(view.getViewPosition().x, convertedRect.y));
                            break;
                        }
                    }
                }
            }
        };

        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps the thread for a while and handles interruptions.
     *
     * @param delay Sleep time.
     */
    public void sleep(int delay) {
        // The delay is split into 10 integer slices, so 25 gives ten 2 ms sleeps and the pause
        // loops' sleep(2) gives slices of 0 ms. Interrupt or skip-current ends the sleep early,
        // and a full skip returns at once.
        if (area.animationSkip)
            return;
        try {
            for(int i = 0; i < 10; i++) {
                Thread.sleep(delay/10);
                if(area.animationInterrupt || area.animationSkipCurrent)
                    break;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
