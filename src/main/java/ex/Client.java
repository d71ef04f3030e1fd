package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Each message is a magic byte, a slot byte and a 16-bit body length, followed by the body, all
 * big-endian as DataOutputStream writes them. An operation is two messages: a header (sequence,
 * flags, opcode), then the arguments. connect, isConnected and opSendRecv are synchronized; the
 * other methods are not.
 */
public class Client {

    /** How many bytes in a message of the given basic type */
    private final int BYTE_SIZE = 1;
    /**
     * These sizes match what DataOutputStream writes for each type. lengthOf, addHeader and recv
     * all rely on that agreement.
     */
    private final int SHORT_SIZE = 2;
    private final int INTEGER_SIZE = 4;
    private final int LONG_SIZE = 8;
    private final int FLOAT_SIZE = 4;
    private final int DOUBLE_SIZE = 8;
    private final int BOOLEAN_SIZE = 1;

    /** Socket connect timeout in milliseconds */
    private final int CONNECT_TIMEOUT = 5000;

    /** Default socket timeout in milliseconds */
    private final int DEFAULT_TIMEOUT = 25000;

    /** Default port number */
    private final int DEFAULT_PORT = 7117;

    /** Magic byte identifying a message header */
    private final int PROTOCOL_MAGIC = 0xb6;

    /** Maximum message data length */
    private final int PROTOCOL_MAX_LEN = 0x7FFF;

    /** Magic token mixed into the sequence numbers */
    private final int MAGIC = 0x95c5;

    /** Header flag indicating arguments follow */
    private final int ARGS_FOLLOW = 0x01;

    // Socket connection
    private Socket socket = new Socket();
    private DataInputStream istream = null;
    private DataOutputStream ostream = null;

    // Sequence numbers
    private short txSeq;
    private short rxSeq;

    // Number of received bytes waiting to be consumed
    private int pending;

    /**
     * Exception indicating a return value does not match the expected value.
     */
    public static class RetvalException extends IOException {

        private static final long serialVersionUID = -1;

        // This object contains the returned value
        private Object retval;

        /**
         * Constructor.
         * @param message   Error message.
         * @param retval    Object containing the returned value.
         */
        public RetvalException(String message, Object retval) {
            super(message);
            this.retval = retval;
        }

        /**
         * Retrieve the contained return value.
         * @return  The contained return value.
         */
        public Object getRetval() {
            return retval;
        }
    }

    // Unit of work for SFP
    public static interface Operation {
        /**
         * Prepare the arguments before sending. For use by the framework.
         * @throws IOException  If a generic I/O error occurred.
         */
        void pack()                             throws IOException;

        /**
         * Process the arguments after receiving. For use by the framework.
         * If the received value does not match the expected value, a `RetvalException` is thrown.
         * @throws IOException  If a generic I/O error occurred.
         */
        void unpack()                           throws IOException;

        /**
         * Retrieve the arguments.
         * @return  The arguments.
         */
        Object [] getArgs();

        /**
         * Retrieve the argument at the given index.
         * @param index The zero-based index to the argument.
         * @return The argument.
         */
        Object getArg(int index);

        /**
         * Replace the arguments by the given ones.
         * @throws IOException  If a generic I/O error occurred.
         */
        void setArgs(Object ... args)           throws IOException;

        /**
         * Replace the argument at the given index.
         * @throws IOException  If a generic I/O error occurred.
         */
        void setArg(int index, Object arg)      throws IOException;

        /**
         * Retrieve the opcode.
         * @return The opcode.
         */
        int getOpcode();
    }

    /**
     * Template for constructing operations.
     */
    public static interface OperationTemplate {
        /**
         * Retrieve the operation's opcode.
         * @return The operation's opcode.
         */
        int getOpcode();

        /**
         * Retrieve the argument type template.
         * @return The argument type template.
         */
        Class<?> [] getArgs();

        /**
         * Retrieve the index of the argument that corresponds to the return value.
         * @return The index of the argument that corresponds to the return value.
         */
        int getRetIndex();

        /**
         * Retrieve the return value.
         * @return The return value.
         */
        Object getRetVal();
    }

    /**
     * An integer valued object.
     */
    public static interface IntValue {
        /**
         * Retrieve the integer value of this object.
         * @return The integer value.
         */
        int intValue();
    }

