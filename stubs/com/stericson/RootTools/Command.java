/*
 * Stand-in for RootTools' shell command (see RootTools.java): the lines to run as root.
 */
package com.stericson.RootTools;

public abstract class Command {
	final String[] lines;

	/**
	 * The id is dropped here, while RootTools keeps it on the command.
	 */
	public Command(int id, String... lines) {
		this.lines = lines;
	}

	/** Shell.add has already run the lines. */
	public void waitForFinish() throws InterruptedException {
	}
}
