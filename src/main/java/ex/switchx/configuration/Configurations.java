/*
 * Converts between the DOM of a switch configuration document, plus its library documents, and the
 * model objects Relay, Channel, Pio, Attenuator, PassiveDevice and their definitions, and edits
 * that DOM in place. The usual path is that a find method locates a named section among the root's
 * direct children and returns its entries with a given tag, a compile method turns each node into
 * a model object, and an overload over a collection of documents merges the per-document results.
 * Create and update methods pick free drive-line bits with usedBits and DriveLine, then serialise
 * new objects with toNode and insert them through addToElement and add, which keep blank-line
 * formatting. findReferences, usedBits and findAndReplaceChannelName walk the whole tree with a
 * small TraversalState machine.
 */
package ex.switchx.configuration;

import ex.switchx.DriveLine;
import ex.switchx.configure.Pin;
import ex.util.Arrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A collection of static helpers with no instances. Its only state is the public static defaults
 * below, which any caller may reassign, and every later reader then sees the new value.
 */
public class Configurations {
    
    public static String defaultSchemaVersion = "0.0.0";   // default version for schema
    public static String defaultDocumentVersion = "0.0.0"; // default version for document
    public static String defaultManufacturer = "";
    public static String defaultModel = "";
    public static int defaultNumColumns = 0;
    public static int defaultNumRows = 0;
    public static String defaultDescription = "";
    public static String defaultLibraryName = "EX7000_library.dcf";
    public static String libVtexEnvironmentVariable = "VTEXLibs";
    public static boolean defaultReversePaths = false;
    
    /**
     * Reads documentVersion only when the root element carries Root's tag name. A missing root, a
     * different root tag and an empty attribute all give the empty string, so a caller cannot tell
     * these cases apart.
     */
    public static String getVersion(Document document) {
        Element root = document.getDocumentElement();
        String version = "";
        if (root != null) {
            String tagName = root.getNodeName();
            if (tagName.equals(Root.getTagName())) {
                version = root.getAttribute("documentVersion");
                if (!version.isEmpty()) {
                    return version;
                }
            }
        }
        return "";
    }
    
    /**
     * Falls back to Root.Type.standard when the root is missing, has another tag, or lacks a type
     * attribute. A non-empty value that names no constant makes valueOf throw
     * IllegalArgumentException instead of falling back.
     */
    public static Root.Type getType(Document document) {
        Element root = document.getDocumentElement();
        if (root != null) {
            String tagName = root.getNodeName();
            if (tagName.equals(Root.getTagName())) {
                String type = root.getAttribute("type");
                if (!type.isEmpty()) {
                    return Root.Type.valueOf(type);
                }
            }
        }
        return Root.Type.standard;
    }    
   
    /**
     * Returns null when no systemInfo node exists, so the Document overload below yields null for
     * a document without one.
     */
    public static SystemInfo compileSystemInfo(Node systemInfoNode) throws ConfigurationException {
        return (systemInfoNode != null) ? new SystemInfo(systemInfoNode) : null;
    }

    public static SystemInfo compileSystemInfo(Document document) throws ConfigurationException {
        return compileSystemInfo(findSystemInfo(document));
    }

    /**
     * Searches the whole document, not only the root's children, and takes the first match in
     * document order; any later systemInfo elements are ignored.
     */
    public static Node findSystemInfo(Document document) {
        NodeList systemInfoList = document.getElementsByTagName(SystemInfo.getTagName());
        if (systemInfoList.getLength() > 0) {
            return systemInfoList.item(0);
        }
        return null;
    }

    /**
     * Passes the node straight to the Library constructor, with no null check here.
     */
    public static Library compileLibrary(Node libraryNode) throws ConfigurationException {
        return new Library(libraryNode);
    }

    /**
     * Gives an empty set when there is no libraries section, because the NodeList overload treats
     * a null list as empty.
     */
    public static Collection<String> compileAllLibraries(Document document) throws ConfigurationException {
        return compileAllLibraries(findAllLibraries(document));
    }

    /**
     * Collects the name attribute of each library element into a HashSet. Duplicate names
     * therefore collapse, elements with an empty or missing name are skipped, order is not kept,
     * and a null list gives an empty set.
     */
    public static Collection<String> compileAllLibraries(NodeList libraryNodes) throws ConfigurationException {
        Collection<String> libraries = new HashSet<>();
        if (libraryNodes != null) {
            for (int libraryId = 0; libraryId < libraryNodes.getLength(); libraryId++) {
                Node node = libraryNodes.item(libraryId);
                if (node instanceof Element) {
                    Element element = (Element)node;
                    String location = element.getAttribute("name");
                    if (!location.isEmpty()) {
                        libraries.add(location);
                    }
                }
            }
        }
        return libraries;
    }

    /**
     * Linear search of the libraries section that compares name with Library.getName of each node.
     * Returns the first match, or null when the section is absent or nothing matches; name must
     * not be null, since equals is called on it.
     */
    public static Node findLibrary(Document document, String name) {
        NodeList libraries = findAllLibraries(document);
        if (null != libraries) {
            int count = libraries.getLength();
            for (int i = 0; i < count; i++) {
                Node node = libraries.item(i);
                if (name.equals(Library.getName(node))) {
                    return node;
                }
            }
        }
        return null;
    }
    
    /**
     * Only direct children of the root are checked for the section, but getElementsByTagName then
     * returns every matching descendant of that section in document order. The returned DOM
     * NodeList is live, so removing nodes while iterating shifts the later indexes.
     */
    public static NodeList findAllLibraries(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("libraries")) {
                return ((Element)node).getElementsByTagName(Library.getTagName());
            }
        }
        return null;
    }
    
    /**
     * A null insertion point makes addToElement locate or create the section itself.
     */
    public static Node addToLibraries(Document document, Node library) {
        return addToLibraries(document, null, library);
    }
    
    /**
     * Returns the section element, so a caller adding several nodes can pass it back as
     * insertionPoint and skip the lookup, as updateInternalRelays does.
     */
    public static Node addToLibraries(Document document, Node insertionPoint, Node library) {
        return addToElement(document, "libraries", insertionPoint, library);
    }
    
    public static Node addToRelayDefinitionRemap(Document document, Node remap) {
        return addToRelayDefinitionRemap(document, null, remap);
    }

    public static Node addToRelayDefinitionRemap(Document document, Node insertionPoint, Node remap) {
        return addToElement(document, "relayDefinitionRemaps", insertionPoint, remap);
    }
    
    /**
     * Merges every relay definition remap from all given documents, searching each whole document
     * rather than one section. key goes through Integer.decode, so "0x10" and "16" both become 16
     * and "010" is read as octal 8. A missing key is the empty string and throws
     * NumberFormatException, and when documents repeat a key the last one iterated wins.
     */
    public static Map<Integer, String> compileRelayDefinitionRemap(Collection<Document> libraries) throws ConfigurationException {
        Map<Integer, String> remappings = new HashMap<>();
        for (Document library : libraries) {
            NodeList remapNodes = library.getElementsByTagName(RelayDefinitionRemap.getTagName());
            if (remapNodes != null) {
                for (int i = 0; i < remapNodes.getLength(); i++) {
                    Node node = remapNodes.item(i);
                    if (node instanceof Element) {
                        Element element = (Element)node;
                        remappings.put(Integer.decode(element.getAttribute("key")), element.getAttribute("relayDefinitionID"));                        
                    }
                }
            }
        }
        return remappings;
    }
    
    /**
     * Same merge as compileRelayDefinitionRemap, but for portRemap elements, and both from and to
     * are decoded; for example from="0x2" to="5" stores 2 -> 5.
     */
    public static Map<Integer, Integer> compilePortRemaps(Collection<Document> libraries) throws ConfigurationException {
        Map<Integer, Integer> remappings = new HashMap<>();
        for (Document library : libraries) {
            NodeList remapNodes = library.getElementsByTagName("portRemap");
            if (remapNodes != null) {
                for (int i = 0; i < remapNodes.getLength(); i++) {
                    Node node = remapNodes.item(i);
                    if (node instanceof Element) {
                        Element element = (Element)node;
                        remappings.put(Integer.decode(element.getAttribute("from")), Integer.decode(element.getAttribute("to")));                        
                    }
                }
            }
        }
        return remappings;
    }
    
    public static Node addToChannelDefinitions(Document document, Node channelDefinition) {
        return addToChannelDefinitions(document, null, channelDefinition);
    }
    
    public static Node addToChannelDefinitions(Document document, Node insertionPoint, Node channelDefinition) {
        return addToElement(document, "channelDefinitions", insertionPoint, channelDefinition);
    }
    
    public static Map<String, ChannelDefinition> compileAllChannelDefinitions(Document document) throws ConfigurationException {
        return compileAllChannelDefinitions(findAllChannelDefinitions(document));
    }
    
