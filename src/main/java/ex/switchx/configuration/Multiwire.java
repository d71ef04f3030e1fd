/*
 * Models a multi-wire channel: a name, optional comma-separated functions, a current-channel flag,
 * and an ordered list of subname channels, each tagged with a wire type from H1 to L4. The Node
 * constructor reads a multiWireChannel element and its subname children. toNode writes the same
 * shape back and omits the functions and isCurrentChannel attributes when they hold their
 * defaults. The slot copy constructor derives a per-slot instance by prefixing every name with the
 * slot number.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Multiwire {
    public String name;
    public Collection<Channel> channels = new ArrayList<Channel>();
    public String[] functions = new String[0];
    public boolean isCurrentChannel = false;

    public Multiwire(String name, Collection<Channel> channels,
            String[] functions, boolean isCurrentChannel) {
        this.name = name;
        this.channels = channels;
        this.functions = functions;
        this.isCurrentChannel = isCurrentChannel;
    }

    /**
     * The element's tag name is not checked here, unlike the subname children.
     */
    public Multiwire(Node node) throws ConfigurationException {
        Element element = (Element)node;
        this.name = element.getAttribute("name");

        // Split limit 0 drops trailing empty pieces: "a,b," gives [a, b]. Pieces are not trimmed,
        // so "a, b" keeps " b". An absent attribute gives [""], which the next check turns into an
        // empty array.
        this.functions = element.getAttribute("functions").split(",", 0);
        if(this.functions.length == 1&&this.functions[0].equals("")) {
            this.functions = new String[0];
        }

        String attr = element.getAttribute("isCurrentChannel");
        if(!attr.isEmpty()) {
            // Boolean.valueOf gives true for "true" in any letter case; any other non-empty value
            // gives false.
            this.isCurrentChannel = Boolean.valueOf(attr);
        }

        // Only direct subname children are collected, in document order; an unknown type attribute
        // makes Channel throw IllegalArgumentException.
        for(node = node.getFirstChild();node != null;node = node.getNextSibling()) {
            if(node.getNodeName().equals(Channel.getTagName())) {
                this.channels.add(new Channel(node));
            }
        }
    }

    /**
     * Example: slot 2 with name "mux" and channel "a" gives "2!mux" and "2!a", keeping each type.
     * The functions array is shared, not copied, so element changes show in both instances.
     */
    public Multiwire(Multiwire m, int slot) {
        this.name = String.format("%d!%s", slot, m.name);
        for(Channel c : m.channels) {
            this.channels.add(new Channel(String.format("%d!%s", slot, c.name), c.type));
        }
        this.functions = m.functions;
        this.isCurrentChannel = m.isCurrentChannel;
    }

    public Node toNode(Document document) throws ConfigurationException {
        Element element = document.createElement(getTagName());
        element.setAttribute("name", this.name);
        // Omitting an empty list means reading the element back yields an empty array again, not
        // [""].
        if(this.functions.length > 0) {
            element.setAttribute("functions", String.join(",", this.functions));
        }
        if(this.isCurrentChannel) {
            element.setAttribute("isCurrentChannel", Boolean.toString(this.isCurrentChannel));
        }

        for(Channel channel : this.channels) {
            element.appendChild(channel.toNode(document));
        }
        return element;
    }

    public static String getTagName() {
        return "multiWireChannel";
    }

    public String toString() {
        return "[Multiwire name:" + this.name +
        		",channels:" + this.channels +
        		",functions:" + java.util.Arrays.toString(this.functions) +
        		",isCurrentChannel:" + this.isCurrentChannel +
        		"]";
    }

    public static class Channel {
        public enum Type { H1,L1,H2,L2,H3,L3,H4,L4 };

        public String name = null;
        public Type type = null;

        public Channel(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public Channel(Node node) throws ConfigurationException {
            if(node.getNodeName().equals(getTagName())) {
                // The channel name is the text content of the subname element; the wire type comes
                // from its type attribute.
                this.name = Configurations.processText(node.getChildNodes());
                // valueOf is case-sensitive, and a missing type attribute ("") throws
                // IllegalArgumentException rather than ConfigurationException.
                this.type = Type.valueOf(((Element)node).getAttribute("type"));
            } else {
                throw new ConfigurationException("failed to compile a "+
                        "subname from '"+node.getNodeName()+"' node");
            }
        }

        public Node toNode(Document document) throws ConfigurationException {
            Element element = document.createElement(getTagName());
            element.appendChild(document.createTextNode(this.name));
            element.setAttribute("type", this.type.toString());
            return element;
        }

        public static String getTagName() {
            return "subname";
        }

        public String toString() {
            return "[Channel name:" + this.name +
            		",type:" + this.type +
            		"]";
        }
    }
}