    /**
     * A double valued object.
     */
    public static interface DoubleValue {
        /**
         * Retrieve the double value of this object.
         * @return The double value.
         */
        double doubleValue();
    }


    /**
     * Connect to the switch. Default port is 7117.
     * @param hostname  Switch host name or IP address.
     * @param port      Switch port number.
     * @throws IOException  If a generic I/O error occurred.
     */
    public void connect(String hostname, String port)
                               throws IOException
    {
        int portNumber;
        // Parse the port number
        if (port == null || port.isEmpty()) {
            portNumber = DEFAULT_PORT;
        }
        else {
            try {
                // Integer.decode also accepts hex such as "0x1BCD" and octal with a leading zero,
                // so "010" means port 8.
                portNumber = Integer.decode(port);
            }
            catch (NumberFormatException e) {
                throw new IOException(e);
            }
        }

        InetAddress address = InetAddress.getByName(hostname);
        connect(address, portNumber);
    }

    /**
     * Connect to the switch. Default port is 7117.
     * @param address   Switch IP address.
     * @param port      Switch port number.
     * @throws IOException  If a generic I/O error occurred.
     */
    public synchronized void connect(InetAddress address, int port)
                               throws IOException
    {
        // Zero or negative ports, including "0" from the string overload, fall back to 7117.
        if (0 >= port) {
            port = DEFAULT_PORT;
        }
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        }
        catch (IOException e) {
            // A failed attempt closes the socket: a new one lets the caller retry
            if (!socket.isConnected()) {
                socket = new Socket();
            }
            throw e;
        }
        // Streams are created for each connection. Output stays buffered until send() or the next
        // recv.
        istream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        ostream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // A reply slower than this makes recv throw SocketTimeoutException.
        socket.setSoTimeout(DEFAULT_TIMEOUT);
        txSeq = 0x0000;
        // rxSeq starts one behind txSeq because recvHeader increments it before the header is
        // checked. The first reply message bumps it from 0xffff to 0, matching the 0 that the
        // first request carried.
        rxSeq = (short)0xffff;
        pending = 0;
    }

    /**
     * Determine if the client is connected
     * @return True if connected, else false.
     */
    public synchronized boolean isConnected() {
        // Socket.isConnected stays true after close, so isClosed must be checked too.
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * Disconnect from the switch.
     */
    public void close() {
        try {
            socket.close();
        }
        catch (IOException ignored) {}
    }

    /**
     * Retrieve the switch IP address.
     * @return The switch IP address.
     */
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    /**
     * Retrieve the switch port number.
     * @return The switch port number.
     */
    public int getPort() {
        return socket.getPort();
    }

    /**
     * Retrieve the socket timeout in milliseconds 
     * @return The socket timeout in milliseconds 
     * @throws SocketException
     */
    public int getTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    /**
     * Change the socket timeout.
     * @param msec Timeout in milliseconds.
     * @throws SocketException
     */
    public void setTimeout(int msec) throws SocketException {
        // Applies to every later read, replacing the default that connect sets. A value of 0 means
        // wait indefinitely.
        socket.setSoTimeout(msec);
    }

    /**
     * Reset the timeout to its default value
     * @throws SocketException
     */
    public void setDefaultTimeout() throws SocketException {
        setTimeout(DEFAULT_TIMEOUT);
    }

    /**
     * Flush messages onto the switch.
     * @throws IOException  If a generic I/O exception occurred.
     */
    public void send()
                               throws IOException
    {
        ostream.flush(); 
    }

    /**
     * Compute the marshalled length of the given objects
     * @param objects           Objects to go in the message.
     * @return                  Length in bytes of the marshalled objects.
     * @throws IOException      If a generic I/O error occurred.
     */
    private int lengthOf(Object [] objects)
                               throws IOException
    {
        // Measure the marshalled length
        int length = 0;
        if (null == objects) {
            return 0;
        }
        for (Object obj : objects) {
            if (obj instanceof String) {
                // Example: "ab" measures 4 + 3 = 7 bytes: a 4-byte count, two characters and the
                // terminator. Each char counts as one byte because add writes strings with
                // writeBytes.
                length += INTEGER_SIZE + BYTE_SIZE*(((String)obj).length()+1);
            }
            else if (obj instanceof Byte) {
                length += BYTE_SIZE;
            }
            else if (obj instanceof byte []) {
                length += INTEGER_SIZE + BYTE_SIZE*((byte [])obj).length;
            }
            else if (obj instanceof Short) {
                length += SHORT_SIZE;
            }
            else if (obj instanceof short []) {
                length += INTEGER_SIZE + SHORT_SIZE*((short [])obj).length;
            }
            else if (obj instanceof Integer) {
                length += INTEGER_SIZE;
            }
            else if (obj instanceof int []) {
                // Arrays carry a 4-byte element count first. int[]{1,2,3} measures 4 + 3*4 = 16
                // bytes.
                length += INTEGER_SIZE + INTEGER_SIZE*((int [])obj).length;
            }
            else if (obj instanceof Long) {
                length += LONG_SIZE;
            }
            else if (obj instanceof long []) {
                length += INTEGER_SIZE + LONG_SIZE*((long [])obj).length;
            }
            else if (obj instanceof Float) {
                length += FLOAT_SIZE;
            }
            else if (obj instanceof float []) {
                length += INTEGER_SIZE + FLOAT_SIZE*((float [])obj).length;
            }
            else if (obj instanceof Double) {
                length += DOUBLE_SIZE;
            }
            else if (obj instanceof double []) {
                length += INTEGER_SIZE + DOUBLE_SIZE*((double [])obj).length;
            }
            else if (obj instanceof Boolean) {
                length += BOOLEAN_SIZE;
            }
            else if (obj == null) {
                throw new IOException("Null data is not supported");
            }
            else {
                throw new IOException(obj.getClass().getName() + " data type is not supported");
            }
        }
        return length;
    }

    /**
     * Write the header for a message into the output stream
     * @param slot      Destination slot.
     * @param objects   Objects to go in the message.
     * @throws IOException
     */
    private void addHeader( int slot, Object [] objects)
                               throws IOException
    {
        // Every element type is checked and sized before any byte is written, so a rejected
        // message leaves nothing partial in the output stream.
        int length = lengthOf(objects);

        // Validate slot number
        if (slot < 0) {
            throw new IOException("'" + slot + "' is not a valid slot number");
        }

        // Don't allow length to exceed the protocol limitation
        if (length > PROTOCOL_MAX_LEN) {
            // The length is sent as a 16-bit field. This caps the body at 32767 bytes, not
            // counting the 4-byte header.
            throw new IOException("Data length exceeds maximum");
        }

        ostream.writeByte(PROTOCOL_MAGIC);
        ostream.writeByte(slot);
        ostream.writeShort(length);
        // Counted per message, including empty messages and the header message of each operation.
        txSeq++;
    }

    /**
     * Write a message into the output stream
     * @param slot      Destination slot.
     * @param objects   Objects to go in the message.
     * @throws IOException
     */
    protected void add( int slot, Object [] objects)
                               throws IOException
    {
        int argc = 0;
        // Header: magic byte, slot, data length
        addHeader(slot, objects);

        if (null == objects) {
            // A null list still produces a header with length 0.
            return;
        }
        for (Object obj : objects) {
            if (obj instanceof String) {
                ostream.writeInt(((String)obj).length()+1); // Add one for the null terminator
                // writeBytes keeps only the low byte of each char. The count above therefore
                // matches the bytes sent, but characters above 0xFF lose their high byte.
                ostream.writeBytes((String)obj);
                ostream.writeByte(0);                       // Null terminator
            }
            else if (obj instanceof Byte) {
                ostream.writeByte(((Byte)obj).byteValue());
            }
            else if (obj instanceof byte []) {
                ostream.writeInt(((byte [])obj).length);
                ostream.write((byte [])obj);
            }
            else if (obj instanceof Short) {
                ostream.writeShort(((Short)obj).shortValue());
            }
            else if (obj instanceof short []) {
                ostream.writeInt(((short [])obj).length);
                for (short element : (short [])obj) {
                    ostream.writeShort(element);
                }
            }
            else if (obj instanceof Integer) {
                ostream.writeInt(((Integer)obj).intValue());
            }
            else if (obj instanceof int []) {
                ostream.writeInt(((int [])obj).length);
                for (int element : (int [])obj) {
                    ostream.writeInt(element);
                }
            }
            else if (obj instanceof Long) {
                ostream.writeLong(((Long)obj).longValue());
            }
            else if (obj instanceof long []) {
                ostream.writeInt(((long [])obj).length);
                for (long element : (long [])obj) {
                    ostream.writeLong(element);
                }
            }
            else if (obj instanceof Float) {
                ostream.writeFloat(((Float)obj).floatValue());
            }
            else if (obj instanceof float []) {
                ostream.writeInt(((float [])obj).length);
                for (float element : (float [])obj) {
                    ostream.writeFloat(element);
                }
            }
            else if (obj instanceof Double) {
                ostream.writeDouble(((Double)obj).doubleValue());
            }
            else if (obj instanceof double []) {
                ostream.writeInt(((double [])obj).length);
                for (double element : (double [])obj) {
                    ostream.writeDouble(element);
                }
            }
            else if (obj instanceof Boolean) {
                // writeByte keeps only the low 8 bits, so true goes out as 0xff. The receiver
                // treats any nonzero byte as true.
                ostream.writeByte(((Boolean)obj).booleanValue() ? 0xffff : 0);
            }
            else if (obj == null) {
                throw new IOException("Null data is not supported");
            }
            else {
                throw new IOException(obj.getClass().getName() + " data type is not supported");
            }
            argc++;
        }
    }

    /**
     * Read a message header from the input stream and set the pending field accordingly.
     * @param slot      Destination slot to validate against.
     * @throws IOException  If a generic I/O error occurred.
     */
    private void recvHeader(int slot)
                               throws IOException
    {
        // If data is pending, the header has already been parsed
        if (pending > 0) {
            return ;
        }

        // Read and verify magic value
        int magic = istream.readUnsignedByte();
        if (magic != PROTOCOL_MAGIC) {
            // pending is cleared so that the next call reads a fresh header rather than treating
            // stream bytes as body.
            pending = 0;
            throw new IOException("Bad message header");
        }

        int recvSlot  = istream.readUnsignedByte();
        // pending counts the body bytes of the current message not yet read. Every decoder in recv
        // checks it first and subtracts what it consumes.
        pending = istream.readUnsignedShort();
        if (recvSlot != slot) {
            // The body of a message for another slot is skipped so the next read starts at a
            // header. skipBytes may skip fewer bytes than asked, and pending keeps the unskipped
            // count.
            pending -= istream.skipBytes(pending);
            throw new IOException("Message slot mismatch, got slot " + recvSlot + " when expecting " + slot);
        }
        // Counts each message whose header was read for the expected slot. A slot mismatch throws
        // before this point, and a header already parsed returns early, so neither advances rxSeq.
        rxSeq++;
    }

    /**
     * Read a message from the input stream
     * @param slot      Source slot.
     * @param objects   Objects to process the message into. Arrays of the correct length
     *                  will be populated in-place. Primitives require their classes to be passed in.
     * @throws IOException
     */
    protected void recv(int slot, Object [] objects)
                               throws IOException
    {
        int argc = 0;
        int ret = 0;
        byte [] buf;

        // Requests sit in the buffered output stream until flushed. Reading a reply before
        // flushing would wait, until the socket timeout, for a request the switch never received.
        send();

        recvHeader(slot);

        for (Object obj : objects) {

            // If no data remains, replace the object by its class
            if (pending <= 0) {
                // When the message runs out early, every remaining entry becomes a Class
                // placeholder. Callers detect missing values that way: opRecv checks the header
                // types, and getArg returns null for such entries.
                if (!(obj instanceof Class<?>)) {
                    objects[argc] = obj.getClass();
                }
                argc++;
                continue;
            }

            // If the output is a String object, read its content in a string buffer
            if (obj == String.class || obj instanceof String) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                // The count includes the terminator. A count of 3 yields a two-character string
                // followed by one zero byte that is read and dropped.
                if (pending < BYTE_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // A count of 0 reads nothing and yields an empty string.
                if (length > 0) {
                    // Read the string content
                    buf = new byte[length-1];
                    // Bytes are read one at a time. new String(buf) then decodes them with the
                    // platform default charset.
                    for (int i=0; i<buf.length; i++) {
                        buf[i] = istream.readByte();
                        pending--;
                    }

                    // Strings are null-terminated; skip the terminator
                    objects[argc] = new String(buf);
                    istream.readByte();
                    pending--;
                }
                else {
                    objects[argc] = "";
                }
            }

            else if (obj ==  Byte.class || obj instanceof  Byte) {
                if (pending < BYTE_SIZE) {
                    throw new IOException("Short message");
                }
                objects[argc] = istream.readByte();
                pending -= BYTE_SIZE;
            }
            else if (obj ==  byte [].class || obj instanceof  byte []) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                if (pending < BYTE_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // Allocate/replace as needed
                byte [] array = new byte[0];
                // A caller-supplied array of exactly the received length is filled in place.
                // Otherwise, including when a Class was passed, a new array replaces the entry.
                // The other array types follow the same rule.
                if (obj instanceof byte []) {
                    array = (byte [])obj;
                }
                if (array.length != length) {
                    array = new byte[length];
                    objects[argc] = array;
                }
                ret = 0;
                // read may return fewer bytes than asked, so this loops until the array is full. A
                // return of -1 means the stream ended mid-message.
                for (int i = 0; i < length && ret >= 0; i += ret) {
                    ret = istream.read(array, i, length-i);
                    if (ret < 0) {
                        throw new IOException("Short message");
                    }
                    pending -= BYTE_SIZE * ret;
                }
            }
            else if (obj ==  Short.class || obj instanceof  Short) {
                if (pending < SHORT_SIZE) {
                    throw new IOException("Short message");
                }
                objects[argc] = istream.readShort();
                pending -= SHORT_SIZE;
            }
            else if (obj ==  short [].class || obj instanceof  short []) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                if (pending < SHORT_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // Allocate/replace as needed
                short [] array = new short[0];
                if (obj instanceof short []) {
                    array = (short [])obj;
                }
                if (array.length != length) {
                    array = new short[length];
                    objects[argc] = array;
                }
                for (int i=0; i < length; i++) {
                    array[i] = istream.readShort();
                    pending -= SHORT_SIZE;
                }
            }
            else if (obj == Integer.class || obj instanceof Integer) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                objects[argc] = istream.readInt();
                pending -= INTEGER_SIZE;
            }
            else if (obj == int [].class || obj instanceof int []) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                if (pending < INTEGER_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // Allocate/replace as needed
                int [] array = new int[0];
                if (obj instanceof int []) {
                    array = (int [])obj;
                }
                if (array.length != length) {
                    array = new int[length];
                    objects[argc] = array;
                }
                for (int i=0; i < length; i++) {
                    array[i] = istream.readInt();
                    pending -= INTEGER_SIZE;
                }
            }
            else if (obj ==  Long.class || obj instanceof  Long) {
                if (pending < LONG_SIZE) {
                    throw new IOException("Short message");
                }
                objects[argc] = istream.readLong();
                pending -= LONG_SIZE;
            }
            else if (obj ==  long [].class || obj instanceof  long []) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                if (pending < LONG_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // Allocate/replace as needed
                long [] array = new long[0];
                if (obj instanceof long []) {
                    array = (long [])obj;
                }
                if (array.length != length) {
                    array = new long[length];
                    objects[argc] = array;
                }
                for (int i=0; i < length; i++) {
                    array[i] = istream.readLong();
                    pending -= LONG_SIZE;
                }
            }
            else if (obj ==  Float.class || obj instanceof  Float) {
                if (pending < FLOAT_SIZE) {
                    throw new IOException("Short message");
                }
                objects[argc] = istream.readFloat();
                pending -= FLOAT_SIZE;
            }
            else if (obj ==  float [].class || obj instanceof  float []) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                if (pending < FLOAT_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // Allocate/replace as needed
                float [] array = new float[0];
                if (obj instanceof float []) {
                    array = (float [])obj;
                }
                if (array.length != length) {
                    array = new float[length];
                    objects[argc] = array;
                }
                for (int i=0; i < length; i++) {
                    array[i] = istream.readFloat();
                    pending -= FLOAT_SIZE;
                }
            }
            else if (obj ==  Double.class || obj instanceof  Double) {
                if (pending < DOUBLE_SIZE) {
                    throw new IOException("Short message");
                }
                objects[argc] = istream.readDouble();
                pending -= DOUBLE_SIZE;
            }
            else if (obj ==  double [].class || obj instanceof  double []) {
                if (pending < INTEGER_SIZE) {
                    throw new IOException("Short message");
                }
                int length = istream.readInt();
                pending -= INTEGER_SIZE;
                if (pending < DOUBLE_SIZE * length) {
                    throw new IOException("Short array in message");
                }

                // Allocate/replace as needed
                double [] array = new double[0];
                if (obj instanceof double []) {
                    array = (double [])obj;
                }
                if (array.length != length) {
                    array = new double[length];
                    objects[argc] = array;
                }
                for (int i=0; i < length; i++) {
                    array[i] = istream.readDouble();
                    pending -= DOUBLE_SIZE;
                }
            }
            else if (obj ==  Boolean.class || obj instanceof  Boolean) {
                if (pending < BOOLEAN_SIZE) {
                    throw new IOException("Short message");
                }
                // Any nonzero byte reads as true.
                objects[argc] = istream.readByte() != 0 ? true : false;
                pending -= BOOLEAN_SIZE;
            }
            else if (obj == null) {
                throw new IOException("Null data is not supported");
            }
            else {
                throw new IOException(obj.getClass().getName() + " data type is not supported");
            }
            argc++;
        }
    }

    /**
     * Send an operation: a header message (sequence number, flags, opcode)
     * followed by a message with the arguments.
     *
     * @param slot     Destination slot.
     * @param op       The operation
     * @throws IOException
     */
    public void opSend(int slot, Operation op)
                               throws IOException
    {
        // pack runs before the arguments are read out for sending.
        op.pack();
        opSend(slot, op.getOpcode(), op.getArgs());
    }


    /**
     * Send an operation: a header message (sequence number, flags, opcode)
     * followed by a message with the arguments.
     *
     * @param slot     Destination slot.
     * @param opcode   OpCode
     * @param objects  Arguments to go in the message.
     * @throws IOException
     */
    protected void opSend(int slot, int opcode, Object [] objects)
                               throws IOException
    {
        // The sequence field is MAGIC xor txSeq, taken before this header message is added. Both
        // counters advance once per message, not once per operation, so each operation moves txSeq
        // by two. After connect, the first operation sends 0x95c5 and the second sends 0x95c7.
        Object [] header = new Object[] {
                (short)(MAGIC^txSeq),       // Sequence number
                (short)ARGS_FOLLOW,         // Operation structure flags
                Integer.valueOf(opcode),    // OpCode
        };

        // The header always sets ARGS_FOLLOW, so an arguments message follows even when objects is
        // null or empty. In that case it carries only its 4-byte header.
        add(slot, header);
        add(slot, objects);
    }

    /**
     * Receive an operation reply and check its return value.
     *
     * @param slot     Source slot.
     * @param op       The operation.
     * @throws IOException
     */
    public void opRecv(int slot, Operation op)
                               throws IOException
    {
        // unpack runs only after the reply has been fully read and validated. A RetvalException
        // from it therefore leaves the stream aligned at the next message.
        opRecv(slot, op.getOpcode(), op.getArgs());
        op.unpack();
    }

    /**
     * Receive an operation reply: a header message (sequence number, flags, opcode)
     * optionally followed by a message with the arguments.
     *
     * @param slot      Source slot.
     * @param opcode   OpCode to expect
     * @param objects  Objects to process the message into. Arrays of the correct length
     *                 will be populated in-place. Primitives require their classes to be passed in.
     * @throws IOException
     */
    protected void opRecv(int slot, int opcode, Object [] objects)
                               throws IOException
    {
        final Object [] opRecvTypes = new Object [] {
                Short.class,  // Sequence number
                Short.class,  // Flags
                Integer.class // OpCode
        };


        Object [] header = Arrays.copyOf(opRecvTypes, opRecvTypes.length);

        // recv overwrites these entries with the decoded values, or leaves Class placeholders if
        // the message is short.
        recv(slot, header);

        // A header message shorter than 8 bytes leaves Class placeholders where the missing fields
        // would be, and this test catches them.
        if (!(header[0] instanceof Short
           && header[1] instanceof Short
           && header[2] instanceof Integer))
        {
            throw new IOException("Short header");
        }

        short headerSeq     = (Short)header[0];
        short headerFlags   = (Short)header[1];
        int headerOpcode    = (Integer)header[2];

        // Validate header
        if (headerSeq != (short)(MAGIC^(0xffff & rxSeq))) {
            // rxSeq has already advanced for this header. The rest of the header is drained, plus
            // the arguments message if the flags announce one, so that the next read starts at a
            // message header.
            pending -= istream.skipBytes(pending);
            if ((headerFlags & ARGS_FOLLOW) == ARGS_FOLLOW) {
                // Consume and discard the following arguments message
                recv(slot, new Object[0]);
                // Given no objects, recv only parses the next header and sets pending. This skip
                // then discards that message's body.
                pending -= istream.skipBytes(pending);
            }
            throw new IOException("Bad header");
        }

        if (headerOpcode != opcode) {
            // Drains exactly as for a bad sequence number before reporting the opcode mismatch.
            pending -= istream.skipBytes(pending);
            if ((headerFlags & ARGS_FOLLOW) == ARGS_FOLLOW) {
                // Consume and discard the following arguments message
                Object [] emptyArgs = new Object[0];
                recv(slot, emptyArgs);
                pending -= istream.skipBytes(pending);
            }
            throw new IOException("Response does not match expected"
                                + ", got code " + Integer.toHexString(headerOpcode)
                                + " when expecting " + Integer.toHexString(opcode));
        }

        // The header message is exactly 8 bytes (two shorts and an int). Leftover bytes are
        // skipped before failing so the stream stays aligned.
        if (pending > 0) {
            pending -= istream.skipBytes(pending);
            throw new IOException("Long header");
        }

        // Parse arguments
        if ((headerFlags & ARGS_FOLLOW) == ARGS_FOLLOW) {
            recv(slot, objects);
            // Same rule for the arguments message: bytes beyond what objects asked for are
            // skipped, then reported.
            if (pending > 0) {
                pending -= istream.skipBytes(pending);
                throw new IOException("Long message");
            }
        }
    }

    /**
     * Send a batch of operations and receive a batch of operation replies.
     * If a retval mismatch occurs the send part will have taken effect and the problematic reply is
     * thrown as a RetvalException. The user must resolve the issue by other means.
     * @param slot      Destination slot
     * @param sendOps   Array of operations to be sent
     * @param recvOps   Array of expected replies matching the operations
     * @throws IOException  If a generic errors occurs
     */
    public synchronized void opSendRecv(int slot, Operation [] sendOps, Operation [] recvOps)
                               throws IOException
    {
        // Every request is queued before any reply is read, and the first recv flushes them all at
        // once. A RetvalException is held until all replies are read so that the stream stays
        // aligned, and only the last one is thrown. Any other IOException stops the loop at once.
        RetvalException retvalException = null;

        // Send operations
        for (Operation op : sendOps) {
            // Null entries are skipped in both arrays.
            if (op != null) {
                opSend(slot, op);
            }
        }

        // Receive replies. If a retval mismatch occurs the send part will have taken effect
        // and the problematic reply is thrown as a RetvalException. The user must resolve
        // the issue by other means.
        for (Operation op : recvOps) {
            if (op != null) {
                try {
                    opRecv(slot, op);
                }
                catch (RetvalException e) {
                    retvalException = e;
                }
            }
        }

        if (retvalException != null) {
            throw retvalException;
        }

        // With no replies to read, nothing else would flush the queued requests, so they are sent
        // here.
        if (recvOps.length == 0) {
            send();
        }
    }

    /**
     * Create a copy of the given operation template and initialize it with a cloned list of default values.
     * @param template Template used to create the operation
     * @return A fresh instance of the template with default values
     */
    public static Operation opCreate(OperationTemplate template) {
        Object [] args = null;
        Object [] templateArgs = template.getArgs();
        if (templateArgs != null) {
            // This is a shallow copy: setArg on the new operation changes its own array, not the
            // template's, but the element objects are shared.
            args = new Object [templateArgs.length];
            System.arraycopy(templateArgs, 0, args, 0, templateArgs.length);
        }

        return new ConcreteOperation(  template.getOpcode(),
                                       args,
                                       template.getRetIndex(),
                                       template.getRetVal());
    }

    /**
     * Create a copy of the given operation template and initialize it with the given values
     * @param template Template used to create the operation
     * @param args      Argument list with new values (type checking is performed)
     * @return A fresh instance of the template with the given values
     */
    public static Operation opCreate(OperationTemplate template, Object ... args) {
        // Unlike the other overload, the given args array itself becomes the operation's argument
        // array.
        Object [] templateArgs = template.getArgs();
        // The count and exact class of every value must match the template. A mismatch throws an
        // unchecked exception, not IOException.
        ConcreteOperation.checkAll(templateArgs, args);

        return new ConcreteOperation(  template.getOpcode(),
                                       args,
                                       template.getRetIndex(),
                                       template.getRetVal());
    }

    // Helper class for opCreate static methods
    private static class ConcreteOperation implements Operation {
        /**
         * Arguments hold either values or Class placeholders for values not yet set or received.
         * pack does nothing.
         */
        private int opcode;
        private Object [] args;
        private final int retIndex;
        private final Object retVal;

        public ConcreteOperation(int opcode, Object [] args, int retIndex, Object retVal) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        // Operation implementation:

        @Override
        public void pack() throws IOException {}

        /**
         * A negative retIndex disables the check. Otherwise the received argument must equal the
         * expected value. A short reply leaves a Class placeholder there, which fails the
         * comparison too.
         */
        @Override
        public void unpack() throws IOException {
            final int index = retIndex;
            final Object val = retVal;
            final Object [] args = this.args;
            if (index >= 0) {
                final Object argVal = args[index];
                if (!val.equals(argVal)) {
                    throw new RetvalException("returned: " + argVal, argVal);
                }
            }
        }

        @Override
        public int getOpcode() {
            return opcode;
        }

        @Override
        public Object[] getArgs() {
           return args;
        }

        @Override
        public Object getArg(int index) {
            // Entries still holding a Class placeholder have no value yet, so they read as null.
            final Object arg = args[index];
            return (arg instanceof Class<?>) ? null : arg;
        }

        @Override
        public void setArgs(Object ... args) throws IOException {
            // Only the first args.length entries are compared, and then the new array replaces the
            // old one.
            for (int i=0; i<args.length; ++i) {
                check(this.args[i], args[i]);
            }
            this.args = args;
        }

        @Override
        public void setArg(int index, Object arg) throws IOException {
            check(args[index], arg);
            args[index] = arg;
        }

        /**
         * Classes must match exactly: a subclass is rejected, and a Class placeholder stands for
         * its own type. It throws the unchecked ArrayStoreException, not IOException.
         */
        private static void check(Object oldArg, Object newArg) {
            final Class<?> oldClass = (oldArg instanceof Class<?>) ? (Class<?>)oldArg : oldArg.getClass();
            final Class<?> newClass =  newArg.getClass();
            if (newClass != oldClass) {
                throw new java.lang.ArrayStoreException(
                        "Argument type " + newClass.getName() + " does not match expected type " + oldClass.getName());
            }
        }

        /**
         * Lengths must match before any entry is compared.
         */
        private static void checkAll(Object [] oldArgs, Object [] newArgs) {
            if (newArgs.length != oldArgs.length) {
                throw new java.lang.ArrayIndexOutOfBoundsException(
                        "Arguments length " + newArgs.length + " does not match expected length " + oldArgs.length);
            }
            for (int i=0; i<oldArgs.length; ++i) {
                check(oldArgs[i], newArgs[i]);
            }
        }

        @Override
        public String toString() {
            return "[opcode: " + Integer.toString(getOpcode()) + "," + Arrays.toString(getArgs()) + "]";
        }
    }

    /**
     * Measures the average seconds per request/response pair. Requests go out per at a time, and
     * replies are read until at most min remain outstanding, so up to min + per can be in flight.
     */
    public double testLatency( int slot
                             , Operation req
                             , Operation resp
                             , int count
                             , int per
                             , int min )
                             throws IOException
    {
        // Warm up
        opSend(slot, req);
        // One round trip runs before the clock starts, so the first exchange is not timed.
        opRecv(slot, resp);


        // Begin the clock
        long start = System.currentTimeMillis();
        int outstanding = 0;
        int i;

        // i ends at the first multiple of per that is not below count. With count 10 and per 4,
        // twelve operations are timed and the total is divided by 12. The warm-up pair is not
        // counted.
        for (i=0; i < count; i += per) {

            // Dump messages
            for (int j=0; j < per; j++, outstanding++) {
                // opSend only buffers; these requests go out when the next opRecv flushes.
                opSend(slot, req);
            }

            // Throttle down to the minimum number of outstanding messages
            for ( ; outstanding > min; outstanding--) {
                opRecv(slot, resp);
            }
        }

        // Reads the replies still outstanding so that every timed request has been answered.
        for ( ; outstanding > 0; outstanding--) {
            opRecv(slot, resp);
        }

        // The elapsed milliseconds are converted to seconds and divided by the number of timed
        // operations.
        long end = System.currentTimeMillis();

        // Average in seconds
        return ((double)(end - start) / 1000) / i;
    }

}
