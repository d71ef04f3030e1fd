/*
 * Models a relay read from and written back to an XML configuration: its identifying attributes,
 * an optional latching reset, and a list of connections, each holding a channel and the throws
 * that switch it. Each nested type has a copy constructor, a value constructor, a constructor that
 * parses a DOM node after checking its tag name, and a toNode method that calls check before
 * building the element. Attributes left at their default values are not written, and the parser
 * restores those same defaults when they are missing, so default values come back unchanged after
 * a write and a read. The value and node constructors of Relay also collect every non-negative bit
 * offset of their throws into bits.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Relay
 */
public class Relay {

  /**
   * Copies a relay. The connections and reset are deep-copied through their own copy constructors,
   * while the string and flag fields are assigned directly. port and bits are not copied, so the
   * copy has port -1 and an empty bits set.
   */
  public Relay(Relay source) {
    name = source.name;
    map = source.map;
    group = source.group;
    display = source.display;
    clas = source.clas;
    hidden = source.hidden;
    definition = source.definition;
    throwsAreMutuallyExclusive = source.throwsAreMutuallyExclusive;
    neverInUse = source.neverInUse;
    amplifier = source.amplifier;
    // connections already holds the empty list from its field initializer, so the copies are
    // appended to that list.
    for(Connection connection: source.connections)
      connections.add(new Connection(connection));
    // A null reset stays null; only an existing reset is copied.
    if(source.reset!=null)
      reset=new Reset(source.reset);
  }

  public Relay() {
  }

  /**
   * Stores the given connections collection itself, not a copy, so later changes to it are seen by
   * this relay. amplifier is forced to false and port keeps -1.
   */
  public Relay(String name, String map, String group, String display, String clas, boolean hidden, String definition, boolean throwsAreMutuallyExclusive, boolean neverInUse, Collection<Connection> connections, Reset reset) {
    this.name=name;
    this.map=map;
    this.group=group;
    this.display=display;
    this.clas=clas;
    this.hidden=hidden;
    this.definition=definition;
    this.throwsAreMutuallyExclusive=throwsAreMutuallyExclusive;
    this.neverInUse=neverInUse;
    this.connections=connections;
    this.reset=reset;
    amplifier=false;
    // Field initializers, including bits declared at the end of the class, run before this body,
    // so bits is an empty TreeSet here. Negative offsets mean no bit and are skipped. The set
    // sorts values and drops duplicates, e.g. throws (index 3, complement 5) and (index 3,
    // complement -1) give bits {3, 5}.
    for(Connection connection: connections) {
      for(Throw thro: connection.thros) {
        if(thro.index>=0)
          bits.add(thro.index);
        if(thro.complementIndex>=0)
          bits.add(thro.complementIndex);
      }
    }
  }

  /**
   * When built from a node, an absent attribute gives an empty string rather than null, since DOM
   * getAttribute returns an empty string for a missing attribute.
   */
  public String name = null;
  public String map = null;
  public String group = null;
  public String display = null;
  public String clas = null;
  public boolean hidden = false;
  public String definition = null;
  /**
   * Defaults to true; the XML holds an element for it only when it is false.
   */
  public boolean throwsAreMutuallyExclusive = true;
  public boolean neverInUse = false;
  public Reset reset = null;
  public Collection<Connection> connections = new ArrayList<Connection>();
  /**
   * port is neither read from nor written to XML in this class, and -1 is the only value set here.
   */
  public int port = -1;
  /**
   * amplifier is not read from the relay XML; the node constructors leave it false.
   */
  public boolean amplifier = false;

  /**
   * Parses a node whose name must be exactly "relay".
   */
  public Relay(Node node) throws ConfigurationException {
    this(node, getTagName());
  }
    
