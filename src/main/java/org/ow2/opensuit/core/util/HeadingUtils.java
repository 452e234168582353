package org.ow2.opensuit.core.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the current HTML heading level of a request.
 */
public class HeadingUtils {

	// The request attribute holding the level
	private static final String LEVEL = HeadingUtils.class.getName();

	// Return the current heading level (default 1)
	public static int getLevel(HttpServletRequest iRequest) {
		Integer level = (Integer) iRequest.getAttribute(LEVEL);
		// The level is a request attribute, so each request starts again at 1.
		return level == null ? 1 : level;
	}

	// Go one heading level down
	public static void incrLevel(HttpServletRequest iRequest) {
		iRequest.setAttribute(LEVEL, getLevel(iRequest) + 1);
	}

	// Go one heading level up
	public static void decrLevel(HttpServletRequest iRequest) {
		// Nothing bounds the level, so incrLevel and decrLevel calls must pair up to return to the
		// caller's level.
		iRequest.setAttribute(LEVEL, getLevel(iRequest) - 1);
	}
}
