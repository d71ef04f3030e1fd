/*
 * Stand-in for the EX7000 switch card (a device we do not have): the state of
 * one switch card in a chassis slot. It keeps the coil state words and their
 * settling, the odometers (closures per coil), the TTL boards, the saved states
 * 0..127, the FRAM registers of each relay driver board, the lock and the files
 * of the card's flash (its configuration, libraries and display images). Every
 * answer is computed from this state; the protocol sides (BinarySession) only
 * translate requests into calls of this class.
 */
package switchcard;

import ex.platform.Errors;
import ex.switchx.SwitchCore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SwitchCard {

    /** Status codes the card answers (ex.platform.Errors has their texts). */
    public static final int E_TIMEOUT = 0x80008004;
    public static final int E_FILE = 0x80008006;
    public static final int E_BUSY = 0x8000800b;
    public static final int E_ARRAY_SIZES = 0x80018001;
    public static final int E_RELAY_INDEX = 0x80018006;
    public static final int E_COIL_LENGTH = 0x80018008;
    public static final int E_BOARD_INDEX = 0x80018018;
    public static final int E_FRAM_OFFSET = 0x80018019;
    public static final int E_STATE_INDEX = 0x8001801a;
    public static final int E_STATE_EMPTY = 0x8001801b;
    public static final int E_NOT_INSTALLED = 0x8001801c;

    /** Event bit set while the relays settle after a coil change. */
    public static final int EVENT_SETTLING = 1;

    public static final int SAVED_STATES = 128;

    /** Coil words per relay driver board (128 bits, DriveLine.BOARD_WIDTH). */
    static final int BOARD_WORDS = 4;
    static final int FRAM_WORDS = 64;
    static final int FRAM_SIGNATURE_REG = 0;
    static final int FRAM_SIGNATURE = 0xbeadbead;
    static final int FRAM_SETTLING_TIME_REG = 3;
    static final int FRAM_RELAY_CONFIG_REG = 4;
    /** Settling time in microseconds written by a fresh card. */
    static final int DEFAULT_SETTLING_USEC = 20000;

    /** A request the card refuses, with the status it answers. */
    public static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Failure(int status) {
            super(Errors.toString(status));
            this.status = status;
        }
    }

    private final String serial;
    private final String model;
    private final String version;
    private final int[][] relayIds;
    private final int[] coils;
    private final int[] changed;
    private final int[] odometers;
    private final int[][] savedStates = new int[SAVED_STATES][];
    private final int[] ttlDrives;
    private final int[] ttlMasks;
    private final int[][] fram;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long settledAt = System.nanoTime();
    private Object lockOwner = null;

    /**
     * A card whose flash holds dir/moduleDefinition.dcf, the libraries it names
     * (read from the parent of dir) and blank images for their displays.
     * @param relayIds  The relay IDs each board reports, one array per board.
     */
    public SwitchCard(File dir, String serial, String version, int[][] relayIds) throws IOException {
        this.serial = serial;
        this.version = version;
        this.relayIds = relayIds;

        Document definition = load(new File(dir, "moduleDefinition.dcf"), "moduleDefinition.dcf");
        model = text(definition, "model");
        NodeList rdb = definition.getElementsByTagName("rdb");
        int boards = rdb.getLength() > 0 ? Integer.parseInt(((Element)rdb.item(0)).getAttribute("count")) : 1;
        NodeList libraries = definition.getElementsByTagName("library");
        for (int i = 0; i < libraries.getLength(); i++) {
            String name = ((Element)libraries.item(i)).getAttribute("name");
            addImages(load(new File(dir.getParentFile(), name), name));
        }

        coils = new int[boards * BOARD_WORDS];
        changed = new int[coils.length];
        odometers = new int[coils.length * Integer.SIZE];
        ttlDrives = new int[boards];
        ttlMasks = new int[boards];
        fram = new int[boards][FRAM_WORDS];
        for (int[] registers : fram) {
            registers[FRAM_SIGNATURE_REG] = FRAM_SIGNATURE;
            registers[FRAM_SETTLING_TIME_REG] = DEFAULT_SETTLING_USEC;
        }
    }

    /** Puts a file into the flash and parses it. */
    private Document load(File file, String name) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        files.put(name, content);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content));
        }
        catch (Exception e) {
            throw new IOException("cannot parse " + file + ": " + e.getMessage(), e);
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /**
     * Adds a blank PNG "images/<source>" for every image of every display of a
     * library, large enough to hold the display's maps.
     */
    private void addImages(Document library) throws IOException {
        NodeList displays = library.getElementsByTagName("display");
        for (int i = 0; i < displays.getLength(); i++) {
            Element display = (Element)displays.item(i);
            NodeList maps = display.getElementsByTagName("map");
            int width = 0, height = 0, right = 16, bottom = 16;
            for (int j = 0; j < maps.getLength(); j++) {
                Element map = (Element)maps.item(j);
                if (map.getAttribute("id").isEmpty()) {
                    width = number(map, "width", width);
                    height = number(map, "height", height);
                }
            }
            for (int j = 0; j < maps.getLength(); j++) {
                Element map = (Element)maps.item(j);
                right = Math.max(right, number(map, "x", 0) + number(map, "width", width) + 4);
                bottom = Math.max(bottom, number(map, "y", 0) + number(map, "height", height) + 4);
            }
            NodeList images = display.getElementsByTagName("image");
            for (int j = 0; j < images.getLength(); j++) {
                files.put("images/" + ((Element)images.item(j)).getAttribute("source"), blankPng(right, bottom));
            }
        }
    }

    private static int number(Element element, String attribute, int otherwise) {
        String value = element.getAttribute(attribute);
        return value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    private static byte[] blankPng(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public int getBoards() {
        return ttlDrives.length;
    }

    // Flash files

    /** The content of a flash file, or null when there is none. */
    public synchronized byte[] readFile(String name) {
        return files.get(name);
    }

    /** Replaces (or with append, extends) a flash file. */
    public synchronized void writeFile(String name, byte[] data, boolean append) {
        byte[] old = append ? files.get(name) : null;
        if (old == null) {
            files.put(name, data.clone());
        }
        else {
            byte[] content = Arrays.copyOf(old, old.length + data.length);
            System.arraycopy(data, 0, content, old.length, data.length);
            files.put(name, content);
        }
    }

    // Coils and settling

    private void checkRange(int start, int length) throws Failure {
        if (start < 0 || length < 0 || start + length > coils.length) {
            throw new Failure(E_COIL_LENGTH);
        }
    }

    /** Drives the coils from word start on; waits for them to settle when sync. */
    public synchronized void setCoils(boolean sync, int start, int[] words) throws Failure, InterruptedException {
        checkRange(start, words.length);
        int[] next = coils.clone();
        System.arraycopy(words, 0, next, start, words.length);
        drive(next);
        if (sync) {
            waitSettled(Long.MAX_VALUE);
        }
    }

    /** Drives all coils: counts the closures and starts the settling time when a coil changes. */
    private void drive(int[] next) {
        boolean any = false;
        for (int word = 0; word < coils.length; word++) {
            int diff = coils[word] ^ next[word];
            int closed = diff & next[word];
            for (int bit = 0; bit < Integer.SIZE; bit++) {
                if ((closed & (1 << bit)) != 0) {
                    odometers[word * Integer.SIZE + bit]++;
                }
            }
            changed[word] = isSettling() ? changed[word] | diff : diff;
            coils[word] = next[word];
            any |= diff != 0;
        }
        if (any) {
            int usec = 0;
            for (int[] registers : fram) {
                usec = Math.max(usec, registers[FRAM_SETTLING_TIME_REG]);
            }
            settledAt = System.nanoTime() + usec * 1000L;
            notifyAll();
        }
    }

    /** The coil words from word start on; waits for the coils to settle first when sync. */
    public synchronized int[] getCoils(boolean sync, int start, int length) throws Failure, InterruptedException {
        checkRange(start, length);
        if (sync) {
            waitSettled(Long.MAX_VALUE);
        }
        return Arrays.copyOfRange(coils, start, start + length);
    }

    /** A bit per coil: set when its read-back matches its drive (a coil that changed is not sure until it settled). */
    public synchronized int[] getConfidence(int start, int length) throws Failure {
        checkRange(start, length);
        int[] confidence = new int[length];
        for (int i = 0; i < length; i++) {
            confidence[i] = isSettling() ? ~changed[start + i] : ~0;
        }
        return confidence;
    }

    private boolean isSettling() {
        return System.nanoTime() - settledAt < 0;
    }

    /** The events of the card: EVENT_SETTLING while the relays settle. */
    public synchronized int getEvents() {
        return isSettling() ? EVENT_SETTLING : 0;
    }

    /**
     * Waits until an event of setMask is set or one of clearMask is clear and
     * answers the events; answers at once when both masks are empty.
     */
    public synchronized int waitEvents(int setMask, int clearMask, long timeoutNanos)
            throws Failure, InterruptedException {
        long deadline = System.nanoTime() + timeoutNanos;
        for (;;) {
            int events = getEvents();
            if ((events & setMask) != 0 || (~events & clearMask) != 0 || (setMask | clearMask) == 0) {
                return events;
            }
            pause(deadline, events);
        }
    }

    /** Waits until the relays have settled. */
    public synchronized void waitSettled(long timeoutNanos) throws Failure, InterruptedException {
        long deadline = timeoutNanos == Long.MAX_VALUE ? Long.MAX_VALUE : System.nanoTime() + timeoutNanos;
        while (isSettling()) {
            pause(deadline, EVENT_SETTLING);
        }
    }

    /** Waits for a coil change, the end of the settling time or the deadline (which fails with E_TIMEOUT). */
    private void pause(long deadline, int events) throws Failure, InterruptedException {
        long now = System.nanoTime();
        long until = (events & EVENT_SETTLING) != 0 ? settledAt : deadline;
        if (deadline != Long.MAX_VALUE && deadline - until < 0) {
            until = deadline;
        }
        if (deadline != Long.MAX_VALUE && deadline - now <= 0) {
            throw new Failure(E_TIMEOUT);
        }
        long nanos = until == Long.MAX_VALUE ? 0 : Math.max(until - now, 1000000);
        wait(nanos / 1000000, 0);
    }

    // Odometers

    public synchronized int[] getOdometers(int[] coilNumbers) throws Failure {
        int[] values = new int[coilNumbers.length];
        for (int i = 0; i < coilNumbers.length; i++) {
            values[i] = odometers[coil(coilNumbers[i])];
        }
        return values;
    }

    public synchronized void setOdometers(int[] coilNumbers, int[] values) throws Failure {
        if (coilNumbers.length != values.length) {
            throw new Failure(E_ARRAY_SIZES);
        }
        for (int i = 0; i < coilNumbers.length; i++) {
            coil(coilNumbers[i]);
        }
        for (int i = 0; i < coilNumbers.length; i++) {
            odometers[coilNumbers[i]] = values[i];
        }
    }

    private int coil(int number) throws Failure {
        if (number < 0 || number >= odometers.length) {
            throw new Failure(E_RELAY_INDEX);
        }
        return number;
    }

    // Saved states

    private int stateIndex(int index) throws Failure {
        if (index < 0 || index >= SAVED_STATES) {
            throw new Failure(E_STATE_INDEX);
        }
        return index;
    }

    public synchronized void saveState(int index, int[] words) throws Failure {
        stateIndex(index);
        checkRange(0, words.length);
        savedStates[index] = Arrays.copyOf(words, coils.length);
    }

    public synchronized int[] getSavedState(int index) throws Failure {
        int[] words = savedStates[stateIndex(index)];
        if (words == null) {
            throw new Failure(E_STATE_EMPTY);
        }
        return words.clone();
    }

    public synchronized void eraseState(int index) throws Failure {
        getSavedState(index);
        savedStates[index] = null;
    }

    public synchronized void loadState(int index) throws Failure {
        drive(getSavedState(index));
    }

    /** A flag per saved state: 1 when it holds a state. */
    public synchronized byte[] checkSavedStates() {
        byte[] flags = new byte[SAVED_STATES];
        for (int i = 0; i < SAVED_STATES; i++) {
            flags[i] = (byte)(savedStates[i] != null ? 1 : 0);
        }
        return flags;
    }

    /** Loads the reset state (saved state 1) when there is one, else opens every coil. */
    public synchronized void reset() {
        drive(savedStates[1] != null ? savedStates[1] : new int[coils.length]);
    }

    // Boards: relay IDs, TTL and FRAM

    private int board(int board) throws Failure {
        if (board < 0 || board >= ttlDrives.length) {
            throw new Failure(E_BOARD_INDEX);
        }
        return board;
    }

    /** The relay IDs of a board's ports; E_NOT_INSTALLED past the last board. */
    public int[] getRelayIds(int board) throws Failure {
        if (board < 0 || board >= relayIds.length) {
            throw new Failure(E_NOT_INSTALLED);
        }
        return relayIds[board].clone();
    }

    public synchronized int getTtlDrive(int board) throws Failure {
        return ttlDrives[board(board)];
    }

    public synchronized void setTtlDrive(int board, int value) throws Failure {
        ttlDrives[board(board)] = value;
    }

    public synchronized int getTtlMask(int board) throws Failure {
        return ttlMasks[board(board)];
    }

    public synchronized void setTtlMask(int board, int mask) throws Failure {
        ttlMasks[board(board)] = mask;
    }

    /** The lines read back: nothing is wired to the connector, so only the enabled drives read high. */
    public synchronized int getTtlInput(int board) throws Failure {
        return ttlDrives[board(board)] & ttlMasks[board];
    }

    public synchronized int[] readFram(int board, int offset, int length) throws Failure {
        int[] registers = fram[board(board)];
        if (offset < 0 || length < 0 || offset + length > registers.length) {
            throw new Failure(E_FRAM_OFFSET);
        }
        return Arrays.copyOfRange(registers, offset, offset + length);
    }

    public synchronized void writeFram(int board, int offset, int[] data) throws Failure {
        int[] registers = fram[board(board)];
        if (offset < 0 || offset + data.length > registers.length) {
            throw new Failure(E_FRAM_OFFSET);
        }
        System.arraycopy(data, 0, registers, offset, data.length);
    }

    // Lock

    /** Takes the lock for owner; NET_E_YOUR_LOCK when owner holds it already, E_BUSY when another does. */
    public synchronized void lock(Object owner) throws Failure {
        if (lockOwner == owner) {
            throw new Failure(Errors.NET_E_YOUR_LOCK);
        }
        if (lockOwner != null) {
            throw new Failure(E_BUSY);
        }
        lockOwner = owner;
    }

    public synchronized void unlock(Object owner) throws Failure {
        if (lockOwner != null && lockOwner != owner) {
            throw new Failure(Errors.NET_E_NOT_YOUR_LOCK);
        }
        lockOwner = null;
    }

    /** Drops the lock of an owner that went away. */
    public synchronized void release(Object owner) {
        if (lockOwner == owner) {
            lockOwner = null;
        }
    }

    // Self test

    /** Passed when every board's FRAM holds its signature, else failed. */
    public synchronized int selfTestCode() {
        for (int[] registers : fram) {
            if (registers[FRAM_SIGNATURE_REG] != FRAM_SIGNATURE) {
                return SwitchCore.SELFTEST_FAILED;
            }
        }
        return SwitchCore.SELFTEST_PASSED;
    }

    public synchronized String selfTestMessage() {
        StringBuilder message = new StringBuilder();
        for (int board = 0; board < fram.length; board++) {
            int closed = 0;
            for (int word = board * BOARD_WORDS; word < (board + 1) * BOARD_WORDS; word++) {
                closed += Integer.bitCount(coils[word]);
            }
            message.append(String.format("Board %d: FRAM signature %s, %d coils closed. ", board,
                    fram[board][FRAM_SIGNATURE_REG] == FRAM_SIGNATURE ? "valid" : "invalid", closed));
        }
        return message.toString().trim();
    }
}