  /**
   * Lets a caller accept a different element name through tag. Any other node name throws
   * ConfigurationException before anything is read.
   */
  public Relay(Node node, String tag) throws ConfigurationException {
    String nodename = node.getNodeName();
    if(!nodename.equals(tag))
        throw new ConfigurationException("failed to compile a relay from '"+node.getNodeName()+"' node");
    String str;
    Element elem = (Element) node;
    name=elem.getAttribute("name");
    map=elem.getAttribute("mapID");
    group=elem.getAttribute("groupID");
    display=elem.getAttribute("displayID");
    clas=elem.getAttribute("class");
    // hidden and neverInUse change only when the attribute is present. Boolean.parseBoolean gives
    // true only for "true" in any case, so a value such as "yes" sets false.
    str=elem.getAttribute("hidden");
    if(!str.isEmpty())
      hidden=Boolean.parseBoolean(str);
    str=elem.getAttribute("neverIsInUse");
    if(!str.isEmpty())
      neverInUse=Boolean.parseBoolean(str);
    definition=elem.getAttribute("relayDefinitionID"); 
    // Children are scanned in document order. Text, comments and unknown elements match no branch
    // and are ignored, and a second latchingReset element replaces the first.
    for(Node child=node.getFirstChild(); child!=null; child=child.getNextSibling()) {
      nodename = child.getNodeName();
      // An empty throwsAreMutuallyExclusive element is ignored and leaves the default true.
      if(nodename.equals("throwsAreMutuallyExclusive") && child.hasChildNodes())
        throwsAreMutuallyExclusive=Boolean.parseBoolean(Configurations.processText(child.getChildNodes()));
      else if(nodename.equals(Connection.getTagName())) {
        Connection connection=new Connection(child);
        connections.add(connection);
        // Offsets are added as each connection is parsed, with the same rule as the value
        // constructor.
        for(Throw thro: connection.thros) {
          if(thro.index>=0)
            bits.add(thro.index);
          if(thro.complementIndex>=0)
            bits.add(thro.complementIndex);
        }
      }
      else if(nodename.equals(Reset.getTagName()))
        reset = new Reset(child);
    }
  }

  public static String getTagName() {
    return("relay");
  }
  
  /**
   * Validates first, so an invalid relay throws before any element is made. Optional attributes
   * are written only when they are non-empty or, for flags, when they differ from the parser's
   * default; name is always written. A newline node starts the children and one follows each
   * child, in the fixed order: mutual-exclusivity flag, then reset, then connections.
   */
  public Node toNode(Document document) throws ConfigurationException {
    check();
    Element relay = document.createElement(getTagName());
    relay.setAttribute("name", name);
    if(map!=null && !map.isEmpty())
      relay.setAttribute("mapID", map);
    if(group!=null && !group.isEmpty())
      relay.setAttribute("groupID", group);
    if(display!=null && !display.isEmpty())
      relay.setAttribute("displayID", display);
    if(clas!=null && !clas.isEmpty())
      relay.setAttribute("class", clas);
    if(hidden)
      relay.setAttribute("hidden", Boolean.toString(hidden));
    if(neverInUse)
      relay.setAttribute("neverIsInUse", Boolean.toString(neverInUse));
    if(definition!=null && !definition.isEmpty())
      relay.setAttribute("relayDefinitionID", definition);
    relay.appendChild(Configurations.newline(document));
    // Only false is written, since the parser uses true when the element is missing.
    if(!throwsAreMutuallyExclusive) {
      Element throwsAreMutuallyExclusive = document.createElement("throwsAreMutuallyExclusive");
      // The local element shadows the field, so this. is needed to read the flag.
      Text text = document.createTextNode(Boolean.toString(this.throwsAreMutuallyExclusive));
      throwsAreMutuallyExclusive.appendChild(text);
      relay.appendChild(throwsAreMutuallyExclusive);
      relay.appendChild(Configurations.newline(document));
    }
    if(reset!=null) {
      relay.appendChild(reset.toNode(document));
      relay.appendChild(Configurations.newline(document));
    }
    for(Connection connection: connections) {
      relay.appendChild(connection.toNode(document));
      relay.appendChild(Configurations.newline(document));
    }
    return(relay);
  }

  /**
   * Checks the name through Configurations.iviCompliantRepCapName, then the reset if there is one,
   * then each connection. The first failure propagates as a ConfigurationException.
   */
  public void check() throws ConfigurationException {
    Configurations.iviCompliantRepCapName(getTagName(), name);
    if(null!=reset) 
      reset.check();
    for(Connection connection: connections)
      connection.check();
  }

