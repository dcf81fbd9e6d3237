/*
 * Stand-in for RootTools' CommandCapture (see RootTools.java).
 */
package com.stericson.RootTools;

/**
 * Captures no output, unlike RootTools' CommandCapture, which collects the command's output.
 */
public class CommandCapture extends Command {
	public CommandCapture(int id, String... lines) {
		super(id, lines);
	}
}
