/*
 * Stand-in for the RootTools library, which no registry reachable here serves: it plays the
 * device's root shell with the members that SetDNS calls. The device has no root until a test's own
 * call to setRootAvailable(true) says so. Shell runs a "setprop NAME 'VALUE'" line by setting that
 * Android system property; every other line is only recorded in Shell.recorded, never run here.
 */
package com.stericson.RootTools;

import java.io.IOException;

public class RootTools {
	private static boolean rootAvailable = false;

	/** For tests: whether the device grants root. */
	public static void setRootAvailable(boolean available) {
		rootAvailable = available;
	}

	/**
	 * RootTools probes the device for root; this returns only the flag a test set.
	 */
	public static boolean isRootAvailable() {
		return rootAvailable;
	}

	public static Shell getShell(boolean root) throws IOException {
		if (root && !rootAvailable)
			throw new IOException("Root access denied");
		return new Shell();
	}
}
