package org.ow2.opensuit.xml.base.html.table;

import javax.servlet.http.HttpServletRequest;

/**
 * Sorts the rows of a Table column.
 */
public interface ISorter {

	// Return the value of the current row to sort on
	Object getSortableValue(HttpServletRequest iRequest, TableRenderingContext.ColumnDef iColumn, Object iRow) throws Exception;

	// Compare two sortable values
	int compare(HttpServletRequest iRequest, Object iValue1, Object iValue2) throws Exception;
}
