package org.ow2.opensuit.xml.interfaces;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the href part of a link.
 */
public interface ILinkHrefRenderer {

	// Render a link href
	void renderHref(HttpServletRequest iRequest, HttpServletResponse iResponse, String iHref) throws Exception;
}
