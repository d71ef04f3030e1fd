/*
 * Models one attenuator resource as a soft Pio and converts it to and from a DOM element. The node
 * constructor reads the attributes and the child maskBit and relay elements, mapping each physical
 * bit offset to its parsed integer text, and exposes the map's keys as bits. toNode validates
 * through check, then writes the same attributes and children back. Only the node constructor sets
 * latchable, when the nested relay has a reset.
 */
package ex.switchx.configuration;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Attenuator resource configuration
 * 
 * @see Pio
 */
public class Attenuator extends Pio {

	/** attenuator definition ID */
	public String definition = null;
	/** bit map to parent relay */
	public Map<Integer, Integer> bitMap = new TreeMap<Integer, Integer>();
	/** relay configuration */
	public Relay relay = null;
	/** true if latchable */
	public boolean latchable = false;

	@SuppressWarnings("javadoc")
	public Attenuator(String name, String definition, String map, String group, String display,
			Map<Integer, Integer> bitMap, Relay relay) {

		this.name = name;
		this.definition = definition;
		this.map = map;
		this.group = group;
		this.display = display;
		this.bitMap = bitMap;
		// bits is the key view of this map, so entries added to the map later also appear in bits.
		this.bits = bitMap.keySet();
		type = Pio.Type.soft;
		// A null relay leaves the field null; this constructor never sets latchable, even when the
		// relay has a reset.
		if (null != relay)
			this.relay = relay;
	}

	@SuppressWarnings("javadoc")
	public Attenuator(Node node) throws ConfigurationException {

		String tag = node.getNodeName();

		// Any other element name is rejected with a ConfigurationException.
		if (tag.equals(getTagName())) {
			Element element = (Element) node;
			this.name = element.getAttribute("name");
			this.definition = element.getAttribute("attenuatorDefinitionID");
			this.map = element.getAttribute("mapID");
			this.group = element.getAttribute("groupID");
			this.display = element.getAttribute("displayID");
			String readBackAvailable = element.getAttribute("readBackAvailable");
			// getAttribute returns an empty string when the attribute is missing, so the inherited
			// default is kept.
			if (!readBackAvailable.isEmpty())
				this.readBackAvailable = Boolean.parseBoolean(readBackAvailable);
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				tag = child.getNodeName();
				// A maskBit with no children is skipped. For example, <maskBit
				// physicalBitOffset="3">1</maskBit> adds 3→1. A repeated offset keeps the last
				// value, and non-numeric text throws NumberFormatException.
				if (tag.equals("maskBit") && child.hasChildNodes()) {
					element = (Element) child;
					bitMap.put(Integer.parseInt(element.getAttribute("physicalBitOffset")),
							Integer.parseInt(Configurations.processText(child.getChildNodes())));
				} else if (tag.equals(Relay.getTagName())) {
					// Only the last relay child is kept.
					this.relay = new Relay(child);
					if (this.relay.reset != null)
						latchable = true;
				}
			}
			this.bits = bitMap.keySet();
			this.type = Pio.Type.soft;
		} else
			throw new ConfigurationException("failed to compile an attenuator from '" + node.getNodeName() + "' node");
	}

	@SuppressWarnings("javadoc")
	public static String getName(Node node) {

		return ((Element) node).getAttribute("name");
	}

	@SuppressWarnings("javadoc")
	public static String getTagName() {

		return "attenuator";
	}

	@Override
	public Node toNode(Document document) throws ConfigurationException {

		check(document);
		Element element = document.createElement(getTagName());

		element.setAttribute("name", name);
		element.setAttribute("attenuatorDefinitionID", definition);
		element.setAttribute("displayID", display);
		element.setAttribute("groupID", group);
		element.setAttribute("mapID", map);
		// Written only when true, so false round-trips as an absent attribute.
		if (readBackAvailable)
			element.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));

		// The leading newline is emitted only when there are mask bits to follow.
		if (bitMap.size() > 0)
			element.appendChild(Configurations.newline(document));

		// When bitMap is the default TreeMap, bits are written in ascending offset order whatever
		// their order in the source.
		for (Map.Entry<Integer, Integer> e : bitMap.entrySet()) {
			Element child = document.createElement("maskBit");
			child.setAttribute("physicalBitOffset", e.getKey().toString());
			Text text = document.createTextNode(e.getValue().toString());
			child.appendChild(text);
			element.appendChild(child);
			element.appendChild(Configurations.newline(document));
		}
		if (null != relay){
			element.appendChild(relay.toNode(document));
			element.appendChild(Configurations.newline(document));
		}

		return element;
	}

	@Override
	public void check(Document document) throws ConfigurationException {

		// The name must pass the repeated-capability name rule; relay connections are checked only
		// when a relay is present.
		Configurations.iviCompliantRepCapName(getTagName(), name);

		if (null != relay)
			for (Relay.Connection con : relay.connections)
				con.check();
	}

	@Override
	public String toString() {

		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append("Attenuator").append(" ");
		b.append("name:").append(name).append(",");
		b.append("definition:").append(definition).append(",");
		b.append("group:").append(group).append(",");
		b.append("map:").append(map).append(",");
		b.append("readBackAvailable:").append(readBackAvailable).append(",");
		b.append("display:").append(display).append(",");
		b.append("bits:").append(bits).append(",");
		b.append("relay:").append(relay);
		b.append("]");
		return b.toString();
	}
}