/**
 * Find the next unique string to associate with a channel definition. This function finds the
 * smallest non-negative integer that is not yet used as a Channel Definition ID.
 * @param document The document containing channel definition IDs.
 * @return A unique ID. To give the channel definition 'name' and 'channel definition ID' the same value, use this channel definition ID.
 * @throws ConfigurationException
 */
    public static String uniqueChannelDefinitionID(Document document) throws ConfigurationException {
        // Example: with IDs "0", "1" and "3" the loop rejects 0 and 1 and returns "2". Each
        // candidate scans every key, so the cost grows with the number of definitions times the
        // answer.
        String channelDefName = null;

        Map<String, ChannelDefinition> channelDefs = compileAllChannelDefinitions(document);
        boolean done = false;
        // done is reset to true for each candidate and cleared by any key equal to it, so the loop
        // exits on the first unused number. It always ends, because the map is finite.
        for (int count = 0;  false == done;  count++) {
            done = true;
            channelDefName = Integer.toString(count);
            for (String i : channelDefs.keySet()) {
                if (i.equals(channelDefName)) {
                    done = false;
                }
            }
        }
        return channelDefName;
    }


    /**
     * Keys each definition by its id, so a later node with the same id replaces the earlier one; a
     * null list yields an empty map.
     */
    public static Map<String, ChannelDefinition> compileAllChannelDefinitions(NodeList channelDefinitionNodes) throws ConfigurationException {
        Map<String, ChannelDefinition> channelDefinitions = new HashMap<>();
        if (channelDefinitionNodes != null) {
            for (int i = 0; i < channelDefinitionNodes.getLength(); i++) {
                ChannelDefinition channelDefinition = new ChannelDefinition(channelDefinitionNodes.item(i));
                channelDefinitions.put(channelDefinition.id, channelDefinition);
            }
        }
        return channelDefinitions;
    }

    /**
     * Looks for channelDefinitions among the root's direct children and returns null when it is
     * absent, which the compile overload treats as empty.
     */
    public static NodeList findAllChannelDefinitions(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("channelDefinitions")) {
                return ((Element)node).getElementsByTagName(ChannelDefinition.getTagName());
            }
        }
        return null;
    }

    /**
     * Searches the libraries in iteration order and returns the first channel definition whose id
     * attribute equals id, or null if none does. id must not be null.
     */
    public static Node findChannelDefinition(Collection<Document> libraries, String id) {
        for (Document library : libraries) {
            NodeList channelDefinitions = findAllChannelDefinitions(library);
            if (null != channelDefinitions) {
                for (int i = 0; i < channelDefinitions.getLength(); i++) {
                    if (id.equals(parseChannelDefinitionID(channelDefinitions.item(i)))) {
                        return channelDefinitions.item(i);
                    }
                }
            }
        }
        return null;        
    }
    
    /**
     * Casts without checking, so the node must be an Element; a missing id attribute reads as the
     * empty string.
     */
    public static String parseChannelDefinitionID(Node channelDefinitionNode) {
        Element element = (Element)channelDefinitionNode;
        return element.getAttribute("id");
    }
    
    /**
     * Throws as soon as any existing channel definition already has the id name, and returns
     * normally when there is no channelDefinitions section.
     */
    public static void duplicateChannelDefinition(Document document, String name) throws ConfigurationException {
        NodeList channelDefinitions = findAllChannelDefinitions(document);
        if (null != channelDefinitions) {
            for (int i = 0; i < channelDefinitions.getLength(); i++) {
                if (name.equals(parseChannelDefinitionID(channelDefinitions.item(i)))) {
                    throw new ConfigurationException("Duplicate channel type name");
                }
            }
        }
    }

    public static Channel compileChannel(Node channelNode) throws ConfigurationException {
        return new Channel(channelNode);
    }

    /**
     * Keys each channel by name, so when several documents hold a channel with the same name the
     * one compiled last wins. Precondition: documents is non-empty, since compileAllChannels
     * returns null for an empty collection.
     */
    public static Map<String, Channel> compileChannelMap(Collection<Document> documents) throws ConfigurationException {
        Map<String, Channel > channelMap = new HashMap<>();
        Collection<Channel> channels = compileAllChannels(documents);
        for ( Channel channel: channels ) {
            channelMap.put(channel.name,channel);
        }
        return channelMap;
    }

    /**
     * Same name-keyed map for a single document; among duplicate names the last channel in
     * document order is kept.
     */
    public static Map<String, Channel> compileChannelMap(Document document) throws ConfigurationException {
        Map<String, Channel > channelMap = new HashMap<>();
        Collection<Channel> channels = compileAllChannels(document);
        for ( Channel channel: channels ) {
            channelMap.put(channel.name,channel);
        }
        return channelMap;
    }

    /**
     * Starts from the first document's list and appends the channels of each later document, so
     * order follows the documents. An empty collection returns null, not an empty list.
     */
    public static Collection<Channel> compileAllChannels(Collection<Document> documents) throws ConfigurationException {
        Collection<Channel> channels = null;
        for (Document document : documents) {
            if( null == channels ) {
                channels =  compileAllChannels(findAllChannels(document));
            }
            else {
                channels.addAll(compileAllChannels(findAllChannels(document)));
            }
        }
        return channels;
    }
    
    public static Collection<Channel> compileAllChannels(Document document) throws ConfigurationException {
        return compileAllChannels(findAllChannels(document));
    }
    
    /**
     * Builds one Channel per node in list order; a null list, meaning there is no channels
     * section, gives an empty list.
     */
    public static Collection<Channel> compileAllChannels(NodeList channelNodes) throws ConfigurationException {
        Collection<Channel> channels = new ArrayList<>();
        if (channelNodes != null) {
            for (int i = 0; i < channelNodes.getLength(); i++) {
                channels.add(new Channel(channelNodes.item(i)));
            }
        }
        return channels;
    }

    public static NodeList findAllChannels(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("channels")) {
                return ((Element)node).getElementsByTagName(Channel.getTagName());
            }
        }
        return null;
    }    

    /**
     * Returns the channels section element itself rather than its entries, or null when the root
     * has no such child.
     */
    public static Node findChannels(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("channels")) {
                return node;
            }
        }
        return null;
    }
    
    public static Node addToChannels(Document document, Node channel) {
        return addToChannels(document, null, channel);
    }
    
    public static Node addToChannels(Document document, Node insertionPoint, Node channel) {
        return addToElement(document, "channels", insertionPoint, channel);
    }
    
    /**
     * A channel's name is its trimmed direct text content, not an attribute as it is for relays
     * and pios.
     */
    public static String parseChannelName(Node channelNode) {
        return processText(channelNode.getChildNodes());
    }
    
    /**
     * Compares name with the text name of each channel and throws on the first match; a document
     * without a channels section has no duplicate.
     */
    public static void duplicateChannel(Document document, String name) throws ConfigurationException {
        NodeList channels = findAllChannels(document);
        if (channels != null) {
            for (int j = 0; j < channels.getLength(); j++) {
                if (name.equals(parseChannelName(channels.item(j)))) {
                    throw new ConfigurationException("Duplicate channel name");
                }
            }
        }
    }

    /**
     * Returns the first channel in document order whose text name equals name, or null when none
     * matches. The document must have a channels section, because the list is iterated without a
     * null check.
     */
    public static Node findChannel(Document document, String name) {
        NodeList channels = findAllChannels(document);
        for (int i = 0; i < channels.getLength(); i++) {
            if (name.equals(parseChannelName(channels.item(i)))) {
                return channels.item(i);
            }
        }
        return null;
    }

    /**
     * Builds a Channel from the found node to read its channelDefinitionID; a name with no
     * matching channel hands null to the Channel constructor.
     */
    public static String parseChannelDefinition(Document document, String name) throws ConfigurationException {
        Node node = findChannel(document,name);
        Channel c = new Channel(node);
        return c.channelDefinitionID;
    }
    
    /**
     * Copying into a TreeSet both drops duplicates and sorts, so ["K2", "K1", "K2"] becomes ["K1",
     * "K2"]. findReferences can report one device several times, and this collapses those repeats.
     */
    public static Set<String> removeMultipleReferences(Collection<String> refs) {
        Set<String> refSet = new TreeSet<>();
        for (String ref : refs) {
            refSet.add(ref);
        }
        return refSet;
    }
        
    public static Multiwire compileMultiwires(Node multiwireNode) throws ConfigurationException {
        return new Multiwire(multiwireNode);
    }

    /**
     * Same merge rule as compileAllChannels: the lists are joined in document order, and an empty
     * collection gives null.
     */
    public static Collection<Multiwire> compileAllMultiwires(Collection<Document> documents) throws ConfigurationException {
        Collection<Multiwire> multiWires = null;
        for (Document document : documents) {
            if( null == multiWires ) {
                multiWires = compileAllMultiwires(findAllMultiwires(document));
            }
            else {
                multiWires.addAll(compileAllMultiwires(findAllMultiwires(document)));
            }
        }
        return multiWires;
    }
    
    public static Collection<Multiwire> compileAllMultiwires(Document document) throws ConfigurationException {
        return compileAllMultiwires(findAllMultiwires(document));
    }

    public static Collection<Multiwire> compileAllMultiwires(NodeList multiwireNodes) throws ConfigurationException {
        Collection<Multiwire> multiwires = new ArrayList<>();
        if (multiwireNodes != null) {
            for (int i = 0; i < multiwireNodes.getLength(); i++) {
                multiwires.add(new Multiwire(multiwireNodes.item(i)));
            }
        }
        return multiwires;
    }
    
    /**
     * The section is named multiWireChannels, while its entries use Multiwire's tag name.
     */
    public static NodeList findAllMultiwires(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("multiWireChannels")) {
                return ((Element)node).getElementsByTagName(Multiwire.getTagName());
            }
        }
        return null;
    }    
    
    public static Node addToMultiwires(Document document, Node multiwire) {
        return addToMultiwires(document, null, multiwire);
    }
    
    public static Node addToMultiwires(Document document, Node insertionPoint, Node multiwire) {
        return addToElement(document, "multiWireChannels", insertionPoint, multiwire);
    }
    
    /**
     * Collects deviceName + multiwire.name, with no separator, for every multiwire whose functions
     * include function; device "DMM" and multiwire "HI" give "DMMHI".
     */
    public static Collection<String> getMeasurementChannelNames(String function, Collection<Channel> channels, Collection<Multiwire> multiwires, String deviceName) {
        Collection<String> names = new ArrayList<>();
        for (Multiwire multiwire : multiwires) {
            if (Arrays.contains(multiwire.functions,function)) {
                names.add(deviceName + multiwire.name);
            }
        }
        return names;
    }
    
    public static Relay compileRelay(Node relayNode) throws ConfigurationException {
        return new Relay(relayNode);
    }
    
    /**
     * Returns one list of Relay-typed objects drawn from three sections in this order: relays,
     * then passive devices, then the drop relay of each attenuator. An attenuator without a relay
     * adds nothing.
     */
    public static Collection<Relay> compileAllRelays(Document document) throws ConfigurationException {
        Collection<Relay> relays = new ArrayList<>();
        NodeList relayNodes = findAllRelays(document);
        if (relayNodes != null) {
            for (int i = 0; i < relayNodes.getLength(); i++) {
                relays.add(new Relay(relayNodes.item(i)));
            }
        }
        NodeList passiveDeviceNodes = findAllPassiveDevices(document);
        if (passiveDeviceNodes != null) {
            for (int i = 0; i < passiveDeviceNodes.getLength(); i++) {
                relays.add(new PassiveDevice(passiveDeviceNodes.item(i)));
            }
        }
        NodeList attenuatorNodes = findAllAttenuators(document);
        if (attenuatorNodes != null) {
            for (int i = 0; i < attenuatorNodes.getLength(); i++) {
                Relay r = new Attenuator(attenuatorNodes.item(i)).relay;
                if (r != null) {
                    relays.add(r);
                }
            }
        }
        return relays;
    }

    /**
     * Matches on the name attribute and returns the first relay with that name, or null; internal
     * relays are searched too.
     */
    public static Node findRelay(Document document, String name) {
        NodeList relays = findAllRelays(document);
        if (null != relays) {
            int count = relays.getLength();
            for (int i = 0; i < count; i++) {
                Node node = relays.item(i);
                if (name.equals(getName((Element)node))) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Searches the libraries in iteration order and returns the first hit, so an earlier library
     * shadows a later one with the same relay name.
     */
    public static Node findRelay(Collection<Document> libraries, String id) {
        Node node = null;
        for (Document library : libraries) {
            node = findRelay(library, id);
            if (null != node) {
                return node;
            }
        }
        return null;
    }

    /**
     * The returned list includes internal relays, marked by class="internal", as well as ordinary
     * ones.
     */
    public static NodeList findAllRelays(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("relays")) {
                return ((Element)node).getElementsByTagName(Relay.getTagName());
            }
        }
        return null;
    }    
    
    public static Node addToRelays(Document document, Node relay) {
        return addToRelays(document, null, relay);
    }
    
    public static Node addToRelays(Document document, Node insertionPoint, Node relay) {
        return addToElement(document, "relays", insertionPoint, relay);
    }
    
    /**
     * A missing name attribute reads as the empty string. duplicatePassiveDevice uses this too,
     * since passive devices keep their name in the same attribute.
     */
    public static String parseRelayName(Node relayNode) {
        Element element = (Element)relayNode;
        return element.getAttribute("name");
    }
    
    /**
     * Throws if any relay element already has this name. Only the relays section is searched, so a
     * passive device or attenuator with the same name is not caught here.
     */
    public static void duplicateRelay(Document document, String name) throws ConfigurationException {
        NodeList relays = findAllRelays(document);
        if (null != relays) {
            for (int j = 0; j < relays.getLength(); j++) {
                if (name.equals(parseRelayName(relays.item(j)))) {
                    throw new ConfigurationException("Duplicate relay name");
                }
            }
        }
    }
    
    // Performs no check.
    public static void duplicateComponent(Document document, String name) throws ConfigurationException {
    }
    
    /**
     * The null check sits in the loop condition, so a document without a passiveDevices section
     * passes.
     */
    public static void duplicatePassiveDevice(Document document, String name) throws ConfigurationException {
        NodeList passiveDevices = findAllPassiveDevices(document);
        for (int j = 0; passiveDevices != null && j < passiveDevices.getLength(); j++) {
            if (name.equals(parseRelayName(passiveDevices.item(j)))) {
                throw new ConfigurationException("Duplicate passive device name");
            }
        }
    }

    /**
     * Brings the internal relays in line with the hardware: each bit in allBits should have one
     * hidden internal relay, and each board index below numRDBs one dummy relay named from
     * Relay.DUMMY_RDB. The first pass keeps matching internal relays and deletes the rest, and the
     * second pass appends whatever is still missing. Non-internal relays are never touched.
     */
    public static void updateInternalRelays(Document document, int numRDBs, Collection<Integer> allBits) throws ConfigurationException {
        // Working sets of what still needs a relay. Entries are removed as existing relays claim
        // them, so a second relay on the same bit or board finds no entry and is deleted.
        Collection<Integer> bitsToAdd = new TreeSet<>(allBits);
        Collection<Integer> rdbsToAdd = new TreeSet<>();
        for (int i = 0; i < numRDBs; i++) {
            rdbsToAdd.add(i);
        }
        NodeList relays = findAllRelays(document);
        if (relays != null) {
            for (int i = 0; i < relays.getLength(); i++) {
                Node node = relays.item(i);
                if (node instanceof Element) {
                    Element element = (Element)node;
                    if (isInternal(element)) {
                        Integer bit = firstBit(node);
                        Integer rdb;
                        // A relay claims its bit only while that first-throw bitOffset is still
                        // unclaimed. It is then forced hidden and loses mapID.
                        if (bit != null && bitsToAdd.contains(bit)) {
                            bitsToAdd.remove(bit);
                            if (!isHidden(element)) {
                                setHidden(element, true);
                            }
                            element.removeAttribute("mapID");
                        } else if ((rdb = getDummyRdb(element)) != null && rdbsToAdd.contains(rdb)) {
                            rdbsToAdd.remove(rdb);
                        } else {
                            remove(node);     // remove it and go back up one
                            // The NodeList from getElementsByTagName is live, so after the removal
                            // the next relay has moved into index i; stepping back keeps it from
                            // being skipped.
                            i--;
                        }
                    }
                }
            }
        }
        // Starts null so that the first addToRelays finds or creates the relays section; the
        // returned section is then reused for the remaining inserts.
        Node insertionPoint = null;
        // One template relay, with a single connection that holds a single throw, is reused for
        // every insert. Its fields are overwritten before each toNode call, which serialises the
        // current values into a new node.
        Relay dummyRdb = new Relay(null, null, null, "rdb", "internal", true, null, true, false, Collections.singleton(new Relay.Connection(Relay.NO_CHANNEL, null,Collections.singleton(new Relay.Throw(-1, -1, true, null, Relay.NO_CHANNEL, null, Relay.Throw.Type.NO, false, false, false)))), null);
        // rdbsToAdd is a TreeSet, so the dummy relays are appended in ascending order. Board 0
        // gets the suffix 1, which matches getDummyRdb subtracting one.
        for (int rdb : rdbsToAdd) {
            dummyRdb.name = Relay.DUMMY_RDB + (rdb + 1);
            dummyRdb.group = Integer.toString(rdb);
            dummyRdb.definition = null;
            dummyRdb.map = "name";
            insertionPoint = addToRelays(document, insertionPoint, dummyRdb.toNode(document));
        }
        // The remaining bits, in ascending order, each get an SPST relay named by
        // DriveLine.toString(bit) and grouped by bit / DriveLine.BOARD_WIDTH. Bits that DriveLine
        // flags as don't-care or extra get no relay.
        for (int bit : bitsToAdd) {
            if (!DriveLine.isDontCare(bit) && !DriveLine.isExtra(bit)) {
                dummyRdb.name = DriveLine.toString(bit);
                dummyRdb.group = Integer.toString(bit / DriveLine.BOARD_WIDTH);
                dummyRdb.definition = "SPST";
                dummyRdb.map = null;
                // The template has exactly one throw, so this sets that throw's index and map to
                // the current bit.
                for (Relay.Connection connection : dummyRdb.connections) {
                    for (Relay.Throw thro : connection.thros) {
                        thro.index = bit;
                        thro.map = DriveLine.toString(bit, true);
                    }
                }
                insertionPoint = addToRelays(document, insertionPoint, dummyRdb.toNode(document));
            }
        }
    }
    
    /**
     * A non-internal relay never counts as a dummy relay, even when its name starts with the dummy
     * prefix.
     */
    public static Integer getDummyRdb(Element relay) {
        return isInternal(relay) ? getDummyRdb(getName(relay)) : null;
    }
    
    public static Integer getDummyRdb(Relay relay) {
        return isInternal(relay) ? getDummyRdb(relay.name) : null;
    }
    
    /**
     * Parses everything after the first three characters as a one-based number and makes it
     * zero-based, so a suffix of " 2" gives 1. A prefix mismatch or a non-numeric suffix returns
     * null instead of throwing.
     */
    public static Integer getDummyRdb(String name) {
        if (name.startsWith(Relay.DUMMY_RDB))
            try {
                return Integer.valueOf(name.substring(3).trim()) - 1;
            } catch (NumberFormatException e) {
            }
        return null;
    }
    
    /**
     * Returns the smallest throw index over all connections, or 999999 when there are no throws.
     */
    public static int calculateLowDriveLine(Collection<Relay.Connection> connections) {
        int low = 999999;
        for (Relay.Connection connection : connections) {
            for (Relay.Throw thro : connection.thros) {
                if (thro.index < low)
                    low = thro.index;
            }
        }
        return low;
    }

    // Creates the relays of the given relay definition under 'name'; a duplicate relay name
    // is rejected with a ConfigurationException.
    public static Collection<Relay> createRelays(Document document, Map<String, Document> libraries, Collection<Integer> allBits, String name, String definition, boolean nonlatchingAllowed) throws ConfigurationException {
        // Each relay in the definition becomes one new relay with its own drive-line block, and
        // the definition's channels are added to the document as hidden copies under that relay's
        // name. The free bits are allBits minus every bit usedBits finds already in the document.
        // The returned relays are not inserted into the relays section here, while the channels
        // are inserted at once.
        Node node = findRelayDefinition(libraries.values(), definition);
        if (null == node) {
            throw new ConfigurationException("Unknown relayDefinition ID '" + definition + "'");        
        }
        RelayDefinition relayDef = compileRelayDefinition(node);
        Collection<Integer> bits = new TreeSet<>(allBits);
        // Removes every bit already referenced by relays, pios or attenuators in the document, so
        // the new block cannot overlap them.
        bits.removeAll(usedBits(document));
        int bitsNeeded = numBitsNecessary(relayDef);
        Relay relay;
        ArrayList<Integer> bitBlock = null; 
        // Candidate reset lines come only from the free bits. They are sorted ascending so the
        // scan below meets the lowest first.
        ArrayList<Integer > resetBits = new ArrayList<>( DriveLine.resetLines(bits) );
        Collections.sort(resetBits);


        // Runs after the library lookup, so an unknown definition is reported before a duplicate
        // name. Only the base name is checked, not the _1, _2 names made below.
        duplicateRelay(document, name);
        Collection<Relay> relays = new ArrayList<>();
        // Multi-relay definitions get numbered names: three relays under "K" become K_1, K_2 and
        // K_3, all in group K. A single relay keeps the plain name, and its group is not set here.
        int generatedName = relayDef.relays.size() > 1 ? 0 : -1;
        for ( Relay r: relayDef.relays ) {
            relay = new Relay(r);
            relay.definition = relayDef.id;
            relay.name = name;
            relay.amplifier = relayDef.amplifier;
            if (generatedName >= 0) {
                relay.group = name;
                relay.name = relay.name + "_" + ++generatedName;
            }

            // A reset with a non-negative index gets the first free reset line above the relay's
            // highest throw index, or the lowest line if none is higher. With reset lines [4, 10,
            // 20], a highest throw index of 8 picks 10, and a highest of 25 picks 4.
            // Collections.min needs at least one free reset line. The throw indexes compared here
            // are still the definition's offsets, because they are remapped only further down.
            if((null != relay.reset) && (relay.reset.index >= 0)) {
                int MaxThrowBit = maxDriveLine(relay);
                Integer solutionBit = Collections.min(resetBits);
                boolean haveSolution = false;
                Iterator<Integer> bit = resetBits.iterator();

                // haveSolution stops later, higher lines from replacing the first match, although
                // the loop still visits every line.
                while( bit.hasNext() ) {
                    Integer b = bit.next();
                    if( b > MaxThrowBit) {
                        if(false == haveSolution) {
                            solutionBit = b;
                            haveSolution = true;
                        }
                    }
                }
                relay.reset.index = solutionBit;
            }

            // Relays whose reset cuts off automatically take the nonlatching flag from the caller.
            if( relay.reset != null && relay.reset.automaticCutoff ) {
                relay.reset.nonlatching = nonlatchingAllowed;
            }

            bitBlock = new ArrayList<>(DriveLine.getBlock(document, relay, bits, bitsNeeded));

            // Sorting lets a definition offset, once converted by DriveLine.getDriveLineIndex,
            // select the matching position in ascending bit order.
            Collections.sort( bitBlock );
            // Each connection and throw keeps its definition channel as pinName and gets a
            // device-scoped channel name. Channel "COM" on relay "K_1" becomes pin "COM" and
            // channel "K_1_COM", while "OC" stays "OC".
            for (Relay.Connection connection : relay.connections) {
                connection.pinName = new String(connection.channel);
                connection.channel = defaultChannelName(relay.name, connection.channel);
                for (Relay.Throw thro : connection.thros) {
                    thro.pinName = new String(thro.channel);
                    thro.channel = defaultChannelName(relay.name, thro.channel);
                    // Definition offsets become real bits by indexing into the sorted block; with
                    // block [16, 17, 18], an offset whose drive-line index is 1 maps to 17. A
                    // negative complementIndex means there is none and is left unchanged.
                    thro.index = bitBlock.get(DriveLine.getDriveLineIndex(thro.index));
                    if (thro.complementIndex >= 0) {
                        thro.complementIndex = bitBlock.get(DriveLine.getDriveLineIndex(thro.complementIndex));
                    }
                }
            }
            relays.add(relay);
            // The hidden channel copies are named the same way as the connections, so they match
            // the channel names just assigned.
            for (Channel c : relayDef.channels) {
                Channel channel = new Channel(c);
                channel.name = defaultChannelName(relay.name, c.name);
                channel.hidden = true;
                addToChannels(document, channel.toNode(document));
            }
        }
        return relays;
    }
     
    /**
     * Works like createRelays, but allocates no drive lines and runs no duplicate-name check. Each
     * definition relay becomes a PassiveDevice whose connections come from getRelayOutDevice, with
     * the same numbered naming when there is more than one.
     */
    public static Collection<PassiveDevice> createPassiveDevices(Document document, Map<String, Document> libraries, String name, String definition) throws ConfigurationException {
        Node node = findPassiveDeviceDefinition(libraries.values(), definition);
        if (null == node) {
            throw new ConfigurationException("Unknown passiveDeviceDefinition ID '" + definition + "'");
        }
        PassiveDeviceDefinition passiveDeviceDef = compilePassiveDeviceDefinition(node);
        Collection<PassiveDevice> passiveDevices = new ArrayList<>();
        int generatedName = passiveDeviceDef.relays.size() > 1 ? 0 : -1;
        for(Relay r: passiveDeviceDef.relays) {
            // getRelayOutDevice names the channels with the base name, so these connection
            // channels carry no numbered suffix, while the hidden channels added below use
            // passiveDevice.name, which may carry one.
            Relay relay = new Relay(getRelayOutDevice(r, name));
            PassiveDevice passiveDevice = new PassiveDevice();        
            passiveDevice.definition = passiveDeviceDef.id;
            passiveDevice.name = name;
            if (generatedName >= 0) {
                passiveDevice.group = name;
                passiveDevice.name = passiveDevice.name + "_" + ++generatedName;
            }
            passiveDevice.neverInUse = relay.neverInUse;
            passiveDevice.connections = relay.connections;
            passiveDevice.throwsAreMutuallyExclusive = relay.throwsAreMutuallyExclusive;
            passiveDevices.add(passiveDevice);
            for (Channel c : passiveDeviceDef.channels) {
                Channel channel = new Channel(c);
                channel.name = defaultChannelName(passiveDevice.name, c.name);
                channel.hidden = true;
                addToChannels(document, channel.toNode(document));
            } 
        }
        return passiveDevices;
    }
    
    /*
    * Generate a default relay name. Relay names are 'SWn' where n starts at 1 and
    * relays are numbered sequentially with 12 relays per board.
    */
    public static String defaultRelayName(int board, int relay) {
        // Board 1, relay 3 gives SW16 (1 * 12 + 3 + 1). Board and relay are zero-based, so the
        // very first relay is SW1.
        return "SW" + Integer.toString((board * 12) + relay + 1);
    }
    
    /*
    * Generate a default relay channel name. Relay channel names are constructed using the device name
    * and the original channel name delimited by an underscore.
    */
    public static String defaultChannelName(String deviceName, String channelName) {
        // "OC" is returned unchanged, so it is never scoped to a device. Other names become
        // device_channel, so ("K1", "NO") gives "K1_NO". A null in either argument yields null.
        if ( (null != deviceName) && (null != channelName) ) {
           if (channelName.equals("OC"))
               return "OC";
           return deviceName + "_" + channelName;
        }
        return null;
    }
    
    /**
     * Same minimum as calculateLowDriveLine, taken over one relay's connections; 999999 marks a
     * relay without throws.
     */
    public static int lowDriveLine(Relay relay) {
        int driveLine = 999999;
        for (Relay.Connection connection : relay.connections) {
            for (Relay.Throw thro : connection.thros) {
                if (thro.index < driveLine)
                    driveLine = thro.index;
            }
        }
        return driveLine;
    }
    
    /**
     * Minimum over the attenuator's bits, or 999999 if it has none.
     */
    public static int lowDriveLine(Attenuator atten) {
        int driveLine = 999999;
        for (int bit : atten.bits) {
            if (bit < driveLine)
                driveLine = bit;
        }
        return driveLine;
    }
    
    /**
     * Gathers every common and throw channel name once; order is not kept.
     */
    public static Collection<String> channelList_(Relay relay) {
        Collection<String> channels = new HashSet<>();
        for (Relay.Connection connection : relay.connections) {
            channels.add(connection.channel);
            for (Relay.Throw thro : connection.thros) {
                channels.add(thro.channel);
            }            
        }
        return channels;
    }
    
    /**
     * Takes the largest settlingTime among the channel definitions used by non-configuration
     * channels. Definition IDs are deduplicated first, so each definition is parsed once. A
     * NullPointerException, as from a missing channels section, ends the scan and returns the
     * largest value found so far, and no channels gives 0.0. Times "0.002" and "0.005" give 0.005.
     */
    public static double maxRelaySettlingTime(Document root, Collection<Document> libraries) throws ConfigurationException {
        double relaySettlingTime = 0.0;
        try {
            Collection<String> channelDefinitionIDs = new HashSet<>();
            NodeList channels = findAllChannels(root);
            for (int channelID = 0; channelID < channels.getLength(); channelID++) {
                Channel channel = new Channel(channels.item(channelID));
                if (false == channel.isConfiguration) {
                    channelDefinitionIDs.add(channel.channelDefinitionID);
                }
            }
            for (String id : channelDefinitionIDs) {
                ChannelDefinition channelDefinition = new ChannelDefinition(findChannelDefinition(libraries, id));
                // A settling time that is present but not numeric throws NumberFormatException,
                // which is not caught here.
                double val = Double.parseDouble(channelDefinition.characteristics.settlingTime);
                if (val > relaySettlingTime) {
                    relaySettlingTime = val;
                }
            }
        } catch (NullPointerException e) {
        }
        return relaySettlingTime;
    }
    
    /**
     * Highest throw index, starting from 0, so a relay with no throws or only negative indexes
     * returns 0.
     */
    public static int maxDriveLine(Relay relay) {
        int driveLine = 0;
        for (Relay.Connection connection : relay.connections) {
            for (Relay.Throw thro : connection.thros) {
                if (thro.index > driveLine)
                    driveLine = thro.index;
            }
        }
        return driveLine;
    }       
    
    /**
     * Counts drive-line positions from the lowest to the highest of relay.bits inclusive, gaps
     * included; if those map to indexes 2 and 5 the result is 4. An empty set makes last() throw
     * NoSuchElementException.
     */
    public static int numBitsNecessary(Relay relay) {
        TreeSet<Integer> driveLines = new TreeSet<>(relay.bits);
        int high = driveLines.last();
        int low = driveLines.first();
        int highBit = DriveLine.getDriveLineIndex(high);
        int lowBit = DriveLine.getDriveLineIndex(low);
        return highBit - lowBit + 1;
    }
    
    /**
     * The same span calculation, taken over a pio's bits.
     */
    public static int numBitsNecessaryForPio(Pio pio) {
        TreeSet<Integer> driveLines = new TreeSet<>(pio.bits);
        int high = driveLines.last();
        int low = driveLines.first();
        int highBit = DriveLine.getDriveLineIndex(high);
        int lowBit = DriveLine.getDriveLineIndex(low);
        return highBit - lowBit + 1;
    }
    
    /**
     * Deletes the device-scoped channels that createRelays added for this relay. remove ignores
     * null, so channels that are already gone are skipped. For an "OC" end defaultChannelName
     * gives plain "OC", so that unscoped channel is the one looked up.
     */
    public static void removeDefaultInternalChannels(Document root, Relay relay) {
        for (Relay.Connection connection : relay.connections) {
            remove(findChannel(root, defaultChannelName(relay.name, connection.channel)));
            for (Relay.Throw thro : connection.thros) {
                remove(findChannel(root, defaultChannelName(relay.name, thro.channel)));
            }
        }
    }
    
    /**
     * Fixed order of relays, attenuators, passive devices. An entry is null when its section is
     * absent, so each one must be checked.
     */
    public static List<NodeList> findAllDevicesWithChannels(Document document)
    {
        List<NodeList> list = new ArrayList<>();
        NodeList relays = findAllRelays(document);
        NodeList attenuators = findAllAttenuators(document);
        NodeList passiveDevices = findAllPassiveDevices(document);
        list.add(relays); list.add(attenuators); list.add(passiveDevices);
        return list;
    }

    /**
     * Seeds the map with every non-empty definition ID the relays use, then fills in the values
     * from the libraries. An ID that no library defines stays mapped to null.
     */
    public static Map<String, RelayDefinition> compileRelayDefinitions(Collection<Document> libraries, Collection<Relay> relays) throws ConfigurationException {
        Map<String, RelayDefinition> relayDefinitions = new HashMap<>();
        for (Relay relay : relays) {
            if (!relay.definition.isEmpty()) {
                relayDefinitions.put(relay.definition, null);
            }
        }
        compileRelayDefinitions(libraries, relayDefinitions);
        return relayDefinitions;
    }

    /**
     * Seeds from the remap values, which are definition IDs, not from the integer keys. Compiled
     * entries overwrite any value already held for the same ID.
     */
    public static void compileRelayDefinitions(Collection<Document> libraries, Map<Integer, String> relayDefinitionRemaps, Map<String, RelayDefinition> relayDefinitions) throws ConfigurationException {
        for (Map.Entry<Integer, String> entry : relayDefinitionRemaps.entrySet()) {
            String key = entry.getValue();
            if (!key.isEmpty()) {
                relayDefinitions.put(key, null);
            }
        }
        compileRelayDefinitions(libraries, relayDefinitions);
    }

    /**
     * Walks only the direct children of each library's relayDefinitions sections, so nested
     * definitions are not seen. It compiles only IDs already present as keys, and a later library
     * overwrites an earlier one for the same ID.
     */
    private static void compileRelayDefinitions(Collection<Document> libraries, Map<String, RelayDefinition> relayDefinitions) throws ConfigurationException {
        for (Document library : libraries) {
            for (Node node = library.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeName().equals("relayDefinitions")) {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.getNodeName().equals(RelayDefinition.getTagName()) && child instanceof Element) {
                            String id = ((Element)child).getAttribute("id");
                            if (relayDefinitions.containsKey(id)) {
                                relayDefinitions.put(id, compileRelayDefinition(child));
                            }
                        }
                    }
                }
            }
        }
    }
    
    public static RelayDefinition compileRelayDefinition(Node relayDefinitionNode) throws ConfigurationException {
        return new RelayDefinition(relayDefinitionNode);
    }

    /**
     * Merges the per-document maps with putAll, so a later document wins on equal IDs; an empty
     * collection returns null.
     */
    public static Map<String, RelayDefinition> compileAllRelayDefinitions(Collection<Document> documents, boolean amplifiers) throws ConfigurationException {
        Map<String, RelayDefinition> relayDefinitions = null;
        for (Document document : documents) {
            if (relayDefinitions == null) {
                relayDefinitions = compileAllRelayDefinitions(findAllRelayDefinitions(document),amplifiers);
            } else {
                relayDefinitions.putAll(compileAllRelayDefinitions(findAllRelayDefinitions(document),amplifiers));
            }
        }
        return relayDefinitions;
    }

    public static Map<String, RelayDefinition> compileAllRelayDefinitions(Document document, boolean amplifiers) throws ConfigurationException {
        return compileAllRelayDefinitions(findAllRelayDefinitions(document), amplifiers);
    }

    /**
     * Keeps only definitions whose amplifier flag equals amplifiers, so one call returns either
     * amplifier or non-amplifier definitions, never both.
     */
    public static Map<String, RelayDefinition> compileAllRelayDefinitions(NodeList relayDefinitionNodes, boolean amplifiers) throws ConfigurationException {
        Map<String, RelayDefinition> relayDefinitions = new HashMap<>();
        if (relayDefinitionNodes != null) {
            for (int i = 0; i < relayDefinitionNodes.getLength(); i++) {
                RelayDefinition relayDefinition = new RelayDefinition(relayDefinitionNodes.item(i));
                if (relayDefinition.amplifier == amplifiers) {
                    relayDefinitions.put(relayDefinition.id, relayDefinition);
                }
            }
        }
        return relayDefinitions;
    }

    public static NodeList findAllRelayDefinitions(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("relayDefinitions")) {
                return ((Element)node).getElementsByTagName(RelayDefinition.getTagName());
            }
        }
        return null;
    }
    
    /**
     * Returns the first definition whose RelayDefinition.getId equals id, or null; a missing
     * section also gives null.
     */
    public static Node findRelayDefinition(Document document, String id) {
        NodeList relayDefinitions = findAllRelayDefinitions(document);
        if (null != relayDefinitions) {
            int count = relayDefinitions.getLength();
            for (int i = 0; i < count; i++) {
                Node node = relayDefinitions.item(i);
                if (id.equals(RelayDefinition.getId(node))) {
                    return node;
                }
            }
        }
        return null;
    }

    public static Node findRelayDefinition(Collection<Document> libraries, String id) {
        Node node = null;
        for (Document library : libraries) {
            node = findRelayDefinition(library, id);
            if (null != node) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Span of drive-line indexes from 0 up to the highest throw or complement offset over all
     * relays of the definition. Zero is always in the set, so the span starts at the index of 0,
     * and negative offsets are skipped. If the highest offset 3 maps to index 3 and 0 to index 0,
     * the result is 4.
     */
    public static int numBitsNecessary(RelayDefinition relayDef) {
        TreeSet<Integer> bits = new TreeSet<>();
        bits.add(0);
        for (Relay relay : relayDef.relays) {
            for (Relay.Connection connection : relay.connections) {
                for (Relay.Throw thro : connection.thros) {
                    if (thro.index >= 0) {
                        bits.add(thro.index);
                    }
                    if (thro.complementIndex >= 0) {
                        bits.add(thro.complementIndex);
                    }
                }
            }
        }
        int high = bits.last();
        int low = bits.first();
        int highBit = DriveLine.getDriveLineIndex(high);
        int lowBit = DriveLine.getDriveLineIndex(low);
        return highBit - lowBit + 1;
    }
    
    public static PassiveDeviceDefinition compilePassiveDeviceDefinition(Node node) throws ConfigurationException {
        return new PassiveDeviceDefinition(node);
    }

    public static Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(Collection<Document> documents) throws ConfigurationException {
        Map<String, PassiveDeviceDefinition> passiveDeviceDefinitions = null;
        for (Document document : documents) {
            if (passiveDeviceDefinitions == null) {
                passiveDeviceDefinitions = compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(document));
            } else {
                passiveDeviceDefinitions.putAll(compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(document)));
            }
        }
        return passiveDeviceDefinitions;
    }

    public static Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(Document document) throws ConfigurationException {
        return compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(document));
    }

    /**
     * The list is used without a null check. The list from findAllPassiveDeviceDefinitions is
     * never null, because getElementsByTagName returns an empty list when nothing matches.
     */
    public static Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(NodeList passiveDeviceDefinitionNodes) throws ConfigurationException {
        Map<String, PassiveDeviceDefinition> passiveDeviceDefinitions = new HashMap<>();
        for (int i = 0; i < passiveDeviceDefinitionNodes.getLength(); i++) {
            PassiveDeviceDefinition passiveDeviceDefinition = new PassiveDeviceDefinition(passiveDeviceDefinitionNodes.item(i));
            passiveDeviceDefinitions.put(passiveDeviceDefinition.id, passiveDeviceDefinition);
        }
        return passiveDeviceDefinitions;
    }
    
    public static Node findPassiveDeviceDefinition(Document document, String id) {
        NodeList passiveDeviceDefinitions = findAllPassiveDeviceDefinitions(document);
        for (int i = 0; i < passiveDeviceDefinitions.getLength(); i++) {
            Node node = passiveDeviceDefinitions.item(i);
            if (id.equals(PassiveDeviceDefinition.getId(node))) {
                return node;
            }
        }
        return null;
    }

    public static Node findPassiveDeviceDefinition(Collection<Document> libraries, String id) {
        Node node = null;
        for (Document library : libraries) {
            node = findPassiveDeviceDefinition(library, id);
            if (null != node) {
                return node;
            }
        }
        return null;
    }

    /**
     * Searches the whole document for the tag rather than one named section.
     */
    public static NodeList findAllPassiveDeviceDefinitions(Document document) {
        return document.getElementsByTagName(PassiveDeviceDefinition.getTagName());
    }

    /**
     * Joins the lists in document order; an empty collection returns null.
     */
    public static Collection<PassiveDevice> compileAllPassiveDevices(Collection<Document> documents) throws ConfigurationException {
        Collection<PassiveDevice> passives = null;
        for (Document document : documents) {
            if( null == passives ) {
                passives = compileAllPassiveDevices(findAllPassiveDevices(document));
            }
            else {
                passives.addAll(compileAllPassiveDevices(findAllPassiveDevices(document)));
            }
        }
        return passives;
    }
    
    public static Collection<PassiveDevice> compileAllPassiveDevices(Document document) throws ConfigurationException {
        return compileAllPassiveDevices(findAllPassiveDevices(document));
    }
    
    public static Collection<PassiveDevice> compileAllPassiveDevices(NodeList passiveDeviceNodes) throws ConfigurationException {
        Collection<PassiveDevice> passiveDevices = new ArrayList<>();
        for (int i = 0; passiveDeviceNodes != null && i < passiveDeviceNodes.getLength(); i++) {
            passiveDevices.add(new PassiveDevice(passiveDeviceNodes.item(i)));
        }
        return passiveDevices;
    }

    public static NodeList findAllPassiveDevices(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("passiveDevices")) {
                return ((Element)node).getElementsByTagName(PassiveDevice.getTagName());
            }
        }
        return null;
    }    

    /**
     * Null-safe through the loop condition; returns the first passive device with that name
     * attribute, or null.
     */
    public static Node findPassiveDevice(Document document, String name) {
        NodeList passiveDevices = findAllPassiveDevices(document);
        for (int i = 0; passiveDevices != null && i < passiveDevices.getLength(); i++) {
            Node node = passiveDevices.item(i);
            if (name.equals(getName((Element)node))) {
                return node;
            }
        }
        return null;
    }
    
    public static Node addToPassiveDevices(Document document, Node passiveDevice) {
        return addToPassiveDevices(document, null, passiveDevice);
    }
    
    public static Node addToPassiveDevices(Document document, Node insertionPoint, Node passiveDevice) {
        return addToElement(document, "passiveDevices", insertionPoint, passiveDevice);
    }
    
    public static Pio compilePio(Node pioNode) throws ConfigurationException {
        return new Pio(pioNode);
    }
    
    /**
     * Joins the per-document lists in order; an empty collection returns null.
     */
    public static Collection<Pio> compileAllPios(Collection<Document> documents) throws ConfigurationException {
        Collection<Pio> pios = null;
        for (Document document : documents) {
            if( null == pios ) {
                pios = compileAllPios(findAllPios(document));
            }
            else {
                pios.addAll(compileAllPios(findAllPios(document)));
            }
        }
        return pios;
    }
    
    public static Collection<Pio> compileAllPios(Document document) throws ConfigurationException {
        return compileAllPios(findAllPios(document));
    }
    
    public static Collection<Pio> compileAllPios(NodeList pioNodes) throws ConfigurationException {
        Collection<Pio> pios = new ArrayList<>();
        if (pioNodes != null) {
            for (int i = 0; i < pioNodes.getLength(); i++) {
                pios.add(new Pio(pioNodes.item(i)));
            }
        }
        return pios;
    }
    
    /**
     * Pios live in a section named parallelios.
     */
    public static NodeList findAllPios(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("parallelios")) {
                return ((Element)node).getElementsByTagName(Pio.getTagName());
            }
        }
        return null;
    }    

    public static Node findPios(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("parallelios")) {
                return node;
            }
        }
        return null;
    }
    
    public static Node addToPios(Document document, Node pio) {
        return addToPios(document, null, pio);
    }
    
    public static Node addToPios(Document document, Node insertionPoint, Node pio) {
        return addToElement(document, "parallelios", insertionPoint, pio);
    }

