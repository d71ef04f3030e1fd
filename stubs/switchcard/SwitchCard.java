/*
 * Stand-in for the EX7000 switch card (a device we do not have): the state of
 * one switch card in a chassis slot. It keeps the coil state words and their
 * settling, the odometers (closures per coil), the TTL boards, the saved states
 * 0..127, the FRAM registers of each relay driver board, the lock and the files
 * of the card's flash (its configuration, libraries and display images), and
 * the self test of the REST interface. Every answer is computed from this
 * state; the protocol sides (BinarySession, RestServer) only translate requests
 * into calls of this class.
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
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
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
    static final String FPGA_VERSION = "2.4.1";
    static final String CPLD_VERSION = "1.2";
    /** Size of the main and mezzanine board images: the self test draws its relay locations on 1024x526. */
    static final int BOARD_IMAGE_WIDTH = 1024, BOARD_IMAGE_HEIGHT = 526;
    /** Path resistance of a new relay on the high and the low line (milliohms), and its rise with use. */
    static final int HIGH_LINE_MOHM = 120, LOW_LINE_MOHM = 100, CLOSURES_PER_MOHM = 10000;
    public static final int DEFAULT_CR_THRESHOLD = 500;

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
    private int displayWidth = 16, displayHeight = 16;
    private int crThreshold = DEFAULT_CR_THRESHOLD;
    private boolean calibrate = false;
    private volatile boolean selfTesting = false;
    private int selfTestStatus = 0;
    private final Map<String, int[]> selfTestResults = new HashMap<String, int[]>();
    private int[] baseHigh = null, baseLow = null;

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
        files.put("images/" + SwitchCore.SELFTEST_MAINBOARD, blankPng(BOARD_IMAGE_WIDTH, BOARD_IMAGE_HEIGHT));
        files.put("images/" + SwitchCore.SELFTEST_MEZZANINEBOARD, blankPng(BOARD_IMAGE_WIDTH, BOARD_IMAGE_HEIGHT));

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
        return parse(content, file.toString());
    }

    private static Document parse(byte[] content, String name) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content));
        }
        catch (Exception e) {
            throw new IOException("cannot parse " + name + ": " + e.getMessage(), e);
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
            displayWidth = Math.max(displayWidth, right);
            displayHeight = Math.max(displayHeight, bottom);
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

    public String getFpgaVersion() {
        return FPGA_VERSION;
    }

    public String getCpldVersion() {
        return CPLD_VERSION;
    }

    /** The configuration in flash with the libraries it names merged in: in REST mode every file name answers this one. */
    public byte[] getRestDefinition() throws IOException {
        return serialize(mergedDefinition().getOwnerDocument());
    }

    private synchronized Element mergedDefinition() throws IOException {
        Element merged = parse(files.get("moduleDefinition.dcf"), "moduleDefinition.dcf").getDocumentElement();
        for (Element libraries : children(merged, "libraries")) {
            NodeList names = libraries.getElementsByTagName("library");
            for (int i = 0; i < names.getLength(); i++) {
                byte[] content = files.get(((Element)names.item(i)).getAttribute("name"));
                Element library = content == null ? null : parse(content, "library").getDocumentElement();
                for (Node node = library == null ? null : library.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) {
                        merged.appendChild(merged.getOwnerDocument().importNode(node, true));
                    }
                }
            }
            merged.removeChild(libraries);
        }
        return merged;
    }

    /** A blank display image large enough for the maps of every display (REST "display"). */
    public byte[] getDisplayImage() throws IOException {
        return blankPng(displayWidth, displayHeight);
    }

    private static Iterable<Element> children(Element parent, String tag) {
        java.util.List<Element> found = new java.util.ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(tag)) {
                found.add((Element)node);
            }
        }
        return found;
    }

    private static byte[] serialize(Document document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        }
        catch (Exception e) {
            throw new IOException("cannot write the configuration: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /**
     * The coils of the relays: the throws of the configuration's relays and, on a
     * template card, those of the relay definitions its boards' relay IDs name.
     */
    private int[] relayCoils(Element root) {
        TreeSet<Integer> coils = new TreeSet<Integer>();
        for (Element relays : children(root, "relays")) {
            addThrows(relays, 0, coils);
        }
        NodeList remaps = root.getElementsByTagName("relayDefinitionRemap");
        NodeList definitions = root.getElementsByTagName("relayDefinition");
        for (int board = 0; board < relayIds.length; board++) {
            for (int port = 0; port < relayIds[board].length; port++) {
                for (int i = 0; i < remaps.getLength(); i++) {
                    Element remap = (Element)remaps.item(i);
                    if (Integer.decode(remap.getAttribute("key")) != relayIds[board][port]) {
                        continue;
                    }
                    for (int j = 0; j < definitions.getLength(); j++) {
                        Element definition = (Element)definitions.item(j);
                        if (definition.getAttribute("id").equals(remap.getAttribute("relayDefinitionID"))) {
                            addThrows(definition, board * BOARD_WORDS * Integer.SIZE + port * 8, coils);
                        }
                    }
                }
            }
        }
        return coils.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void addThrows(Element parent, int first, TreeSet<Integer> coils) {
        NodeList throwNodes = parent.getElementsByTagName("throw");
        for (int i = 0; i < throwNodes.getLength(); i++) {
            coils.add(first + Integer.parseInt(((Element)throwNodes.item(i)).getAttribute("bitOffset")));
        }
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

    /** The read-back of each coil (the program shows it as the indicated state): a changed coil reads its old state until it settled. */
    public synchronized int[] getConfidence(int start, int length) throws Failure {
        checkRange(start, length);
        int[] confidence = new int[length];
        for (int i = 0; i < length; i++) {
            confidence[i] = isSettling() ? coils[start + i] ^ changed[start + i] : coils[start + i];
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

    // Self test of the REST interface: each relay is closed alone and opened
    // again, its read-back checked; its path resistances rise with its odometer.

    public synchronized int getCrThreshold() {
        return crThreshold;
    }

    public synchronized void setCrThreshold(int milliohms) {
        crThreshold = milliohms;
    }

    public synchronized boolean getCalibrate() {
        return calibrate;
    }

    public synchronized void setCalibrate(boolean calibrate) {
        this.calibrate = calibrate;
    }

    public boolean isSelfTesting() {
        return selfTesting;
    }

    /** Starts the self test; production (run from the production setup) also takes its resistances as the base of the variations. */
    public synchronized void startSelfTest(boolean production) throws Failure {
        if (selfTesting) {
            throw new Failure(E_BUSY);
        }
        selfTesting = true;
        Thread thread = new Thread(() -> selfTest(production), "switch card self test");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void selfTest(boolean production) {
        int[] before = coils.clone();
        try {
            int[] relayCoils = relayCoils(mergedDefinition());
            int n = relayCoils.length;
            int[] sft = new int[n], sat = new int[n], odo = new int[n], high = new int[n], low = new int[n];
            for (int i = 0; i < n; i++) {
                int word = relayCoils[i] / Integer.SIZE, bit = 1 << (relayCoils[i] % Integer.SIZE);
                if (fram[word / BOARD_WORDS][FRAM_SIGNATURE_REG] != FRAM_SIGNATURE) {
                    odo[i] = odometers[relayCoils[i]];
                    sft[i] = SwitchCore.SELFTEST_RELAY_NODET;
                    sat[i] = SwitchCore.SELFTEST_RELAY_RES_PATH_NODET;
                    continue;
                }
                int[] next = new int[coils.length];
                next[word] = bit;
                drive(next);
                waitSettled(Long.MAX_VALUE);
                boolean closed = (coils[word] & bit) != 0;
                drive(new int[coils.length]);
                waitSettled(Long.MAX_VALUE);
                boolean opened = (coils[word] & bit) == 0;
                sft[i] = !closed ? SwitchCore.SELFTEST_RELAY_OPEN
                        : !opened ? SwitchCore.SELFTEST_RELAY_SHORT : SwitchCore.SELFTEST_RELAY_PASS;
                odo[i] = odometers[relayCoils[i]];
                high[i] = HIGH_LINE_MOHM + odo[i] / CLOSURES_PER_MOHM;
                low[i] = LOW_LINE_MOHM + odo[i] / CLOSURES_PER_MOHM;
                sat[i] = sft[i] != SwitchCore.SELFTEST_RELAY_PASS ? SwitchCore.SELFTEST_RELAY_RES_PATH_NODET
                        : Math.max(high[i], low[i]) > crThreshold ? SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH
                        : SwitchCore.SELFTEST_RELAY_RES_PATH_PASS;
            }
            drive(before);
            waitSettled(Long.MAX_VALUE);
            if (production || baseHigh == null || baseHigh.length != n) {
                baseHigh = high.clone();
                baseLow = low.clone();
            }
            int[] highVariation = new int[n], lowVariation = new int[n];
            for (int i = 0; i < n; i++) {
                highVariation[i] = high[i] - baseHigh[i];
                lowVariation[i] = low[i] - baseLow[i];
            }
            selfTestResults.put("sft_result", sft);
            selfTestResults.put("sat_result", sat);
            selfTestResults.put("odo_result", odo);
            selfTestResults.put("scr_high_line", high);
            selfTestResults.put("scr_low_line", low);
            selfTestResults.put("sat_high_result", highVariation);
            selfTestResults.put("sat_low_result", lowVariation);
            selfTestStatus = n == 0 ? SwitchCore.SELFTEST_ERROR
                    : count(sft, SwitchCore.SELFTEST_RELAY_PASS) == n && count(sat, SwitchCore.SELFTEST_RELAY_RES_PATH_PASS) == n
                    ? SwitchCore.SELFTEST_PASSED : SwitchCore.SELFTEST_FAILED;
        }
        catch (InterruptedException | Failure | IOException e) {
            selfTestStatus = SwitchCore.SELFTEST_ERROR;
        }
        finally {
            selfTesting = false;
        }
    }

    private static int count(int[] values, int value) {
        return (int)Arrays.stream(values).filter(v -> v == value).count();
    }

    /** The status of the last self test: SwitchCore.SELFTEST_PASSED, _FAILED or _ERROR (0 before the first). */
    public synchronized int getSelfTestStatus() {
        return selfTestStatus;
    }

    /** A result array of the last self test, a value per relay (none before the first); null for an unknown name. */
    public synchronized int[] getSelfTestResult(String name) {
        int[] values = selfTestResults.get(name);
        if (values == null && Arrays.asList("sft_result", "sat_result", "odo_result", "scr_high_line",
                "scr_low_line", "sat_high_result", "sat_low_result").contains(name)) {
            values = new int[0];
        }
        return values == null ? null : values.clone();
    }

    /** A statistic of the last self test over the relays; null for an unknown name. */
    public synchronized Integer getSelfTestStatistic(String name) {
        int[] sft = getSelfTestResult("sft_result"), sat = getSelfTestResult("sat_result");
        int tested = count(sft, SwitchCore.SELFTEST_RELAY_PASS) + count(sft, SwitchCore.SELFTEST_RELAY_SHORT)
                + count(sft, SwitchCore.SELFTEST_RELAY_OPEN);
        int passed = 0;
        for (int i = 0; i < sft.length; i++) {
            if (sft[i] == SwitchCore.SELFTEST_RELAY_PASS && sat[i] == SwitchCore.SELFTEST_RELAY_RES_PATH_PASS) {
                passed++;
            }
        }
        switch (name) {
        case "total_switches":
            return sft.length;
        case "total_tested":
            return tested;
        case "total_passed":
            return passed;
        case "total_failed":
            return tested - passed;
        case "total_shorted":
            return count(sft, SwitchCore.SELFTEST_RELAY_SHORT);
        case "total_opened":
            return count(sft, SwitchCore.SELFTEST_RELAY_OPEN);
        case "total_highval":
            return count(sat, SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH);
        case "total_nodet":
            return count(sft, SwitchCore.SELFTEST_RELAY_NODET);
        case "total_unknown":
            return count(sft, SwitchCore.SELFTEST_RELAY_UNDEF);
        default:
            return null;
        }
    }
}