  /**
   * A channel is valid when it is non-null, non-empty and not NO_CHANNEL, so "OC" and "" both give
   * false.
   */
  public static boolean isValidChannel(String channel) {
    return(channel!=null && !channel.isEmpty() && !channel.equals(NO_CHANNEL));
  }
    
  /**
   * CONNECTION
   */
  public static class Connection {

    /**
     * The source channel must be non-null, or new String throws NullPointerException. pinName may
     * be null and then stays null. Throws are deep-copied into this connection's own list.
     */
    public Connection(Connection source) {
      channel=new String(source.channel);
      if(null!=source.pinName)
	pinName=new String(source.pinName);
      for(Throw thro: source.thros)
	thros.add(new Throw(thro));
    }

    /**
     * Keeps the given throws collection itself, not a copy.
     */
    public Connection(String channel, String pinName, Collection<Throw> thros) {
      this.channel=channel;
      this.pinName=pinName;
      this.thros=thros;
    }

    public String channel = null;
    public String pinName = null;
    public Collection<Throw> thros = new ArrayList<Throw>();

    /**
     * Reads the channel and optional pinName from a "common" child that has content, and builds a
     * Throw from each "throw" child in document order. A node with another name throws
     * ConfigurationException. If several common children have content, the last one wins.
     */
    public Connection(Node node) throws ConfigurationException {
      String nodename = node.getNodeName();
      if(!nodename.equals(getTagName()))
          throw new ConfigurationException("failed to compile a connection from '"+node.getNodeName()+"' node");
      for(Node child=node.getFirstChild(); child!=null; child=child.getNextSibling()) {
        nodename=child.getNodeName();
        if(nodename.equals("common") && child.hasChildNodes()) {
	  Element element=(Element)child;
	  String pinname=element.getAttribute("pinName");
	  // An empty pinName attribute leaves pinName null rather than setting it to an empty string.
	  if(!pinname.isEmpty())
	    pinName=pinname;
	  channel=Configurations.processText(child.getChildNodes());
        }
        else if(nodename.equals(Throw.getTagName()))
          thros.add(new Throw(child));
      }
    }

    public static String getTagName() {
      return("connection");
    }
    /**
     * Writes the channel as the text of a common element, adding pinName as an attribute only when
     * it is non-empty, then writes each throw. check runs first, so a missing channel fails before
     * any output.
     */
    public Node toNode(Document document) throws ConfigurationException {
      check();
      Element connection = document.createElement(getTagName());
      connection.appendChild(Configurations.newline(document));
      Element common = document.createElement("common");
      if(pinName!=null && !pinName.isEmpty())
	common.setAttribute("pinName", pinName);
      Text text = document.createTextNode(channel);
      common.appendChild(text);
      connection.appendChild(common);
      connection.appendChild(Configurations.newline(document));
      for(Throw thro: thros) {
        connection.appendChild(thro.toNode(document));
        connection.appendChild(Configurations.newline(document));
      }
      return(connection);
    }
    /**
     * A connection needs a non-empty channel, and every throw must pass its own check.
     */
    public void check() throws ConfigurationException {
      if(null==channel||channel.isEmpty())
        throw new ConfigurationException("bad value");
      for(Throw thro: thros)
        thro.check();
    }
    public String toString() {
      return("[Connection channel:"+channel+",pinName: "+pinName+",thros:"+thros+"]");
    }
  }

  /**
   * THROWS
   */
  public static class Throw {
    /**
     * Type is parsed with Enum.valueOf, so the XML must hold exactly NC or NO.
     */
    public enum Type {NC, NO}
    /**
     * channel must be non-null here, since new String of null throws NullPointerException; pinName
     * may be null.
     */
    public Throw(Throw thro) {
      index=thro.index;
      complementIndex=thro.complementIndex;
      activeHigh=thro.activeHigh;
      map=thro.map;
      channel=new String(thro.channel);
      if(null!=thro.pinName)
	pinName=new String(thro.pinName);
      type=thro.type;
      readBackAvailable=thro.readBackAvailable;
      readBackInverted=thro.readBackInverted;
      hidden=thro.hidden;
    }

