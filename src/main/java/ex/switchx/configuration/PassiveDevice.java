package ex.switchx.configuration;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Passive devices are mostly like relays.
 * - it has connections like relays do
 * - it may have a passiveDeviceDefinitionID
 * 
 * Actually we'll re-use the
 * <relay> code and just change the tag name.
 */
public class PassiveDevice extends Relay {
  
	/**
	 * Default constructor.
	 */
	public PassiveDevice () {}
	
	/**
	 * Basic copy constructor.
	 * @param copyFrom The object to copy.
	 */
	public PassiveDevice (PassiveDevice copyFrom) {
		// Each connection is rebuilt through Connection's copy constructor, so this device holds
		// new Connection objects rather than the source's instances.
		this.name = copyFrom.name;
		this.definition = copyFrom.definition;
		this.throwsAreMutuallyExclusive = copyFrom.throwsAreMutuallyExclusive;
		this.neverInUse = copyFrom.neverInUse;
		for (Connection c : copyFrom.connections) {
		  this.connections.add(new Connection(c));
		}
	}
	
	/**
	 * Field constructor.
	 */
	public PassiveDevice (	String name,
							String definition,
							boolean throwsAreMutuallyExclusive,
							boolean neverInUse,
							Collection<Connection> connections) {
	  super(name,
			null,
			null,
			null,
			null,
	  		true,
			definition,
			throwsAreMutuallyExclusive,
			neverInUse,
			connections,
			null);
	}
	
	/**
	 * Create this object from a node containing the tag name
	 * @param n The node containing the object definition.
	 * @throws ConfigurationException 
	 */
	public PassiveDevice (Node n) throws ConfigurationException {
		// Reads a node tagged "passiveDevice"; the two-argument form lets a caller accept a
		// different tag name.
		this (n, getTagName());
	}
	
	public static String getTagName() {
		return "passiveDevice";
	}
	
	/**
	 * Constructor from a node containing the family member tag name.
	 * @param n The node containing the object definition.
	 * @param tagName The specific family member tag to use or expect.
	 * @throws ConfigurationException 
	 */
	public PassiveDevice (Node n, String tagName) throws ConfigurationException {
		
		// get object tag name
	    String stName = n.getNodeName();
	    
	    // check if its what we think it is
	    if (stName.equals(tagName)) {
	    	Element e = (Element) n;
	    	
	    	// get the name
	    	name = e.getAttribute("name");
	    	
	    	// get the attribute that says if this device to be used or not
	    	String stUse = e.getAttribute("neverIsInUse");
	    	// DOM getAttribute returns "" for a missing attribute, so an absent neverIsInUse
	    	// leaves the current value instead of forcing false; any text other than "true" (any
	    	// case) parses as false.
	    	if (!stUse.isEmpty()) {
	    		neverInUse = Boolean.parseBoolean(stUse);
	    	}
	    	
	    	// get the definition
	    	definition = e.getAttribute("passiveDeviceDefinitionID");
	    	
	    	// parse all the tags
	    	Node n2 = n.getFirstChild();
	    	// Only throwsAreMutuallyExclusive and connection children are read; text, whitespace
	    	// and unknown tags are skipped, and an empty throwsAreMutuallyExclusive element leaves
	    	// the field unchanged.
	    	while (n2 != null) {
	    		
	    		// get the tag name
	    		stName = n2.getNodeName();
	
	    		// based on the tag type
	      	  	if ((stName.equals("throwsAreMutuallyExclusive")) &&
	      	  			(n2.hasChildNodes())) {
	      	  		this.throwsAreMutuallyExclusive = Boolean.parseBoolean(Configurations.processText(n2.getChildNodes()));
	      	  	} else if (stName.equals(Connection.getTagName())) {
	      	  		Connection c = new Connection(n2);
	      	  		connections.add(c);
	      	  	}
	      	  	
	      	  	// next
	      	  	n2 = n2.getNextSibling();
	    	}
	    } else {
	      // A node with any other name is rejected, and the message names the node actually found.
	      throw new ConfigurationException("failed to compile a passive device from '" + n.getNodeName() + "' node");
	    }
	}
	
	/**
	 * Create a node from the passive device definition.
	 * @param configDoc The parent document of this new node.
	 * @return The newly created node.
	 * @throws ConfigurationException 
	 */
	@Override
	public Node toNode(Document configDoc) throws ConfigurationException {
		
		// validate that the device definition is good
		check();
		
		// create the device element
	  	Element relay = configDoc.createElement(getTagName());
	
	  	relay.setAttribute("name", this.name);
	  	// neverIsInUse is written only when true, matching the reader, which treats a missing
	  	// attribute as no change.
	  	if (neverInUse) {
	  		relay.setAttribute("neverIsInUse", Boolean.toString(neverInUse));
	  	}
	  	if ((definition != null) && (!definition.isEmpty())) {
	  		relay.setAttribute("passiveDeviceDefinitionID", this.definition);
	  	}
	
	  	// add child tags
	  	relay.appendChild(Configurations.newline(configDoc));
	  	// Only a false value is written; reading a file without this element leaves the field at
	  	// its initial value.
	  	if (throwsAreMutuallyExclusive == false) {
	  		// This local element shadows the boolean field, so the field must be reached through
	  		// this.
	  		Element throwsAreMutuallyExclusive = configDoc.createElement("throwsAreMutuallyExclusive");
	  	  	Text tValue = configDoc.createTextNode(Boolean.toString(this.throwsAreMutuallyExclusive));
	      	throwsAreMutuallyExclusive.appendChild(tValue);
	      	relay.appendChild(throwsAreMutuallyExclusive);
	  	  	relay.appendChild(Configurations.newline(configDoc));
	  	}
	  	// Connections are written in the collection's iteration order, each followed by a newline
	  	// node.
	  	for (Connection c : connections) {
	  		relay.appendChild(c.toNode(configDoc));
	  		relay.appendChild(Configurations.newline(configDoc));
	  	}
	  	
	  	// return the results
	  	return relay;
	}
	
	@Override
	public String toString() {
		return "[PassiveDevice name:" + name + 
				",definition:" + definition + 
				(throwsAreMutuallyExclusive ? ",throwsAreMutuallyExclusive" : "") + 
				",connections:" + connections + 
				"]";
	}
}
