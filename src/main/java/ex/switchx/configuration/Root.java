package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Root
 */
public class Root {
    public enum Type {standard, template, library}
    /**
     * A root built from values always has type standard.
     */
    public Root(String version, String document, SystemInfo systemInfo) throws ConfigurationException {
        schemaVersion = version;
        documentVersion = document;
        type = Type.standard;
        this.systemInfo = systemInfo;
    }

    /**
     * A missing type gives standard. Otherwise Type.valueOf needs an exact, case-sensitive match
     * such as "template" and throws IllegalArgumentException for anything else. systemInfo is not
     * read here and stays null.
     */
    public Root(Node node) throws ConfigurationException {
        String nodename = node.getNodeName();
        if(!nodename.equals(getTagName()))
            throw new ConfigurationException("failed to compile the root from '" + node.getNodeName() + "' node");
        Element root = (Element) node;
        schemaVersion = root.getAttribute("schemaVersion");
        documentVersion = root.getAttribute("documentVersion");
        String typ = root.getAttribute("type");
        if(typ.isEmpty())
            type = Type.standard;
        else
            type = Type.valueOf(typ);
    }

    public static String getTagName() {
        return ("vtiSwitch");
    }

    /**
     * The versions are checked before the tag name, so empty versions fail even on the wrong node.
     */
    public static void set(Node node, String version, String document) throws ConfigurationException {
        check(version, document);
        String nodename = node.getNodeName();
        if(!nodename.equals(getTagName()))
            throw new ConfigurationException("failed to compile the root from '" + node.getNodeName() + "' node");
        Element element = (Element) node;
        element.setAttribute("schemaVersion", version);
        element.setAttribute("documentVersion", document);
    }

    /**
     * The document must not already have a root element, since DOM allows only one and appendChild
     * would throw a DOMException.
     */
    public void toDocument(Document document) throws ConfigurationException {
        Element element = document.createElement(getTagName());
        set(element, schemaVersion, documentVersion);
        element.setAttribute("type", type.toString());
        if(systemInfo != null) {
            element.appendChild(Configurations.newline(document));
            element.appendChild(systemInfo.toNode(document));
            element.appendChild(Configurations.newline(document));
        }
        document.appendChild(element);
    }

    public static void check(String version, String document) throws ConfigurationException {
        if(null == version || version.isEmpty())
            throw new ConfigurationException("Schema version not specified");
        if(null == document || document.isEmpty())
            throw new ConfigurationException("Document version not specified");
    }

    public String toString() {
        return ("[Root schemaVersion:" + schemaVersion + ",documentVersion:" + documentVersion + ",systemInfo:" + systemInfo + "]");
    }

    public String schemaVersion = null;
    public String documentVersion = null;
    public Type type = null;
    public SystemInfo systemInfo = null;
}
