/*
 * Reads and writes a switch channel definition as XML DOM: an id attribute plus fourteen
 * characteristic child elements, all kept as strings. ChannelDefinition(Node) takes the id from
 * the channelDefinition element and hands that same element to Characteristics, which scans its
 * direct children by tag name. toNode goes the other way. It first validates the id through
 * Configurations. It then writes the id attribute, and Characteristics.toNode checks that every
 * value is present and parses as a float before appending one child element per value. The writer
 * uses the same tag names the reader matches.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ChannelDefinition {
    /**
     * Set from the id attribute when parsing; an absent attribute yields "" rather than null.
     */
    public String id = null;
    /**
     * Its values are appended directly under this element by toNode, with no wrapper element.
     */
    public Characteristics characteristics = null;

    /**
     * Stores both arguments as given; nothing is validated until toNode runs check and the
     * characteristics' own check.
     */
    public ChannelDefinition(String id, Characteristics characteristics)
            throws ConfigurationException {
        this.id = id;
        this.characteristics = characteristics;
    }

    public ChannelDefinition(Node node) throws ConfigurationException {
        String nodeName = node.getNodeName();
        // The node name must equal "channelDefinition" exactly (case-sensitive); any other node
        // gives a ConfigurationException naming it.
        if (nodeName.equals(getTagName())) {
            Element element = null;

            element = (Element) node;
            // DOM getAttribute returns "" for a missing attribute, so id is never null after this
            // constructor; nothing here rejects an empty id.
            this.id = element.getAttribute("id");

            // The whole channelDefinition node is passed, so characteristics are read from its
            // direct children, as toNode writes them.
            this.characteristics = new Characteristics(node);
        } else {
            throw new ConfigurationException("failed to compile a "
                    + "channel definition from '" + node.getNodeName() + "' "
                    + "node");
        }

    }

    /**
     * Shared tag name: it is matched when parsing, used to create the element and passed to the id
     * check.
     */
    public static String getTagName() {
        return "channelDefinition";
    }

    public Node toNode(Document document) throws ConfigurationException {
        Element element = null;

        // The id is validated before any element is built, so a bad id stops serialization at
        // once.
        check(document);

        element = document.createElement(getTagName());

        element.setAttribute("id", this.id);

        // Separates the opening tag from the first characteristic; Characteristics.toNode adds its
        // own newline after each child it writes.
        element.appendChild(Configurations.newline(document));

        // If any characteristic is missing or not numeric, this throws after the element has been
        // created but before it is returned, so the caller receives nothing.
        this.characteristics.toNode(document, element);

        return element;
    }

    /**
     * Validates only the id, by passing the tag name and id to
     * Configurations.iviCompliantRepCapName; the characteristics are checked separately when they
     * are written.
     */
    public void check(Document document) throws ConfigurationException {
        Configurations.iviCompliantRepCapName(getTagName(),this.id);
    }

    public String toString() {
        return "[" + "id:" + this.id + "," + this.characteristics + "]";
    }

    /**
     * Fourteen electrical and timing limits held as raw strings; they are parsed only to check
     * that they are numbers and are never stored as numbers.
     */
    public static class Characteristics {
        public String aCCurrentCarryMax = null;
        public String aCCurrentSwitchingMax = null;
        public String aCPowerCarryMax = null;
        public String aCPowerSwitchingMax = null;
        public String aCVoltageMax = null;
        public String bandwidth = null;
        public String impedance = null;
        public String dCCurrentCarryMax = null;
        public String dCCurrentSwitchingMax = null;
        public String dCPowerCarryMax = null;
        public String dCPowerSwitchingMax = null;
        public String dCVoltageMax = null;
        public String settlingTime = null;
        public String wireMode = null;

        /**
         * Leaves every field null, so check fails with "Attribute not specified" until all
         * fourteen are set.
         */
        public Characteristics() {

        }

        /**
         * Arguments are stored as given, in the same fixed order that toNode and check use; no
         * validation happens here.
         */
        public Characteristics(String aCCurrentCarryMax,
                String aCCurrentSwitchingMax, String aCPowerCarryMax,
                String aCPowerSwitchingMax, String aCVoltageMax,
                String bandwidth, String impedance,
                String dCCurrentCarryMax, String dCCurrentSwitchingMax,
                String dCPowerCarryMax, String dCPowerSwitchingMax,
                String dCVoltageMax, String settlingTime, String wireMode) {
            this.aCCurrentCarryMax = aCCurrentCarryMax;
            this.aCCurrentSwitchingMax = aCCurrentSwitchingMax;
            this.aCPowerCarryMax = aCPowerCarryMax;
            this.aCPowerSwitchingMax = aCPowerSwitchingMax;
            this.aCVoltageMax = aCVoltageMax;
            this.bandwidth = bandwidth;
            this.impedance = impedance;
            this.dCCurrentCarryMax = dCCurrentCarryMax;
            this.dCCurrentSwitchingMax = dCCurrentSwitchingMax;
            this.dCPowerCarryMax = dCPowerCarryMax;
            this.dCPowerSwitchingMax = dCPowerSwitchingMax;
            this.dCVoltageMax = dCVoltageMax;
            this.settlingTime = settlingTime;
            this.wireMode = wireMode;
        }

        /**
         * Reads only the direct children of the given node; deeper descendants are never visited.
         */
        public Characteristics(Node node)
                throws ConfigurationException {
            processNodes(this, node.getChildNodes());
        }

        /**
         * Visits children in document order. Text and whitespace nodes match no name in
         * processNode and leave every field unchanged.
         */
        private static void processNodes(Characteristics characteristic,
                NodeList nodeList)
                throws ConfigurationException {
            Node node = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                processNode(characteristic, node);
            }
        }

        private static void processNode(Characteristics characteristic,
                Node node) throws ConfigurationException {
            String name = node.getNodeName();
            // The text is extracted for every child before its name is tested, including children
            // that are then ignored.
            String text = Configurations.processText(node.getChildNodes());

            // Tag names are matched case-sensitively with lowercase "ac"/"dc" prefixes, although
            // the field names use "aC"/"dC". If an element appears twice, the later one overwrites
            // the earlier. Unknown names are ignored, and an element that never appears leaves its
            // field null.
            if (name.equals("acCurrentCarryMax")) {
                characteristic.aCCurrentCarryMax = text;
            } else if (name.equals("acCurrentSwitchingMax")) {
                characteristic.aCCurrentSwitchingMax = text;
            } else if (name.equals("acPowerCarryMax")) {
                characteristic.aCPowerCarryMax = text;
            } else if (name.equals("acPowerSwitchingMax")) {
                characteristic.aCPowerSwitchingMax = text;
            } else if (name.equals("acVoltageMax")) {
                characteristic.aCVoltageMax = text;
            } else if (name.equals("bandwidth")) {
                characteristic.bandwidth = text;
            } else if (name.equals("impedance")) {
                characteristic.impedance = text;
            } else if (name.equals("dcCurrentCarryMax")) {
                characteristic.dCCurrentCarryMax = text;
            } else if (name.equals("dcCurrentSwitchingMax")) {
                characteristic.dCCurrentSwitchingMax = text;
            } else if (name.equals("dcPowerCarryMax")) {
                characteristic.dCPowerCarryMax = text;
            } else if (name.equals("dcPowerSwitchingMax")) {
                characteristic.dCPowerSwitchingMax = text;
            } else if (name.equals("dcVoltageMax")) {
                characteristic.dCVoltageMax = text;
            } else if (name.equals("settlingTime")) {
                characteristic.settlingTime = text;
            } else if (name.equals("wireMode")) {
                characteristic.wireMode = text;
            }
        }

        /**
         * Appends the fourteen elements directly under parent in the fixed order that check uses,
         * each followed by a newline node.
         */
        public void toNode(Document document, Element parent)
                throws ConfigurationException {
            Element element = null;
            Text text = null;

            // Runs before anything is appended, so a failing set adds nothing to parent.
            check();

            // Each block follows the same pattern: an element holding one text node with the
            // field's string, then a newline sibling. For example, aCCurrentCarryMax "2.0" becomes
            // <acCurrentCarryMax>2.0</acCurrentCarryMax>.
            element = document.createElement("acCurrentCarryMax");
            text = document.createTextNode(this.aCCurrentCarryMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("acCurrentSwitchingMax");
            text = document.createTextNode(this.aCCurrentSwitchingMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("acPowerCarryMax");
            text = document.createTextNode(this.aCPowerCarryMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("acPowerSwitchingMax");
            text = document.createTextNode(this.aCPowerSwitchingMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("acVoltageMax");
            text = document.createTextNode(this.aCVoltageMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("bandwidth");
            text = document.createTextNode(this.bandwidth);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("impedance");
            text = document.createTextNode(this.impedance);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("dcCurrentCarryMax");
            text = document.createTextNode(this.dCCurrentCarryMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("dcCurrentSwitchingMax");
            text = document.createTextNode(this.dCCurrentSwitchingMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("dcPowerCarryMax");
            text = document.createTextNode(this.dCPowerCarryMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("dcPowerSwitchingMax");
            text = document.createTextNode(this.dCPowerSwitchingMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("dcVoltageMax");
            text = document.createTextNode(this.dCVoltageMax);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            element = document.createElement("settlingTime");
            text = document.createTextNode(this.settlingTime);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));

            // The last element is also followed by a newline, so parent's content ends with a
            // newline node.
            element = document.createElement("wireMode");
            text = document.createTextNode(this.wireMode);
            element.appendChild(text);
            parent.appendChild(element);
            parent.appendChild(Configurations.newline(document));
        }

        /**
         * Two passes. Presence is checked first, so isNumeric never receives null. For example,
         * wireMode "" fails here with "Attribute not specified", while wireMode "2w" passes this
         * test and fails the next one. Neither message names the field that failed.
         */
        public void check() throws ConfigurationException {
            if(null == this.aCCurrentCarryMax
                    ||this.aCCurrentCarryMax.isEmpty()
                    ||null == this.aCCurrentSwitchingMax
                    ||this.aCCurrentSwitchingMax.isEmpty()
                    ||null == this.aCPowerCarryMax
                    ||this.aCPowerCarryMax.isEmpty()
                    ||null == this.aCPowerSwitchingMax
                    ||this.aCPowerSwitchingMax.isEmpty()
                    ||null == this.aCVoltageMax
                    ||this.aCVoltageMax.isEmpty()
                    ||null == this.bandwidth
                    ||this.bandwidth.isEmpty()
                    ||null == this.impedance
                    ||this.impedance.isEmpty()
                    ||null == this.dCCurrentCarryMax
                    ||this.dCCurrentCarryMax.isEmpty()
                    ||null == this.dCCurrentSwitchingMax
                    ||this.dCCurrentSwitchingMax.isEmpty()
                    ||null == this.dCPowerCarryMax
                    ||this.dCPowerCarryMax.isEmpty()
                    ||null == this.dCPowerSwitchingMax
                    ||this.dCPowerSwitchingMax.isEmpty()
                    ||null == this.dCVoltageMax
                    ||this.dCVoltageMax.isEmpty()
                    ||null == this.settlingTime
                    ||this.settlingTime.isEmpty()
                    ||null == this.wireMode
                    ||this.wireMode.isEmpty()
                    ) {
                throw new ConfigurationException("Attribute not specified");
            }
            // Every field must parse as a float, including settlingTime and wireMode. The first
            // failure short-circuits the rest.
            if(!this.isNumeric(this.aCCurrentCarryMax)
                    ||!this.isNumeric(this.aCCurrentSwitchingMax)
                    ||!this.isNumeric(this.aCPowerCarryMax)
                    ||!this.isNumeric(this.aCPowerSwitchingMax)
                    ||!this.isNumeric(this.aCVoltageMax)
                    ||!this.isNumeric(this.bandwidth)
                    ||!this.isNumeric(this.impedance)
                    ||!this.isNumeric(this.dCCurrentCarryMax)
                    ||!this.isNumeric(this.dCCurrentSwitchingMax)
                    ||!this.isNumeric(this.dCPowerCarryMax)
                    ||!this.isNumeric(this.dCPowerSwitchingMax)
                    ||!this.isNumeric(this.dCVoltageMax)
                    ||!this.isNumeric(this.settlingTime)
                    ||!this.isNumeric(this.wireMode)
                    ) {
                throw new ConfigurationException("Attribute not numeric");
            }
        }

        /**
         * Only parseability matters; the parsed value is discarded. Float.parseFloat ignores
         * surrounding whitespace and accepts exponent forms and "NaN"/"Infinity", so " 2.5 " and
         * "1e-3" count as numeric but "5V" does not.
         */
        private boolean isNumeric(String string) {
            boolean result = true;
            try {
                Float.parseFloat(string);
            } catch (NumberFormatException nfe) {
                result = false;
            }
            return result;
        }

        /**
         * Null fields print as "null", so this also works before check has passed.
         */
        public String toString() {
            return "[Characteristics: "
            +",aCCurrentCarryMax:" + this.aCCurrentCarryMax
            + ",aCCurrentSwitchingMax:" + this.aCCurrentSwitchingMax
            + ",aCPowerCarryMax:" + this.aCPowerCarryMax
            + ",aCPowerSwitchingMax:" + this.aCPowerSwitchingMax
            + ",aCVoltageMax:" + this.aCVoltageMax
            + ",bandwidth:" + this.bandwidth
            + ",impedance:" + this.impedance
            + ",dCCurrentCarryMax:" + this.dCCurrentCarryMax
            + ",dCCurrentSwitchingMax:" + this.dCCurrentSwitchingMax
            + ",dCPowerCarryMax:" + this.dCPowerCarryMax
            + ",dCPowerSwitchingMax:" + this.dCPowerSwitchingMax
            + ",dCVoltageMax:" + this.dCVoltageMax
            + ",settlingTime:" + this.settlingTime
            + ",wireMode:" + this.wireMode
            + "]";
        }
    }
}
