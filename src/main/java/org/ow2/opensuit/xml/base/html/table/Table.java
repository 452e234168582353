package org.ow2.opensuit.xml.base.html.table;

import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.core.expression.ExpressionUtils;
import org.ow2.opensuit.core.table.ITableRenderingContext;
import org.ow2.opensuit.core.util.BaseMessages;
import org.ow2.opensuit.core.util.HeadingUtils;
import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.core.util.OpenSuitUrlBuilder;
import org.ow2.opensuit.core.util.ReflectionHelper;
import org.ow2.opensuit.core.util.RenderingContext;
import org.ow2.opensuit.core.util.UrlBuilder;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.base.enums.TableStyle;
import org.ow2.opensuit.xml.base.html.IFrame;
import org.ow2.opensuit.xml.base.html.IView;
import org.ow2.opensuit.xml.base.html.menu.IMenuItem;
import org.ow2.opensuit.xml.base.html.table.export.ITableExportFormat;
import org.ow2.opensuit.xml.base.page.IPage;
import org.ow2.opensuit.xml.interfaces.BaseBeanProvider;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xml.interfaces.ILinkHrefRenderer;
import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * An implementation of the IView interface, that provides a rich data table view.<br>
 *
 */
@XmlDoc("A graphical component that displays data in a tabular format.<br>" +
		"<p>It has the following features:<ul>" +
		"<li>supports <b>pagination</b>: a table may or not be paginated (in that case, displays a set of navigation links to help the user navigate accross the table),</li>" +
		"<li>supports <b>sorting</b>: sorting components may be associated to columns,</li>" +
		"<li>supports <b>filtering</b>: filter components may be associated to columns,</li>" +
		"</ul>" +
		"Note: in a paginated table, if the total count of elements is not returned by the application, the table adapts its rendering and behavior to handle this situation." +
		"<p>For large amounts of data, it is highly recommended to use pagination. Otherwise, the table rendering might overwhelm server resources, and also the client browser if the resulting page is very large.<br>" +
		"Moreover, the Table components provides a simple support for sorting, filtering and paginating raw vector data localy (see attribute SortAndPaginateLocaly). This can be very handy for adding table features with no implementation cost, but it also has limits.<br>" +
		"Once again for displaying large amounts of data, it is recommended that you implement yourself those operations (that can perfectly be implemented on the data base side), not to overweight server resources." +
		"<p>Right before rendering itself, the table component gets vector data from the application with the GetData binding, each element of this vector representing a row in the table.<br>" +
		"During this invocation, the table makes available its rendering context (class org.ow2.opensuit.xml.base.html.table.RenderingContextBean), that may be accessed by application code and by table child components.<br>" +
		"This context is a request Bean with name '$context', and has the following attributes:<ul>" +
		"<li><b>int page</b>: the currently displayed page number (zero-based),</li>" +
		"<li><b>int rowsPerPage</b>: number of rows displayed per page (0 meaning 'unbound').</li>" +
		"<li><b>int firstIndex</b>: the first expected object index (<code>= page x rowsPerPage</code>),</li>" +
		"<li><b>int sortedColumn</b>: the currently sorted column (1 based). A value of 0 means there is not sort. A negative value means the column is sorted descendingly, a positive value means it is sorted ascendingly.</li>" +
		"<li><b>String[] columnFilters</b>: the filters to apply to columns (not implemented yet).</li>" +
		"<li><b>rowsCount</b>: the total count of rows (expected to be set by the application).</li>" +
		"</ul>" +
		"<p>Then during the rendering of its rows, the table keeps available the object representing the current row as a request attribute with name '$row'.<br>" +
		"Its attributes may be accessed as any standard Bean.")
@XmlElement
public class Table extends BaseBeanProvider implements IView, IBeanProvider, ILinkHrefRenderer, IInitializable {

	//******************************************************************
	// MEMBERS
	//******************************************************************

	// The Application this table belongs to
	@XmlAncestor
	private Application application;

	// The table ID
	@XmlDoc("The component ID. Must be unique in its page.")
	@XmlAttribute(name="ID")
	private String id;

	// The table CSS class
	@XmlDoc("The CSS class to apply.<br>" +
			"Default: 'osuit-Table'.")
	@XmlAttribute(name="CssClass", required=false)
	private String cssClass = "osuit-Table";

	// Whether sort/filter/paginate is done localy
	@XmlDoc("Determines whether the Table component should handle pagination, sorting and filtering.<br>" +
			"Default: false.")
	@XmlAttribute(name="SortAndPaginateLocaly", required=false)
	private boolean sortAndPaginateLocaly = false;

	// The table row bean name
	@XmlDoc("The name of the row contextual bean.<br>" +
			"This bean is available at render-time only, and represents the current row that is being rendered.<br>" +
			"Default: $row.")
	@XmlAttribute(name="RowBeanName", required=false)
	private String rowBeanName = "$row";

	// The table style
	@XmlDoc("Defines the table rendering style (either table or paragraphs).<br>" +
			"Default: table.")
	@XmlAttribute(name="Style", required=false)
	private TableStyle style = TableStyle.Table;

	// Some title for the table
	@XmlDoc("Defines the displayed Table title.<br>" +
			"Default: none.")
	@XmlChild(name="Title", required=false)
	private Expression title;

	// The table summary
	@XmlDoc("Defines the Table summary.")
	@XmlChild(name="Summary", required=true)
	private Expression summary;

	// Read the number of displayed results per page
	@XmlDoc("Declares the binding to get the number of results to display per page.<br>" +
			"If not set, the table displays all rows in the same page." +
			"Otherwise, the table truncates data into pages, and shows links to help navigation (previous, next, page accessors, ...).")
	@XmlChild(name="ResultsPerPage", required=false)
	private Expression resultsPerPage;

