package org.ow2.opensuit.xml.base.html.table.export;

import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.core.expression.ExpressionUtils;
import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.core.util.OpenSuitUrlBuilder;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.base.html.menu.IMenuItem;
import org.ow2.opensuit.xml.base.html.table.Table;
import org.ow2.opensuit.xml.base.html.table.TableRenderingContext;
import org.ow2.opensuit.xml.interfaces.ILinkHrefRenderer;
import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * A Table toolbar button that exports the visible columns of the rows (sorted and filtered) as CSV.
 */
@XmlElement
public class CsvExport implements IMenuItem, ITableExportFormat, IInitializable {

	// The button label
	@XmlChild(name="Label")
	private Expression label;

	// The Application this button belongs to
	@XmlAncestor
	private Application application;

	// The exported table
	@XmlAncestor
	private Table table;

	// Init: register as a request handler
	public void initialize(IInitializationSupport iInitSupport, IInstantiationContext iInstContext) {
		// The handler is keyed under the table's path ID, so each table gets its own. The href
		// built in render addresses it with the method "export".
		application.registerRequestHandler(table.getPathID() + "/CsvExport", this);
	}

	// Render the button: a link to the current URL that invokes export
	public void render(HttpServletRequest iRequest, HttpServletResponse iResponse, ILinkHrefRenderer iHrefRenderer) throws Exception {
		// This copies the current request URL, so the export sees the same sort and filter
		// parameters as the displayed table.
		OpenSuitUrlBuilder url = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);
		url.setParameter(application.getHandlerParamName(), application.getHandlerParamValue(this, "export"));
		String href = url.toUrl(iRequest.getCharacterEncoding(), true);
		PrintWriter writer = iResponse.getWriter();
		writer.print("<li><a");
		if (iHrefRenderer != null) {
			iHrefRenderer.renderHref(iRequest, iResponse, href);
		} else {
			writer.print(" href='" + href + "'");
		}
		writer.print(">" + HtmlUtils.encode2HTML(ExpressionUtils.getMessage(label, iRequest)) + "</a></li>");
	}

	// Check whether the method invocation should be enabled
	public boolean isEnabled(HttpServletRequest iRequest) {
		// The button is always enabled.
		return true;
	}

	// Export the table
	public void export(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception {
		table.export(iRequest, iResponse, this);
	}

	// Write the header texts, then a line a row
	public void exportData(HttpServletRequest iRequest, HttpServletResponse iResponse, TableRenderingContext iContext, Collection<?> iData) throws Exception {
		iResponse.setContentType("text/csv");
		iResponse.setHeader("Content-Disposition", "attachment; filename=" + table.getId() + ".csv");
		PrintWriter writer = iResponse.getWriter();
		// A null row writes the header texts as the first line.
		writeLine(iRequest, writer, iContext, null);
		if (iData != null) {
			for (Object row : iData) {
				// The row is exposed as a request attribute under the row bean name, so column
				// values read in getCellValue see the current row.
				iRequest.setAttribute(table.getRowBeanName(), row);
				writeLine(iRequest, writer, iContext, row);
			}
		}
	}

	// Write the visible columns of a row (the header texts when null), quoted where needed
	private void writeLine(HttpServletRequest iRequest, PrintWriter iWriter, TableRenderingContext iContext, Object iRow) throws Exception {
		StringBuilder line = new StringBuilder();
		String separator = "";
		for (TableRenderingContext.ColumnDef col : iContext.getColumns()) {
			if (col.isVisible()) {
				// Only visible columns are written, in declaration order, matching the header
				// line.
				Object value = iRow == null ? col.getProvider().getHeaderText(iRequest, col) : col.getProvider().getCellValue(iRequest, col, iRow);
				String text = value == null ? "" : value.toString();
				// A field is quoted when it holds a comma, quote, CR or LF, and inner quotes are
				// doubled: a"b,c becomes "a""b,c". (?s) lets . cross line breaks so multiline text
				// still matches.
				if (text.matches("(?s).*[,\"\r\n].*")) {
					text = "\"" + text.replace("\"", "\"\"") + "\"";
				}
				line.append(separator).append(text);
				separator = ",";
			}
		}
		// Lines end with CRLF, the last one included.
		iWriter.print(line + "\r\n");
	}
}
