/*
 * Parses a relayDefinition element into its id, amplifier flag, description, name/value
 * properties, link, and the Relay and Channel objects it contains. The constructor checks the tag
 * name and reads the attributes. It then hands each child node, in document order, to processNode,
 * which fills the fields of the definition passed to it and ignores nodes it does not know.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relay definition
 */
public class RelayDefinition {

  public RelayDefinition() {
  }

  public String id = null;
  public String description = null;
  public String linkName = null;
  public String linkLocation = null;
  public boolean amplifier;

  public Collection<String[]> properties = new ArrayList<String[]>();
  public Collection<Channel> channels = new ArrayList<Channel>();
  public Collection<Relay> relays = new ArrayList<Relay>();

  /**
   * amplifier stays false unless the attribute is present, and then it is true only for "true" in
   * any case.
   */
  public RelayDefinition(Node node) throws ConfigurationException {
    String nodename = node.getNodeName();
    if(!nodename.equals(getTagName()))
        throw new ConfigurationException("failed to compile a relay definition from '"+node.getNodeName()+"' node");
    String str;
    Element elem=(Element)node;
    id = elem.getAttribute("id");
    if(!(str=elem.getAttribute("amplifier")).isEmpty()) {
      amplifier=Boolean.parseBoolean(str);
    }
    processNodes(this,node.getChildNodes()); 
  }

  public static String getTagName() {
    return("relayDefinition");
  }
  /**
   * Returns an empty string when the element has no id attribute.
   */
  public static String getId(Node node) {
    Element elem=(Element)node;
    return(elem.getAttribute("id"));
  }

  private static void processNodes(RelayDefinition definition, NodeList nodes) throws ConfigurationException {
    for(int i=0; i<nodes.getLength(); i++)
      processNode(definition, nodes.item(i));
  }

  /**
   * A property with an empty name is dropped, but its value may be empty. An empty link element
   * uses its href as the name. Later description or link elements overwrite earlier ones.
   */
  private static void processNode(RelayDefinition definition, Node node) throws ConfigurationException {
    String nodename = node.getNodeName();
    if(nodename.equals("description") && node.hasChildNodes())
        definition.description=Configurations.processText(node.getChildNodes());
    else if(nodename.equals("property")) {
      Element prop=(Element)node;
      String pname = prop.getAttribute("name");
      String value = prop.getAttribute("value");
      if(!pname.isEmpty())
	  definition.properties.add(new String[]{pname,value});
    }
    else if(nodename.equals("link")) {
      Element elem=(Element)node;
      definition.linkLocation=elem.getAttribute("href");
      if(node.hasChildNodes())
        definition.linkName=Configurations.processText(node.getChildNodes());
      else
        definition.linkName=definition.linkLocation;
    }     
    else if(nodename.equals(Relay.getTagName()))
      definition.relays.add(new Relay(node));
    else if(nodename.equals(Channel.getTagName()))
      definition.channels.add(new Channel(node));
  }
  public String toString() {
    return("[RelayDefinition id:"+id+",description:"+description+",properties:"+properties+",linkName:"+linkName+",linkLocation:"+linkLocation+",relays: "+relays+",channels: "+channels+"]");
  }
}