	// Return the vector of items that must be displayed in the table
	@XmlDoc("Expression that returns a vector of objects repesenting the table rows.")
	@XmlChild(name="RowsData")
	private Expression rowsData;

	// Specify a bottom row
	@XmlDoc("Expression that returns an object represneting the table bottom row.<br>" +
			"The bottom row is always visible (whatever the pagination).<br>" +
			"It is used for example to implement total sum(s) in a spreadsheet.<br>" +
			"The expression type must be compatible with 'RowsData' elementary type.")
	@XmlChild(name="BottomRow", required=false)
	private Expression bottomRow;

	// The table selection
	@XmlDoc("Setups rows selection.")
	@XmlChild(name="Selection", required=false)
	private SelectionBindings selection;

	// The details view
	@XmlDoc("Allows to design a detailled view (HTML components) for each row.<br>" +
			"When defined, the Table component displays a collapse/expand button in front of each row.<br>" +
			"<b>Warning</b>: Use this feature with extreme care. For now, only the ViewForm component may be used to design the details view.")
	@XmlChildren(name="DetailsView", minOccurs=0)
	private IView[] detailsView;

	// The toolbar buttons
	@XmlDoc("Defines toolbar buttons displayed by the table.<br>" +
			"Those buttons may perform multiple actions on table rows (based on selection for instance).")
	@XmlChildren(name="Toolbar", minOccurs=0)
	private IMenuItem[] toolbar;

	// The column provider
	@XmlDoc("The list of Columns displayed by the Table.<br>" +
			"Supported contextual beans: $row")
	@XmlChildren(name="Columns")
	private IColumnsProvider[] columnProviders;

	// The table context bean name
	private String contextBeanName = "$context";

	// The row bean type
	private Class<?> itemClass;

	// The row bean generic type
	private Type itemType;

	// A link to parent page
	@XmlAncestor
	private IPage page;

	// A link to parent frame
	@XmlAncestor
	private IFrame frame;


	//******************************************************************
	// Public methods
	//******************************************************************

	/**
	 * Return the path identifier.
	 */
	public String getPathID() {
		// Tables inside a page are keyed by the page path; otherwise the enclosing frame name is
		// used. The same path is registered as the request handler in initialize, so the ID must
		// be unique within its page or frame.
		if (page != null) {
			return page.getPath() + "/Table_" + id;
		}
		return "/" + frame.getName() + "/Table_" + id;
	}

	// Init the view
	public void initialize(IInitializationSupport initSupport, IInstantiationContext instContext) {
		// The parent initialization runs first so that getParent* lookups used by the bean methods
		// below are ready.
		super.initialize(initSupport, instContext);

		// Check results per page expression
		if (resultsPerPage != null &&
				initSupport.initialize(resultsPerPage) &&
				! int.class.isAssignableFrom(resultsPerPage.getType()) &&
				! Integer.class.isAssignableFrom(resultsPerPage.getType())) {
			// ResultsPerPage is later cast to Integer in preRender, so only int or Integer
			// expressions are accepted.
			initSupport.addValidationMessage(this, "ResultsPerPage", 1, "Expression 'ResultsPerPage' has invalid type: int or Integer expected.");
		}

		// Check rows data expression
		if (initSupport.initialize(rowsData)) {
			// Get the row beans type
			itemType = ReflectionHelper.getVectorElementType(rowsData.getGenericType());
			// The item type and class drive getBeanType and getBeanGenericType for the row bean;
			// they stay null when RowsData is not a vector, and row bean lookups then throw
			// UnresolvedBeanError.
			itemClass = ReflectionHelper.getVectorElementClass(rowsData.getGenericType());

			// Check that the generic type is a vector
			if (itemClass == null) {
				initSupport.addValidationMessage(this, "RowsData", 1, "Expression 'RowsData' has to be vector type.");

			// Check the bottom row bean type
			} else if (bottomRow != null &&
					initSupport.initialize(bottomRow) &&
					! bottomRow.getType().equals(itemClass)) {
				// The bottom row type must equal the element class exactly; a subclass or
				// superclass is reported as incompatible.
				initSupport.addValidationMessage(this, "BottomRow", 1, "Expression 'BottomRow' type (" + bottomRow.getType() + ") is not compatible with 'RowsData' element type (" + itemClass + ").");
			}
		}

		// Issue a validation message if the table is being sorted and paginated localy
		if (sortAndPaginateLocaly) {
			// Level 5 message: the table still initializes, this only warns.
			initSupport.addValidationMessage(this, "SortAndPaginateLocaly", 5, "Have table handle sort and pagination localy may overwhelm server resources.");
		}

		// Add the current view to the application requests handlers
		application.registerRequestHandler(getPathID(), this);
	}

	// Return the table ID
	public String getId() {
		return id;
	}

	// Return the enclosing form name (if any)
	public String getFormName() {
		return "form." + id;
	}

	// Return the row bean name
	public String getRowBeanName() {
		return rowBeanName;
	}

