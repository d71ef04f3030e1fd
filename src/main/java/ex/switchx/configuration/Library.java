/*
 * Holds a library's name and version, read from and written to the name and version attributes of
 * a library element.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Library {
    public String name = null;
    public String version = null;

    public Library(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * The tag name is not checked. Any failure, such as a ClassCastException for a non-element
     * node, becomes a ConfigurationException, and missing attributes yield "".
     */
    public Library(Node node) throws ConfigurationException {
        try{
            Element element = (Element)node;
            this.name = element.getAttribute("name");
            this.version = element.getAttribute("version");
        } catch(final Exception e) {
            throw new ConfigurationException("failed to compile library " +
                    "info from '"+node.getNodeName()+"' node");
        }
    }

    public Node toNode (Document document) throws ConfigurationException {
        Element element = document.createElement(getTagName());
        element.setAttribute("name", this.name);
        element.setAttribute("version", this.version);
        return element;
    }

    public static String getTagName() {
        return "library";
    }
    /**
     * Reads only the name attribute without building a Library; the node must be an Element, and
     * its tag is not checked.
     */
    public static String getName(Node node) {
        return ((Element)node).getAttribute("name");
    }
}
