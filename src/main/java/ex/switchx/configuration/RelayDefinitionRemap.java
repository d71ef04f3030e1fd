/*
 * Pairs a key with a relay definition ID and converts the pair to and from a relayDefinitionRemap
 * element.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Relay definition remap
 */
public class RelayDefinitionRemap {
   
  public String key = null;
  public String relayDefinitionID = null;

  public RelayDefinitionRemap(String key, String relayDefinitionID) {
    this.key=key;
    this.relayDefinitionID=relayDefinitionID;
  }

  /**
   * Unlike the other parsers, this one does not check the tag name. Any exception while reading,
   * such as a node that is not an Element, becomes a ConfigurationException, and missing
   * attributes give empty strings.
   */
  public RelayDefinitionRemap(Node node) throws ConfigurationException {
    try {
      Element elem=(Element)node; 
      key=elem.getAttribute("key");
      relayDefinitionID=elem.getAttribute("relayDefinitionID");
    }
    catch(Exception ex) {
      throw new ConfigurationException("failed to compile a relay definition remap from '"+node.getNodeName()+"' node");
    }
  }
	
  public Node toNode(Document document) throws ConfigurationException {
    Element remap = document.createElement(getTagName());
    remap.setAttribute("key", key);
    remap.setAttribute("relayDefinitionID", relayDefinitionID);
    return(remap);
  }

  public static String getTagName() { return("relayDefinitionRemap"); }
}
