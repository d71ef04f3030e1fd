/*
 * Stand-in for the EX7000 switch card (a device we do not have): one
 * connection of the binary protocol, ex.Client read from the other side.
 * A frame is 0xB6, the slot byte, a big-endian u16 payload length and the
 * payload; an operation is a header frame (short sequence, short flags, int
 * opcode) and, with flag 1, an arguments frame. Replies carry the same slot and
 * opcode, the status first, and the sequence 0x95C5 XOR the number of frames
 * already sent on the connection. Requests are answered in order, so they may
 * be pipelined. The opcodes and argument types are those of ex.spec.
 */
package switchcard;

import ex.Client.OperationTemplate;
import ex.platform.Errors;
import ex.spec.Common;
import ex.spec.Platform;
import ex.spec.Switch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class BinarySession implements Runnable {

    private static final int PROTOCOL_MAGIC = 0xb6;
    private static final int SEQUENCE_MAGIC = 0x95c5;
    private static final int ARGS_FOLLOW = 0x01;
    private static final int PROTOCOL_MAX_LEN = 0x7fff;
    private static final int E_INVALID_ARGUMENTS = 0x80008003;

    private static final Object[] NONE = {};

    /** Name and argument classes of every request in ex.spec, by opcode. */
    private static final Map<Integer, String> names = new HashMap<Integer, String>();
    private static final Map<Integer, Class<?>[]> argClasses = new HashMap<Integer, Class<?>[]>();

    static {
        for (Class<?> spec : new Class<?>[] { Common.Req.class, Platform.Req.class, Switch.Req.class }) {
            for (Field field : spec.getFields()) {
                try {
                    OperationTemplate template = (OperationTemplate)field.get(null);
                    names.put(template.getOpcode(), field.getName());
                    argClasses.put(template.getOpcode(), template.getArgs());
                }
                catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private final Socket socket;
    private final Chassis chassis;
    private int framesSent = 0;

    // The open flash file of this connection
    private SwitchCard fileCard = null;
    private String fileName = null;
    private boolean fileWriting;
    private int filePosition;

    BinarySession(Socket socket, Chassis chassis) {
        this.socket = socket;
        this.chassis = chassis;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            int[] slot = new int[1];
            byte[] frame;
            while ((frame = readFrame(in, slot)) != null) {
                DataInputStream header = new DataInputStream(new ByteArrayInputStream(frame));
                header.readShort();
                int flags = header.readShort();
                int opcode = header.readInt();
                byte[] args = (flags & ARGS_FOLLOW) != 0 ? readFrame(in, slot) : new byte[0];
                if (args == null) {
                    break;
                }
                Object[] values;
                int status = 0;
                try {
                    values = answer(slot[0], opcode, args);
                }
                catch (SwitchCard.Failure e) {
                    values = NONE;
                    status = e.status;
                }
                reply(out, slot[0], opcode, status, values);
            }
        }
        catch (IOException | InterruptedException e) {
            // The client went away or the stand-in closes.
        }
        finally {
            for (SwitchCard card : chassis.getCards()) {
                card.release(this);
            }
        }
    }

    /** Reads a frame's payload (null at the end of the stream) and its slot. */
    private static byte[] readFrame(DataInputStream in, int[] slot) throws IOException {
        int magic = in.read();
        if (magic < 0) {
            return null;
        }
        if (magic != PROTOCOL_MAGIC) {
            throw new IOException("bad frame");
        }
        slot[0] = in.readUnsignedByte();
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        return payload;
    }

    private void writeFrame(DataOutputStream out, int slot, byte[] payload) throws IOException {
        out.writeByte(PROTOCOL_MAGIC);
        out.writeByte(slot);
        out.writeShort(payload.length);
        out.write(payload);
        framesSent++;
    }

    private void reply(DataOutputStream out, int slot, int opcode, int status, Object[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(bytes);
        header.writeShort(SEQUENCE_MAGIC ^ framesSent);
        header.writeShort(ARGS_FOLLOW);
        header.writeInt(opcode);
        writeFrame(out, slot, bytes.toByteArray());

        bytes.reset();
        DataOutputStream args = new DataOutputStream(bytes);
        args.writeInt(status);
        for (Object value : values) {
            if (value instanceof Integer) {
                args.writeInt((Integer)value);
            }
            else if (value instanceof Boolean) {
                args.writeByte((Boolean)value ? 1 : 0);
            }
            else if (value instanceof String) {
                byte[] text = ((String)value).getBytes(StandardCharsets.ISO_8859_1);
                args.writeInt(text.length + 1);
                args.write(text);
                args.writeByte(0);
            }
            else if (value instanceof byte[]) {
                args.writeInt(((byte[])value).length);
                args.write((byte[])value);
            }
            else {
                args.writeInt(((int[])value).length);
                for (int element : (int[])value) {
                    args.writeInt(element);
                }
            }
        }
        writeFrame(out, slot, bytes.toByteArray());
        out.flush();
    }

    /** Decodes the arguments of a request by the classes of its ex.spec template. */
    private static Object[] decode(Class<?>[] classes, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        Object[] args = new Object[classes.length];
        for (int i = 0; i < classes.length; i++) {
            if (classes[i] == Integer.class) {
                args[i] = in.readInt();
            }
            else if (classes[i] == Boolean.class) {
                args[i] = in.readByte() != 0;
            }
            else if (classes[i] == String.class) {
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                int end = text.length > 0 && text[text.length - 1] == 0 ? text.length - 1 : text.length;
                args[i] = new String(text, 0, end, StandardCharsets.ISO_8859_1);
            }
            else if (classes[i] == byte[].class) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                args[i] = data;
            }
            else {
                int[] data = new int[in.readInt()];
                for (int j = 0; j < data.length; j++) {
                    data[j] = in.readInt();
                }
                args[i] = data;
            }
        }
        if (in.available() > 0) {
            throw new IOException("long message");
        }
        return args;
    }

    /** The values a request answers after its status. */
    private Object[] answer(int slot, int opcode, byte[] payload) throws SwitchCard.Failure, InterruptedException {
        String name = names.get(opcode);
        if (name == null) {
            throw new SwitchCard.Failure(Errors.NET_E_OP_UNSUPPORTED);
        }
        Object[] a;
        try {
            a = decode(argClasses.get(opcode), payload);
        }
        catch (IOException e) {
            throw new SwitchCard.Failure(E_INVALID_ARGUMENTS);
        }
        if (slot == Chassis.PLATFORM_SLOT) {
            return platform(name, a);
        }
        SwitchCard card = chassis.getCard(slot);
        if (card == null) {
            throw new SwitchCard.Failure(Errors.NET_E_OP_UNSUPPORTED);
        }
        switch (name) {
        case "switchNull":
            return NONE;
        case "switchGetIsDebounced":
            return new Object[] { (card.getEvents() & SwitchCard.EVENT_SETTLING) == 0 };
        case "switchWaitForDebounce":
            card.waitSettled(Math.max(0, (Integer)a[0]) * 1000000L);
            return NONE;
        case "deprecatedSwitchGetOdometer":
            return new Object[] { a[0], card.getOdometers((int[])a[1]) };
        case "deprecatedSwitchSetOdometer":
            card.setOdometers((int[])a[0], (int[])a[1]);
            return NONE;
        case "switchGetPIOInput":
            return new Object[] { card.getTtlInput((Integer)a[0]) };
        case "switchSetPIOOutput":
            card.setTtlDrive((Integer)a[0], (Integer)a[1]);
            return NONE;
        case "switchGetPIOOutputMask":
            return new Object[] { card.getTtlMask((Integer)a[0]) };
        case "switchSetPIOOutputMask":
            card.setTtlMask((Integer)a[0], (Integer)a[1]);
            return NONE;
        case "switchLoadState":
            card.loadState((Integer)a[0]);
            return NONE;
        case "switchGetSavedState":
            return new Object[] { card.getSavedState((Integer)a[0]) };
        case "switchEraseSavedState":
            card.eraseState((Integer)a[0]);
            return NONE;
        case "switchGetPIOOutput":
            return new Object[] { card.getTtlDrive((Integer)a[0]) };
        case "switchGetRelayIDs":
            return new Object[] { card.getRelayIds((Integer)a[0]) };
        case "switchSetCoilState":
            card.setCoils((Boolean)a[0], (Integer)a[1], (int[])a[2]);
            return NONE;
        case "switchGetCoilState": {
            int start = (Integer)a[1], length = (Integer)a[2];
            int[] words = card.getCoils((Boolean)a[0], start, length);
            return new Object[] { words, (Boolean)a[3] ? card.getConfidence(start, length) : new int[0] };
        }
        case "switchSaveState":
            card.saveState((Integer)a[0], (int[])a[1]);
            return NONE;
        case "switchCheckSavedStates":
            return new Object[] { card.checkSavedStates() };
        case "switchFRAMRead":
            return new Object[] { card.readFram((Integer)a[0], (Integer)a[1], (Integer)a[2]) };
        case "switchFRAMWrite":
            card.writeFram((Integer)a[0], (Integer)a[1], (int[])a[2]);
            return NONE;
        case "reset":
            card.reset();
            return NONE;
        case "moduleVersion":
            return new Object[] { card.getVersion() };
        case "moduleInfo":
            return new Object[] { card.getSerial(), card.getModel() };
        case "lock":
            card.lock(this);
            return NONE;
        case "unlock":
            card.unlock(this);
            return NONE;
        case "selfTest":
            return new Object[] { card.selfTestCode(), card.selfTestMessage() };
        default:
            throw new SwitchCard.Failure(Errors.NET_E_OP_UNSUPPORTED);
        }
    }

    /** The platform (slot 0): identity, flash files and events. */
    private Object[] platform(String name, Object[] a) throws SwitchCard.Failure, InterruptedException {
        switch (name) {
        case "deviceName":
            return new Object[] { chassis.getDeviceName() };
        case "firmwareVersion":
            return new Object[] { chassis.getFirmwareVersion() };
        case "serialNumber":
            return new Object[] { chassis.getSerialNumber() };
        case "uptime": {
            long nanos = chassis.getUptimeNanos();
            return new Object[] { (int)(nanos / 1000000000L), (int)(nanos % 1000000000L) };
        }
        case "flashOpen":
            return flashOpen((Integer)a[0], (String)a[1], (String)a[2]);
        case "flashRead": {
            byte[] content = fileName == null || fileWriting ? null : fileCard.readFile(fileName);
            if (content == null) {
                throw new SwitchCard.Failure(SwitchCard.E_FILE);
            }
            // The reply holds the status and the array length besides the bytes.
            int length = Math.min(Math.min(Math.max(0, (Integer)a[0]), PROTOCOL_MAX_LEN - 8),
                    Math.max(0, content.length - filePosition));
            filePosition += length;
            return new Object[] { Arrays.copyOfRange(content, filePosition - length, filePosition) };
        }
        case "flashWrite":
            if (fileName == null || !fileWriting) {
                throw new SwitchCard.Failure(SwitchCard.E_FILE);
            }
            fileCard.writeFile(fileName, (byte[])a[0], true);
            return NONE;
        case "flashClose":
            if (fileName == null) {
                throw new SwitchCard.Failure(SwitchCard.E_FILE);
            }
            fileName = null;
            return NONE;
        case "eventWait": {
            // Slot, seconds, nanoseconds, a flag (not interpreted), events to wait set, events to wait clear.
            SwitchCard card = chassis.getCard((Integer)a[0]);
            if (card == null) {
                throw new SwitchCard.Failure(Errors.NET_E_OP_UNSUPPORTED);
            }
            long timeout = Math.max(0, (Integer)a[1]) * 1000000000L + Math.max(0, (Integer)a[2]);
            return new Object[] { card.waitEvents((Integer)a[4], (Integer)a[5], timeout) };
        }
        default:
            throw new SwitchCard.Failure(Errors.NET_E_OP_UNSUPPORTED);
        }
    }

    /** Opens a file of a slot's flash: "r" to read, "w" to replace, "a" to append. */
    private Object[] flashOpen(int slot, String name, String mode) throws SwitchCard.Failure {
        SwitchCard card = chassis.getCard(slot);
        if (card == null || !(mode.equals("r") || mode.equals("w") || mode.equals("a"))) {
            throw new SwitchCard.Failure(card == null ? SwitchCard.E_FILE : E_INVALID_ARGUMENTS);
        }
        if (mode.equals("r") && card.readFile(name) == null) {
            throw new SwitchCard.Failure(SwitchCard.E_FILE);
        }
        if (!mode.equals("r")) {
            card.writeFile(name, new byte[0], mode.equals("a"));
        }
        fileCard = card;
        fileName = name;
        fileWriting = !mode.equals("r");
        filePosition = 0;
        return NONE;
    }
}
