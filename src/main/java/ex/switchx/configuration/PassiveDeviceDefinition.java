package ex.switchx.configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines sets of passive devices.
 * Included in <passiveDeviceDefinition id="uid42"> </passiveDeviceDefinition>
 */
public class PassiveDeviceDefinition extends RelayDefinition {

	
	/**
	 * Default constructor.
	 */
	public PassiveDeviceDefinition () {}
	
	/**
	 * Creates this object from an xml node
	 * @param n The xml node to use.
	 * @throws ConfigurationException
	 */
	public PassiveDeviceDefinition (Node n) throws ConfigurationException {
	  // Any node not tagged "passiveDeviceDefinition" is rejected; a missing id attribute yields
	  // "".
	  String stName = n.getNodeName();
	  if (stName.equals(getTagName())) {
	  	Element e = (Element) n;
	  	
	  	// copy the id
	    id = e.getAttribute("id");
	    
	    // create the nodes
	    processNodes(this, n.getChildNodes());
	    
	  } else {
	    throw new ConfigurationException("Failed to compile a passive device definition from '" + n.getNodeName() + "' node");
	  }
	}
	
	/**
	 * @return The tag name for this object.
	 */
	public static String getTagName() {
		return "passiveDeviceDefinition";
	}
	
	/**
	 * Convert the nodes into channels and relays of the definition.
	 * @param pdd The definition to fill.
	 * @param nl A list of child nodes to process.
	 */
	private static void processNodes(PassiveDeviceDefinition pdd, NodeList nl) 
					throws ConfigurationException {

	  // Process every item in the list.
	  for (int i = 0; i < nl.getLength();i++) {
		processNode(pdd, nl.item(i));
	  }
	}
	
	/**
	   * Create an object from a node.
	   * @param pdd The parent 
	   * @param n The node representing this object.
	   * @throws ConfigurationException
	   */
	private static void processNode(PassiveDeviceDefinition pdd, Node n)
		throws ConfigurationException {

	  String stName = n.getNodeName();
	  // Only channel and relay children are kept, and passive devices inside a definition are
	  // parsed as plain Relay objects; text nodes and other tags are skipped without error.
	  if (stName.equals(Channel.getTagName())) {
	    pdd.channels.add(new Channel(n));
	  } else if (stName.equals(Relay.getTagName())) {
	    pdd.relays.add(new Relay(n));
	  }
	}
	
	@Override
	public String toString() {
		// The relays list is printed under the "passive devices" label; channels are not included.
		return "[PassiveDeviceDefinition id:" + id +
				",passive devices: " + relays + 
				"]";
	}
	
}