	/**
	 * A view may have its own submit method: this is called here.
	 * @param iRequest the HTTP request to read from.
	 * @param iResponse the HTTP response to write on.
	 */
	public void submit(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception {

		// Read selection
		if (selection != null) {
			// No checked boxes means no parameter at all, which is read as an empty selection
			// rather than leaving the previous one in place.
			String[] values = iRequest.getParameterValues("selection");
			if (values == null) {
				values = new String[0];
			}
			// Each submitted string is parsed to the selection ID type so that render can match it
			// with contains() against the typed row IDs.
			List<Object> selectedIds = new ArrayList<Object>(); // Must use a strongly typed list
			for (int i = 0; i < values.length; i ++) {
				selectedIds.add(ReflectionHelper.parse2Type(values[i], selection.getIDType()));
			}
			selection.selectedIDs.set(iRequest, ReflectionHelper.collection2Obj(selectedIds, selection.selectedIDs.getType()));
		}

		// Redirection: redirect the whole page to parameter 'redirect_href' (a path on this server only)
		String redirectUrl = iRequest.getParameter("redirect_href");
		// Only server-relative paths are followed. Paths starting with "//" or "/\" are rejected
		// because browsers read them as pointing at another host.
		if (redirectUrl != null && redirectUrl.startsWith("/") && !redirectUrl.startsWith("//") && !redirectUrl.startsWith("/\\")) {
			iResponse.sendRedirect(redirectUrl);
			return;
		}

		// Handle pagination (not using direct navigation) & filtering
		OpenSuitUrlBuilder url = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);

		// Add static filter values provided by submitted forms
		@SuppressWarnings("unchecked")
		Enumeration<String> paramNames = iRequest.getParameterNames();
		if (paramNames != null) {
			// Filter fields are named "<ID>.filter.<column index>", the same names preRender
			// reads.
			String filterParamPrefix = this.getId() + ".filter.";
			while (paramNames.hasMoreElements()) {
				String name = paramNames.nextElement();
				if (name.startsWith(filterParamPrefix)) {
					String filter = iRequest.getParameter(name);
					if (filter != null) {
						filter = filter.trim();
					}
					// A filter that is empty after trimming is removed from the URL so a cleared
					// field stops filtering.
					if (filter != null && filter.length() > 0) {
						url.setParameter(name, filter);
					} else {
						url.removeParameter(name);
					}
				}
			}
		}

		// Redirection without state change (just reload page)
		iResponse.sendRedirect(url.toUrl(iResponse.getCharacterEncoding(), false));
	}

	/**
	 * Right before rendering itself, the table gets its rendering data from the application.
	 * During this invocation, it makes available its rendering context, that may be accessed
	 * by application code. This context is a request Bean with name '$context', and has the
	 * following attributes:
	 * <ul>
	 * <li>int page: the currently displayed page number (zero-based),</li>
	 * <li>int rowsPerPage: number of rows displayed per page (0 meaning 'unbound'),</li>
	 * <li>int sortedColumn: the currently sorted column (1 based). A value of 0 means there is no sort. A negative value means the column is sorted descendingly, a positive value means it is sorted ascendingly.</li>
	 * <li>String[] columnFilters: the filters to apply to columns (not implemented yet).</li>
	 * <li>rowsCount: the total count of rows (expected to be set by the application).</li>
	 * </ul>
	 * @param iRequest the HTTP request to read from.
	 */
	public void preRender(HttpServletRequest iRequest) throws Exception {

		// Read the user query state (page, sort, filter)
		TableRenderingContext context = new TableRenderingContext(this);
		context.style = style;

		// Declare the table columns
		for (IColumnsProvider col : columnProviders) {
			col.declareColumns(iRequest, context);
		}
		if (resultsPerPage != null) {
			// Unboxed from the expression result, which initialize checked to be int or Integer.
			context.setRowsPerPage((Integer) resultsPerPage.invoke(iRequest));
		}

		// Set the currently requested page
		if (context.getRowsPerPage() != Integer.MAX_VALUE) {
			String pageStr = iRequest.getParameter(this.id + ".page");
			if (pageStr != null) {
				context.setPage(Integer.parseInt(pageStr));
			}
		}

		// Set the currently sorted column
		String sort = iRequest.getParameter(this.id + ".sort");
		if (sort != null) {
			// The sort parameter packs column and direction: its sign is the direction and its
			// magnitude is the one-based column. For example "-3" means column index 2,
			// descending. A non-numeric value makes parseInt throw.
			int sortColAndDir = Integer.parseInt(sort);
			int colNb = Math.abs(sortColAndDir) - 1;
			boolean ascending = sortColAndDir > 0;
			TableRenderingContext.ColumnDef cd = context.getColumn(colNb);
			// A sort request on a column without a sorter is ignored.
			if (cd != null && cd.getSorter() != null) {
				context.sortColumn = colNb;
				context.sortDirection = ascending;
			}
		}

		// Set the filters
		for (int i = 0; i < context.getColumnsCount(); i ++) {
			if (context.getColumn(i).isVisible() && context.getColumn(i).getFilter() != null) {
				// hasFilters is set as soon as a visible column has a filter, even with no value
				// submitted, so render still wraps the table in a form to let the user type one.
				context.hasFilters = true;
				String filter = iRequest.getParameter(getId() + ".filter." + i);
				if (filter != null) {
					filter = filter.trim();
					if (filter.length() > 0) {
						context.setFilter(i, filter);
					}
				}
			}
		}

		// Push the table rendering context as a request attribute (so that table components or application code can access it)
		iRequest.setAttribute(contextBeanName, context);
		Collection<?> data = ReflectionHelper.obj2Collection(rowsData.invoke(iRequest));

		// Sort, filter & paginate (if requested)
		if (sortAndPaginateLocaly) {
			data = sortFilterAndPaginate(iRequest, data, context);
		}

		if (detailsView != null && detailsView.length > 0) {
			String exp = iRequest.getParameter("_" + id + ".exp");
			if (exp != null) {
				int expandedRowIndex = Integer.parseInt(exp);
				// The expansion index counts rows in the data as it stands after local pagination,
				// matching irow in render. The row bean is set so the details views pre-render
				// against that row; an out-of-range index gives a null row.
				iRequest.setAttribute(rowBeanName, getCollectionItem(data, expandedRowIndex));
				for (int i = 0; i < detailsView.length; i ++) {
					detailsView[i].preRender(iRequest);
				}
			}
		}

		// Remove the query state contextual bean
		iRequest.removeAttribute(contextBeanName);

		// Keep the table rendering context and data as a request attribute
		RenderingContext.get(iRequest).put(this, "ctx", context);
		// With no data nothing is stored, and render then shows the no-data row.
		if (data != null) {
			RenderingContext.get(iRequest).put(this, "data", data);
		}
	}

