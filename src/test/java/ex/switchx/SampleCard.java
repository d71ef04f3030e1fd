/*
 * Builds, for tests, the compiled relays, PIOs, channels and clear coil words of one card
 * directory under stubs/switchcard/cards, by parsing its moduleDefinition.dcf with the shared
 * library file and running the Configurations compile steps and SwitchCore helpers in a fixed
 * order. Relays come from the card document alone, while attenuators, PIOs and definitions come
 * from both documents. For a template card, the relay IDs given per board are mapped through the
 * library's remap to definitions, and extra relays and PIOs are built from those definitions.
 * Channels are added only after all relays exist, and the clear bit set is computed last from the
 * final collections.
 */
package ex.switchx;

import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.configuration.Root;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.MetaChannel;
import ex.util.IntegerBitSet;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * A card of the switch stand-in (stubs/switchcard/cards), compiled in the order of
 * ControlPanel.initConfiguration; relayIds stand for the template card's switchGetRelayIDs reply.
 */
public class SampleCard {
    public final Collection<Relay> relays;
    public final Collection<Pio> pios;
    public final Map<String, BaseChannel> baseChannels = new HashMap<>();
    public final Map<String, MetaChannel> metaChannels = new HashMap<>();
    public final IntegerBitSet clearBitSet;

    /**
     * relayIds holds one int array per board and is read only when the card's type is template; a
     * standard card is built with none.
     */
    public SampleCard(String card, int[]... relayIds) throws Exception {
        Path cards = Path.of("stubs/switchcard/cards");
        Document configuration = parse(cards.resolve(card).resolve("moduleDefinition.dcf"));
        // Holds both documents, the card's own first, and is passed to every compile step that
        // needs definitions from the library.
        Collection<Document> libraries = List.of(configuration, parse(cards.resolve("EX7000_library.dcf")));

        relays = Configurations.compileAllRelays(configuration);
        Collection<Attenuator> attenuators = Configurations.compileAllAttenuators(libraries);
        pios = Configurations.compileAllPios(libraries);
        // Starts with the definitions the card's relays use; for a template card the remapped
        // definitions are added to this same map below.
        Map<String, RelayDefinition> relayDefinitions = Configurations.compileRelayDefinitions(libraries, relays);
        Map<String, AttenuatorDefinition> attenuatorDefinitions =
                Configurations.compileAttenuatorDefinitions(libraries, attenuators);
        if (Configurations.getType(configuration) == Root.Type.template) {
            Map<Integer, String> remaps = Configurations.compileRelayDefinitionRemap(libraries);
            // Fills relayDefinitions with the remapped entries, so the lookups in the loop below
            // find them.
            Configurations.compileRelayDefinitions(libraries, remaps, relayDefinitions);
            List<List<RelayDefinition>> ids = new ArrayList<>();
            for (int[] board : relayIds) {
                List<RelayDefinition> definitions = new ArrayList<>();
                for (int id : board) {
                    // Each ID is mapped twice: first through remaps to a definition name, then
                    // through relayDefinitions to the definition itself.
                    definitions.add(relayDefinitions.get(remaps.get(id))); // as SwitchCore.getRelayIds
                }
                ids.add(definitions);
            }
            Map<Integer, Integer> portRemaps = Configurations.compilePortRemaps(libraries);
            // The template relays and PIOs are appended to the collections compiled above, so the
            // channel and clear-bit steps below see them.
            relays.addAll(SwitchCore.getRelaysFromIds(ids, portRemaps, "EX7000"));
            pios.addAll(SwitchCore.getPiosFromIds(ids, portRemaps, "EX7000"));
        }
        // Must follow the template additions, because channels are attached to the relays in the
        // final collection.
        SwitchCore.addChannels(baseChannels, relays, Configurations.compileAllChannels(configuration));
        SwitchCore.addMultiwireChannels(baseChannels, metaChannels, Configurations.compileAllMultiwires(configuration));
        // Computed last, from every relay and PIO including the template ones.
        clearBitSet = SwitchCore.getClearBitSet(relays, pios, attenuators, attenuatorDefinitions);
    }

    /**
     * The try-with-resources closes the file stream even when parsing fails.
     */
    public static Document parse(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return SwitchCore.parseConfiguration(in);
        }
    }
}
