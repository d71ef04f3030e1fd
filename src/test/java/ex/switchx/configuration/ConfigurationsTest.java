/*
 * Checks the configuration model classes in both directions: building objects from DOM elements,
 * writing them back with toNode, copying them, and the Configurations helpers that search, create
 * and edit entries in a card document. Documents come either from the card files under
 * stubs/switchcard/cards via SampleCard.parse, or from XML text parsed by
 * SwitchCore.parseConfiguration. A round trip builds a new object from the node that toNode
 * returned, with the target document passed in, and compares fields with the original. The editing
 * test changes only freshly parsed in-memory documents, so no card file on disk is modified.
 */
package ex.switchx.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.switchx.SampleCard;
import ex.switchx.SwitchCore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The card configuration: what is read from the stand-in's cards, written back, copied and added to a document. */
class ConfigurationsTest
{
    private static Document card(String file) throws Exception
    {
        // The path is relative to the working directory, so tests must run from the project root.
        return SampleCard.parse(Path.of("stubs/switchcard/cards", file));
    }

    private static Element xml(String text) throws Exception
    {
        // Returns the root element; its owner document is what gets stored as a library further
        // down.
        return SwitchCore.parseConfiguration(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    @Test
    void definitionsAreWrittenBackAsRead() throws Exception
    {
        Document library = card("EX7000_library.dcf"), standard = card("standard/moduleDefinition.dcf");
        // GP is found by searching the library list and then rebuilt from its own toNode output.
        ChannelDefinition gp = new ChannelDefinition(Configurations.findChannelDefinition(List.of(library), "GP"));
        // The bandwidth is kept as the text "10e6", not converted to a number.
        assertEquals("10e6", new ChannelDefinition(gp.toNode(library)).characteristics.bandwidth);
        AttenuatorDefinition step30 = Configurations.compileAllAttenuatorDefinitions(library).get("STEP30");
        // The step table of STEP30 must come back equal, entry for entry.
        assertEquals(step30.pairs, new AttenuatorDefinition(step30.toNode(library)).pairs);
        Multiwire dmm = Configurations.compileAllMultiwires(standard).iterator().next();
        // The order of the multiwire functions is part of what must survive the round trip.
        assertArrayEquals(new String[] { "DCV", "ACV" }, new Multiwire(dmm.toNode(standard)).functions);

        // A linear attenuator carrying every optional part: a linear setting, a channel, a relay
        // and a display setting.
        Element linear = xml("<attenuatorDefinition id='LIN'><linearSetting step='0.5' offset='1' width='6' units='V'/>"
                + "<channel channelDefinitionID='GP'>IN</channel><relay name='DROP'><connection><common>IN</common>"
                + "<throw bitOffset='0' complementOffset='0'>OUT</throw></connection></relay>"
                + "<displaySetting displayControls='false'/></attenuatorDefinition>");
        // Two round trips: element to object, object to node, node to object again.
        AttenuatorDefinition read = new AttenuatorDefinition(new AttenuatorDefinition(linear).toNode(library));
        // List.equals compares boxed types too, so step and offset must read as Double (0.5, 1.0)
        // and width as Integer (6).
        assertEquals(List.of(0.5, 1.0, 6, "V", false, 1), List.of(read.step, read.offset, read.width, read.units,
                read.displayControls, read.channels.size()));
        // A complement line 0 is a line like any other.
        assertEquals(0, read.relay.connections.iterator().next().thros.iterator().next().complementIndex);

        Element current = xml("<multiWireChannel name='I' isCurrentChannel='true'><subname type='H1'>HI</subname>"
                + "</multiWireChannel>");
        // The current-channel flag must survive writing and rereading.
        assertTrue(new Multiwire(new Multiwire(current).toNode(library)).isCurrentChannel);
        Channel scan = new Channel(xml("<channel channelDefinitionID='GP' isScanConfiguration='true'>SCAN</channel>"));
        assertTrue(new Channel(scan.toNode(library)).isScanConfiguration);
        Document written = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Root writes a whole template card into an empty document, and getType reads the type
        // back from it.
        new Root(card("template/moduleDefinition.dcf").getDocumentElement()).toDocument(written);
        assertEquals(Root.Type.template, Configurations.getType(written));

        RelayDefinition link = new RelayDefinition(xml("<relayDefinition id='L'><link href='l.pdf'/></relayDefinition>"));
        // With only an href on the link, both the location and the name take its value.
        assertEquals("l.pdf l.pdf", link.linkLocation + " " + link.linkName);
    }

    @Test
    void copiesKeepEveryField() throws Exception
    {
        Channel scan = new Channel(xml("<channel channelDefinitionID='GP' isScanConfiguration='true'>SCAN</channel>"));
        // The copy constructor must keep the scan flag.
        assertTrue(new Channel(scan).isScanConfiguration);
        assertTrue(new PassiveDevice(new PassiveDevice("P", null, true, true, List.of())).neverInUse);
        // Map, group, display, class, definition, a throw's and a reset's map may all be absent.
        Relay relay = new Relay("R", null, null, null, null, false, null, true, false, List.of(new Relay.Connection("A",
                null, List.of(new Relay.Throw(0, -1, true, null, "B", null, null, false, false, false)))),
                new Relay.Reset(7, true, false, false, null));
        Relay copy = new Relay(relay);
        assertNull(copy.map);
        assertEquals(7, copy.reset.index);
        // Copying a default Relay keeps its null name.
        assertNull(new Relay(new Relay()).name);
    }

    @Test
    void devicesAreAddedToTheDocument() throws Exception
    {
        Document standard = card("standard/moduleDefinition.dcf");
        // LinkedHashMap keeps the insertion order: card document, passive definition, library.
        Map<String, Document> libraries = new LinkedHashMap<>();
        libraries.put("moduleDefinition.dcf", standard);
        libraries.put("passive.dcf", xml("<vtiSwitch type='library'><passiveDeviceDefinitions>"
                + "<passiveDeviceDefinition id='PAIR'><channel channelDefinitionID='GP'>C</channel>"
                + "<relay name='A'><connection><common>C</common><throw bitOffset='0'>T</throw></connection></relay>"
                + "<relay name='B'><connection><common>C</common><throw bitOffset='0'>T</throw></connection></relay>"
                + "</passiveDeviceDefinition></passiveDeviceDefinitions></vtiSwitch>").getOwnerDocument());
        libraries.put("EX7000_library.dcf", card("EX7000_library.dcf"));

        // No passive devices yet, no attenuators section in the template.
        Configurations.duplicatePassiveDevice(standard, "P");
        assertEquals("0", Configurations.uniqueAttenuatorName(card("template/moduleDefinition.dcf")));
        // Given bit indices 0 to 127 to place it on, the STEP30 attenuator uses two bits.
        assertEquals(2, Configurations.createAttenuator(standard, libraries, IntStream.range(0, 128).boxed().toList(),
                "ATT2", "STEP30").bits.size());

        // Each created device is written into the card document with toNode before its channels
        // are searched for.
        for (PassiveDevice device : Configurations.createPassiveDevices(standard, libraries, "P", "PAIR")) {
            Configurations.addToPassiveDevices(standard, device.toNode(standard));
        }
        // The channel names combine the prefix P, the device number and the definition's channel
        // C.
        assertNotNull(Configurations.findChannel(standard, "P_1_C"));
        assertNotNull(Configurations.findChannel(standard, "P_2_C"));
        // The name given is P_C, not P_1_C or P_2_C, yet both devices' connections end up on the
        // channel LINE.
        Configurations.findAndReplaceChannelName(standard, "P_C", "LINE");
        assertEquals(List.of("LINE", "LINE"), Configurations.compileAllPassiveDevices(standard).stream()
                .map(device -> device.connections.iterator().next().channel).collect(Collectors.toList()));
    }
}
