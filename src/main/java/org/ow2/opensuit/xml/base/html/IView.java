package org.ow2.opensuit.xml.base.html;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A view of a page.
 */
public interface IView {

	// Get the data to render (called on every view before any is rendered)
	void preRender(HttpServletRequest iRequest) throws Exception;

	// Render the view
	void render(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception;
}
