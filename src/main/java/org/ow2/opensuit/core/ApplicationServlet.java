/*
 * Loads the XML application descriptor once, at init, into an Application tree built by an
 * XmlMapper, then routes each request. A request that carries the handler parameter goes to the
 * application's handler dispatch. Any other request uses its path info to pick a page, renders it
 * as HTML, or answers 404. service relies on the application field that init sets.
 */
package org.ow2.opensuit.core;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.base.Bean;
import org.ow2.opensuit.xml.base.html.table.Column;
import org.ow2.opensuit.xml.base.html.table.Table;
import org.ow2.opensuit.xml.base.html.table.export.CsvExport;
import org.ow2.opensuit.xml.base.page.Page;
import org.ow2.opensuit.xmlmap.XmlMapper;

/**
 * The start: loads the application descriptor, then serves its pages and request handlers.
 */
public class ApplicationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// The loaded application
	private Application application;

	// Load the descriptor (init-param 'application', default /WEB-INF/application.xml): fails on errors
	public void init() throws ServletException {
		String descriptor = getInitParameter("application");
		if (descriptor == null) {
			descriptor = "/WEB-INF/application.xml";
		}
		// The mapper can only build descriptor elements of the classes listed here.
		XmlMapper mapper = new XmlMapper(Application.class, Bean.class, Page.class, Table.class, Column.class, CsvExport.class);
		try (InputStream input = getServletContext().getResourceAsStream(descriptor)) {
			application = (Application) mapper.load(input);
		} catch (Exception e) {
			throw new ServletException("Can't load " + descriptor, e);
		}
		// Messages are logged before the error check, so warnings are recorded even when the
		// descriptor is valid.
		for (String message : mapper.getMessages()) {
			log(message);
		}
		if (mapper.hasErrors()) {
			throw new ServletException("Invalid descriptor " + descriptor + ":\n" + String.join("\n", mapper.getMessages()));
		}
	}

	// Invoke the request handler that the request names, else render the page at the path info
	protected void service(HttpServletRequest iRequest, HttpServletResponse iResponse) throws ServletException, IOException {
		// The request encoding must be set before any parameter is read, and the handler check
		// below reads one.
		iRequest.setCharacterEncoding("UTF-8");
		iResponse.setCharacterEncoding("UTF-8");
		try {
			if (iRequest.getParameter(application.getHandlerParamName()) != null) {
				application.invokeHandler(iRequest, iResponse);
				return;
			}
			// A request with no path info, such as one for the servlet path itself, gets a 404.
			Page page = iRequest.getPathInfo() == null ? null : application.getPage(iRequest.getPathInfo());
			if (page == null) {
				iResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			iResponse.setContentType("text/html");
			page.render(iRequest, iResponse);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
