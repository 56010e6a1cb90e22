/*
 * Holds history records and offers two views of them: getFiltered returns a new list of the
 * records whose chosen properties contain a search text, and sortBy reorders this list in place by
 * one property. Both read properties reflectively through BeanUtils, so records of any class work.
 * In filtering, a failed property read counts as no match; in sorting, a missing property compares
 * as an empty string.
 */
package components.core.history;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

public class HistoryList<T> extends ArrayList<T> {

	public HistoryList<T> getFiltered(Map<String, Object> filter) {

		// A missing or empty searchValue copies every record unchanged; otherwise matching is a
		// case-insensitive substring test.
		String searchValue = filter.get("searchValue") == null ? "" : filter.get("searchValue").toString();
		HistoryList<T> tmpList = new HistoryList<T>();

		for (Object history : this) {

			if (!StringUtils.isNullOrEmpty(searchValue)) {

				String[] props = new String[] {};
				String[] propsAlternate = { "name", "ipAddress", "hostName", "location", "macAddress", "contractNo", "customerNo",
						"customerName", "serviceId", "serialNo" };

				// The record's simple class name selects type-specific properties, which are tried
				// first; records of other classes only get the common list.
				if (history.getClass().getSimpleName().equalsIgnoreCase("TicketHistory"))
					props = new String[] { "ticketAlertCode", "ticketAlertCodeDesc", "ticketDisplayText", "ticketTrainingLevelDesc",
							"ticketServerityLevelDesc", "externalTicketId", "ticketId" };
				else if (history.getClass().getSimpleName().equalsIgnoreCase("TonerOrderHistory"))
					props = new String[] { "tonerOrderId", "orderRunId", "externalOrderId", "supplyPartNo", "supplyPartDescription",
							"tonerDescription" };
				else if (history.getClass().getSimpleName().equalsIgnoreCase("EventHistory"))
					props = new String[] { "eventType", "eventLevel", "eventDescription" };

				boolean foundMatch = false;

				for (String propName : props) {
					try {
						Object value = BeanUtils.getProperty(history, propName);
						// Pattern.quote makes the search text literal, so "10.0" matches only a
						// real dot. Any value is turned into text before matching.
						if (value != null && String.valueOf(value).matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
							foundMatch = true;
							tmpList.add((T) history);
							break;
						}
					} catch (Exception excp) {
					}
				}

				// The common properties are tried only when no type-specific one matched, and each
				// break keeps a record from being added twice. A value that is not a String fails
				// the cast and is skipped like a missing property.
				if (!foundMatch)
					for (String propName : propsAlternate) {
						try {
							String value = (String) BeanUtils.getProperty(history, propName);
							if (value != null && value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
								tmpList.add((T) history);
								break;
							}
						} catch (Exception excp) {
						}
					}
			} else {
				tmpList.add((T) history);
			}

		}

		return tmpList;
	}

	/**
	 * Compares two records as strings of one property, so numeric order comes only from padding.
	 * Unread values stay empty strings and sort first when ascending.
	 */
	public class StringSortComparator implements Comparator<T> {

		private String property;
		private String direction;

		public StringSortComparator(String property, String direction) {
			this.property = property;
			this.direction = direction;
		}

		@SuppressWarnings("unchecked")
		public int compare(T o1, T o2) {

			String value1 = "";
			String value2 = "";

			switch (property.toLowerCase()) {

			case "ipaddress":

				try {
					String ip1 = (String) BeanUtils.getProperty(o1, property);
					String ip2 = (String) BeanUtils.getProperty(o2, property);

					// Each octet is padded to width 3 so text order equals numeric order, e.g. "9"
					// becomes "  9" and sorts before " 10". An address without four parts is
					// compared as it stands.
					if (!StringUtils.isNullOrEmpty(ip1)) {

						value1 = StringUtils.padIPv4(ip1);
					}

					if (!StringUtils.isNullOrEmpty(ip2)) {

						value2 = StringUtils.padIPv4(ip2);
					}

				} catch (IllegalAccessException | NoSuchFieldException e) {
				}

				break;

			case "alertcodedesc":
			case "alertleveldesc":
			case "alerttrainingleveldesc":
			case "alertgroupdesc":
			case "ticketserverityleveldesc":
			case "tickettrainingleveldesc":
			case "ticketalertgroupdesc":
			case "eventleveldesc":
			case "eventtypedesc":

				try {

					String desc1 = (String) BeanUtils.getMethodValue(o1, property);
					String desc2 = (String) BeanUtils.getMethodValue(o2, property);

					if (desc1 != null)
						value1 = desc1;

					if (desc2 != null)
						value2 = desc2;

				} catch (IllegalAccessException | SecurityException
						| NoSuchMethodException | IllegalArgumentException | InvocationTargetException excp) {
					excp.printStackTrace();
				}

				break;

			case "subunitdesc":

				try {

					String desc1 = (String) BeanUtils.getMethodValue(o1, "getSubUnitDesc");
					String desc2 = (String) BeanUtils.getMethodValue(o2, "getSubUnitDesc");

					if (desc1 != null)
						value1 = desc1;

					if (desc2 != null)
						value2 = desc2;

				} catch (IllegalAccessException | SecurityException
						| NoSuchMethodException | IllegalArgumentException | InvocationTargetException excp) {
				}

				break;

			case "tonercolorname":

				try {

					// String.valueOf turns a null toner color into the text "null", so the null
					// checks below never skip.
					String desc1 = String.valueOf(BeanUtils.getProperty(o1, "tonerColor"));
					String desc2 = String.valueOf(BeanUtils.getProperty(o2, "tonerColor"));

					if (desc1 != null)
						value1 = desc1;

					if (desc2 != null)
						value2 = desc2;

				} catch (IllegalAccessException | SecurityException | NoSuchFieldException | IllegalArgumentException excp) {
				}

				break;

			default:

				try {
					Object firstValue = BeanUtils.getProperty(o1, property);
					Object secondValue = BeanUtils.getProperty(o2, property);

					if (firstValue != null) {
						// Integer and Long values are zero-padded to 12 characters, so 42 becomes
						// "000000000042" and sorts before "000000000100"; other types compare by
						// toString.
						if (firstValue.getClass() == Integer.class || firstValue.getClass() == Long.class) {
							if (firstValue != null)
								value1 = StringUtils.padLeft(firstValue.toString(), "0", 12);
						} else {
							if (firstValue != null)
								value1 = firstValue.toString();
						}
					}

					if (secondValue != null) {
						if (secondValue.getClass() == Integer.class || secondValue.getClass() == Long.class) {
							if (secondValue != null)
								value2 = StringUtils.padLeft(secondValue.toString(), "0", 12);
						} else {
							if (secondValue != null)
								value2 = secondValue.toString();
						}
					}
				} catch (IllegalAccessException | NoSuchFieldException excp) {
				}

				break;

			}

			// Any direction other than ASC, in any letter case, sorts descending; a null direction
			// throws.
			if (direction.toUpperCase().equals("ASC"))
				return value1.compareTo(value2);
			else
				return value2.compareTo(value1);
		}

	}

	/**
	 * Uses only the first map entry, with the key as property and the value as direction. An empty
	 * map throws NoSuchElementException, and which entry comes first depends on the map's
	 * ordering.
	 */
	public void sortBy(Map<String, String> sort) {
		Collections.sort(this, new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
	}
}
