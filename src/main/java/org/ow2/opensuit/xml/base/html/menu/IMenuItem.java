package org.ow2.opensuit.xml.base.html.menu;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xml.interfaces.ILinkHrefRenderer;

/**
 * A menu (or toolbar) item.
 */
public interface IMenuItem {

	// Render the item (its link href through the renderer, or plain when null)
	void render(HttpServletRequest iRequest, HttpServletResponse iResponse, ILinkHrefRenderer iHrefRenderer) throws Exception;
}
