/*
 * Stand-in for the EX7000 switch card (a device we do not have): the chassis
 * around the cards. Slot 0 is the platform (device name, serial number,
 * firmware version, uptime); slot 1 holds a standard switch card and slot 2 a
 * template card whose relays come from the relay IDs it reports. The other
 * slots are empty. Shared by every connection to the stand-in.
 */
package switchcard;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Chassis {

    public static final int PLATFORM_SLOT = 0;

    private final String serialNumber;
    private final String firmwareVersion;
    private final Map<Integer, SwitchCard> cards = new HashMap<Integer, SwitchCard>();
    private final long started = System.nanoTime();

    /**
     * @param cardsDir  Directory holding standard/ and template/ (each with a
     *                  moduleDefinition.dcf) and the libraries they name.
     */
    public Chassis(File cardsDir, String serialNumber, String firmwareVersion) throws IOException {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        cards.put(1, new SwitchCard(new File(cardsDir, "standard"), serialNumber + "-1", firmwareVersion,
                new int[][] { {} }));
        cards.put(2, new SwitchCard(new File(cardsDir, "template"), serialNumber + "-2", firmwareVersion,
                new int[][] { { 0x01, 0x04 } }));
    }

    /** The card in a slot, or null when the slot is empty. */
    public SwitchCard getCard(int slot) {
        return cards.get(slot);
    }

    public Collection<SwitchCard> getCards() {
        return cards.values();
    }

    public String getDeviceName() {
        return "EX7000-" + serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Nanoseconds since the chassis started. */
    public long getUptimeNanos() {
        return System.nanoTime() - started;
    }
}
