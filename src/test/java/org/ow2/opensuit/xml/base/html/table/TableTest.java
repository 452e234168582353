/*
 * Tests table pages by running ApplicationServlet on Spring mock requests and checking fragments
 * of the rendered HTML, CSV or redirect URL. Most tests use the example webapp. Others replace the
 * servlet with one started on an in-memory descriptor built by descriptor(). Every request goes
 * through call(), which sends the query and body as parameters under one shared MockHttpSession,
 * so a selection posted in one call shows in the next.
 */
package org.ow2.opensuit.xml.base.html.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Test;
import org.ow2.opensuit.core.ApplicationServlet;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Drives the Table jobs through ApplicationServlet, on the example descriptor.
 */
public class TableTest {

	// The servlet, started on the example descriptor
	private ApplicationServlet servlet;

	// The HTTP session of the requests
	private MockHttpSession session = new MockHttpSession();

	/**
	 * JUnit 4 makes a new test instance for each method, so each test gets a fresh servlet and a
	 * fresh session.
	 */
	@Before
	public void startExample() throws ServletException {
		servlet = start(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
	}

	@Test
	public void rendersTheFirstPageWithPaginationToolbarAndBottomRow() throws Exception {
		String html = get("");
		assertTrue(html.contains("<h1 class='osuit-Title'>Contacts</h1>"));
		assertTrue(html.contains("<div class='range'>1 to 5 of 12</div>"));
		// Page numbers in the query are zero-based, so the link labelled 3 carries
		// contacts.page=2.
		assertTrue(html.contains("'/app/contacts?contacts.page=2'); return false;\">3</a>"));
		assertTrue(html.contains("'/app/contacts?contacts.sort=1'); return false;\">Name</a>"));
		assertTrue(html.contains("_handler=%2Fcontacts%2FTable_contacts%2FCsvExport%3Aexport'); return false;\">Export to CSV</a>"));
		// Only the HTML before the selected_Container marker is counted, so the rows of the other
		// tables on the page are left out.
		assertEquals(5, count(html.substring(0, html.indexOf("selected_Container")), "<tr class='(even|odd)'>"));
		assertTrue(html.contains("<tr class='osuit-BottomRow'>") && html.contains("<td>Total</td>\n<td></td>\n<td>436</td>"));
	}

	@Test
	public void sortsFiltersAndPaginatesLocaly() throws Exception {
		// A sort value is the 1-based column number, negative for descending, so -1 sorts the
		// first declared column in descending order.
		assertTrue(get("contacts.sort=-1").matches("(?s).*<tbody>\n<tr class='even'>\n(<td.*?\n){2}<td>Liam Walsh</td>.*"));
		assertTrue(get("contacts.page=2").contains("<td>Karin Holm</td>"));
		// Page 9 is past the end. With 5 rows per page and 12 rows, the range shown is that of the
		// last page: zero-based page 2, rows 11 to 12.
		assertTrue(get("contacts.page=9").contains("<div class='range'>11 to 12 of 12</div>"));
		String html = get("contacts.filter.1=PAR");
		assertTrue(html.contains("<div class='range'>1 to 2 of 2</div>") && html.contains("<td>Grace Lee</td>"));
		assertTrue(html.contains("name='contacts.filter.1' value='PAR'"));
		// When no row passes the filter, one cell spans all 5 columns with the empty-table
		// message.
		assertTrue(get("contacts.filter.0=nobody").contains("<td colspan=5>No data to display</td>"));
	}

	@Test
	public void refusesToStartOnInvalidBindings() throws Exception {
		String column = "<Columns><Column><Header>H</Header><Value>V</Value></Column></Columns>";
		String views = "<Table ID='a' SortAndPaginateLocaly='true'><Summary/><ResultsPerPage>five</ResultsPerPage>"
				+ "<RowsData>${contacts.all}</RowsData><BottomRow>${contacts.selectedIds}</BottomRow>" + column + "</Table>"
				+ "<Table ID='b'><Summary/><RowsData>${contacts.total}</RowsData>" + column + "</Table>";
		// Starting has to fail. If it succeeds, fail() is reached.
		try {
			start(descriptor(views));
			fail();
		} catch (ServletException e) {
			// All the messages below, for tables 'a' and 'b', appear in the same exception. The
			// warning follows the XmlMapper format "WARNING " + element path + " (attribute)",
			// where the path is joined from node names.
			assertTrue(e.getMessage().contains("Expression 'ResultsPerPage' has invalid type: int or Integer expected."));
			assertTrue(e.getMessage().contains("Expression 'BottomRow' type (interface java.util.List) is not compatible"));
			assertTrue(e.getMessage().contains("Expression 'RowsData' has to be vector type."));
			assertTrue(e.getMessage().contains("WARNING /Application/Page/Table (SortAndPaginateLocaly)"));
		}
	}

	@Test
	public void submitsTheSelectionAndFilters() throws Exception {
		MockHttpServletResponse response = call("POST", "contacts.sort=2",
				"_handler=/contacts/Table_contacts:submit&selection=3&selection=7&contacts.filter.0= &contacts.filter.1=a");
		// The blank filter.0 value is dropped from the redirect, while sort=2 and filter.1=a are
		// kept.
		assertEquals("/app/contacts?contacts.sort=2&contacts.filter.1=a", response.getRedirectedUrl());
		// This GET carries no selection parameter, so the checked row 3 and the hidden row 7 can
		// only come from the earlier submit through the session.
		String html = get("");
		assertTrue(html.contains("value='3' checked='checked'>") && html.contains("<input type='hidden' name='selection' value='7'>"));
		assertTrue(html.contains("<td colspan='2'>\n<p>Chloe Dubois</p>\n<p>Lyon</p>"));

		response = call("POST", "", "_handler=/contacts/Table_contacts:submit&redirect_href=/app/contacts?contacts.page=1");
		assertEquals("/app/contacts?contacts.page=1", response.getRedirectedUrl());
		assertFalse(get("").contains("checked"));
		// An absolute redirect_href to another host is not followed; the redirect goes to the page
		// URL.
		assertEquals("/app/contacts", call("POST", "", "_handler=/contacts/Table_contacts:submit&redirect_href=https://example.org/").getRedirectedUrl());

		// The servlet is replaced, but the session is kept. Row IDs here are name strings, so the
		// quote in O'Brien has to be encoded as &#39; in the hidden input.
		servlet = start(descriptor("<Table ID='contacts'><Summary/><RowsData>${contacts.all}</RowsData><Selection><SelectedIDs>${contacts.selectedIds}</SelectedIDs>"
				+ "<RowID>${$row.name}</RowID></Selection><Columns><Column><Header>Name</Header><Value>${$row.name}</Value></Column></Columns></Table>"));
		call("POST", "", "_handler=/contacts/Table_contacts:submit&selection=O'Brien");
		assertTrue(get("").contains("<input type='hidden' name='selection' value='O&#39;Brien'>"));
	}

	@Test
	public void expandsAndCollapsesDetails() throws Exception {
		String html = get("contacts.sort=1&_contacts.exp=1");
		assertTrue(html.contains("<tr class='osuit-DetailsRow odd'>"));
		assertTrue(html.contains("<td>+351 21 000 0002</td>"));
		// The collapse link is the current URL without the _contacts.exp parameter.
		assertTrue(html.contains("'/app/contacts?contacts.sort=1'); return false;\" title='Collapse'>"));
	}

	@Test
	public void exportsTheSortedAndFilteredRowsAsCsv() throws Exception {
		MockHttpServletResponse response = call("GET", "contacts.sort=-3&contacts.filter.0=li&_handler=/contacts/Table_contacts/CsvExport:export", "");
		assertEquals("text/csv;charset=UTF-8", response.getContentType());
		// Column 3 is sorted in descending order (-3) and filtered on column 0. The output has a
		// header line, then one line per row, each ended by CRLF, with ages going 37, 34, 33.
		assertEquals("Name,City,Age\r\nFelix Wagner,Berlin,37\r\nAlice Martin,Paris,34\r\nLiam Walsh,Dublin,33\r\n", response.getContentAsString());
	}

	@Test
	public void letsTheApplicationPageThroughContext() throws Exception {
		String html = get("paged.page=1");
		html = html.substring(html.indexOf("paged_Container"));
		// Here the application pages its own data: zero-based page 1 is rows 6 to 10.
		assertTrue(html.contains("<div class='range'>6 to 10 of 12</div>"));
		assertEquals(5, count(html, "<tr class='(even|odd)'>"));
		assertTrue(html.contains("<td>Felix Wagner</td>") && html.contains("<td>Jonas Berg</td>"));
	}

	@Test
	public void paginatesWithAnUnknownRowsCount() throws Exception {
		servlet = start(descriptor("<Table ID='contacts'><Summary/><ResultsPerPage>12</ResultsPerPage><RowsData>${contacts.all}</RowsData>"
				+ "<Columns><Column><Header>Name</Header><Value>${$row.name}</Value></Column></Columns></Table>"));
		String html = get("");
		// The row count is unknown, so the range shows no total, and a Next link leads to page 1.
		assertTrue(html.contains("<div class='range'>1 to 12</div>"));
		assertTrue(html.contains("<a class='next' href='/app/contacts?contacts.page=1'>Next</a>"));
	}

	// Return the rendered page
	private String get(String iQuery) throws Exception {
		return call("GET", iQuery, "").getContentAsString();
	}

	// Serve a request on the contacts page
	private MockHttpServletResponse call(String iMethod, String iQuery, String iBody) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(iMethod, "/app/contacts");
		request.setPathInfo("/contacts");
		request.setQueryString(iQuery);
		request.setSession(session);
		// Query and body are merged. Pieces without '=' are skipped, and only the value is
		// URL-decoded, so "contacts.filter.0= " yields a single space.
		for (String parameter : (iQuery + "&" + iBody).split("&")) {
			if (parameter.contains("=")) {
				String[] nameValue = parameter.split("=", 2);
				request.addParameter(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	// Return a context that serves the descriptor
	private static MockServletContext descriptor(final String iViews) {
		return new MockServletContext() {
			public InputStream getResourceAsStream(String iPath) {
				// Any resource path returns this same XML. It declares one bean named contacts and
				// one page at /contacts that holds the given views.
				String xml = "<Application><Beans><Bean Name='contacts' Class='org.ow2.opensuit.samples.Contacts'/></Beans>"
						+ "<Pages><Page Path='/contacts'><Views>" + iViews + "</Views></Page></Pages></Application>";
				return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	// Start a servlet on a context
	private static ApplicationServlet start(MockServletContext iContext) throws ServletException {
		ApplicationServlet servlet = new ApplicationServlet();
		servlet.init(new MockServletConfig(iContext));
		return servlet;
	}

	// Count the matches of a pattern
	private static int count(String iText, String iRegex) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one gives the match count.
		// For example, "a,b," split on "," gives 3 pieces, so 2 matches.
		return iText.split(iRegex, -1).length - 1;
	}
}
