package org.ow2.opensuit.xml.base.html.table;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.core.expression.ExpressionUtils;
import org.ow2.opensuit.core.util.BaseMessages;
import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.core.util.OpenSuitUrlBuilder;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.base.enums.TableStyle;
import org.ow2.opensuit.xml.interfaces.ILinkHrefRenderer;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * A Table column that displays a value of the current row, and may sort and filter the rows on it.
 */
@XmlElement
public class Column implements IColumnsProvider, ISorter, IFilter {

	// Whether the column is sortable
	@XmlAttribute(name="Sortable", required=false)
	private boolean sortable = false;

	// Whether the column is filterable
	@XmlAttribute(name="Filterable", required=false)
	private boolean filterable = false;

	// The header text
	@XmlChild(name="Header")
	private Expression header;

	// The cell value
	@XmlChild(name="Value")
	private Expression value;

	// Whether the column is displayed
	@XmlChild(name="Visible", required=false)
	private Expression visible;

	// Declare the column (sorter and filter: itself when enabled)
	public void declareColumns(HttpServletRequest iRequest, TableRenderingContext iContext) throws Exception {
		// Visible unless Visible gives something other than Boolean.TRUE, so null or the String
		// 'true' hides the column.
		boolean isVisible = visible == null || Boolean.TRUE.equals(visible.invoke(iRequest));
		// null tells the context that the column has no sorter or no filter.
		iContext.addColumn(this, sortable ? this : null, filterable ? this : null, isVisible);
	}

	// Render the header: a sort link when sortable, and a filter input when filterable
	public void renderHeader(HttpServletRequest iRequest, HttpServletResponse iResponse, TableRenderingContext iContext, TableRenderingContext.ColumnDef iColumn, int iColumnIndex, ILinkHrefRenderer iHrefRenderer) throws Exception {
		PrintWriter writer = iResponse.getWriter();
		String tableId = iContext.getTable().getId();
		String text = HtmlUtils.encode2HTML(getHeaderText(iRequest, iColumn));
		writer.print("<th>");
		if (iColumn.getSorter() == null) {
			writer.print(text);
		} else {
			// When this column is the sorted one and sortDirection is true, the link sorts
			// descending; otherwise ascending.
			boolean ascending = !(iContext.sortColumn == iColumnIndex && iContext.sortDirection);
			// Copies the current query, so other parameters survive the sort link; '_' parameters
			// are dropped.
			OpenSuitUrlBuilder url = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);
			// Uses the 1-based signed form of getSortedColumn, e.g. index 1 gives '2' or '-2'.
			url.setParameter(tableId + ".sort", String.valueOf(ascending ? iColumnIndex + 1 : -(iColumnIndex + 1)));
			// The '&amp;' separators are needed because the URL goes into an HTML attribute.
			String href = url.toUrl(iRequest.getCharacterEncoding(), true);
			writer.print("<a");
			if (iHrefRenderer != null) {
				iHrefRenderer.renderHref(iRequest, iResponse, href);
			} else {
				writer.print(" href='" + href + "'");
			}
			writer.print(">" + text + "</a>");
		}
		if (iColumn.getFilter() != null) {
			// Filter inputs are named '<tableId>.filter.<index>' with a 0-based index, unlike the
			// 1-based sort value.
			writer.print("<br><input type='text' name='" + tableId + ".filter." + iColumnIndex + "' value='");
			writer.print(HtmlUtils.encode2HTML(iContext.getFilter(iColumnIndex)) + "'>");
			writer.print("<input type='submit' value='" + HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.filter")) + "'>");
		}
		writer.println("</th>");
	}

	// Render the cell of the current row (a paragraph in Paragraphs style)
	public void renderCell(HttpServletRequest iRequest, HttpServletResponse iResponse, TableRenderingContext iContext, TableRenderingContext.ColumnDef iColumn, int iColumnIndex, Object iRow) throws Exception {
		String tag = iContext.style == TableStyle.Paragraphs ? "p" : "td";
		// The value comes from the expression, not from iRow; it is HTML-escaped, and null gives
		// an empty cell.
		iResponse.getWriter().println("<" + tag + ">" + HtmlUtils.encode2HTML(ExpressionUtils.getMessage(value, iRequest)) + "</" + tag + ">");
	}

	// Return the header text
	public String getHeaderText(HttpServletRequest iRequest, TableRenderingContext.ColumnDef iColumn) throws Exception {
		return ExpressionUtils.getMessage(header, iRequest);
	}

	// Return the cell value of the current row
	public Object getCellValue(HttpServletRequest iRequest, TableRenderingContext.ColumnDef iColumn, Object iRow) throws Exception {
		return value.invoke(iRequest);
	}

	// Return the value to sort on
	public Object getSortableValue(HttpServletRequest iRequest, TableRenderingContext.ColumnDef iColumn, Object iRow) throws Exception {
		return value.invoke(iRequest);
	}

	// Compare values: nulls first, then their natural order
	@SuppressWarnings("unchecked")
	public int compare(HttpServletRequest iRequest, Object iValue1, Object iValue2) {
		if (iValue1 == null || iValue2 == null) {
			// Nulls sort first: (null, x) gives -1 and (x, null) gives 1.
			return iValue1 == null ? (iValue2 == null ? 0 : -1) : 1;
		}
		// Non-null values must be mutually Comparable, else ClassCastException.
		return ((Comparable<Object>) iValue1).compareTo(iValue2);
	}

	// Compile a filter: its lower case text
	public Object compileFilter(HttpServletRequest iRequest, String iFilter) {
		// Lower-cased once here, so passFilter does not recase the filter for each cell.
		return iFilter.toLowerCase();
	}

	// Return whether the cell value contains the filter (case insensitive)
	public boolean passFilter(HttpServletRequest iRequest, Object iCompiledFilter, TableRenderingContext.ColumnDef iColumn, Object iRow) throws Exception {
		String cell = ExpressionUtils.getMessage(value, iRequest);
		// Substring match on the text form, e.g. filter 'par' passes 'Paris'; a null cell never
		// passes, even with an empty filter.
		return cell != null && cell.toLowerCase().contains((String) iCompiledFilter);
	}
}
