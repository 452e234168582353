package org.ow2.opensuit.samples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.table.ITableRenderingContext;

/**
 * The example's session bean: a dozen contacts, and the selected ones.
 */
public class Contacts {

	// The contacts
	private List<Contact> all = new ArrayList<Contact>();

	// The selected contact IDs
	private List<Integer> selectedIds = new ArrayList<Integer>();

	public Contacts() {
		// Each line holds name;city;age;phones, with phones separated by ','.
		String[] data = {
			"Alice Martin;Paris;34;+33 1 42 00 00 01,+33 6 12 00 00 01",
			"Bruno Costa;Lisbon;41;+351 21 000 0002",
			"Chloe Dubois;Lyon;28;+33 4 72 00 00 03",
			"David Smith;London;52;+44 20 7000 0004,+44 7700 000004",
			"Emma Rossi;Rome;23;+39 06 0000 0005",
			"Felix Wagner;Berlin;37;+49 30 0000 0006",
			"Grace Lee;Paris;45;+33 1 42 00 00 07",
			"Hugo Moreau;Nantes;30;+33 2 40 00 00 08",
			"Ines Garcia;Madrid;26;+34 91 000 0009,+34 600 000 009",
			"Jonas Berg;Oslo;48;+47 22 00 00 10",
			"Karin Holm;Stockholm;39;+46 8 000 000 11",
			"Liam Walsh;Dublin;33;+353 1 000 0012"};
		for (String line : data) {
			String[] fields = line.split(";");
			// all.size() + 1 gives IDs 1 to 12 in list order, leaving 0 for the total row.
			// Arrays.asList gives fixed-size phone lists.
			all.add(new Contact(all.size() + 1, fields[0], fields[1], Integer.parseInt(fields[2]), Arrays.asList(fields[3].split(","))));
		}
	}

	// Return all contacts
	public List<Contact> getAll() {
		return all;
	}

	// Return the total row: the sum of the ages
	public Contact getTotal() {
		int age = 0;
		for (Contact contact : all) {
			age += contact.getAge();
		}
		// ID 0 and no city mark the synthetic row; with the data above, the ages sum to 436.
		return new Contact(0, "Total", null, age, new ArrayList<String>());
	}

	// Return the selected contact IDs
	public List<Integer> getSelectedIds() {
		return selectedIds;
	}

	// Set the selected contact IDs
	public void setSelectedIds(List<Integer> iSelectedIds) {
		// The given list is kept, not copied.
		selectedIds = iSelectedIds;
	}

	// Return the selected contacts
	public List<Contact> getSelected() {
		List<Contact> selected = new ArrayList<Contact>();
		for (Contact contact : all) {
			// The result follows the contact order, not the selection order; unknown IDs are
			// ignored.
			if (selectedIds.contains(contact.getId())) {
				selected.add(contact);
			}
		}
		return selected;
	}

	// Return the page of contacts that the table context asks for, and set the rows count
	public List<Contact> getPage(HttpServletRequest iRequest) {
		// Requires the '$context' request attribute; without it, the next line throws
		// NullPointerException.
		ITableRenderingContext context = (ITableRenderingContext) iRequest.getAttribute("$context");
		context.setRowsCount(all.size());
		// Clamped so a page past the end gives an empty list, e.g. first index 20 of 12 gives
		// subList(12, 12).
		int first = Math.min(context.getFirstIndex(), all.size());
		// With 5 rows per page, page 2 starts at 10 and returns the last 2 contacts. The context's
		// sort and filters are not applied here.
		return all.subList(first, first + Math.min(all.size() - first, context.getRowsPerPage()));
	}

	/**
	 * A contact.
	 */
	public static class Contact {

		// The contact ID
		private int id;

		// The contact name
		private String name;

		// The contact city
		private String city;

		// The contact age
		private int age;

		// The contact phone numbers
		private List<String> phones;

		public Contact(int iId, String iName, String iCity, int iAge, List<String> iPhones) {
			id = iId;
			name = iName;
			city = iCity;
			age = iAge;
			phones = iPhones;
		}

		// Return the ID
		public int getId() {
			return id;
		}

		// Return the name
		public String getName() {
			return name;
		}

		// Return the city
		public String getCity() {
			return city;
		}

		// Return the age
		public int getAge() {
			return age;
		}

		// Return the phone numbers
		public List<String> getPhones() {
			return phones;
		}
	}
}