    public Throw(int index, int complementIndex, boolean activeHigh, String map, String channel, String pinName, Type type, boolean readBackAvailable, boolean readBackInverted, boolean hidden) {
      this.index=index;
      this.complementIndex=complementIndex;
      this.activeHigh=activeHigh;
      this.map=map;
      this.channel=channel;
      this.pinName=pinName;
      this.type=type;
      this.readBackAvailable=readBackAvailable;
      this.readBackInverted=readBackInverted;
      this.hidden=hidden;
    }
    
    /**
     * indexAttenuator, -1, is the only negative index that check accepts. A complementIndex of -1
     * means there is no complement bit, and it is then left out of the XML.
     */
    public int index = Throw.indexAttenuator;
    public int complementIndex = -1;
    public boolean activeHigh = true;
    public String map = null;
    public String channel = null;
    public String pinName = null;
    public Type type = null;
    public boolean readBackAvailable = false;
    public boolean readBackInverted = false;
    public boolean hidden = false;

    public static final int indexAttenuator = -1;

    public Throw(Node node) throws ConfigurationException {
      String nodename = node.getNodeName();
      if(!nodename.equals(getTagName()))
          throw new ConfigurationException("failed to compile a throw from '"+node.getNodeName()+"' node");
      String str;
      Element elem=(Element)node;
      // Integer.parseInt throws the unchecked NumberFormatException on a non-numeric offset; it is
      // not turned into a ConfigurationException.
      if(!(str=elem.getAttribute("bitOffset")).isEmpty())
        index=Integer.parseInt(str);
      if(!(str=elem.getAttribute("complementOffset")).isEmpty())
        complementIndex=Integer.parseInt(str);
      if(!(str=elem.getAttribute("activeHigh")).isEmpty())
        activeHigh=Boolean.parseBoolean(str);
      if(!(str=elem.getAttribute("readBackAvailable")).isEmpty())
        readBackAvailable=Boolean.parseBoolean(str);
      if(!(str=elem.getAttribute("readBackInverted")).isEmpty())
        readBackInverted=Boolean.parseBoolean(str);
      // Type.valueOf is case-sensitive and throws IllegalArgumentException for anything but NC or
      // NO.
      if(!(str=elem.getAttribute("type")).isEmpty())
        type=Type.valueOf(str);
      // A missing mapID gives an empty string. An empty throw element leaves channel null, which
      // check later rejects.
      map=elem.getAttribute("mapID");
      if(node.hasChildNodes())
        channel=Configurations.processText(node.getChildNodes());
      if(!(str=elem.getAttribute("pinName")).isEmpty())
	pinName=str;
      if(!(str=elem.getAttribute("hidden")).isEmpty())
        hidden=Boolean.parseBoolean(str);
    }

