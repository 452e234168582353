package org.ow2.opensuit.xml.base.page;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.xml.base.html.IView;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * A page: an HTML document made of views.
 */
@XmlElement
public class Page implements IPage {

	// The page path
	@XmlAttribute(name="Path")
	private String path;

	// The page views
	@XmlChildren(name="Views")
	private IView[] views;

	// Return the page path
	public String getPath() {
		return path;
	}

	// Render the page: preRender every view, then render them in an HTML document
	public void render(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception {
		// Every view is prepared before any HTML is written, so an exception in preRender leaves
		// no page output from this method.
		for (IView view : views) {
			view.preRender(iRequest);
		}
		PrintWriter writer = iResponse.getWriter();
		writer.println("<!DOCTYPE html>");
		// The path is HTML-encoded because it is written as title text.
		writer.println("<html><head><meta charset='UTF-8'><title>" + HtmlUtils.encode2HTML(path) + "</title></head>");
		writer.println("<body>");
		for (IView view : views) {
			view.render(iRequest, iResponse);
		}
		writer.println("</body></html>");
	}
}
