/*
 * Builds an in-memory description of a display from a DOM element: named image sources, and named
 * regions whose geometry, alignment, shape and colours come from map elements. Parsing walks the
 * display element's direct children once, in document order. A map element without an id updates a
 * shared default region. Each map element with an id starts from a copy of that default as it
 * stands at that moment and then applies its own attributes. So defaults reach only the regions
 * declared after them. Nothing here writes back to XML.
 */
package ex.switchx.configuration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Display {
    public static String RDB_ID = "rdb";
    public static String DIAGRAM_ID = "diagram";

    public String id = null;

    /**
     * Maps each image element's id attribute to its source attribute; a repeated id keeps the
     * later source, and missing attributes become "".
     */
    public Map<String,String> images = new HashMap<String,String>();

    /**
     * Regions keyed by map id; each value is an independent copy built from the default plus that
     * element's own attributes.
     */
    public Map<String,Region> regions = new HashMap<String,Region>();
    /**
     * Template region, never stored in regions itself; map elements without an id modify it in
     * place.
     */
    private Region region = new Region();

    public Display(Node node) throws ConfigurationException {
        String name = node.getNodeName();
        // The element name must be "display" exactly, or a ConfigurationException names the
        // offending node.
        if (name.equals(getTagName())) {
            Element element = null;

            element = (Element) node;
            this.id = element.getAttribute("id");

            // Only direct children are examined; any child that is not image or map, such as a
            // whitespace text node, is skipped.
            for (node = node.getFirstChild(); node != null; node = node
                    .getNextSibling()) {
                name = node.getNodeName();
                if (name.equals("image")) {
                    element = (Element) node;
                    this.images.put(element.getAttribute("id"),
                            element.getAttribute("source"));
                } else if (name.equals(Region.getTagName())) {
                    element = (Element) node;
                    String id = element.getAttribute("id");
                    // getAttribute returns "" when id is absent, so an unnamed map element becomes
                    // a default update rather than a region.
                    if(!id.isEmpty()) {
                        // Copies the default first, so later default changes do not reach this
                        // region; a duplicate id replaces the earlier region.
                        Region region = new Region(this.region);
                        region.set(node);
                        this.regions.put(id,region);
                    } else {
                        this.region.set(node);
                    }
                }
            }
        } else {
            throw new ConfigurationException("failed to compile a "
                    + "display from '" + node.getNodeName() + "' node");
        }
    }

    public static String getTagName() {
        return "display";
    }

    public String toString() {
        return "[Display id:" + this.id +
        		",images:" + this.images +
        		",regions:" + this.regions +
        		"]";
    }

    /**
     * Layout and styling for one region. Colours are 24-bit RGB values in ints, and each has a no*
     * flag for the "none" value.
     */
    public static class Region {
        public static String NO_COLOR_NAME = "none";
        /**
         * Applied inverted when parsing, to clear the top (alpha) byte of every decoded colour.
         */
        public static int ALPHA_COLOR_MASK = 0xff000000;

        public double x, y, width, height, size;
        public boolean flip, occlude;
        public enum Justify { start, end, center }
        public Justify halign, valign;
        public enum Shape { ellipse, rectangle, line }
        public Shape shape;

        public boolean noActiveColor;
        public int activeColor;

        public boolean noInactiveColor;
        public int inactiveColor;

        public boolean noIndicatedColor;
        public int indicatedColor;

        public boolean noFaultyColor;
        public int faultyColor;

        public boolean noFillColor;
        public int fillColor;

        /**
         * Defaults used for the display's template region. Every colour starts as 0xffffffff,
         * which is negative as an int; toString prints such values as "-", while parsed colours
         * are never negative because their alpha byte is cleared.
         */
        public Region() {
            x = 0;
            y = 0;
            width = 0;
            height = 0;
            size = 0;
            flip = false;
            occlude = false;
            halign = Justify.start;
            valign = Justify.start;
            shape = Shape.ellipse;

            noActiveColor = false;
            activeColor = 0xffffffff;
            noInactiveColor = false;
            inactiveColor = 0xffffffff;
            noIndicatedColor = false;
            indicatedColor = 0xffffffff;
            noFaultyColor = false;
            faultyColor = 0xffffffff;
            noFillColor = false;
            fillColor = 0xffffffff;
        }

        /**
         * Field-by-field copy; all fields are primitives or enums, so the copy shares no mutable
         * state with its source.
         */
        public Region(Region region) {
            this(region.x, region.y, region.width, region.height, region.size,
                    region.flip, region.occlude, region.halign, region.valign,
                    region.shape, region.noActiveColor, region.activeColor,
                    region.noInactiveColor, region.inactiveColor,
                    region.noIndicatedColor, region.indicatedColor,
                    region.noFaultyColor, region.faultyColor,
                    region.noFillColor, region.fillColor);
        }

        public Region(double x, double y, double width, double height, double size,
                boolean flip, boolean occlude, Justify halign, Justify valign, Shape shape,
                boolean noActiveColor, int activeColor,
                boolean noInactiveColor, int inactiveColor,
                boolean noIndicatedColor, int indicatedColor,
                boolean noFaultyColor, int faultyColor,
                boolean noFillColor, int fillColor) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.size = size;
            this.flip = flip;
            this.occlude = occlude;
            this.halign = halign;
            this.valign = valign;
            this.shape = shape;

            this.noActiveColor = noActiveColor;
            this.activeColor = activeColor;
            this.noInactiveColor = noInactiveColor;
            this.inactiveColor = inactiveColor;
            this.noIndicatedColor = noIndicatedColor;
            this.indicatedColor = indicatedColor;
            this.noFaultyColor = noFaultyColor;
            this.faultyColor = faultyColor;
            this.noFillColor = noFillColor;
            this.fillColor = fillColor;
        }

        /**
         * Does not chain to the no-argument constructor. Fields start at Java defaults (0, false,
         * null alignments and shape, colours 0), and only attributes present on the node change
         * them.
         */
        public Region(Node node) throws ConfigurationException {
            Region.set(this, node);
        }

        /**
         * Applies the node's attributes on top of this region's current values.
         */
        public void set(Node node) throws ConfigurationException {
            Region.set(this, node);
        }

        /**
         * Each attribute is applied only when non-empty, so missing ones keep the previous value.
         * Malformed values throw NumberFormatException or IllegalArgumentException rather than
         * ConfigurationException, and fields set before the failing attribute keep their new
         * values.
         */
        public static void set(Region region, Node node) throws ConfigurationException {
            String name = node.getNodeName();
            if (name.equals(getTagName())) {
                Element element = null;
                String attr = null;

                element = (Element) node;

                attr = element.getAttribute("x");
                if(!attr.isEmpty()) {
                    region.x = Double.parseDouble(attr);
                }

                attr = element.getAttribute("y");
                if(!attr.isEmpty()) {
                    region.y = Double.parseDouble(attr);
                }

                attr = element.getAttribute("width");
                if(!attr.isEmpty()) {
                    region.width = Double.parseDouble(attr);
                }

                attr = element.getAttribute("height");
                if(!attr.isEmpty()) {
                    region.height = Double.parseDouble(attr);
                }

                attr = element.getAttribute("size");
                if(!attr.isEmpty()) {
                    region.size = Double.parseDouble(attr);
                }

                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // non-empty value, such as "yes", sets false.
                attr = element.getAttribute("flip");
                if(!attr.isEmpty()) {
                    region.flip = Boolean.parseBoolean(attr);
                }

                attr = element.getAttribute("occlude");
                if(!attr.isEmpty()) {
                    region.occlude = Boolean.parseBoolean(attr);
                }

                // Enum valueOf is case-sensitive: "center" works, but "Center" throws
                // IllegalArgumentException.
                attr = element.getAttribute("halign");
                if(!attr.isEmpty()) {
                    region.halign = Justify.valueOf(attr);
                }

                attr = element.getAttribute("valign");
                if(!attr.isEmpty()) {
                    region.valign = Justify.valueOf(attr);
                }

                attr = element.getAttribute("shape");
                if(!attr.isEmpty()) {
                    region.shape = Shape.valueOf(attr);
                }

                // "none" only sets the flag and leaves the colour value as it was. No attribute
                // ever clears the flag again, and copies inherit it.
                attr = element.getAttribute("activeColor");
                if(!attr.isEmpty()) {
                    if(attr.equals(NO_COLOR_NAME)) {
                        region.noActiveColor = true;
                    } else {
                        // Integer.decode accepts decimal, 0x or # hex, and leading-0 octal; the
                        // mask keeps the low 24 bits. For example, "0x12345678" gives 0x00345678
                        // and "#FF8000" gives 0x00ff8000, while "0xff0000ff" exceeds int range and
                        // throws NumberFormatException.
                        region.activeColor = 0xffffffff
                                &(~ALPHA_COLOR_MASK)
                                &Integer.decode(attr);
                    }
                }

                attr = element.getAttribute("inactiveColor");
                if(!attr.isEmpty()) {
                    if(attr.equals(NO_COLOR_NAME)) {
                        region.noInactiveColor = true;
                    } else {
                        region.inactiveColor = 0xffffffff
                                &(~ALPHA_COLOR_MASK)
                                &Integer.decode(attr);
                    }
                }

                attr = element.getAttribute("indicatedColor");
                if(!attr.isEmpty()) {
                    if(attr.equals(NO_COLOR_NAME)) {
                        region.noIndicatedColor = true;
                    } else {
                        region.indicatedColor = 0xffffffff
                                &(~ALPHA_COLOR_MASK)
                                &Integer.decode(attr);
                    }
                }

                attr = element.getAttribute("faultyColor");
                if(!attr.isEmpty()) {
                    if(attr.equals(NO_COLOR_NAME)) {
                        region.noFaultyColor = true;
                    } else {
                        region.faultyColor = 0xffffffff
                                &(~ALPHA_COLOR_MASK)
                                &Integer.decode(attr);
                    }
                }

                attr = element.getAttribute("fillColor");
                if(!attr.isEmpty()) {
                    if(attr.equals(NO_COLOR_NAME)) {
                        region.noFillColor = true;
                    } else {
                        region.fillColor = 0xffffffff
                                &(~ALPHA_COLOR_MASK)
                                &Integer.decode(attr);
                    }
                }
            } else {
                throw new ConfigurationException("failed to compile a "
                        + "region from '" + node.getNodeName() + "' node");
            }
        }

        /**
         * Regions are written as map elements; this name is matched both by Display and by set.
         */
        public static String getTagName() { return "map"; }

        /**
         * A colour still holding the negative 0xffffffff default prints as "-"; parsed colours
         * print as hex without the cleared alpha byte.
         */
        public String toString() {
            return "[Region" +
            		" x:" + this.x +
            		",y:" + this.y +
            		",width:" + this.width +
            		",height:" + this.height +
            		",size:" + this.size +
            		",flip:" + this.flip +
            		",halign:" + this.halign +
            		",valign:" + this.valign +
            		",shape:" + this.shape +
            		",noActiveColor: " + this.noActiveColor +
            		",activeColor: " + (this.activeColor < 0 ? "-" : Integer.toHexString(this.activeColor)) +
            		",noInactiveColor: " + this.noInactiveColor +
            		",inactiveColor:"  + (this.inactiveColor < 0 ? "-" : Integer.toHexString(this.inactiveColor)) +
            		",noIndicatedColor: " + this.noIndicatedColor +
            		",indicatedColor:"  + (this.indicatedColor < 0 ? "-" : Integer.toHexString(this.indicatedColor)) +
            		",noFaultyColor: " + this.noFaultyColor +
            		",faultyColor:"  + (this.faultyColor < 0 ? "-" : Integer.toHexString(this.faultyColor)) +
            		",noFillColor: " + this.noFillColor +
            		",fillColor:"  + (this.fillColor < 0 ? "-" : Integer.toHexString(this.fillColor)) +
            		"]";
        }
    }
}