/**
 * Find the next unique string to associate with a parallel port name. This function
 * finds the smallest non-negative integer that is not yet used as a parallel port name.
 * @param document The document containing parallel port names.
 * @return A unique name for a parallel port.
 * @throws ConfigurationException
 */
    public static String uniquePio(Document document) throws ConfigurationException {
        // Pios named "0" and "TTL1" make the loop reject 0 and return "1".
        String pioName = null;

        Collection<Pio> pio = compileAllPios(document);
        boolean done = false;
        for (int count = 0;  false == done;  count++) {
            done = true;
            pioName = Integer.toString(count);
            for (Pio p : pio) {
                if (p.name.equals(pioName)) {
                    done = false;
                }
            }
        }
        return pioName;
    }


    /**
     * Compares against the name attribute of every pio, hard ones included.
     */
    public static void duplicatePio(Document document, String name) throws ConfigurationException {
        NodeList pios = findAllPios(document);
        if (null != pios) {
            for (int j = 0; j < pios.getLength(); j++) {
                if (name.equals(parsePioName(pios.item(j)))) {
                    throw new ConfigurationException("Duplicate parallel port name");
                }
            }
        }
    }
    
    public static String parsePioName(Node pioNode) {
        Element element = (Element)pioNode;
        return element.getAttribute("name");
    }
    
    /**
     * Makes the hard pios match boards 0 to numBoards - 1. Each board keeps its first hard pio in
     * document order, while later ones for the same board and any for boards out of range are
     * deleted. A board left without one gets a new pio named TTL plus the one-based board number,
     * so board 0 gives TTL1. Non-hard pios are left alone.
     */
    public static void updateInternalPios(Document document, int numBoards) throws ConfigurationException {
        Collection<Integer> ports = new HashSet<>();
        for (int i = 0; i < numBoards; i++) {
            ports.add(i);
        }
        NodeList pios = findAllPios(document);
        if (pios != null) {
            for (int i = 0; i < pios.getLength(); i++) {
                Node node = pios.item(i);
                if (node instanceof Element) {
                    Element element = (Element)node;
                    // Every pio element needs a type attribute that names a Pio.Type constant; an
                    // empty or unknown value makes valueOf throw IllegalArgumentException.
                    if (Pio.Type.valueOf(element.getAttribute("type")) == Pio.Type.hard) {
                        Pio pio = new Pio(node);
                        if (ports.contains(pio.board)) {
                            ports.remove(pio.board);
                        } else {
                            remove(node);     // remove it and go back up one
                            // The live NodeList shifts after the removal, so i steps back to
                            // revisit the same index.
                            i--;
                        }
                    }
                }
            }
        }
        Node insertionPoint = null;
        // One template pio with no bits is reused, and its name and board change before each
        // toNode call. ports is a HashSet, so the code sets no order for the new pios.
        Collection<Integer> bits = Collections.emptySet();
        Pio pio = new Pio(null, Pio.Type.hard, "text", null, "pio", false, false, bits, -1);
        for (int board : ports) {
            pio.name = "TTL" + Integer.toString(board + 1);
            pio.board = board;
            insertionPoint = addToPios(document, insertionPoint, pio.toNode(document));
        }
    }

    public static Attenuator compileAttenuator(Node attenuatorNode) throws ConfigurationException {
        return new Attenuator(attenuatorNode);
    }

    /**
     * Joins the per-document lists in order; an empty collection returns null.
     */
    public static Collection<Attenuator> compileAllAttenuators(Collection<Document> documents) throws ConfigurationException {
        Collection<Attenuator> atts = null;
        for (Document document : documents) {
            if (atts == null) {
                atts = compileAllAttenuators(findAllAttenuators(document));
            } else {
                atts.addAll(compileAllAttenuators(findAllAttenuators(document)));
            }
        }
        return atts;
    }

    public static Collection<Attenuator> compileAllAttenuators(Document document) throws ConfigurationException {
        return compileAllAttenuators(findAllAttenuators(document));
    }

    public static Collection<Attenuator> compileAllAttenuators(NodeList nodes) throws ConfigurationException {
        Collection<Attenuator> atts = new ArrayList<>();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                atts.add(new Attenuator(nodes.item(i)));
            }
        }
        return atts;
    }
    
    /**
     * Matches through Attenuator.getName and returns the first match, or null.
     */
    public static Node findAttenuator(Document document, String name) {
        NodeList attenuators = findAllAttenuators(document);
        if (null != attenuators) {
            int count = attenuators.getLength();
            for (int i = 0; i < count; i++) {
                Node node = attenuators.item(i);
                if (name.equals(Attenuator.getName(node))) {
                    return node;
                }
            }
        }
        return null;
    }
    
    public static NodeList findAllAttenuators(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("attenuators")) {
                return ((Element)node).getElementsByTagName(Attenuator.getTagName());
            }
        }
        return null;
    }    
    
    public static Node addToAttenuators(Document document, Node attenuator) {
        return addToAttenuators(document, null, attenuator);
    }
    
    public static Node addToAttenuators(Document document, Node insertionPoint, Node attenuator) {
        return addToElement(document, "attenuators", insertionPoint, attenuator);
    }
    
    public static String parseAttenuatorName(Node attenuatorNode) {
        Element element = (Element)attenuatorNode;
        return element.getAttribute("name");
    }
    
    /**
     * Only the attenuators section is checked.
     */
    public static void duplicateAttenuator(Document document, String name) throws ConfigurationException {
        NodeList atts = findAllAttenuators(document);
        if (atts != null) {
            for (int j = 0; j < atts.getLength(); j++) {
                if (name.equals(parseAttenuatorName(atts.item(j)))) {
                    throw new ConfigurationException("Duplicate attenuator name");
                }
            }
        }
    }

