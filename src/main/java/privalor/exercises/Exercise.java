package privalor.exercises;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import privalor.Settings;
import privalor.Utils;

/**
 * An exercise: the code to visualize (executed, visible and hidden code), its description, the
 * settings it enforces and the points the user can earn for it. Line indices of every per-line
 * value are 0-based, one entry per Code/Line of the exercise file.
 *
 * Points: each line has a per-step value (lineWeights). When a line is reached, its value becomes
 * the points pending for the current line; a red error takes them away and a yellow error costs
 * yellowDecrement. Completed lines are collected into the running points, and correct question
 * answers are added to them too.
 */
public class Exercise {

	/**
	 * A red (wrong) error occurred on the current line; the line gives no points.
	 */
	public boolean redErrorOccurred = false;

	/**
	 * A yellow (warning) error occurred on the current line; it costs yellowDecrement points.
	 */
	public boolean yellowErrorOccurred = false;

	private String name;
	private String code;
	private String hiddenCode;
	private String visibleCode;
	private String description;
	private Settings settings;
	private Settings allowedSettings;
	private String id;
	private int maxPoints;
	private int totalJumps;
	private int initialJumps;
	private double[] lineWeights;
	private int yellowDecrement;
	private int[] fullAutomationAfter;
	private int[] fastForwardAfter;

	/**
	 * How many times each line has been reached in this run.
	 */
	private int[] lineCount;

	/**
	 * Points pending for the line being executed now.
	 */
	private double pointsForCurrentLine = 0;

	/**
	 * Points collected in this run: completed lines and correct answers.
	 */
	private double points = 0;

	/**
	 * Points collected from the questions in this run.
	 */
	private int questionPoints = 0;

	/**
	 * Exercise@maxPoints; 0 means the points come from the State.
	 */
	private int totalMaxPoints = 0;

	/**
	 * The point maximum once tutorial mode has been used.
	 */
	private int tutorialMaximum = 0;

	/**
	 * Set for good once tutorial mode has been switched on.
	 */
	private boolean tutorialUsed = false;

	/**
	 * Until setTipSettings is called, tips are unlimited and cost nothing.
	 */
	private int freeTips = 0;
	private int tipsAvailable = 0;
	private int tipDecrement = 0;
	private int tipsUsed = 0;

	private String[] lineDescriptions;
	private String[] lineDescriptionCaptions;
	private HashSet<String> classesToShow = null;
	private int startLine = -1;
	private String startupParameter = null;
	private HashSet<Integer> breakpoints = new HashSet<Integer>();
	private HashSet<Integer> noStepping = new HashSet<Integer>();
	private HashMap<Integer, String> infos = new HashMap<Integer, String>();
	private HashMap<Integer, ArrayList<Question>> questions = new HashMap<Integer, ArrayList<Question>>();

	/**
	 * The event log of the exercise, one event per line.
	 */
	private StringBuilder events = new StringBuilder();

	/**
	 * The time the exercise was created, in milliseconds.
	 */
	private long startTime;

