/*
 * Adapts a JProgressBar to a task counter: its maximum counts registered tasks, its value counts
 * finished ones, and the bar is shown only while tasks are outstanding.
 */
package ru.garsatro.mlauncher.ui;

import javax.swing.JProgressBar;

import ru.garsatro.mlauncher.utils.TasksProgressInterface;

public class ProgressBarWorker implements TasksProgressInterface {

	JProgressBar progressBar;
	
	public ProgressBarWorker(JProgressBar progressBar) {
		this.progressBar = progressBar;
		this.progressBar.setValue(0);
		// The hidden bar marks the idle state that addTaskToProgress checks for.
		this.progressBar.setMaximum(1);
		this.progressBar.setVisible(false);
	}
	
	
	@Override
	public void setTasksInProgress(int count) {
		this.progressBar.setMaximum(count);
	}

	@Override
	public void addTaskToProgress() {
		if(!this.progressBar.isVisible()) {
			this.progressBar.setVisible(true);
			// The first task after idle turns the placeholder maximum of 1 into 0, so adding three
			// tasks gives a maximum of 3, not 4.
			this.progressBar.setMaximum(0);
		}
		this.progressBar.setMaximum(this.progressBar.getMaximum() + 1);
	}

	@Override
	public void taskCompleted() {
		this.progressBar.setValue(this.progressBar.getValue() + 1);

		// Once every task is done, for example value 3 of 3, the bar returns to the hidden idle
		// state.
		if(this.progressBar.getValue() >= this.progressBar.getMaximum()) {
			this.progressBar.setValue(0);
			this.progressBar.setMaximum(1);
			this.progressBar.setVisible(false);
		}
	}

	@Override
	public void setProgressText(String text) {
		this.progressBar.setString(text);
	}
}
