/*
 * Holds an attenuator hardware definition read from an attenuatorDefinition element: linear step,
 * offset, width and units, a table of dB/setting pairs, channels, an optional relay and a display
 * flag. The constructor stores the id and dispatches each child by tag. Unknown tags are ignored,
 * and a later linearSetting, displaySetting or relay overwrites an earlier one. toNode checks the
 * id, then writes linearSetting and displaySetting unconditionally, so they appear in the output
 * even when the source lacked them.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Attenuator hardware definition
 * 
 * @see Attenuator
 */
public class AttenuatorDefinition {

	/** definition ID */
	public String id = null;
	/** linear step size */
	public double step = 0;
	/** linear step offset */
	public double offset = 0;
	/** bit width */
	public int width = 0;
	/** engineering units */
	public String units = "dB";
	/** dB, pair values via {@link Vector#add(Object)} */
	public Vector<Vector<String>> pairs = new Vector<Vector<String>>();
	/** defines all relay and IO devices */
	public Relay relay = null;
	/** defines all channels */
	public Collection<Channel> channels = new ArrayList<Channel>();
	/** if false, GUI disables all controls (just displays) */
	public Boolean displayControls = true;

	@SuppressWarnings("javadoc")
	public AttenuatorDefinition(Node node) throws ConfigurationException {

		String tag = node.getNodeName();

		if (tag.equals(getTagName())) {

			Element element = (Element) node;
			id = element.getAttribute("id");
			// Text and other non-element children match no tag in processNode and are skipped.
			processNodes(this, node.getChildNodes());
		} else
			throw new ConfigurationException("failed to compile an attenuator definition from '" + node.getNodeName()
					+ "' node");
	}

	@SuppressWarnings("javadoc")
	public static String getTagName() {

		return "attenuatorDefinition";
	}

	@SuppressWarnings("javadoc")
	public static String getId(Node node) {

		return ((Element) node).getAttribute("id");
	}

	private static void processNodes(AttenuatorDefinition attenuatorDefinition, NodeList list)
			throws ConfigurationException {

		for (int i = 0; i < list.getLength(); i++)
			processNode(attenuatorDefinition, list.item(i));
	}

	private static void processNode(AttenuatorDefinition attenuatorDefinition, Node node) throws ConfigurationException {

		String tag = node.getNodeName();

		if (tag.equals("linearSetting")) {
			Element element = (Element) node;
			String step = element.getAttribute("step");
			if (!step.isEmpty())
				attenuatorDefinition.step = Double.parseDouble(step);
			String offset = element.getAttribute("offset");
			if (!offset.isEmpty())
				attenuatorDefinition.offset = Double.parseDouble(offset);
			String width = element.getAttribute("width");
			if (!width.isEmpty())
				attenuatorDefinition.width = Integer.decode(width);
			String units = element.getAttribute("units");
			if (!units.isEmpty())
				attenuatorDefinition.units = units;
		} else if (tag.equals("dbSetting")) {
			Element element = (Element) node;
			// Each pair is stored as [dB text, normalized value]; toNode reads the same indexes
			// back.
			String value = normalizeSetting(element.getAttribute("value"));
			String db = Configurations.processText(node.getChildNodes());
			Vector<String> formatted = new Vector<String>();
			formatted.add(db);
			formatted.add(value);
			attenuatorDefinition.pairs.add(formatted);
		} else if (tag.equals(Channel.getTagName()))
			attenuatorDefinition.channels.add(new Channel(node));
		else if (tag.equals(Relay.getTagName()))
			attenuatorDefinition.relay = new Relay(node);
		else if (tag.equals("displaySetting")) {
			Element element = (Element) node;
			String displayControls = element.getAttribute("displayControls");
			if (!displayControls.isEmpty())
				attenuatorDefinition.displayControls = Boolean.parseBoolean(displayControls);
		}
	}

	@SuppressWarnings("javadoc")
	public static String normalizeSetting(String value) {

		// replace strips every "0x", then leading zeros are removed and the text lowercased. For
		// example, "0x00F0" becomes "F0", then "f0"; "0x0" empties out and becomes "0".
		value = value.replace("0x", "");
		value = value.replaceFirst("^0+", "").toLowerCase();
		if (value.isEmpty())
			value = "0";
		return value;
	}

	@SuppressWarnings("javadoc")
	public Node toNode(org.w3c.dom.Document document) throws ConfigurationException {

		check();
		Element element = document.createElement(getTagName());
		// Setting attributes adds no children, so this newline stays the first child.
		element.appendChild(Configurations.newline(document));

		element.setAttribute("id", id);

		Element linear = document.createElement("linearSetting");
		linear.setAttribute("step", Double.toString(step));
		linear.setAttribute("offset", Double.toString(offset));
		// Width is written in decimal, so a source "0x10" comes back as "16". Step and offset use
		// Double.toString, so 0 is written as "0.0".
		linear.setAttribute("width", Integer.toString(width));
		linear.setAttribute("units", units);
		element.appendChild(linear);
		element.appendChild(Configurations.newline(document));
		for (Vector<String> e : pairs) {
			Element child = document.createElement("dbSetting");
			// Index 1 holds the normalized value and index 0 the dB text, matching the order used
			// in processNode.
			child.setAttribute("value", e.get(1));
			Text text = document.createTextNode(e.get(0));
			child.appendChild(text);
			element.appendChild(child);
			element.appendChild(Configurations.newline(document));
		}
		for (Channel channel : channels) {
			element.appendChild(channel.toNode(document));
			element.appendChild(Configurations.newline(document));
		}
		if (null != relay) {
			element.appendChild(relay.toNode(document));
			element.appendChild(Configurations.newline(document));
		}
		Element display = document.createElement("displaySetting");
		// Written even at its default of true.
		display.setAttribute("displayControls", Boolean.toString(displayControls));
		element.appendChild(display);
		element.appendChild(Configurations.newline(document));
		return element;
	}

	@SuppressWarnings("javadoc")
	public void check() throws ConfigurationException {

		// Only the id is validated; a missing id reads as an empty string and fails here.
		if (null == id || id.isEmpty())
			throw new ConfigurationException("Bad id value");
	}

	@Override
	public String toString() {

		StringBuilder b = new StringBuilder();
		b.append("[AttenuatorDefinition ");
		b.append("id:").append(id).append(",");
		b.append("pairs:").append(pairs);
		b.append("]");

		return b.toString();
	}
}