	/**
	 * Creates an exercise.
	 * @param name The name of the exercise (may be empty).
	 * @param code The executed code.
	 * @param hiddenCode Code executed after the real code but never shown (starts with a newline).
	 * @param visibleCode The code shown to the user.
	 * @param description The description of the exercise as HTML.
	 * @param settings The settings the exercise uses.
	 * @param allowedSettings The options the user may change (false locks an option).
	 * @param id The id of the exercise.
	 * @param maxPoints The maximum points of the exercise.
	 * @param totalJumps The total number of jumps (steps) of the exercise.
	 * @param initialJumps The initial number of jumps.
	 * @param lineWeights The points one correct step of each line is worth.
	 * @param yellowDecrement The points a yellow error costs on a line.
	 * @param fullAutomationAfter For each line, the executions after which it is fully automated (-1 = never).
	 * @param fastForwardAfter For each line, the executions after which fast forward is allowed (-1 = never).
	 */
	public Exercise(String name, String code, String hiddenCode, String visibleCode, String description,
			Settings settings, Settings allowedSettings, String id, int maxPoints, int totalJumps,
			int initialJumps, double[] lineWeights, int yellowDecrement,
			int[] fullAutomationAfter, int[] fastForwardAfter) {
		this.name = name;
		this.code = code;
		this.hiddenCode = hiddenCode;
		this.visibleCode = visibleCode;
		this.description = description;
		this.settings = settings;
		this.allowedSettings = allowedSettings;
		this.id = id;
		this.maxPoints = maxPoints;
		this.totalJumps = totalJumps;
		this.initialJumps = initialJumps;
		this.lineWeights = lineWeights;
		this.yellowDecrement = yellowDecrement;
		this.fullAutomationAfter = fullAutomationAfter;
		this.fastForwardAfter = fastForwardAfter;
		// Every per-line array takes its length from lineWeights, so the number of weights fixes
		// the number of exercise lines. The two "after" arrays keep their own length, and isAfter
		// checks both bounds.
		this.lineCount = new int[lineWeights.length];
		this.lineDescriptions = new String[lineWeights.length];
		this.lineDescriptionCaptions = new String[lineWeights.length];
		// Event times count from here. resetExercise keeps this value.
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Returns the name of the exercise (may be empty).
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the id of the exercise.
	 */
	public String getExerciseId() {
		return id;
	}

	/**
	 * Returns the executed code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Returns the code shown to the user.
	 */
	public String getVisibleCode() {
		return visibleCode;
	}

	/**
	 * Returns the hidden code, executed after the real code.
	 */
	public String getHiddenCode() {
		return hiddenCode;
	}

	/**
	 * Returns the full description as given (an HTML document for exercises from a file).
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the description without its HTML document wrapper: the inner markup, or the text
	 * as given when it has no wrapper.
	 */
	public String getSimpleDescription() {
		String str = description.trim();
		String start = "<HTML><HEAD><TITLE></TITLE></HEAD><BODY>";
		String end = "</BODY></HTML>";
		// The markers are in upper case and compared against an upper-cased copy, so the wrapper
		// matches in any case. It matches only when the tags have no spaces and the title is
		// empty.
		if (str.toUpperCase().startsWith(start))
			str = str.substring(start.length());
		if (str.toUpperCase().endsWith(end))
			str = str.substring(0, str.length() - end.length());
		// The second trim removes the whitespace that was inside the body tags.
		return str.trim();
	}

	/**
	 * Returns the settings of the exercise.
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * Returns the allowed settings of the exercise: false locks an option.
	 */
	public Settings getAllowedSettings() {
		return allowedSettings;
	}

	/**
	 * Returns the maximum points of the exercise (Points@maxPoints).
	 */
	public int getMaximumPoints() {
		return maxPoints;
	}

	/**
	 * Returns the total number of jumps given for the exercise.
	 */
	public int getTotalJumps() {
		return totalJumps;
	}

	/**
	 * Returns the initial number of jumps given for the exercise.
	 */
	public int getInitialJumps() {
		return initialJumps;
	}

	/**
	 * Returns the points a yellow error costs on a line.
	 */
	public int getYellowDecrement() {
		return yellowDecrement;
	}

	/**
	 * Adds a breakpoint that the user cannot remove.
	 * @param line The line (0-based).
	 */
	public void addBreakpoint(Integer line) {
		breakpoints.add(line);
	}

	/**
	 * Tells whether the exercise defines a breakpoint on the line.
	 * @param line The line (0-based).
	 */
	public boolean isBreakpoint(int line) {
		return breakpoints.contains(line);
	}

	/**
	 * Marks a line as not stepped.
	 * @param line The line (0-based).
	 */
	public void addNoStepping(Integer line) {
		noStepping.add(line);
	}

	/**
	 * Tells whether the line is not stepped.
	 * @param line The line (0-based).
	 */
	public boolean isNoStepping(int line) {
		return noStepping.contains(line);
	}

	/**
	 * Tells whether the line is fully automated: it has been reached more times than its
	 * fullAutomationAfter value (a value of 0 or less means never).
	 * @param line The line (1-based, as State.getLine()).
	 */
	public boolean isFullAutomationLine(int line) {
		return isAfter(fullAutomationAfter, line - 1);
	}

	/**
	 * Tells whether fast forward is allowed on the line: it has been reached more times than its
	 * fastForwardAfter value (a value of 0 or less means never).
	 * @param line The line (1-based, as State.getLine()).
	 */
	public boolean isFastForwardLine(int line) {
		return isAfter(fastForwardAfter, line - 1);
	}

	/**
	 * True when the line has been executed after[line] times before the execution going on now.
	 */
	private boolean isAfter(int[] after, int line) {
		// Lines outside either array are never automated.
		if (line < 0 || line >= after.length || line >= lineCount.length)
			return false;
		// The count includes the execution going on now, because setPointsForCurrentLine counts
		// first. With after = 2, the third execution gives 3 > 2 and is the first one automated.
		return after[line] > 0 && lineCount[line] > after[line];
	}

	/**
	 * Adds points to the running points (a correct answer).
	 * @param p The points.
	 */
	public void addPoints(int p) {
		points += p;
	}

	/**
	 * Adds points to the question points.
	 * @param p The points.
	 */
	public void addQuestionPoints(int p) {
		questionPoints += p;
	}

	/**
	 * Returns the points collected from the questions.
	 */
	public int getQuestionPoints() {
		return questionPoints;
	}

	/**
	 * Sets the total maximum points (Exercise@maxPoints, 0 = the points come from the State).
	 * @param totalPoints The total maximum.
	 */
	public void setTotalMaxPoints(int totalPoints) {
		this.totalMaxPoints = totalPoints;
	}

	/**
	 * Returns the total maximum points (0 = the points come from the State).
	 */
	public int getTotalMaxPoints() {
		return totalMaxPoints;
	}

	/**
	 * Returns the points to submit from the exercise's own running points, less the tip
	 * deduction, between 0 and the total maximum (or the tutorial maximum, if smaller, once
	 * tutorial mode was used).
	 */
	public int getTotalPoints() {
		// When totalMaxPoints is 0, the cap is 0 and this overload always returns 0. In that case
		// the State overload applies.
		int cap = totalMaxPoints;
		if (tutorialUsed)
			cap = Math.min(totalMaxPoints, tutorialMaximum);
		// The points are rounded before the tip deduction. For example, 7.5 points with a
		// deduction of 4 gives 8 - 4 = 4.
		return clamp((int) Math.round(points) - getTipDeduction(), cap);
	}

	/**
	 * Returns the points to submit from the State's points: the State's points plus the question
	 * points, less the tip deduction, between 0 and the maximum points (or the tutorial maximum
	 * once tutorial mode was used).
	 * @param statePoints The points of the State.
	 */
	public int getTotalPoints(double statePoints) {
		int cap = maxPoints;
		if (tutorialUsed)
			cap = tutorialMaximum;
		// Answers count here through questionPoints. In the other overload they reach the running
		// points through addPoints.
		return clamp((int) Math.round(statePoints) + questionPoints - getTipDeduction(), cap);
	}

	/**
	 * Limits the points between 0 and cap.
	 */
	private static int clamp(int p, int cap) {
		// A deduction larger than the points gives 0, never a negative result.
		return Math.max(0, Math.min(p, cap));
	}

	/**
	 * Returns the points deducted for the tips used beyond the free ones.
	 */
	private int getTipDeduction() {
		// Tips within the free ones cost nothing. For example, 5 used with 2 free and a decrement
		// of 3 costs 9. Using 1 tip with 2 free costs 0, not a negative amount.
		return Math.max(0, tipsUsed - freeTips) * tipDecrement;
	}

	/**
	 * Returns the text on the points shown in the submit dialog (lines separated by "\n").
	 * @param exercise The exercise.
	 * @param points The points to submit.
	 */
	public static String getSubmitPointsDescription(Exercise exercise, int points) {
		// This picks the same maximum that the applicable getTotalPoints overload uses.
		int max = exercise.getTotalMaxPoints() != 0 ? exercise.getTotalMaxPoints() : exercise.getMaximumPoints();
		String text = MessageFormat.format(Utils.getTranslatedString("exercise.submit_points"), points, max);
		if (exercise.tutorialUsed) {
			// This repeats the tutorial caps of the two getTotalPoints overloads, so the dialog
			// shows the limit actually applied.
			int cap = exercise.getTotalMaxPoints() != 0
					? Math.min(exercise.getTotalMaxPoints(), exercise.getTutorialPointMaximum())
					: exercise.getTutorialPointMaximum();
			text += "\n" + MessageFormat.format(Utils.getTranslatedString("exercise.submit_tutorial_used"), cap);
		}
		if (exercise.getTipDeduction() > 0)
			text += "\n" + MessageFormat.format(Utils.getTranslatedString("exercise.submit_tip_deduction"),
					exercise.getTipDeduction());
		return text;
	}

	/**
	 * Sets the point maximum that applies once tutorial mode has been used.
	 * @param tutorialMaximum The maximum.
	 */
	public void setTutorialMaximum(int tutorialMaximum) {
		this.tutorialMaximum = tutorialMaximum;
	}

	/**
	 * Returns the point maximum that applies once tutorial mode has been used.
	 */
	public int getTutorialPointMaximum() {
		return tutorialMaximum;
	}

	/**
	 * Remembers that tutorial mode has been switched on: from now on the points are capped at the
	 * tutorial maximum. It stays set when the exercise is started again.
	 */
	public void tutorialModeUsed() {
		tutorialUsed = true;
	}

	/**
	 * Sets the tip (hint) settings.
	 * @param freeTips The number of tips that cost nothing.
	 * @param tipsAvailable The number of tips the user can ask.
	 * @param tipDecrement The points each tip beyond the free ones costs.
	 */
	public void setTipSettings(int freeTips, int tipsAvailable, int tipDecrement) {
		this.freeTips = freeTips;
		this.tipsAvailable = tipsAvailable;
		this.tipDecrement = tipDecrement;
	}

	/**
	 * Counts one tip as used.
	 */
	public void useTip() {
		tipsUsed++;
	}

	/**
	 * Can one more tip be asked in this run: always, unless the number of tips is limited and
	 * that many have been used.
	 */
	public boolean isTipAvailable() {
		// A tipsAvailable of 0 or less means unlimited. With 3 available and 3 used, no more tips
		// can be asked.
		return tipsAvailable <= 0 || tipsUsed < tipsAvailable;
	}

	/**
	 * Sets the points pending for the current line to the line's value: nothing after a red error,
	 * the value less the yellow decrement after a yellow error.
	 * @param line The current line (0-based).
	 * @param newExecution True when the line is reached anew: its execution is counted and the
	 * error flags of the previous line are cleared. False when a saved state is restored.
	 */
	public void setPointsForCurrentLine(int line, boolean newExecution) {
		// The flags and the count change only for a new execution. A restored state keeps its
		// errors and does not count the line twice.
		if (newExecution) {
			redErrorOccurred = false;
			yellowErrorOccurred = false;
			if (line >= 0 && line < lineCount.length)
				lineCount[line]++;
		}
		double value = 0;
		// Lines outside the weights, such as hidden code, are worth 0.
		if (line >= 0 && line < lineWeights.length)
			value = lineWeights[line];
		// A red error overrides a yellow one.
		if (redErrorOccurred)
			value = 0;
		else if (yellowErrorOccurred)
			value = Math.max(0, value - yellowDecrement);
		pointsForCurrentLine = value;
	}

	/**
	 * The current line gives no points.
	 */
	public void resetPointsForCurrentLine() {
		pointsForCurrentLine = 0;
	}

	/**
	 * Returns the points pending for the current line.
	 */
	public double getPointsForCurrentLine() {
		return pointsForCurrentLine;
	}

	/**
	 * Adds the points pending for the current line to the running points when the line is
	 * completed, and returns them (for the State's points). The pending points become 0.
	 */
	public double collectPointsForCurrentLine() {
		double p = pointsForCurrentLine;
		points += p;
		// Clearing the pending points makes a second collect on the same line add 0.
		pointsForCurrentLine = 0;
		return p;
	}

	/**
	 * Returns how many times the line was reached in this run (0 outside the exercise code).
	 * @param line The line (0-based).
	 */
	public int getLineCount(int line) {
		if (line < 0 || line >= lineCount.length)
			return 0;
		return lineCount[line];
	}

	/**
	 * Returns the number of line executions in this run, the total jumps.
	 */
	public int getLineCountSum() {
		int sum = 0;
		// Only executions of exercise lines are counted.
		for (int count : lineCount)
			sum += count;
		return sum;
	}

	/**
	 * Adds an event to the log of the exercise, with the seconds since the exercise was created.
	 * @param event The event.
	 */
	public void addEvent(String event) {
		// The separator goes only between events, so the log has no leading or trailing newline.
		if (events.length() > 0)
			events.append("\n");
		events.append(getTotalTime() + "\t" + event);
	}

	/**
	 * Returns the event log, one event per line.
	 */
	public String getEvents() {
		return events.toString();
	}

	/**
	 * Returns the time spent on the exercise in seconds.
	 */
	public long getTotalTime() {
		// Integer division truncates: 1999 ms counts as 1 second.
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	/**
	 * Sets the descriptions of the lines (null = none).
	 * @param lineDescriptions One description per line.
	 */
	public void setLineDescriptions(String[] lineDescriptions) {
		this.lineDescriptions = lineDescriptions;
	}

	/**
	 * Returns the description of the line, or null.
	 * @param line The line (0-based).
	 */
	public String getLineDescription(int line) {
		// The bounds check covers arrays shorter than the exercise.
		if (line < 0 || line >= lineDescriptions.length)
			return null;
		return lineDescriptions[line];
	}

	/**
	 * Sets the captions of the line description links (null = the default caption).
	 * @param lineDescriptionCaptions One caption per line.
	 */
	public void setLineDescriptionCaptions(String[] lineDescriptionCaptions) {
		this.lineDescriptionCaptions = lineDescriptionCaptions;
	}

	/**
	 * Returns the caption of the line description link, or null.
	 * @param line The line (0-based).
	 */
	public String getLineDescriptionCaption(int line) {
		if (line < 0 || line >= lineDescriptionCaptions.length)
			return null;
		return lineDescriptionCaptions[line];
	}

	/**
	 * Sets the classes shown (null = all).
	 * @param classesToShow The names of the classes.
	 */
	public void setClassesToShow(HashSet<String> classesToShow) {
		this.classesToShow = classesToShow;
	}

	/**
	 * Returns the names of the classes shown, or null when all are shown.
	 */
	public HashSet<String> getClassesToShow() {
		return classesToShow;
	}

	/**
	 * Sets the line where the debugging starts (-1 = none).
	 * @param startLine The line.
	 */
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	/**
	 * Returns the line where the debugging starts (-1 = none).
	 */
	public int getStartLine() {
		return startLine;
	}

	/**
	 * Sets the arguments of the startup function.
	 * @param startupParameter The arguments.
	 */
	public void setStartupParameter(String startupParameter) {
		this.startupParameter = startupParameter;
	}

	/**
	 * Returns the arguments of the startup function, or null.
	 */
	public String getStartupParameter() {
		return startupParameter;
	}

	/**
	 * Sets the info text shown when the line is reached.
	 * @param info The text.
	 * @param line The line (0-based).
	 */
	public void setInfo(String info, int line) {
		infos.put(line, info);
	}

	/**
	 * Returns the info text of the line, or null.
	 * @param line The line (0-based).
	 */
	public String getInfo(int line) {
		return infos.get(line);
	}

	/**
	 * Adds a question to the line. A line can have several questions.
	 * @param question The question.
	 * @param line The line (0-based).
	 */
	public void setQuestion(Question question, int line) {
		// The list for a line is created with its first question.
		if (!questions.containsKey(line))
			questions.put(line, new ArrayList<Question>());
		questions.get(line).add(question);
	}

	/**
	 * Returns the questions of the line, in the order of the exercise file (empty if none).
	 * @param line The line (0-based).
	 */
	public ArrayList<Question> getQuestions(int line) {
		if (!questions.containsKey(line))
			return new ArrayList<Question>();
		// This returns the stored list itself, so changes made by the caller change the exercise's
		// questions.
		return questions.get(line);
	}

	/**
	 * Returns the questions asked at the end of the program, in line order.
	 */
	public ArrayList<Question> getEndQuestions() {
		ArrayList<Question> result = new ArrayList<Question>();
		// Only lines covered by lineWeights are scanned. Questions set on higher lines never
		// appear here.
		for (int line = 0; line < lineWeights.length; line++)
			for (Question question : getQuestions(line))
				if (question.showAtEnd())
					result.add(question);
		return result;
	}

	/**
	 * Starts a new run: the line counts, the points, the error flags and the tips used are
	 * cleared and the questions can be asked again. The event log, the time and the use of
	 * tutorial mode are kept.
	 */
	public void resetExercise() {
		// A fresh array of the same length keeps lineCount matched to lineWeights.
		lineCount = new int[lineWeights.length];
		pointsForCurrentLine = 0;
		points = 0;
		questionPoints = 0;
		redErrorOccurred = false;
		yellowErrorOccurred = false;
		// The tips used are cleared, but tutorialUsed stays set, so the tutorial cap survives a
		// restart.
		tipsUsed = 0;
		// Resetting each question lets it be asked and scored again in the new run.
		for (ArrayList<Question> list : questions.values())
			for (Question question : list)
				question.reset();
	}
}
