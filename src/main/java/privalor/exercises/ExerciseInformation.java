package privalor.exercises;

/**
 * Extra information on the exercises of the current submit type, shown as extra columns of the
 * exercise list (ExercisesWindow). SubmittableExercise.getExerciseInformation() gives the one that
 * matches the submit type.
 */
public abstract class ExerciseInformation {

	/**
	 * Returns the captions of the extra columns.
	 */
	public abstract String[] getColumnNames();

	/**
	 * Returns the values of the extra columns for the exercise, one per column.
	 * @param exerciseId The id of the exercise.
	 */
	public abstract String[] getInformation(String exerciseId);
}