/**
 * Find the next unique string to associate with an attenuator name. This function
 * finds the smallest non-negative integer that is not yet used as an attenuator name.
 * @param document The document containing attenuator names.
 * @return A unique name for an attenuator.
 * @throws ConfigurationException
 */
    public static String uniqueAttenuatorName(Document document) throws ConfigurationException {
        // The same smallest-unused-number search as uniquePio, run on name attributes; with no
        // attenuators section it returns "0".
        String name = null;

        NodeList atts = findAllAttenuators(document);
        boolean done = false;
        for (int count = 0;  false == done;  count++) {
            done = true;
            name = Integer.toString(count);
            for (int i = 0; atts != null && i < atts.getLength(); i++) {
                if (name.equals(parseAttenuatorName(atts.item(i)))) {
                    done = false;
                }
            }
        }
        return name;
    }

    /**
     * A stepped definition needs exactly width bits. Otherwise the second element of each pair is
     * a hex mask, and its highest set bit position plus one is the bits needed, with the largest
     * over all pairs winning. Masks "3" and "1F" need 2 and 5 bits, so the result is 5. A non-hex
     * mask becomes a ConfigurationException.
     */
    public static int numBitsNecessary(AttenuatorDefinition def) throws ConfigurationException {
        int bitsNeeded = 0;
        if (def.step != 0) {
            bitsNeeded = def.width;
        } else {
            try {
                for (Vector<String> v : def.pairs) {
                    int mask = Integer.valueOf(v.elementAt(1), 16);
                    int bits = (int)Math.floor(Math.log(mask) / Math.log(2)) + 1;
                    if (bits > bitsNeeded) {
                        bitsNeeded = bits;
                    }
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationException("Library invalid");
            }
        }
        return bitsNeeded;
    }
    
    /**
     * Reserves a block of free bits, allBits minus the bits already used in the document, and maps
     * each block bit to its position in the block's iteration order; block [20, 21, 22] gives
     * 20->0, 21->1, 22->2. The returned attenuator is not inserted, but its definition channels
     * are inserted at once, hidden and renamed name_channel. No duplicate-name check runs here.
     */
    public static Attenuator createAttenuator(Document document, Map<String, Document> libraries, Collection<Integer> allBits, String name, String definitionID) throws ConfigurationException {
        Node node = findAttenuatorDefinition(libraries.values(), definitionID);
        if (null == node) {
            throw new ConfigurationException("Unknown attenuatorDefinition ID '" + definitionID + "'");        
        }
        AttenuatorDefinition atten = new AttenuatorDefinition(node);
        Collection<Integer> bits = new TreeSet<>(allBits);
        bits.removeAll(usedBits(document));
        Map<Integer,Integer> bitMap = new TreeMap<>();
        int i = 0;
        for (int b : DriveLine.getBlock(bits, numBitsNecessary(atten))) {
            bitMap.put(b, i++);
        }
        Relay drop = null;
        // Only a definition with a drop relay gives the attenuator one. Otherwise the relay is
        // null, which compileAllRelays and getChannelConnections skip.
        if (null != atten.relay) {
            drop = new Relay(getRelayOutDevice(atten.relay, name));
        }
        Attenuator attenuator = new Attenuator(name, definitionID, "text", "", 
                                               "pio", bitMap, drop);
        for (Channel channel : atten.channels) {
            channel.name = defaultChannelName(name, channel.name);
            channel.hidden = true;
            addToChannels(document, channel.toNode(document));
        }
        return attenuator;
    }
    
    /**
     * Uses the same seed-then-fill approach as compileRelayDefinitions, limited to direct children
     * of attenuatorDefinitions sections. Unresolved IDs map to null, and later libraries overwrite
     * earlier ones.
     */
    public static Map<String, AttenuatorDefinition> compileAttenuatorDefinitions(Collection<Document> libraries, Collection<Attenuator> attenuators) throws ConfigurationException {
        Map<String, AttenuatorDefinition> attenuatorDefinitions = new HashMap<>();
        for (Attenuator attenuator : attenuators) {
            if (!attenuator.definition.isEmpty()) {
                attenuatorDefinitions.put(attenuator.definition, null);
            }
        }
        for (Document library : libraries) {
            for (Node node = library.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeName().equals("attenuatorDefinitions")) {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.getNodeName().equals(AttenuatorDefinition.getTagName()) && child instanceof Element) {
                            String id = ((Element)child).getAttribute("id");
                            if (attenuatorDefinitions.containsKey(id)) {
                                attenuatorDefinitions.put(id, compileAttenuatorDefinition(child));
                            }
                        }
                    }
                }
            }
        }
        return attenuatorDefinitions;
    }
    
    public static AttenuatorDefinition compileAttenuatorDefinition(Node attenuatorDefinitionNode) throws ConfigurationException {
        return new AttenuatorDefinition(attenuatorDefinitionNode);
    }
    
    /**
     * Merges with putAll, so later libraries win; an empty collection returns null.
     */
    public static Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(Collection<Document> libraries) throws ConfigurationException {
        Map<String, AttenuatorDefinition> attenuatorDefinitions = null;
        for (Document library : libraries) {
            if (attenuatorDefinitions == null) {
                attenuatorDefinitions = compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(library));
            } else {
                attenuatorDefinitions.putAll(compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(library)));
            }
        }
        return attenuatorDefinitions;
    }
    
    public static Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(Document library) throws ConfigurationException {
        return compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(library));
    }
    
    public static Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(NodeList nodes) throws ConfigurationException {
        Map<String, AttenuatorDefinition> definitions = new HashMap<>();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                AttenuatorDefinition atten = new AttenuatorDefinition(nodes.item(i));
                definitions.put(atten.id, atten);
            }
        }
        return definitions;
    }

    public static NodeList findAllAttenuatorDefinitions(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("attenuatorDefinitions")) {
                return ((Element)node).getElementsByTagName(AttenuatorDefinition.getTagName());
            }
        }
        return null;
    }
    
    public static Node findAttenuatorDefinition(Document document, String id) {
        NodeList attenuatorDefinitions = findAllAttenuatorDefinitions(document);
        // A missing section counts as zero definitions, so the loop is skipped and null is
        // returned.
        int count = null == attenuatorDefinitions ? 0 : attenuatorDefinitions.getLength();
        for (int i = 0; i < count; i++) {
            Node node = attenuatorDefinitions.item(i);
            if (id.equals(AttenuatorDefinition.getId(node))) {
                return node;
            }
        }
        return null;
    }

    public static Node findAttenuatorDefinition(Collection<Document> libraries, String id) {
        Node node = null;
        for (Document library : libraries) {
            node = findAttenuatorDefinition(library, id);
            if ( null != node )
                return node;
        }
        return null;
    }
    
    public static Display compileDisplay(Node displayNode) throws ConfigurationException {
        return new Display(displayNode);
    }
    
    /**
     * Merges the display maps by id, with later documents winning; an empty collection returns
     * null.
     */
    public static Map<String, Display> compileAllDisplays(Collection<Document> documents) throws ConfigurationException {
        Map<String, Display> displays = null;
        for (Document document : documents) {
            if( null == displays ) {
                displays = compileAllDisplays(findAllDisplays(document));
            } else {
                displays.putAll(compileAllDisplays(findAllDisplays(document)));
            }
        }
        return displays;
    }

    public static Map<String, Display> compileAllDisplays(Document document) throws ConfigurationException {
        return compileAllDisplays(findAllDisplays(document));
    }

    /**
     * Keys each display by its id, so a repeated id keeps the last node in the list.
     */
    public static Map<String, Display> compileAllDisplays(NodeList displayNodes) throws ConfigurationException {
        Map<String, Display> displays = new HashMap<>();
        if (displayNodes != null) {
            for (int i = 0; i < displayNodes.getLength(); i++) {
                Display display = new Display(displayNodes.item(i));
                displays.put(display.id, display);
            }
        }
        return displays;
    }

    public static NodeList findAllDisplays(Document document) {
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("displays")) {
                return ((Element)node).getElementsByTagName(Display.getTagName());
            }
        }
        return null;
    }

    
    /**
     * Reads the first drive-line bit of a relay, a non-internal pio or an attenuator straight from
     * the DOM, without compiling the object. Relay: bitOffset of the first throw in the first
     * connection that has one. Pio: trimmed text of the first non-empty bitOffset child.
     * Attenuator: physicalBitOffset of the first maskBit. Any other node, or no match, gives null,
     * while a missing or non-numeric attribute throws NumberFormatException.
     */
    public static Integer firstBit(Node node) {
        if (node instanceof Element) {
            Element element = (Element)node;
            String name = node.getNodeName();
            if (name.equals(Relay.getTagName())) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && child.getNodeName().equals("connection")) {
                        for (Node grandChild = child.getFirstChild(); grandChild != null; grandChild = grandChild.getNextSibling()) {
                            if (grandChild.getNodeName().equals("throw")) {
                                return Integer.parseInt(((Element)grandChild).getAttribute("bitOffset"));
                            }
                        }
                    }
                }
            } else if (name.equals(Pio.getTagName()) && !isInternal(element)) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && child.getNodeName().equals("bitOffset") && child.hasChildNodes()) {
                        return Integer.parseInt(processText(child.getChildNodes()));
                    }
                }
            } else if (name.equals(Attenuator.getTagName())) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && child.getNodeName().equals("maskBit")) {
                        return Integer.parseInt(((Element)child).getAttribute("physicalBitOffset"));
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Gives the empty string when the element has no name attribute.
     */
    public static String getName(Element element) {
        return element.getAttribute("name");
    }
    
    /**
     * A non-element node is never internal.
     */
    public static boolean isInternal(Node node) {
        return (node instanceof Element) && isInternal((Element)node);
    }

    /**
     * An exact, case-sensitive match on class="internal".
     */
    public static boolean isInternal(Element element) {
        return element.getAttribute("class").equals("internal");
    }

    /**
     * A null clas counts as not internal.
     */
    public static boolean isInternal(Relay relay) {
        return (relay.clas != null) && relay.clas.equals("internal");
    }
    
    /**
     * Only a value equal to true, ignoring case, counts as hidden; a missing attribute is the
     * empty string and reads as false.
     */
    public static boolean isHidden(Element element) {
        String hidden = element.getAttribute("hidden");
        boolean h = false;
        try {
            h = Boolean.parseBoolean(hidden);
        } catch (NumberFormatException e) {}
        return h;
    }

    public static void setHidden(Element element, boolean hidden) {
        element.setAttribute("hidden", Boolean.toString(hidden));
    }

    /**
     * Casts without checking, so node must be an Element; only the exact string true counts.
     */
    public static boolean isConfiguration(Node node) {
        return isConfiguration((Element)node);
    }

    public static boolean isConfiguration(Element element) {
        return element.getAttribute("isConfiguration").equals("true");
    }

    /**
     * Joins only direct TEXT_NODE children, skipping child elements, comments and CDATA, then
     * trims. " K1 " followed by a comment and then "_NO" gives "K1 _NO".
     */
    public static String processText(NodeList nodeList) {
        StringBuilder builder = new StringBuilder();
        int count = nodeList.getLength();
        for (int i = 0; i < count; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                builder.append(node.getNodeValue());
            }
        }
        return builder.toString().trim();
    }
    
    /**
     * Does nothing when both are the same node or oldNode has no parent, so replacing a detached
     * node has no effect.
     */
    public static void replaceNode(Node newNode, Node oldNode) {
        if (oldNode != newNode) {
            Node parent = oldNode.getParentNode();
            if (null != parent) {
                parent.replaceChild(newNode, oldNode);
            }
        }
    }
    
    /**
     * Without an insertion point, uses the first element with the section name anywhere in the
     * document, or appends a new one to the root. Returns the container, not toAdd, so repeated
     * calls can reuse it.
     */
    public static Node addToElement(Document document, String name, Node insertionPoint, Node toAdd) {
        if (insertionPoint == null) {
            NodeList elements = document.getElementsByTagName(name);
            if (elements.getLength() > 0) {
                insertionPoint = elements.item(0);
            } else {
                insertionPoint = document.createElement(name);
                Element element = document.getDocumentElement();
                add(document, element, insertionPoint);
            }
        }

        add(document, insertionPoint, toAdd);
        return insertionPoint;
    }

    public static void add(Document document, Node parent, Node child) {
        
        // Add to end of children, but make sure there's a blank line before and after.
        
        Node previousLastNode = parent.getLastChild();
        // A trailing text node is overwritten with two newlines, whatever it held, instead of
        // being appended to. Two adds to an empty parent leave the children \n, A, \n\n, B, \n.
        if (previousLastNode instanceof Text) {
            ((Text) previousLastNode).setData("\n\n");
        } else {
            parent.appendChild(newline(document));
        }      
        parent.appendChild(child);
        parent.appendChild(newline(document));
    }

    /**
     * Removes the node along with every Text node directly after it, so the newline that add
     * placed after it goes too. A null node is ignored, and a non-null node must have a parent.
     */
    public static void remove(Node node) {
        if (node != null) {
            Node parent = node.getParentNode();
            Node nextNode;
            while ((nextNode = node.getNextSibling()) instanceof Text) {
                parent.removeChild(nextNode);
            }
            parent.removeChild(node);
        }
    }
    
    public static Text newline(Document document) {
        return document.createTextNode("\n");
    }
    
    /**
     * States for the three tree walks below; each walk tracks which kind of element the current
     * text belongs to.
     */
    private enum TraversalState {
        IN_CHANNEL, IN_RELAY, IN_RELAY_THROW, IN_RELAY_COMMON, IN_PIO, IN_PIO_BIT, IN_ATTENUATOR;
    }
    
    // Does a prefix traversal of the document looking for places that reference 'referenced'.
    // Throw and Common are specially tagged, since a relay name can only be referred to if the
    // nodeValue is within a Common or Throw.  The ChannelDefinition is referenced by its ID,
    // which is its Element's attribute "id".
    public static Collection<String> findReferences(Document document, Node referenced) throws ConfigurationException {
        // Handles five kinds of referenced node and returns null for any other. For a channel
        // definition it reports the names of channels that use its ID; for a channel, non-internal
        // relays, passive devices and attenuators whose throw or common text equals its name; for
        // a relay definition, relays and passive devices that use it; for an attenuator
        // definition, its attenuators; for a display, devices or non-internal pios with that
        // displayID. A name may repeat, and removeMultipleReferences collapses the repeats.
        ChannelDefinition channelDefinition = null;
        Channel channel = null;
        RelayDefinition relayDefinition = null;
        AttenuatorDefinition attenuatorDefinition = null;
        Display display = null;
        if (referenced.getNodeName().equals(ChannelDefinition.getTagName())) {
            channelDefinition = new ChannelDefinition(referenced);
        } else if (referenced.getNodeName().equals(Channel.getTagName())) {
            channel = new Channel(referenced);
        } else if (referenced.getNodeName().equals(RelayDefinition.getTagName())) {
            relayDefinition = new RelayDefinition(referenced);
        } else if (referenced.getNodeName().equals(AttenuatorDefinition.getTagName())) {
            attenuatorDefinition = new AttenuatorDefinition(referenced);
        } else if (referenced.getNodeName().equals(Display.getTagName())) {
            display = new Display(referenced);
        } else {
            return null;
        }
        
        // Holds the current device's name attribute while inside a device, and the
        // channelDefinitionID attribute while inside a channel.
        String relayName = null;
        Collection<String> references = new ArrayList<>();
        TraversalState state = null;
        
        // Visits elements and text nodes in document order, so an element's text children come
        // after the element itself, which the state machine needs.
        NodeIterator nodeIterator = ((DocumentTraversal)document).createNodeIterator(document.getDocumentElement(), NodeFilter.SHOW_ELEMENT|NodeFilter.SHOW_TEXT, null, true);
        for (Node node = nodeIterator.nextNode(); node != null; node = nodeIterator.nextNode()) {
            TraversalState nextState = null;
            if (node instanceof Element) {
                Element element = (Element)node;
                String tagName = element.getTagName();
                if (tagName.equals(Channel.getTagName())) {
                    relayName = element.getAttribute("channelDefinitionID");
                    nextState = TraversalState.IN_CHANNEL;
                } else if (tagName.equals(Relay.getTagName()) && !isInternal(element) || tagName.equals(PassiveDevice.getTagName())) {
                    relayName = element.getAttribute("name");
                    if ((relayDefinition != null) && (element.getAttribute("relayDefinitionID").equals(relayDefinition.id))) {
                        references.add(relayName);
                    }
                    if ((display != null) && (element.getAttribute("displayID").equals(display.id))) {
                        references.add(relayName);
                    }
                    nextState = TraversalState.IN_RELAY;
                } else if (tagName.equals(Pio.getTagName()) && !isInternal(element)) {
                    if ((display != null) && (element.getAttribute("displayID").equals(display.id))) {
                        references.add(element.getAttribute("name"));
                    }
                } else if (tagName.equals(Attenuator.getTagName())) {
                    relayName = element.getAttribute("name");
                    if ((attenuatorDefinition != null) && (element.getAttribute("attenuatorDefinitionID").equals(attenuatorDefinition.id))) {
                        references.add(element.getAttribute("name"));
                    }
                    if ((display != null) && (element.getAttribute("displayID").equals(display.id))) {
                        references.add(element.getAttribute("name"));
                    }
                    nextState = TraversalState.IN_RELAY;
                } else if (state == TraversalState.IN_RELAY) {
                    if (tagName.equals("throw")) {
                        nextState = TraversalState.IN_RELAY_THROW;
                    } else if (tagName.equals("common")) {
                        nextState = TraversalState.IN_RELAY_COMMON;
                    } else {
                        nextState = state;
                    }
                }
            } else if (node instanceof Text) {
                // Text inside a throw or common returns the state to IN_RELAY after being checked.
                // Non-empty text inside a channel ends the channel state, and other text keeps the
                // current state.
                String text = node.getNodeValue().trim();            
                if (text.isEmpty()) {
                    nextState = state;
                }
                if (state == TraversalState.IN_CHANNEL) {
                    // A channel's text is its name, recorded when the channel's
                    // channelDefinitionID equals the referenced definition's id.
                    if ((channelDefinition != null) && (relayName.equals(channelDefinition.id))) {
                        references.add(text);
                    }
                } else if (state == TraversalState.IN_RELAY_THROW) {
                    nextState = TraversalState.IN_RELAY;
                    if ((channel != null) && (text.equals(channel.name))) {                                    
                        references.add(relayName);
                    }
                } else if (state == TraversalState.IN_RELAY_COMMON) {
                    nextState = TraversalState.IN_RELAY;
                    if ((channel != null) && (text.equals(channel.name))) {                                    
                        references.add(relayName);
                    }
                } else {
                    nextState = state;
                }
            }
            state = nextState;
        }
        return references;
    }
    
    // Given a relay that is used for a component, derive the external device version of the
    // relay for a given device port name.
    public static Relay getRelayOutDevice(Relay relay, String pinName) {
        // Copies the relay with the Relay copy constructor, renames it to pinName, hides it and
        // rebuilds its connection and throw lists. Each connection and throw keeps its old channel
        // as pinName and gets channel pinName_old, so pin "P1" turns "A" into "P1_A" while "OC"
        // stays "OC". A null relay gives null.
        Relay newrelay = null;
        if ( null != relay ) {
            newrelay = new Relay(relay);
            newrelay.name = new String(pinName);
            newrelay.hidden = true;
            Collection<Relay.Connection> connections = new ArrayList<>();
            for ( Relay.Connection connection: newrelay.connections ) {
                connection.pinName = connection.channel;
                connection.channel = defaultChannelName(pinName,connection.pinName);
                Collection<Relay.Throw> throws_ = new ArrayList<>();
                for ( Relay.Throw t: connection.thros ) {
                    t.pinName = t.channel;
                    t.channel = defaultChannelName(pinName,t.pinName);
                    throws_.add(t);
                }
                connection.thros = throws_;
                connections.add(connection);
            }
            newrelay.connections = connections;
        }
        return newrelay;
    }
    
    // Returns the list of channels found in the configuration document
    public static Set<String> getListOfChannels(Document doc) throws ConfigurationException {
        // Returns the trimmed text names of the channels, sorted and deduplicated. The document
        // must have a channels section, since the list is used without a null check.
        Set<String> c = new TreeSet<String>();
        Node channel;
        NodeList channels = findAllChannels(doc);
        for (int i=0; i< channels.getLength(); i++) {
            channel = channels.item(i);
            c.add(parseChannelName(channel));
        }
        return c;
    }
    
    // Goes through devices and finds the names of what is connected to the given channel
    public static Set<String> getChannelConnections(Document document, Channel channel) {
        // Lists the device_pin names of every connection end wired to channel: the common's
        // pinName when the common matches, and the throw's pinName when the throw does. Internal
        // relays are skipped, and for relays a common/throw pair is skipped when either end is
        // "OC". A ConfigurationException while compiling a device stops the scan and returns what
        // was gathered so far.
        HashSet<String> channelConnections = new HashSet<String>();
        NodeList nodeList;
        Element element;
        try {
            List<NodeList> nodes = findAllDevicesWithChannels(document);
            for( NodeList nl : nodes) {
                nodeList = nl;
                if( null != nodeList ){
                    for (int j=0; j< nodeList.getLength(); j++) {
                        // The unchecked cast holds because each list comes from
                        // getElementsByTagName, which returns only elements.
                        element = (Element)nodeList.item(j);
                        if (element.getTagName().equals(Relay.getTagName())) {
                            Node node = nodeList.item(j);
                            if (node instanceof Element && !isInternal((Element)node)) {
                                Relay relay = new Relay(node);            
                                for ( Relay.Connection connection: relay.connections ) {
                                    String common = connection.channel;
                                    for( Relay.Throw thro : connection.thros ) {
                                        String t = thro.channel;
                                        if( false == common.equals("OC") && false == t.equals("OC") ) {
                                            if( common.equals(channel.name) ) {
                                                channelConnections.add(defaultChannelName(relay.name, connection.pinName));
                                            }
                                            if( t.equals(channel.name) ) {
                                                channelConnections.add(defaultChannelName(relay.name, thro.pinName));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (element.getTagName().equals(Attenuator.getTagName())) {
                            Attenuator attenuator = new Attenuator(nodeList.item(j));
                            if (null != attenuator.relay ) {
                                for ( Relay.Connection connection: attenuator.relay.connections ) {
                                    String common = connection.channel;
                                    for( Relay.Throw thro : connection.thros ) {
                                        String t = thro.channel;
                                        if( common.equals(channel.name) ) {
                                            channelConnections.add(defaultChannelName(attenuator.name, connection.pinName));
                                        }
                                        if( t.equals(channel.name) ) {
                                            channelConnections.add(defaultChannelName(attenuator.name, thro.pinName));
                                        }
                                    }
                                }
                            }
                        } else if (element.getTagName().equals(PassiveDevice.getTagName())) {
                            PassiveDevice passiveDevice = new PassiveDevice(nodeList.item(j));
                            for ( Relay.Connection connection: passiveDevice.connections ) {
                                String common = connection.channel;
                                for( Relay.Throw thro : connection.thros ) {
                                    String t = thro.channel;
                                    if( common.equals(channel.name) ) {
                                        channelConnections.add(defaultChannelName(passiveDevice.name, connection.pinName));
                                    }
                                    if( t.equals(channel.name) ) {
                                        channelConnections.add(defaultChannelName(passiveDevice.name, thro.pinName));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ConfigurationException e) {}
        return channelConnections;
    }
    
    /**
     * 
     * @param name the name of the current device
     * @param pins a treemap containing all the pins that the device uses
     * @param document the document we wish to search and edit
     * @throws ConfigurationException
     */
    // This method checks if a channel is being used more than once in a relay or in the device
    public static void checkDeviceConnections(String name, TreeMap<String, Pin> pins, Document document) throws ConfigurationException {
        // For each channel, wireCounter counts this device's pins whose combo box selects it, and
        // size counts the connections from other devices. Exactly two endpoints in total sets
        // isConfiguration, and any other total clears it. More than two own pins, or more than one
        // own pin plus any outside connection, throws. One pin selecting W1 plus one other relay
        // wired to W1 gives 1 + 1, so W1 becomes a configuration channel.
        int size = 0;
        int wireCounter = 0;
        Channel channelObject;
        Set<String> channelConnections;
        Node oldNode;
        Set<String> channels = getListOfChannels(document);
        for (String channel : channels) {
            wireCounter = 0;
            oldNode = findChannel(document, channel);
            channelObject = new Channel(oldNode);
            channelConnections = getChannelConnections(document, channelObject);
            size = channelConnections.size();
            for (Pin pin : pins.values()) {
                if (channel.equals(pin.getChannelsComboBox().getSelectedItem())) {
                    wireCounter++;
                }
                for (String channelConnection : channelConnections) {
                    if (channelConnection.equals(defaultChannelName(name, pin.getPinName()))) {
                        // Each connection named after one of this device's pins is subtracted, so
                        // size counts only uses by other devices.
                        size--;
                    }
                }
            }
            if (wireCounter > 1 && size > 0) {
                throw new ConfigurationException(("Wire " + channel + " is being used by " + channelConnections + "\n and more than once in this device"));
            } else if (wireCounter > 2) {
                throw new ConfigurationException(("Wire " + channel + " has been chosen more than twice"));
            } else if ((wireCounter == 1 && size == 1) || (wireCounter == 2 && size == 0) || (wireCounter == 0 && size == 2)) {
                // The node is rewritten only when the flag changes to true; the clearing branch
                // below rewrites it every time.
                if (!channelObject.isConfiguration) {
                    channelObject.isConfiguration = true;
                    replaceNode(channelObject.toNode(document), oldNode);
                }
            } else {
                channelObject.isConfiguration = false;
                replaceNode(channelObject.toNode(document), oldNode);
            }
        }
    }
    /**
     * A method to setName based on an existing Channels Combo Box
     * at a given pin
     * @param pins A treemap of pins
     * @param pinName Name of the pin that we want to modify the combo box selection within
     * @param channelName The channel that we will select
     * @param deviceName The name of the device that this is a part of
     */
    public static void setName(TreeMap<String, Pin> pins, String pinName, String channelName, String deviceName) {
        // Tries to select channelName, and if the combo box's selection afterwards differs, falls
        // back to the pin's default channel deviceName_pinName. pinName must be a key of pins.
        pins.get(pinName).getChannelsComboBox().setSelectedItem(channelName);
        if (!channelName.equals((String)pins.get(pinName).getChannelsComboBox().getSelectedItem())) {
            pins.get(pinName).getChannelsComboBox().setSelectedItem(Configurations.defaultChannelName(deviceName, pinName));
        }
    }

    /**
     * Returns a list of pins that do not exist in the given treemap and that need to be added
     * @param pins the treemap that contains a list of all the pins
     * @param connection a connection with a list of thros
     * @return returns a list of pins
     */
    public static List<Pin> addPins(TreeMap<String, Pin> pins, Relay.Connection connection) {
        // Returns the Pins to create for a connection: its common pin plus each non-hidden throw
        // pin whose name is not yet a key of pins. pins is not updated, so two throws that share a
        // new pin name both yield a Pin.
        List<Pin> newPins = new ArrayList<Pin>();
        if (!pins.containsKey(connection.pinName)) {
            newPins.add(new Pin((connection.pinName)));
        }
        for (Relay.Throw thro : connection.thros) {
            if (!thro.hidden) {
                if (!pins.containsKey(thro.pinName)) {
                    newPins.add(new Pin((thro.pinName), thro.type));
                }
            }
        }
        return newPins;
    }

    /**
     * Collects every bit the document already occupies: bitOffset and complementOffset of throws
     * and bitOffset of latchingReset inside non-internal relays, the text of each pio's bitOffset,
     * and physicalBitOffset of attenuator maskBits. Internal relays add nothing, because their
     * children are never in a relay state.
     */
    public static Collection<Integer> usedBits(Document document) {
        TraversalState state = null;
        Set<Integer> usedBits = new HashSet<>();
        
        NodeIterator nodeIterator = ((DocumentTraversal)document).createNodeIterator(document.getDocumentElement(), NodeFilter.SHOW_ELEMENT|NodeFilter.SHOW_TEXT, null, true);
        for (Node node = nodeIterator.nextNode(); node != null; node = nodeIterator.nextNode()) {
            String thro = null;
            String complement = null;
            TraversalState nextState = null;
            if (node instanceof Element) {
                Element element = (Element)node;
                String tagName = element.getTagName();
                if (tagName.equals(Relay.getTagName())) {
                    if (!isInternal(element))
                        nextState = TraversalState.IN_RELAY;
                } else if (tagName.equals(Pio.getTagName())) {
                    nextState = TraversalState.IN_PIO;
                } else if (tagName.equals(Attenuator.getTagName())) {
                    nextState = TraversalState.IN_ATTENUATOR;
                } else if (state == TraversalState.IN_RELAY) {
                    if (tagName.equals("throw")) {
                        nextState = state;
                        thro = element.getAttribute("bitOffset");
                        complement = element.getAttribute("complementOffset");
                    } else if (tagName.equals("latchingReset")) {
                        nextState = state;
                        thro = element.getAttribute("bitOffset");
                    } else if (tagName.equals("throwsAreMutuallyExclusive") || tagName.equals("connection") || tagName.equals("common")) {
                        nextState = state;
                    }
                } else if (state == TraversalState.IN_PIO) {
                    if (tagName.equals("bitOffset")) {
                        nextState = TraversalState.IN_PIO_BIT;
                    }
                } else if (state == TraversalState.IN_ATTENUATOR) {
                    if (tagName.equals("maskBit")) {
                        nextState = state;
                        thro = element.getAttribute("physicalBitOffset");
                    }
                }
            } else if (node instanceof Text) {
                String text = node.getNodeValue().trim();            
                if (text.isEmpty()) {
                    nextState = state;
                } else if (state == TraversalState.IN_PIO_BIT) {
                    nextState = TraversalState.IN_PIO;
                    thro = text;
                } else {
                    nextState = state;
                }
            }
            // Values that will not parse are skipped. thro is added before complement is parsed,
            // so a throw with no complementOffset, read as the empty string, still records its
            // bitOffset, while a bitOffset that will not parse skips the complement too.
            if (thro != null) {
                try {
                    usedBits.add(Integer.parseInt(thro));
                    if (null != complement) {
                        usedBits.add(Integer.parseInt(complement));
                    }
                } catch (NumberFormatException e) {
                }
            }
            state = nextState;
        }
        return usedBits;
    }
    
    // Does a prefix traversal of the document looking for places that reference a Channel
    // and replaces every channel name equal to 'original' with 'renamed'.
    public static void findAndReplaceChannelName(Document document, String original, String renamed) {
        // Renames channel text and the throw and common text of all relays, internal ones
        // included, and of passive devices. Only exact matches after trimming are replaced, and
        // the whole text node value becomes renamed, which drops its surrounding whitespace.
        // Attenuators and pios are not touched.
        TraversalState state = null;
        
        NodeIterator nodeIterator = ((DocumentTraversal)document).createNodeIterator(document.getDocumentElement(), NodeFilter.SHOW_ELEMENT|NodeFilter.SHOW_TEXT, null, true);
        for (Node node = nodeIterator.nextNode(); node != null; node = nodeIterator.nextNode()) {
            TraversalState nextState = null;
            if (node instanceof Element) {
                Element element = (Element)node;
                String tagName = element.getTagName();
                if (tagName.equals(Channel.getTagName())) {
                    nextState = TraversalState.IN_CHANNEL;
                } else if (tagName.equals(Relay.getTagName()) || tagName.equals(PassiveDevice.getTagName())) {
                    nextState = TraversalState.IN_RELAY;
                } else if (state == TraversalState.IN_RELAY) {
                    if (tagName.equals("throw")) {
                        nextState = TraversalState.IN_RELAY_THROW;
                    } else if (tagName.equals("common")) {
                        nextState = TraversalState.IN_RELAY_COMMON;
                    } else if (tagName.equals("latchingReset") || tagName.equals("throwsAreMutuallyExclusive") || tagName.equals("connection")) {
                        nextState = state;
                    }
                }
            } else if (node instanceof Text) {
                String text = node.getNodeValue().trim();            
                if (text.isEmpty()) {
                    nextState = state;
                } else {
                    if (state == TraversalState.IN_CHANNEL || state == TraversalState.IN_RELAY_THROW || state == TraversalState.IN_RELAY_COMMON) {
                        nextState = TraversalState.IN_RELAY;
                        if (text.equals(original)) {                                    
                            node.setNodeValue(renamed);
                        }
                    } else {
                        nextState = state;
                    }
                }
            }
            state = nextState;
        }
    }
    
    /**
     * Accepts only identifiers that start with a letter followed by at least one letter, digit or
     * underscore, so "A1" and "K_2" pass while "1A", "_A" and the single letter "A" fail. Null and
     * empty identifiers get their own messages, and tag appears only in the message text.
     */
    public static void iviCompliantRepCapName(String tag, String id) throws ConfigurationException {
        String hint = "Valid identifiers may contain only the following characters: a-z, A-Z, 0-9, and _ (underscore).";
        if (id == null)
            throw new ConfigurationException("Identifier for a '" + tag + "' element is null. " + hint);
        if (id.isEmpty())
            throw new ConfigurationException("Identifier for a '" + tag + "' element is empty. " + hint);
        Pattern alphaNumeric = Pattern.compile("[a-zA-Z][a-zA-Z_0-9]+");
        if (!alphaNumeric.matcher(id).matches())
            throw new ConfigurationException("Identifier '" + id + "' for a '" + tag + "' element is not valid. " + hint);
    }
}
