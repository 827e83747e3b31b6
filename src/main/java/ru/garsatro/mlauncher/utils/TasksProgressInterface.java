package ru.garsatro.mlauncher.utils;

/**
 * Receives the progress of the background tasks that AsyncTasksUtils runs.
 */
public interface TasksProgressInterface {

	void setTasksInProgress(int count);

	void addTaskToProgress();

	void taskCompleted();

	void setProgressText(String text);
}
