package org.ow2.opensuit.xml.base.html.table;

import java.util.ArrayList;
import java.util.List;

import org.ow2.opensuit.core.table.ITableRenderingContext;
import org.ow2.opensuit.xml.base.enums.TableStyle;

/**
 * The rendering context of a Table: its columns and the user query state (page, sort, filters).
 */
public class TableRenderingContext implements ITableRenderingContext {

	// The table
	private Table table;

	// The table style
	TableStyle style;

	// The sorted column index (-1: none)
	int sortColumn = -1;

	// The sort direction (true: ascending)
	boolean sortDirection = true;

	// Whether some visible column may be filtered
	boolean hasFilters;

	// The total count of rows (-1: unknown)
	int rowsCount = -1;

	// The displayed page (zero-based)
	private int page;

	// The number of rows per page (Integer.MAX_VALUE: unbound)
	private int rowsPerPage = Integer.MAX_VALUE;

	// The declared columns
	private List<ColumnDef> columns = new ArrayList<ColumnDef>();

	public TableRenderingContext(Table iTable) {
		table = iTable;
	}

	// Return the table
	public Table getTable() {
		return table;
	}

	// Declare a column
	public void addColumn(IColumnsProvider iProvider, ISorter iSorter, IFilter iFilter, boolean iVisible) {
		// A column's index is its declaration order. Sort and filter indexes use it, hidden
		// columns included.
		columns.add(new ColumnDef(iProvider, iSorter, iFilter, iVisible));
	}

	// Return the columns
	public List<ColumnDef> getColumns() {
		// This returns the live list, so changes made through it change the context.
		return columns;
	}

	// Return a column (null out of range)
	public ColumnDef getColumn(int iIndex) {
		// Out-of-range indexes give null, so the -1 of an unsorted sortColumn can be passed in
		// directly.
		return iIndex >= 0 && iIndex < columns.size() ? columns.get(iIndex) : null;
	}

	// Return the count of columns
	public int getColumnsCount() {
		return columns.size();
	}

	// Return the count of visible columns
	public int getVisibleColumnsCount() {
		int count = 0;
		for (ColumnDef column : columns) {
			if (column.isVisible()) {
				count ++;
			}
		}
		return count;
	}

	// Set the filter of a column
	public void setFilter(int iIndex, String iFilter) {
		// Throws IndexOutOfBoundsException for an undeclared column, unlike getColumn, which
		// returns null.
		columns.get(iIndex).filterValue = iFilter;
	}

	// Return the filter of a column (null if none)
	public String getFilter(int iIndex) {
		return columns.get(iIndex).filterValue;
	}

	// Return the filters of the columns
	public String[] getColumnFilters() {
		// There is one slot per declared column, hidden ones included, and columns without a
		// filter stay null.
		String[] filters = new String[columns.size()];
		for (int i = 0; i < filters.length; i ++) {
			filters[i] = getFilter(i);
		}
		return filters;
	}

	// Return whether some visible column may be filtered
	public boolean hasFilters() {
		return hasFilters;
	}

	// Return whether a column is sorted
	public boolean hasSortedColumn() {
		return sortColumn >= 0;
	}

	// Return the sort direction (true: ascending)
	public boolean getSortDirection() {
		return sortDirection;
	}

	// Return the sorted column (1-based, negative when descending, 0 for none)
	public int getSortedColumn() {
		// Index and direction are packed into one int. Column 2 ascending gives 3 and descending
		// gives -3. The +1 keeps column 0 apart from 0, which means no sort.
		return hasSortedColumn() ? (sortDirection ? sortColumn + 1 : -(sortColumn + 1)) : 0;
	}

	// Return whether the rows are paginated
	public boolean hasPagination() {
		// Unbound is stored as Integer.MAX_VALUE, so this is false after setRowsPerPage(0) or a
		// negative value.
		return rowsPerPage != Integer.MAX_VALUE;
	}

	// Set the displayed page
	public void setPage(int iPage) {
		page = iPage;
	}

	// Return the displayed page (zero-based)
	public int getPage() {
		return page;
	}

	// Set the number of rows per page (0 or less: unbound)
	public void setRowsPerPage(int iRowsPerPage) {
		// Zero and negative counts become the single unbound sentinel that hasPagination and
		// getFirstIndex test.
		rowsPerPage = iRowsPerPage > 0 ? iRowsPerPage : Integer.MAX_VALUE;
	}

	// Return the number of rows per page
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	// Return the first expected row index
	public int getFirstIndex() {
		// Page 2 at 5 rows per page gives 10. When unbound, page 1 gives Integer.MAX_VALUE and
		// higher pages overflow int.
		return page * rowsPerPage;
	}

	// Return the total count of rows (-1: unknown)
	public int getRowsCount() {
		return rowsCount;
	}

	// Set the total count of rows
	public void setRowsCount(int iRowsCount) {
		rowsCount = iRowsCount;
	}

	/**
	 * A declared column.
	 */
	public static class ColumnDef {

		// The provider that renders the column
		private IColumnsProvider provider;

		// The column sorter (null if not sortable)
		private ISorter sorter;

		// The column filter (null if not filterable)
		private IFilter filter;

		// Whether the column is displayed
		private boolean visible;

		// The current filter value
		private String filterValue;

		ColumnDef(IColumnsProvider iProvider, ISorter iSorter, IFilter iFilter, boolean iVisible) {
			provider = iProvider;
			sorter = iSorter;
			filter = iFilter;
			visible = iVisible;
		}

		// Return the provider
		public IColumnsProvider getProvider() {
			return provider;
		}

		// Return the sorter
		public ISorter getSorter() {
			return sorter;
		}

		// Return the filter
		public IFilter getFilter() {
			return filter;
		}

		// Return whether the column is displayed
		public boolean isVisible() {
			return visible;
		}
	}
}