	// Linear walk, since the collection may not be a List. Returns null for a null collection or
	// an index outside 0..size-1.
	private static Object getCollectionItem(Collection<?> c, int index) {
		if (c == null || index < 0 || index >= c.size()) {
			return null;
		}
		Iterator<?> it = c.iterator();
		for (int i=0; it.hasNext() && i < index; i ++) {
			it.next();
		}
		if (it.hasNext()) {
			return it.next();
		}
		return null;
	}

	// Relies on preRender having stored "ctx" and, optionally, "data" for this table in the
	// rendering context of the same request.
	@SuppressWarnings("unchecked")
	public void render(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception {

		Collection<?> data = (Collection<?>)RenderingContext.get(iRequest).get(this, "data");

		// Get the table rendering context
		TableRenderingContext context = (TableRenderingContext)RenderingContext.get(iRequest).get(this, "ctx");
		iRequest.setAttribute(contextBeanName, context);

		// Get the total number of pages
		int nbOfPages = 0;
		if (context.rowsCount >= 0) {
			// Ceiling division when the total is known. For example, 25 rows at 10 per page gives
			// 24/10+1 = 3 pages, and 0 rows gives 1 page because -1/10 truncates to 0.
			nbOfPages = (context.rowsCount-1) / context.getRowsPerPage()+1;
		} else {
			// With an unknown total (negative rowsCount), one more page is assumed only when the
			// current page came back full, so a next link appears.
			nbOfPages = context.getPage()+1;
			if (data != null && data.size() >= context.getRowsPerPage()) {
				nbOfPages ++;
			}
		}

		// Compute the number of row to display
		int nbRowsDisplayed = data == null ? 0 : data.size();
		if (context.getRowsPerPage() > 0 && nbRowsDisplayed > context.getRowsPerPage()) {
			// This count only feeds the range label below.
			nbRowsDisplayed = context.getRowsPerPage();
		}

		// Compute the total number of columns displayed
		int nbToolCols = 0;
		// Tool columns (details and selection) are counted apart so the no-data cell can span
		// every column.
		int nbColsDisplayed = context.getVisibleColumnsCount();
		if (detailsView != null) {
			nbToolCols ++;
		}
		if (selection != null) {
			nbToolCols ++;
		}

		// Compute whether the table is enclosed in a FORM
		boolean hasForm = false;
		// Selection and filters both need posting back to submit(), hence the form.
		if (selection != null) {
			hasForm = true;
		}
		if (context.hasFilters()) {
			hasForm = true;
		}

		// Get previously selected IDs, if any
		List<?> selectedIds = null;
		if (selection != null) {
			Collection<?> selIdCol = ReflectionHelper.obj2Collection(selection.selectedIDs.invoke(iRequest));
			if (selIdCol != null) {
				// A mutable copy: IDs matched on this page are removed from it during row
				// rendering.
				selectedIds = new ArrayList<Object>(selIdCol);
			}
		}

		// Get the expanded row index for details, if any
		int expanded = -1;
		if (detailsView != null) {
			String exp = iRequest.getParameter("_" + this.id + ".exp");
			if (exp != null) {
				expanded = Integer.parseInt(exp);
			}
		}

		// Render the table
		PrintWriter writer = iResponse.getWriter();

		// A container
		writer.print("<div class='");
		writer.print(this.cssClass);
		writer.print("'");
		writer.print(" id='");
		writer.print(this.id);
		writer.println("_Container'>");

		// A form in case of selection or filtering
		if (hasForm) {
			HtmlUtils.includeBaseJavaScript(iRequest, iResponse, "Table.js");
			writer.print("<form name='" + getFormName() + "' method='post' action='");
			UrlBuilder formActionUrl = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);
			// The page and filter parameters are dropped from the form action, so after a post
			// submit() re-adds only the non-empty filters from the fields.
			formActionUrl.removeParameter(this.getId() + ".page");
			for (int i = 0; i < context.getColumnsCount(); i ++) {
				if (context.getColumn(i).getFilter() != null) {
					formActionUrl.removeParameter(this.getId() + ".filter." + i);
				}
			}
			writer.print(formActionUrl.toUrl(iRequest.getCharacterEncoding(), true));
			writer.println("'>");
			writer.print("<input type='hidden' name='");
			// This hidden field routes the post to this table's submit method.
			writer.print(application.getHandlerParamName());
			writer.print("'");
			writer.print(" value='");
			writer.print(application.getHandlerParamValue(this, "submit"));
			writer.print("'");
			writer.println(">");
			// Empty here; submit() redirects to it when it holds a server-relative path.
			writer.println("<input type='hidden' name='redirect_href'>");
		}

		// A title
		if (title != null) {
			int hLevel = HeadingUtils.getLevel(iRequest);
			// Nested headings go one level deeper; the level is restored at the end of render only
			// when a title was rendered, keeping the two in step.
			HeadingUtils.incrLevel(iRequest);
			writer.print("<h");
			writer.print(String.valueOf(hLevel));
			writer.print(" class='osuit-Title'>");
			writer.print(HtmlUtils.encode2HTML(ExpressionUtils.getMessage(title, iRequest)));
			writer.print("</h");
			writer.print(String.valueOf(hLevel));
			writer.println(">");
		}

		// A navigation bar
		writer.println("<div class='osuit-TableNavBar'>");
		writer.print("<div class='range'>");
		// Range label cases: no rows, unpaginated, paginated with a known total, and paginated
		// with an unknown total. For example, page 2 at 10 per page with 7 rows shown reads rows
		// 21 to 27.
		if (context.rowsCount == 0 || nbRowsDisplayed == 0) {
			writer.print(HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.range.no_data")));

		} else if (! context.hasPagination()) {
			Object[] args = {nbRowsDisplayed};
			writer.print(HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.range.no_pagination", args)));

		} else if (context.rowsCount > 0) {
			Object[] args = {context.getFirstIndex()+1, context.getFirstIndex()+nbRowsDisplayed, context.rowsCount};
			writer.print(HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.range.nbrows_known", args)));

		} else {
			Object[] args = {context.getFirstIndex()+1, context.getFirstIndex()+nbRowsDisplayed};
			writer.print(HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.range.nbrows_unknown", args)));
		}
		writer.print("</div>");

		if (nbOfPages > 1) {
			writer.print("<div class='pagelinks'>");
			renderPaginationLinks(iRequest, iResponse, context, nbOfPages);
			writer.print("</div>");
		}
		writer.println("</div>");

		// Then render buttons
		if (toolbar != null) {
			writer.print("<div class='osuit-Buttons'>");
			writer.print("<ul>");
			for (int i = 0; i < toolbar.length; i ++) {
				// Toolbar items get this table as link renderer only when a form exists, so their
				// links can post the selection.
				toolbar[i].render(iRequest, iResponse, hasForm ? this : null);
			}
			writer.print("</ul>");
			writer.println("</div>");
		}

		// The table element
		writer.print("<table id='");
		writer.print(this.id);
		writer.print("' summary='" );
		writer.print(HtmlUtils.encode2HTML(ExpressionUtils.getMessage(summary, iRequest)));
		writer.println("'>");

		// Headers
		writer.println("<thead>");
		writer.println("<tr class='osuit-Headers'>");

		// Add detail column header if any
		if (detailsView != null) {
			writer.println("<th id='" + getId() + "_details' class='osuit-DetailsHeader'>&nbsp;</th>");
		}

		// Add selection column header if any
		if (selection != null) {
			writer.println("<th id='" + getId() + "_select' class='osuit-SelectionHeader'>&nbsp;</th>");
		}

		// Hidden columns must be supported
		for (int i = 0; i < context.getColumns().size(); i ++) {
			TableRenderingContext.ColumnDef col = context.getColumn(i);
			if (col.isVisible()) {
				// The index passed is the position among all columns, hidden ones included, so the
				// filter parameter names match those read in preRender.
				col.getProvider().renderHeader(iRequest, iResponse, context, col, i, hasForm ? this : null);
			}
		}

		writer.println("</tr>");
		writer.println("</thead>");

		// Then display rows
		writer.println("<tbody>");
		if (data == null || data.size() == 0) {
			writer.println("<tr>");
			writer.print("<td colspan=");
			writer.print(String.valueOf(nbToolCols + nbColsDisplayed));
			writer.print(">");
			writer.print(HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.nodata")));
			writer.println("</td>");
			writer.println("</tr>");

		} else {
			int irow = -1;
			// irow is zero-based within the displayed data and drives both the even/odd classes
			// and the comparison with the expanded index.
			for (Object rowObj : data) {
				irow ++;

				// Expose the current row bean
				iRequest.setAttribute(rowBeanName, rowObj);

				// Render a row
				writer.print("<tr class='");
				if (irow % 2 == 0) {
					writer.print("even");
				} else {
					writer.print("odd");
				}
				writer.println("'>");

				// A cell for details if any
				if (detailsView != null) {
					writer.print("<td");
					writer.print(" class='osuit-DetailsCell");
					if (irow == expanded) {
						writer.print(" expanded");
					} else {
						writer.print(" collasped");
					}
					writer.print("'>");
					if (irow == expanded) {
						String collapseText = BaseMessages.getMessage(iResponse.getLocale(), "table.collapse");
						OpenSuitUrlBuilder collapseUrl = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);
						writer.print("<a");
						renderHref(iRequest, iResponse, collapseUrl.toUrl(iRequest.getCharacterEncoding(), true));
						writer.print(" title='");
						writer.print(HtmlUtils.encode2HTML(collapseText));
						writer.print("'");
						writer.print(">");
						writer.print(HtmlUtils.encode2HTML(collapseText));
						writer.print("</a>");
					} else {
						String expandText = BaseMessages.getMessage(iResponse.getLocale(), "table.expand");
						OpenSuitUrlBuilder expandUrl = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);
						// The expand link carries the row index; the collapse link above just
						// omits it.
						expandUrl.setParameter("_" + getId() + ".exp", String.valueOf(irow));
						writer.print("<a");
						renderHref(iRequest, iResponse, expandUrl.toUrl(iRequest.getCharacterEncoding(), true));
						writer.print(" title='");
						writer.print(HtmlUtils.encode2HTML(expandText));
						writer.print("'");
						writer.print(">");
						writer.print(HtmlUtils.encode2HTML(expandText));
						writer.print("</a>");
					}
					writer.println("</td>");
				}

				// A cell for selection if any
				if (selection != null) {
					Object curId = selection.rowID.invoke(iRequest);
					boolean selected = false;
					if (selectedIds != null && selectedIds.contains(curId)) {
						selected = true;
						// Removing the matched ID leaves only IDs selected on other pages, which
						// are written as hidden fields after the table.
						selectedIds.remove(curId);
					}
					writer.print("<td");
					writer.print(" class='osuit-SelectionCell'>");
					writer.print("<input type='checkbox' class='osuit-CheckBox' name='selection'");
					writer.print(" value='");
					writer.print(HtmlUtils.encode2HTML(String.valueOf(curId)));
					writer.print("'");
					if (selected) {
						writer.print(" checked='checked'");
					}
					writer.print(">");
					writer.println("</td>");
				}

				// In paragraph style, all column cells of the row are wrapped in a single cell
				// spanning the visible columns.
				if (style == TableStyle.Paragraphs) {
					writer.print("<td colspan='");
					writer.print(String.valueOf(nbColsDisplayed));
					writer.println("'>");
				}

				// Add each columns
				for (int i = 0; i < context.getColumns().size(); i ++) {
					TableRenderingContext.ColumnDef col = context.getColumn(i);
					if (col.isVisible()) {
						col.getProvider().renderCell(iRequest, iResponse, context, col, i, rowObj);
					}
				}

				if (style == TableStyle.Paragraphs) {
					writer.println("</td>");
				}

				writer.println("</tr>");

				// Add an optionnal detail line
				if (detailsView != null && irow == expanded) {
					writer.print("<tr class='osuit-DetailsRow ");
					if (irow % 2 == 0) {
						writer.print("even");
					} else {
						writer.print("odd");
					}
					writer.println("'>");
					// Spacer cells keep the details view aligned under the data columns.
					writer.print("<td class='osuit-DetailsCell'>&nbsp;</td>");
					if (selection != null) {
						writer.print("<td class='osuit-SelectionCell'>&nbsp;</td>");
					}
					writer.print("<td class='osuit-DetailsView' colspan=");
					writer.print(String.valueOf(nbColsDisplayed));
					writer.print(">");
					for (int i = 0; i < detailsView.length; i ++) {
						detailsView[i].render(iRequest, iResponse);
					}
					writer.println("</td>");
					writer.println("</tr>");
				}
			}
		}
		writer.println("</tbody>");

		// Add a footer
		if (bottomRow != null) {
			// The bottom row sits in its own tbody after the rows, so it appears on every page
			// whatever the pagination.
			Object bottomRowObj = bottomRow.invoke(iRequest);
			if (bottomRowObj != null) {
				writer.println("<tbody>");
				iRequest.setAttribute(rowBeanName, bottomRowObj);
				writer.print("<tr class='osuit-BottomRow'>");
				if (detailsView != null) {
					writer.println("<td class='osuit-DetailsCell'>&nbsp;</td>");
				}
				if (selection != null) {
					writer.println("<td class='osuit-SelectionCell'>&nbsp;</td>");
				}
				if (style == TableStyle.Paragraphs) {
					writer.print("<td colspan='");
					writer.print(String.valueOf(nbColsDisplayed));
					writer.println("'>");
				}
				// Add each columns
				for (int i = 0; i < context.getColumns().size(); i ++) {
					TableRenderingContext.ColumnDef col = context.getColumn(i);
					if (col.isVisible()) {
						col.getProvider().renderCell(iRequest, iResponse, context, col, i, bottomRowObj);
					}
				}
				if (style == TableStyle.Paragraphs) {
					writer.println("</td>");
				}
				writer.println("</tr>");
				writer.println("</tbody>");
			}
		}

		// Finish the render
		writer.println("</table>");

		if (hasForm) {
			// Keep selected ids that are not displayed in this page as hidden fields
			if (selection != null && selectedIds != null) {
				// Keeps selections made on other pages alive across posts.
				for (Object id : selectedIds) {
					writer.print("<input type='hidden' name='selection'");
					writer.print(" value='");
					writer.print(HtmlUtils.encode2HTML(String.valueOf(id)));
					writer.print("'");
					writer.println(">");
				}
			}
			writer.println("</form>");
		}

		if (title != null) {
			HeadingUtils.decrLevel(iRequest);
		}
		writer.println("</div>");
	}

	// Render links to help pagination
	private void renderPaginationLinks(HttpServletRequest iRequest, HttpServletResponse iResponse, ITableRenderingContext context, int nbOfPages) throws Exception {

		// No need to display links at all if there is only one page
		if (nbOfPages <= 1) {
			return;
		}
		PrintWriter writer = iResponse.getWriter();

		// Display previous page link
		writer.print("&nbsp;");
		// On the first page, page -1 is out of range, so a span with class "prevd" is written
		// instead of a link.
		renderPageLink(iRequest, iResponse, context.getPage() - 1, context.getPage(), nbOfPages, HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.previous")), context.getPage() == 0 ? "prevd" : "prev");

		// Display some pages (or all)
		if (nbOfPages <= 7) {
			for (int ipage = 0; ipage < nbOfPages; ipage ++) {
				writer.print("&nbsp;");
				renderPageLink(iRequest, iResponse, ipage, context.getPage(), nbOfPages, null, null);
			}
		} else if (context.getPage() <= 3) {
			for (int ipage = 0; ipage <= 5; ipage ++) {
				writer.print("&nbsp;");
				renderPageLink(iRequest, iResponse, ipage, context.getPage(), nbOfPages, null, null);
			}
			writer.print("&nbsp;...");
			writer.print("&nbsp;");
			renderPageLink(iRequest, iResponse, nbOfPages-1, context.getPage(), nbOfPages, null, null);
		} else if (context.getPage() >= nbOfPages - 4) {
			writer.print("&nbsp;");
			renderPageLink(iRequest, iResponse, 0, context.getPage(), nbOfPages, null, null);
			writer.print("&nbsp;...");
			for (int ipage = nbOfPages - 6; ipage < nbOfPages; ipage ++) {
				writer.print("&nbsp;");
				renderPageLink(iRequest, iResponse, ipage, context.getPage(), nbOfPages, null, null);
			}
		} else {
			writer.print("&nbsp;");
			renderPageLink(iRequest, iResponse, 0, context.getPage(), nbOfPages, null, null);
			writer.print("&nbsp;...");
			for (int ipage = context.getPage() - 2; ipage <= context.getPage() + 2; ipage ++) {
				writer.print("&nbsp;");
				renderPageLink(iRequest, iResponse, ipage, context.getPage(), nbOfPages, null, null);
			}
			writer.print("&nbsp;...");
			writer.print("&nbsp;");
			renderPageLink(iRequest, iResponse, nbOfPages-1, context.getPage(), nbOfPages, null, null);
		}

		// Display next page link
		writer.print("&nbsp;");
		renderPageLink(iRequest, iResponse, context.getPage() + 1, context.getPage(), nbOfPages, HtmlUtils.encode2HTML(BaseMessages.getMessage(iResponse.getLocale(), "table.next")), context.getPage() == nbOfPages - 1 ? "nextd" : "next");
	}

	// Render a page link (or simple number in case of no link)
	private void renderPageLink(HttpServletRequest iRequest, HttpServletResponse iResponse, int page, int curPage, int nbOfPages, String text, String cssClass) throws Exception {
		PrintWriter writer = iResponse.getWriter();
		// Only a different, in-range page becomes a link; the current page and out-of-range
		// neighbours are written as spans.
		if (page != curPage && page >= 0 && page < nbOfPages) {
			UrlBuilder url = OpenSuitUrlBuilder.copyFromRequest(iRequest, true);
			url.setParameter(id + ".page", String.valueOf(page));
			writer.print("<a");
			if (cssClass != null) {
				writer.print(" class='");
				writer.print(cssClass);
				writer.print("'");
			}
			renderHref(iRequest, iResponse, url.toUrl(iRequest.getCharacterEncoding(), true));
			writer.print(">");
			if (text != null) {
				// Callers pass text already HTML-encoded, so it is written as is.
				writer.print(text);
			} else {
				// Labels are one-based.
				writer.print(String.valueOf(page+1));
			}
			writer.print("</a>");
		} else {
			writer.print("<span");
			if (cssClass != null) {
				writer.print(" class='");
				writer.print(cssClass);
				writer.print("'");
			}
			writer.print(">");
			if (text != null) {
				writer.print(text);
			} else {
				writer.print(String.valueOf(page+1));
			}
			writer.print("</span>");
		}
	}

	// Check whether the method invocation should be enabled
	public boolean isEnabled(HttpServletRequest request) {
		// The table always supports basic refresh and page change operations
		return true;
	}

	// Render a link href (submits the enclosing form first when selection is enabled)
	public void renderHref(HttpServletRequest iRequest, HttpServletResponse iResponse, String iHref) throws Exception {
		PrintWriter writer = iResponse.getWriter();
		if (selection == null) {
			writer.print(" href='");
			writer.print(iHref);
			writer.print("'");
		} else {
			// With selection enabled, every link first posts the form via Table_submitAndNavigate
			// with the target href, which keeps the checked boxes; submit() then redirects to that
			// href.
			writer.print(" href='javascript:void(0)' onclick=\"Table_submitAndNavigate('" + getFormName() + "', '" + iHref + "'); return false;\"");
		}
	}

	// Export the table in various formats
	public void export(HttpServletRequest iRequest, HttpServletResponse iResponse, ITableExportFormat format) throws Exception {

		// Read the user query state (sort, filter)
		TableRenderingContext context = new TableRenderingContext(this);

		// Declare the table columns
		for (IColumnsProvider col : columnProviders) {
			col.declareColumns(iRequest, context);
		}

		// Set the currently sorted column
		String sort = iRequest.getParameter(this.id + ".sort");
		if (sort != null) {
			int sortColAndDir = Integer.parseInt(sort);
			int colNb = Math.abs(sortColAndDir) - 1;
			boolean ascending = sortColAndDir > 0;
			TableRenderingContext.ColumnDef cd = context.getColumn(colNb);
			if (cd != null && cd.getSorter() != null) {
				context.sortColumn = colNb;
				context.sortDirection = ascending;
			}
		}

		// Set the filters
		for (int i = 0; i < context.getColumnsCount(); i ++) {
			if (context.getColumn(i).isVisible() && context.getColumn(i).getFilter() != null) {
				context.hasFilters = true;
				String filter = iRequest.getParameter(getId() + ".filter." + i);
				if (filter != null) {
					filter = filter.trim();
					if (filter.length() > 0) {
						context.setFilter(i, filter);
					}
				}
			}
		}

		// Push the table rendering context as a request attribute (so that table components or application code can access it)
		iRequest.setAttribute(contextBeanName, context);
		Collection<?> data = ReflectionHelper.obj2Collection(rowsData.invoke(iRequest));

		// Sort, filter & paginate (if requested)
		if (sortAndPaginateLocaly) {
			data = sortFilterAndPaginate(iRequest, data, context);
		}

		// Call the export format
		format.exportData(iRequest, iResponse, context, data);
	}

	// Return the bean type corresponding to the specified name
	public Class<?> getBeanType(String iName) throws UnresolvedBeanError {
		// itemClass is only known once initialize has resolved a vector-typed RowsData.
		if (rowBeanName.equals(iName)) {
			if (itemClass == null) {
				throw new UnresolvedBeanError();
			}
			return itemClass;
		}
		return getParentBeanType(iName);
	}

	// Return the bean generic type corresponding to the specified name
	public Type getBeanGenericType(String iName) throws UnresolvedBeanError {
		if (rowBeanName.equals(iName)) {
			if (itemType == null) {
				throw new UnresolvedBeanError();
			}
			return itemType;
		}
		return getParentBeanGenericType(iName);
	}

	// Return the bean value corresponding to the specified name
	public Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception {
		// '$row' or '$context' attributes are stored as Bean within request
		if (rowBeanName.equals(iName)) {
			// Both the row and context beans live in request attributes, so they are only set
			// during preRender, render or export.
			return iRequest.getAttribute(iName);
		} else if (contextBeanName.equals(iName)) {
			return iRequest.getAttribute(iName);
		}
		return getParentBeanValue(iRequest, iName);
	}

	// Return the bean names supported by the bean provider
	public List<String> getBeanNames() {
		List<String> names = getParentBeanNames();
		// Only the row bean is declared here, not the context bean.
		names.add(rowBeanName);
		return names;
	}

	// Return the description of the bean corresponding to the specified name
	public String getBeanDescription(String iName) {
		if (rowBeanName.equals(iName)) {
			return
			"The &lt;Table&gt; row contextual bean.<br>" +
			"This bean is available at render-time only, and represents " +
			"the current row that is being rendered.<br>" +
			"Class: " + (itemClass == null ? "unresolved!" : itemClass.getName());
		}
		return getParentBeanDescription(iName);
	}

	// Return the current row (from the specified request)
	public Object getCurrentRow(HttpServletRequest iRequest) {
		return iRequest.getAttribute(rowBeanName);
	}

	//******************************************************************
	// Private methods
	//******************************************************************

	// Sort filter and paginate a collection
	private Collection<?> sortFilterAndPaginate(HttpServletRequest iRequest, Collection<?> rowsData, TableRenderingContext context) throws Exception {

		// Null data is treated as an empty list so the row count and page are still set.
		if (rowsData == null) {
			rowsData = new ArrayList<Object>();
		}

		// Filter
		if (context.hasFilters()) {
			// Each filter string is compiled once per column instead of once per row.
			Object[] compiledFilter = new Object[context.getColumnsCount()];
			for (int j = 0; j < context.getColumnsCount(); j ++) {
				if (context.getFilter(j) != null && context.getColumn(j).getFilter() != null) {
					compiledFilter[j] = context.getColumn(j).getFilter().compileFilter(iRequest, context.getFilter(j));
				}
			}

			List<Object> work = new ArrayList<Object>();
			for (Object rowObj : rowsData) {
				// The row bean is set before each filter so filter expressions can read $row.
				iRequest.setAttribute(rowBeanName, rowObj);
				boolean passes = true;
				for (int j = 0; j < compiledFilter.length; j ++) {
					if (compiledFilter[j] != null && ! context.getColumn(j).getFilter().passFilter(iRequest, compiledFilter[j], context.getColumn(j), rowObj)) {
						passes = false;
						// Rows must pass every active filter; the first failure rejects the row.
						break;
					}
				}
				if (passes) {
					work.add(rowObj);
				}
			}
			rowsData = work;
		}

		// Sort
		if (context.hasSortedColumn()) {
			TableRenderingContext.ColumnDef sortedCol = context.getColumn(context.sortColumn);
			List<SortableRow> sortable = new ArrayList<SortableRow>(rowsData.size());
			for (Object rowObj : rowsData) {
				SortableRow sortRow = new SortableRow();
				sortRow.row = rowObj;
				iRequest.setAttribute(rowBeanName, rowObj);
				// Sort keys are computed once per row, and the comparator only compares these
				// precomputed values.
				sortRow.value = sortedCol.getSorter().getSortableValue(iRequest, sortedCol, rowObj);
				sortable.add(sortRow);
			}
			// Collections.sort is stable, so rows with equal keys keep their filtered order, and
			// the sign of -1 reverses it for descending order.
			Collections.sort(sortable, new RowsComparator(iRequest, sortedCol.getSorter(), context.getSortDirection() ? 1 : -1));
			List<Object> work = new ArrayList<Object>(sortable.size());
			for (SortableRow sortRow : sortable) {
				work.add(sortRow.row);
			}
			rowsData = work;
		}

		// Set the rows count
		context.setRowsCount(rowsData.size());

		// Check that the page number is < number of pages
		if (rowsData.size() == 0) {
			context.setPage(0);
		} else if (context.getFirstIndex() >= rowsData.size()) {
			// A page past the end is moved to the last page. For example, 25 rows at 10 per page
			// with page 5 requested: firstIndex 50 is at least 25, nbPages is (25+9)/10 = 3, so
			// page becomes 2.
			int nbPages = (rowsData.size() + context.getRowsPerPage() - 1) / context.getRowsPerPage();
			context.setPage(nbPages - 1);
		}

		// Paginate
		if (context.getFirstIndex() > 0 || rowsData.size() > context.getRowsPerPage()) {
			// On the last page fewer rows may remain. For example, 25 rows on page 2 gives
			// firstIndex 20 and nbRows 5, that is subList(20, 25).
			int nbRows = rowsData.size() - context.getFirstIndex();
			if (context.getRowsPerPage() > 0 && nbRows > context.getRowsPerPage()) {
				nbRows = context.getRowsPerPage();
			}
			if (rowsData instanceof List) {
				// subList returns a view over the filtered or sorted list; other collections are
				// first copied into a list.
				rowsData = ((List<?>) rowsData).subList(context.getFirstIndex(), context.getFirstIndex() + nbRows);
			} else {
				rowsData = new ArrayList<Object>(rowsData).subList(context.getFirstIndex(), context.getFirstIndex() + nbRows);
			}
		}

		return rowsData;
	} // sortFilterAndPaginate


	//******************************************************************
	// Local classes
	//******************************************************************

	static private class SortableRow {
		/**
		 * Pairs a row with its precomputed sort key.
		 */
		protected Object value;
		protected Object row;
	}

	// Compares precomputed sort keys through the column sorter; the sign of 1 or -1 sets ascending
	// or descending order.
	static private class RowsComparator implements Comparator<SortableRow> {

		private HttpServletRequest req;
		private ISorter sorter;
		private int sign = 1;

		public RowsComparator(HttpServletRequest iRequest, ISorter sorter, int sign) {
			this.req = iRequest;
			this.sorter = sorter;
			this.sign = sign;
		}

		public int compare(SortableRow iObj1, SortableRow iObj2) {

			try {
				return this.sign * sorter.compare(req, iObj1.value, iObj2.value);

			} catch (Exception e) {
				// A failing comparison is logged and counted as equal, so one bad value does not
				// abort the whole sort.
				e.printStackTrace();
				return 0;
			}
		}
	}
}
