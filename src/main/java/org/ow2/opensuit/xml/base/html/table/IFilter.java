package org.ow2.opensuit.xml.base.html.table;

import javax.servlet.http.HttpServletRequest;

/**
 * Filters the rows of a Table column.
 */
public interface IFilter {

	// Compile a filter text (done once per request)
	Object compileFilter(HttpServletRequest iRequest, String iFilter) throws Exception;

	// Return whether the current row passes the compiled filter
	boolean passFilter(HttpServletRequest iRequest, Object iCompiledFilter, TableRenderingContext.ColumnDef iColumn, Object iRow) throws Exception;
}
