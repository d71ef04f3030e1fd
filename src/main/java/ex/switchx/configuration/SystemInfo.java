/*
 * Holds a system's descriptive text, grid size, RDB count and reverse-path flag, and converts them
 * to and from a DOM "system" element. Reading walks the element's children and sets only the
 * fields whose tags appear, so absent tags keep their field defaults. Writing first runs check on
 * the RDB count, then emits the children in a fixed order, each followed by a newline node from
 * Configurations. The nested RDB type does the same round trip for its single count attribute.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SystemInfo {

	public String manufacturer = null;
	public String model = null;
	public String description = null;
	public int numColumns = 0;
	public int numRows = 0;
	/**
	 * Wraps the RDB count, which is stored as the "count" attribute of an "rdb" element.
	 */
	public static class RDB {
		public int count = 0;
		public RDB(final int count) {
			this.count = count;
		}
		/**
		 * An empty or absent count attribute leaves count at zero, because DOM getAttribute
		 * returns an empty string for a missing attribute; non-numeric text makes Integer.parseInt
		 * throw NumberFormatException rather than ConfigurationException.
		 */
		public RDB(final Node node) throws ConfigurationException {
			final String name = node.getNodeName();
			// Only a node named "rdb" is accepted; any other node raises ConfigurationException,
			// so callers must pass the matching element.
			if (name.equals(RDB.getTagName())) {
				final Element element = (Element)node;
				final String attr = element.getAttribute("count");
				if (!attr.isEmpty()) {
					count = Integer.parseInt(attr);
				}
			} else {
				throw new ConfigurationException("failed to RDB info from '" + node.getNodeName() + "' node");
			}
		}
		public static String getTagName() {
			return "rdb";
		}
		public Node toNode(final Document document) throws ConfigurationException {
			Element element = document.createElement(getTagName());
			element.setAttribute("count", Integer.toString(count));
			return element;
		}
		public String toString() {
			return "[count:" + String.valueOf(count) + "]";
		}
	}
	/**
	 * The default count of zero fails check, so toNode throws until a count from 1 to 8 is set.
	 */
	public RDB rdb = new RDB(0);
	public boolean reversePaths = false;

	/**
	 * Assigns the arguments as given without validation; the RDB range is checked only when toNode
	 * calls check.
	 */
	public SystemInfo(final String manufacturer, final String model, final String description, final int numColumns, final int numRows, final RDB rdb, final boolean reversePaths) throws ConfigurationException {
		this.manufacturer = manufacturer;
		this.model = model;
		this.description = description;
		this.numColumns = numColumns;
		this.numRows = numRows;
		this.rdb = rdb;
		this.reversePaths = reversePaths;
	}

	/**
	 * Child tags are matched by exact name, and unknown tags or elements without child nodes are
	 * skipped. A repeated tag overwrites the earlier value. The rdb tag is accepted even when
	 * empty because RDB reads only an attribute. Numbers use Integer.parseInt, so bad text throws
	 * NumberFormatException. reversePaths uses Boolean.parseBoolean, so any text other than "true"
	 * (ignoring case) gives false.
	 */
	public SystemInfo(final Node node) throws ConfigurationException {
		String name = node.getNodeName();
		if (name.equals(getTagName())) {
			for (Node child = node.getFirstChild() ; child != null; child = child.getNextSibling()) {
				name = child.getNodeName();
				if (name.equals("manufacturer") && child.hasChildNodes()) {
					manufacturer = Configurations.processText(child.getChildNodes());
				} else if (name.equals("model") && child.hasChildNodes()) {
					model = Configurations.processText(child.getChildNodes());
				} else if (name.equals("description") && child.hasChildNodes()) {
					description = Configurations.processText(child.getChildNodes());
				} else if (name.equals("numColumns") && child.hasChildNodes()) {
					numColumns = Integer.parseInt(Configurations.processText(child.getChildNodes()));
				} else if (name.equals("numRows") && child.hasChildNodes()) {
					numRows = Integer.parseInt(Configurations.processText(child.getChildNodes()));
				} else if (name.equals(RDB.getTagName())) {
					rdb = new RDB(child);
				} else if (name.equals("reversePaths") && child.hasChildNodes()) {
					reversePaths = Boolean.parseBoolean(Configurations.processText(child.getChildNodes()));
				}
			}
		} else {
			throw new ConfigurationException("failed to compile system info from '" + node.getNodeName() + "' node");
		}
	}

	public static String getTagName() {
		return "system";
	}

	public Node toNode(final Document document) throws ConfigurationException {

		// Validating first means an out-of-range RDB count produces no partially built element.
		check();

		Element element = document.createElement(getTagName());

		// Newline text nodes go between children so the written XML has one child per line.
		element.appendChild(Configurations.newline(document));

		Element child = document.createElement("manufacturer");
		Text text = document.createTextNode(manufacturer);
		child.appendChild(text);
		element.appendChild(child);

		element.appendChild(Configurations.newline(document));

		child = document.createElement("model");
		text = document.createTextNode(model);
		child.appendChild(text);
		element.appendChild(child);

		element.appendChild(Configurations.newline(document));

		child = document.createElement("description");
		text = document.createTextNode(description);
		child.appendChild(text);
		element.appendChild(child);

		element.appendChild(Configurations.newline(document));

		child = document.createElement("numColumns");
		text = document.createTextNode(Integer.toString(numColumns));
		child.appendChild(text);
		element.appendChild(child);

		element.appendChild(Configurations.newline(document));

		child = document.createElement("numRows");
		text = document.createTextNode(Integer.toString(numRows));
		child.appendChild(text);
		element.appendChild(child);

		element.appendChild(Configurations.newline(document));

		// A null rdb is left out of the element, and no newline is added for it.
		if (null != rdb) {
			element.appendChild(rdb.toNode(document));
			element.appendChild(Configurations.newline(document));
		}

		// The flag is written only when true; on reading, an absent tag leaves it false, so the
		// round trip keeps the value.
		if (reversePaths) {
			child = document.createElement("reversePaths");
			text = document.createTextNode(Boolean.toString(reversePaths));
			child.appendChild(text);
			element.appendChild(child);

			element.appendChild(Configurations.newline(document));
		}

		return element;
	}

	public void check() throws ConfigurationException {

		// Accepts counts 1 through 8. For example, 0 and 9 both throw, while 8 passes.
		if (rdb.count <= 0 || rdb.count > 8) {
			throw new ConfigurationException("RDB count must be greater than zero and less than or equal to 8");
		}
	}

	public String toString() {
		return "[Manufacturer:" + manufacturer + ",model:" + model + ",description:" + description + ",numColumns:" + Integer.toString(numColumns) + ",numRows:" + Integer.toString(numRows) + ",RDB: ]";
	}
}
