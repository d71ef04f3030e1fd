/*
 * Stand-in for the EX7000 switch card (a device we do not have): the REST
 * interface of the chassis, ex.util.EXP2Restful read from the other side. It
 * answers HTTP/1.1 requests under /card/slot<chassis>_<slot>/ from the same card
 * state as the binary protocol (SwitchCard): plain text or JSON int arrays,
 * HTTP 200 on success, 404 for an unknown path or an empty slot, 400 when the
 * card refuses (with the text of its status). One request per connection.
 * A binary protocol frame (0xB6 first) is answered with an HTTP 400 at once and
 * the connection closed, so ex.Client fails fast ("Bad message header").
 */
package switchcard;

import ex.switchx.SwitchCore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class RestServer extends Listener {

    public static final int DEFAULT_PORT = 80;
    public static final int DEFAULT_CHASSIS = 1;

    private static final int PROTOCOL_MAGIC = 0xb6;
    private static final int MAX_LINE = 8192;
    private static final Pattern CARD_PATH = Pattern.compile("/card/slot(\\d+)_(\\d+)/(.*)");
    private static final Pattern INDEXED = Pattern.compile("switch_0_0/(states|parallel_io)/(\\d+)/(\\w+)");

    private final String host;
    private final int port;
    private final int chassisNumber;
    private final Chassis chassis;

    /** A server of the cards of the chassis whose paths carry the chassis number chassisNumber. */
    public RestServer(String host, int port, int chassisNumber, Chassis chassis) throws IOException {
        this.host = host;
        this.port = port;
        this.chassisNumber = chassisNumber;
        this.chassis = chassis;
    }

    /** Listens and serves each connection on its own thread. */
    public RestServer start() throws IOException {
        listen(host, port, "switch card stand-in REST");
        return this;
    }

    /** Reads one request and answers it. */
    @Override
    protected void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.mark(1);
            int first = in.read();
            if (first < 0) {
                return;
            }
            if (first == PROTOCOL_MAGIC) {
                respond(out, 400, "text/plain", text("Binary protocol frame on the REST port"));
                return;
            }
            in.reset();
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String header; !(header = readLine(in)).isEmpty();) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8).trim();
            if (request.length < 2) {
                respond(out, 400, "text/plain", text("Bad request line"));
                return;
            }
            answer(out, request[0], request[1], body);
        }
        catch (IOException | NumberFormatException e) {
            // The client went away, sent a bad header, or the stand-in closes.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0 || line.size() > MAX_LINE) {
                throw new IOException("bad request");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed"
                : "Bad Request";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Answers a request of a card's resource: the value of a GET, "" for a PUT. */
    private void answer(OutputStream out, String method, String target, String body) throws IOException {
        // Empty segments (test_statistics//total_shorted) and a closing slash (switch_0_0/) name the same resource.
        Matcher card = CARD_PATH.matcher(target.replaceAll("/+", "/"));
        SwitchCard switchCard = null;
        if (card.matches() && Integer.parseInt(card.group(1)) == chassisNumber) {
            switchCard = chassis.getCard(Integer.parseInt(card.group(2)));
        }
        if (switchCard == null) {
            respond(out, 404, "text/plain", text("No card at " + target));
            return;
        }
        String resource = card.group(3).replaceAll("/$", "");
        Object value;
        try {
            if (method.equals("GET")) {
                value = get(switchCard, resource);
            }
            else if (method.equals("PUT")) {
                value = put(switchCard, resource, body) ? "" : null;
            }
            else {
                respond(out, 405, "text/plain", text(method + " is not supported"));
                return;
            }
        }
        catch (SwitchCard.Failure e) {
            respond(out, 400, "text/plain", text(e.getMessage()));
            return;
        }
        catch (JSONException | NumberFormatException | ClassCastException e) {
            respond(out, 400, "text/plain", text("Bad value '" + body + "': " + e.getMessage()));
            return;
        }
        catch (InterruptedException e) {
            respond(out, 400, "text/plain", text("The stand-in closes"));
            return;
        }
        if (value == null) {
            respond(out, 404, "text/plain", text("No resource " + resource));
        }
        else if (value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            respond(out, 200, bytes.length > 0 && bytes[0] == '<' ? "application/xml" : "image/png", bytes);
        }
        else if (value instanceof int[]) {
            respond(out, 200, "application/json", text(new JSONArray((int[])value).toString()));
        }
        else {
            respond(out, 200, "text/plain", text(value instanceof Boolean ? ((Boolean)value ? "True" : "False")
                    : value.toString()));
        }
    }

    private static int words(SwitchCard card) {
        return card.getBoards() * SwitchCard.BOARD_WORDS;
    }

    private static int[] ints(String json) {
        JSONArray array = new JSONArray(json);
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }

    /** The value of a resource (Boolean answers True/False), or null when there is none. */
    private static Object get(SwitchCard card, String resource) throws SwitchCard.Failure, InterruptedException {
        Matcher indexed = INDEXED.matcher(resource);
        if (indexed.matches()) {
            int index = Integer.parseInt(indexed.group(2));
            switch (indexed.group(1) + "/" + indexed.group(3)) {
            case "states/state":
                return card.getSavedState(index);
            case "parallel_io/input":
                return card.getTtlInput(index);
            case "parallel_io/output":
                return card.getTtlDrive(index);
            case "parallel_io/output_mask":
                return card.getTtlMask(index);
            default:
                return null;
            }
        }
        if (resource.startsWith("switch/display_images/")) {
            return card.readFile("images/" + resource.substring(resource.lastIndexOf('/') + 1).replace('_', '-') + ".png");
        }
        if (resource.startsWith("switch/self_test/results/test_statistics/")) {
            return card.getSelfTestStatistic(resource.substring(resource.lastIndexOf('/') + 1));
        }
        if (resource.startsWith("switch/self_test/results/")) {
            return card.getSelfTestResult(resource.substring(resource.lastIndexOf('/') + 1));
        }
        switch (resource) {
        case "switch_0_0":
            return card.getModel();
        case "switch_0_0/coil_states":
            return card.getCoils(false, 0, words(card));
        case "switch_0_0/is_debounced":
            return (card.getEvents() & SwitchCard.EVENT_SETTLING) == 0;
        case "switch_0_0/relay_ids": {
            // The IDs of every board's ports, one board after the other.
            int[] ids = new int[0];
            for (int board = 0; board < card.getBoards(); board++) {
                int[] more = card.getRelayIds(board);
                ids = Arrays.copyOf(ids, ids.length + more.length);
                System.arraycopy(more, 0, ids, ids.length - more.length, more.length);
            }
            return ids;
        }
        case "switch_0_0/odometers": {
            int[] coils = new int[words(card) * Integer.SIZE];
            for (int i = 0; i < coils.length; i++) {
                coils[i] = i;
            }
            return card.getOdometers(coils);
        }
        case "common/version":
            return card.getVersion();
        case "common/model":
            return card.getModel();
        case "common/serial":
            return card.getSerial();
        case "common/fpga_version":
            return card.getFpgaVersion();
        case "common/cpld_version":
            return card.getCpldVersion();
        case "switch/dcf":
        case "switch/display":
            try {
                return resource.equals("switch/dcf") ? card.getRestDefinition() : card.getDisplayImage();
            }
            catch (IOException e) {
                // A configuration in flash that does not parse: none.
                return null;
            }
        case "switch/mainboard":
            return card.readFile("images/" + SwitchCore.SELFTEST_MAINBOARD);
        case "switch/daughterboard":
            return card.readFile("images/" + SwitchCore.SELFTEST_MEZZANINEBOARD);
        case "switch/self_test/supported":
            return true;
        case "switch/self_test/production_setup/calibrate":
            return card.getCalibrate();
        case "switch/self_test/in_progress":
            return card.isSelfTesting();
        case "switch/self_test/status":
            return card.getSelfTestStatus();
        case "switch/self_test/cr_threshold":
            return card.getCrThreshold();
        default:
            return null;
        }
    }

    /** Sets a resource from the body; false when there is no such resource. */
    private static boolean put(SwitchCard card, String resource, String body)
            throws SwitchCard.Failure, InterruptedException {
        Matcher indexed = INDEXED.matcher(resource);
        if (indexed.matches()) {
            int index = Integer.parseInt(indexed.group(2));
            switch (indexed.group(1) + "/" + indexed.group(3)) {
            case "states/state":
                card.saveState(index, ints(body));
                return true;
            case "states/load":
                card.loadState(index);
                return true;
            case "states/erase":
                card.eraseState(index);
                return true;
            case "parallel_io/output":
                card.setTtlDrive(index, Integer.parseInt(body));
                return true;
            case "parallel_io/output_mask":
                card.setTtlMask(index, Integer.parseInt(body));
                return true;
            default:
                return false;
            }
        }
        switch (resource) {
        case "switch_0_0/coil_states":
            card.setCoils(false, 0, ints(body));
            return true;
        case "switch_0_0/wait_for_debounce": {
            // The body is a timeout in milliseconds; none (0) waits until the relays settled.
            int msec = body.isEmpty() ? 0 : Integer.parseInt(body);
            card.waitSettled(msec > 0 ? msec * 1000000L : Long.MAX_VALUE);
            return true;
        }
        case "switch_0_0/odometers": {
            // [[coil numbers], [values]]
            JSONArray pair = new JSONArray(body);
            card.setOdometers(ints(pair.getJSONArray(0).toString()), ints(pair.getJSONArray(1).toString()));
            return true;
        }
        case "common/reset":
            card.reset();
            return true;
        case "switch/self_test/initiate":
            card.startSelfTest(false);
            return true;
        case "switch/self_test/production_setup/run_test":
            card.startSelfTest(true);
            return true;
        case "switch/self_test/production_setup/calibrate":
            card.setCalibrate(body.equalsIgnoreCase("True") || body.equals("1"));
            return true;
        case "switch/self_test/cr_threshold":
            card.setCrThreshold(Integer.parseInt(body));
            return true;
        default:
            return false;
        }
    }
}
