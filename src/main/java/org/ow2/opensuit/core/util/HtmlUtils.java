package org.ow2.opensuit.core.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTML rendering helpers.
 */
public class HtmlUtils {

	// Escape a text for HTML (null gives an empty text)
	public static String encode2HTML(String iText) {
		if (iText == null) {
			return "";
		}
		StringBuilder html = new StringBuilder();
		// Both quote kinds are escaped, so the result fits in single- or double-quoted attributes.
		for (char c : iText.toCharArray()) {
			switch (c) {
				case '&': html.append("&amp;"); break;
				case '<': html.append("&lt;"); break;
				case '>': html.append("&gt;"); break;
				case '"': html.append("&quot;"); break;
				case '\'': html.append("&#39;"); break;
				default: html.append(c);
			}
		}
		return html.toString();
	}

	// Include a script of the application's js folder, once per request
	public static void includeBaseJavaScript(HttpServletRequest iRequest, HttpServletResponse iResponse, String iName) throws IOException {
		// The key holds the script name, so each script is written at most once per request.
		String included = HtmlUtils.class.getName() + ".js." + iName;
		if (iRequest.getAttribute(included) == null) {
			iRequest.setAttribute(included, Boolean.TRUE);
			// The context path prefix lets the script resolve wherever the application is mounted.
			iResponse.getWriter().println("<script type='text/javascript' src='" + iRequest.getContextPath() + "/js/" + iName + "'></script>");
		}
	}
}
