/*
 * Stand-in for RootTools' shell (see RootTools.java): runs setprop lines as system properties and
 * records every other line without running it.
 */
package com.stericson.RootTools;

import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;

public class Shell {
	/** The lines that were not setprop, in order; nothing on this machine runs them. */
	public static final List<String> recorded = new ArrayList<String>();

	/**
	 * Runs the command's lines at once, so waitForFinish has nothing left to wait for.
	 */
	public Command add(Command command) {
		for (String line : command.lines) {
			String[] words = line.split(" ", 3);
			if (words.length == 3 && words[0].equals("setprop")) {
				SystemProperties.set(words[1], unquote(words[2]));
			} else {
				recorded.add(line);
			}
		}
		return command;
	}

	/**
	 * Undoes single-quote quoting: 'a'\''b' becomes a'b.
	 */
	private static String unquote(String word) {
		if (word.length() < 2 || !word.startsWith("'") || !word.endsWith("'"))
			return word;
		return word.substring(1, word.length() - 1).replace("'\\''", "'");
	}
}