    public static String getTagName() {
      return("throw");
    }
    /**
     * bitOffset is always written, even -1. Other attributes appear only when they are non-empty
     * or differ from the parser's defaults, and the channel becomes the element's text.
     */
    public Node toNode(Document document) throws ConfigurationException {
      check();
      Element thro = document.createElement(getTagName());
      thro.setAttribute("bitOffset", Integer.toString(index));
      if(complementIndex>=0)
        thro.setAttribute("complementOffset", Integer.toString(complementIndex));
      if(!activeHigh)
        thro.setAttribute("activeHigh", Boolean.toString(activeHigh));
      if(readBackAvailable)
        thro.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));
      if(readBackInverted)
        thro.setAttribute("readBackInverted", Boolean.toString(readBackInverted));
      if(hidden)
        thro.setAttribute("hidden", Boolean.toString(hidden));
      if(pinName!=null && !pinName.isEmpty())
	thro.setAttribute("pinName", pinName);
      if(map!=null && !map.isEmpty())
        thro.setAttribute("mapID", map);
      if(type!=null)
        thro.setAttribute("type", type.toString());
      Text text = document.createTextNode(channel);
      thro.appendChild(text);
      return(thro);
    }
    public void check() throws ConfigurationException {
      // Accepts -1 or any offset of zero or more: -1 passes, 0 passes, -2 throws.
      if(index!=indexAttenuator&&index<0)
        throw new ConfigurationException("Invalid bit offset");
      if(null==channel||channel.isEmpty())
	throw new ConfigurationException("Invalid channel name");
    }
    public String toString() {
      return("[Throw index:"+index+",activeHigh:"+activeHigh+",map:"+map+",channel:"+channel+",pinName:"+pinName+"]");
    }
  }

  /**
   * RESET
   */
  public static class Reset {
    /**
     * The copy keeps nonlatching, which the value constructor below does not take and leaves
     * false.
     */
    public Reset(Reset reset) {
      index=reset.index;
      nonlatching=reset.nonlatching;
      activeHigh=reset.activeHigh;
      automaticReset=reset.automaticReset;
      automaticCutoff=reset.automaticCutoff;
      map=reset.map;
    }
    public Reset(int index, boolean activeHigh, boolean automaticReset, boolean automaticCutoff, String map) {
      this.index=index;
      this.activeHigh=activeHigh;
      this.automaticReset=automaticReset;
      this.automaticCutoff=automaticCutoff;
      this.map=map;
    }
    /**
     * An index of -1 means no bit offset, and toNode then omits bitOffset.
     */
    public int index = -1;
    public boolean nonlatching = false;
    public boolean activeHigh = true;
    public boolean automaticCutoff = false;
    public boolean automaticReset = false;
    public String map = null;

    public Reset(Node node) throws ConfigurationException {
      String nodename = node.getNodeName();
      if(!nodename.equals(getTagName()))
          throw new ConfigurationException("failed to compile a reset from '"+node.getNodeName()+"' node");
      String str;
      Element elem=(Element)node;
      if(!(str=elem.getAttribute("bitOffset")).isEmpty())
	index=Integer.parseInt(str);
      if(!(str=elem.getAttribute("nonlatching")).isEmpty())
        nonlatching=Boolean.parseBoolean(str);
      if(!(str=elem.getAttribute("activeHigh")).isEmpty())
	activeHigh=Boolean.parseBoolean(str);
      if(!(str=elem.getAttribute("automaticReset")).isEmpty())
        automaticReset=Boolean.parseBoolean(str);
      if(!(str=elem.getAttribute("automaticCutoff")).isEmpty())
        automaticCutoff=Boolean.parseBoolean(str);
      // mapID becomes an empty string when the attribute is absent.
      map=elem.getAttribute("mapID");
    }
    public static String getTagName() {
      return("latchingReset");
    }
    /**
     * Unlike Throw, bitOffset is written only for an index of zero or more, so the default -1
     * comes back as a missing attribute. Flags are written only when they differ from their
     * defaults.
     */
    public Node toNode(Document document) throws ConfigurationException {
      check();
      Element reset = document.createElement(getTagName());
      if(index>=0)
        reset.setAttribute("bitOffset", Integer.toString(index));
      if(nonlatching)
	reset.setAttribute("nonlatching", Boolean.toString(nonlatching));
      if(!activeHigh)
	reset.setAttribute("activeHigh", Boolean.toString(activeHigh));
      if(automaticReset)
        reset.setAttribute("automaticReset", Boolean.toString(automaticReset));
      if(automaticCutoff)
        reset.setAttribute("automaticCutoff", Boolean.toString(automaticCutoff));
      if(map!=null && !map.isEmpty())
	reset.setAttribute("mapID", map);
      return(reset);
    }
    public void check() throws ConfigurationException {
    }
    public String toString() {
      return("[Reset index:"+index+",activeHigh:"+activeHigh+",map:"+map+"]");
    }
  }

  /**
   * throwsAreMutuallyExclusive appears in the text only when it is true.
   */
  public String toString() {
    return("[Relay name:"+name+",map:"+map+",group:"+group+",display:"+display+",clas:"+clas+",hidden:"+hidden+",neverInUse:"+neverInUse+",definition:"+definition+(throwsAreMutuallyExclusive?",throwsAreMutuallyExclusive":"")+",reset:"+reset+",connections:"+connections+"]");
  }
  
  /**
   * NO_CHANNEL is the value isValidChannel rejects as a channel.
   */
  public static String NO_CHANNEL = "OC";
  public static String DUMMY_RDB = "RDB";

  /**
   * Sorted set of distinct bit offsets, filled by the value and node constructors from their
   * throws. It is not recomputed when connections changes later.
   */
  public Collection<Integer> bits = new TreeSet<Integer>();
}
