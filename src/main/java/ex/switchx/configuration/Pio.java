/*
 * Models a parallel I/O entry of the configuration and converts it to and from an XML element
 * tagged "parallelio". The Node constructor reads the attributes first, then walks the child
 * elements, collecting bitOffset values into bits and boardNumber into board. toNode runs check
 * first, writes each optional attribute only when it is set, and then writes either a boardNumber
 * child or one bitOffset child per bit, depending on type.
 */
package ex.switchx.configuration;

import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Pio {
			
	/**
	 * The "type" attribute is parsed with valueOf, so it must read exactly "hard" or "soft"; any
	 * other text, including an absent attribute, throws IllegalArgumentException rather than
	 * ConfigurationException.
	 */
	public static enum Type {
		hard,
		soft
	}
	
	public String name = null;
	public Type type = null;
	public String map = null;
	public String group = null;
	public String display = null;
	public boolean readBackAvailable = false;
	public boolean invertOutput = false;
	/**
	 * A TreeSet keeps parsed bits ascending and drops duplicates, so
	 * <bitOffset>3</bitOffset><bitOffset>1</bitOffset><bitOffset>3</bitOffset> yields [1, 3].
	 */
	public Collection<Integer> bits = new TreeSet<Integer>();
	/**
	 * -1 marks a board number that was never read; a hard Pio without one is written out as
	 * boardNumber -1.
	 */
	public int board = -1;
	public int port = -1;
	
	/**
	 * Default constructor.
	 */
	public Pio() {}
	
	public Pio(		String name,
			Type type,
            String map,
			String group,
			String display,
			boolean readBackAvailable,
			boolean invertOutput,
			Collection<Integer> bits,
			int board) {
		this.name = name;
		this.type = type;
		this.map = map;
		this.group = group;
		this.display = display;
		this.readBackAvailable = readBackAvailable;
		this.invertOutput = invertOutput;
		// The caller's collection is stored by reference, so its ordering and duplicates carry
		// through to toNode.
		this.bits = bits;
		this.board = board;
	}
	
	public Pio(Node n) throws ConfigurationException {
		// get object tag name
	    String stName = n.getNodeName();
	    
	    // check if its what we think it is
	    if (stName.equals(Pio.getTagName())) {
	    	Element e = (Element) n;
	    	
	    	// get the name
	    	name = e.getAttribute("name");
	    	
	    	// get the type
	    	type = Pio.Type.valueOf(e.getAttribute("type"));
	    	
	    	// get the attributes we do have
	    	map = e.getAttribute("mapID");
		    group = e.getAttribute("groupID");
	    	display = e.getAttribute("displayID");
		    // An absent attribute leaves the default false; otherwise parseBoolean gives true only
		    // for "true" in any case.
		    String inv = e.getAttribute("invertOutput");
		    if (!inv.isEmpty()) {
		    	invertOutput = Boolean.parseBoolean(inv);
		    }
	    	String rba = e.getAttribute("readBackAvailable");
		    if (!rba.isEmpty()) {
		    	readBackAvailable = Boolean.parseBoolean(rba);
		    }
	    	
		    // get the child tags
	    	Node n2 = n.getFirstChild();
	    	// Whitespace text nodes and unknown or empty tags fall through both branches and are
	    	// skipped.
	    	while (n2 != null) {
	    		
	    		// get the tag name
	    		stName = n2.getNodeName();
	
	    		// based on the tag type
	      	  	if ((stName.equals("bitOffset")) &&
	      	  			(n2.hasChildNodes())) {
	      	  		// Non-numeric text throws NumberFormatException.
	      	  		bits.add(Integer.parseInt(Configurations.processText(n2.getChildNodes())));
	      	  	} else if ((stName.equals("boardNumber")) &&
	      	  				(n2.hasChildNodes())) {
	      	  		// A repeated boardNumber overwrites the earlier value.
	      	  		board = Integer.parseInt(Configurations.processText(n2.getChildNodes()));
	      	  	}
	      	  	
	      	  	// next
	      	  	n2 = n2.getNextSibling();
	    	}
	    } else {
	      throw new ConfigurationException("failed to compile a parallel port from '" + n.getNodeName() + "' node");
	    }
	}
	
	public static String getTagName() {
		return "parallelio";
	}
	
	/**
	 * The name is checked before the element is built, so a failing name yields no element.
	 */
	public Node toNode(Document configDoc) throws ConfigurationException {
		
		// validate the name
		check(configDoc);
		
		// create the device element
	  	Element io = configDoc.createElement(getTagName());
	  	io.setAttribute("name", this.name);
	  	io.setAttribute("type", type.toString());
	  	if (invertOutput) {
	  		io.setAttribute("invertOutput", Boolean.toString(invertOutput));
	  	}
	    if ((display != null) &&
	    	(!display.isEmpty())) {
	    	io.setAttribute("displayID", display);
	    }
	    if ((group != null) &&
	    	(!group.isEmpty())) {
	    	io.setAttribute("groupID", group);
	    }
	    if ((map != null) &&
	    	(!map.isEmpty())) {
	    	io.setAttribute("mapID", this.map);
	    }
	    if (readBackAvailable) {
	    	io.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));
	    }
	    // Only one of board or bits is written: a hard Pio never emits its bits and a soft Pio
	    // never emits its board.
	    if (type == Type.hard) {
	    	Element boardnum = configDoc.createElement("boardNumber");
	      	Text bValue = configDoc.createTextNode(Integer.toString(board));
	      	boardnum.appendChild(bValue);
	      	io.appendChild(Configurations.newline(configDoc));
	      	io.appendChild(boardnum);
	      	io.appendChild(Configurations.newline(configDoc));
	    } else {
	    	// With no bits the element has no children, so it serialises as an empty tag.
	    	if (bits.size() > 0) {
	    	  	io.appendChild(Configurations.newline(configDoc));
	    	}
	    	for (Integer bit : bits) {
	    		Element bitO = configDoc.createElement("bitOffset");
	    		Text bitValue = configDoc.createTextNode(bit.toString());
	    		bitO.appendChild(bitValue);
	    		io.appendChild(bitO);
	    	  	io.appendChild(Configurations.newline(configDoc));
	    	}
	    }
	    // return the results
	  	return io;
	}
	
	public void check(Document configDoc) throws ConfigurationException {
		Configurations.iviCompliantRepCapName(getTagName(), this.name);
	}
	
	@Override
	public String toString() {
		return "[Pio name:" + name + 
				",type:" + type + 
				",group:" + group + 
				",map:" + map + 
				",readBackAvailable:" + readBackAvailable + 
				",display:" + display + 
				",bits:" + bits + 
				",board:" + board + 
				"]";
	}
	
}
