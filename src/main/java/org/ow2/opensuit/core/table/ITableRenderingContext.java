package org.ow2.opensuit.core.table;

/**
 * The table state that application code reads from the '$context' request attribute.
 */
public interface ITableRenderingContext {

	// Return the displayed page (zero-based)
	int getPage();

	// Return the number of rows per page
	int getRowsPerPage();

	// Return the first expected row index (page x rowsPerPage)
	int getFirstIndex();

	// Return the sorted column (1-based, negative when descending, 0 for none)
	int getSortedColumn();

	// Return the filters of the columns
	String[] getColumnFilters();

	// Return the total count of rows (-1: unknown)
	int getRowsCount();

	// Set the total count of rows
	void setRowsCount(int iRowsCount);
}
