package ex.platform;

import ex.Client;
import ex.Client.DoubleValue;
import ex.Client.IntValue;
import ex.Client.Operation;
import ex.spec.Common;
import ex.spec.Platform;
import ex.util.EXP2Restful;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * This is a static helper class not to be instantiated. It contains
 * helpers for turning errors into human readable messages, for looking up
 * values, and for issuing common requests to the platform and its modules.
 */
public class PlatformCore {
	/**
	 * Slot 0 addresses the platform. Module requests go to the module's own slot instead.
	 */
	public static final int PLATFORM_SLOT = 0;

	/**
	 * Prevent instantiation.
	 */
	private PlatformCore() {
	}

    /*
     * Extract a human-readable error string from the cause of an
     * ExecutionException. A RetvalException is converted by its retval, an
     * IllegalArgumentException by its toString, other runtime exceptions are
     * rethrown and any other cause yields its message. Without a cause the
     * message of the ExecutionException itself is returned.
     */
    public static String getMessage (ExecutionException ex) {
        String errMsg;
        Throwable throwable = ex.getCause();

        // RetvalException is tested first so its retval, not the wrapper's text, becomes the
        // message.
        if (throwable instanceof Client.RetvalException) {
            errMsg = getMessage((Client.RetvalException)throwable);
        }
        else if (throwable != null) {
            // This must stay before the RuntimeException branch. IllegalArgumentException is a
            // RuntimeException and would otherwise be rethrown. toString adds the class name,
            // which also gives text when the message is null.
            if (throwable instanceof IllegalArgumentException) {
                errMsg = throwable.toString();
            }
            else if (throwable instanceof RuntimeException) {
                // Other unchecked causes are rethrown rather than turned into text, so callers see
                // them as failures.
                throw (RuntimeException) throwable;
            }
            else {
                // May be null when the cause has no message.
                errMsg = throwable.getMessage();
            }
        }
        else {
            errMsg = ex.getMessage();
        }
        return errMsg;
    }

    public static String getMessage (IOException ex) {
        String errMsg;
        if (ex instanceof Client.RetvalException) {
            errMsg = getMessage((Client.RetvalException)ex);
        }
        else {
            // May be null when the exception has no message.
            errMsg = ex.getMessage();
        }
        return errMsg;
    }

    public static String getMessage(Client.RetvalException ex) {
        String errMsg;
        Object retval = ex.getRetval();
        // Integer retvals are error codes mapped through Errors.toString. String retvals are
        // already text.
        if (retval instanceof Integer) {
            errMsg = (Errors.toString((Integer)retval));
        }
        else if (retval instanceof String) {
            errMsg = ((String)retval);
        }
        else {
            errMsg = ex.getMessage();
        }
        return errMsg;
    }

    /**
     * Returns the first element of an array whose toString equals
     * <code>value</code> if such an element exists; otherwise null.
     */
    public static <E> E valueOf(E[] values, String value)
    {
        // First match wins, so with duplicates the earliest element is returned. Elements must be
        // non-null, since each is asked for toString. A null result means no match, and callers
        // must check for it.
        for (E val : values)
        {
            if (val.toString().equals(value))
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an iterable whose toString equals
     * <code>value</code> if such an element exists; otherwise null.
     */
    public static <E> E valueOf(Iterable<E> values, String value)
    {
        for (E val : values)
        {
            if (val.toString().equals(value))
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an array whose intValue equals
     * <code>value</code> if such an element exists; otherwise null.
     */
    public static <E extends IntValue> E valueOf(E[] values, int value)
    {
        // Same first-match rule, compared by intValue.
        for (E val : values)
        {
            if (val.intValue() == value)
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an iterable whose intValue equals
     * <code>value</code> if such an element exists; otherwise null.
     */
    public static <E extends IntValue> E valueOf(Iterable<E> values, int value)
    {
        for (E val : values)
        {
            if (val.intValue() == value)
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an array whose double value equals
     * <code>value</code> if such an element exists; otherwise null.
     */
    public static <E extends DoubleValue> E valueOf(E[] values, double value)
    {
        for (E val : values)
        {
            // Exact comparison: NaN never matches, and computed values may miss by a rounding
            // error. The overloads taking a limit cover that case.
            if (val.doubleValue() == value)
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an iterable whose double value equals
     * <code>value</code> if such an element exists; otherwise null.
     */
    public static <E extends DoubleValue> E valueOf(Iterable<E> values, double value)
    {
        for (E val : values)
        {
            if (val.doubleValue() == value)
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an array whose double value is roughly
     * equal to <code>value</code> within given rounding limit if such an
     * element exists; otherwise null.
     */
    public static <E extends DoubleValue> E valueOf(E[] values, double value, double limit)
    {
        for (E val : values)
        {
            // Example: with limit 0.001, an element of 0.1+0.2 (0.30000000000000004) matches 0.3
            // here but not in the exact overloads.
            if (roughlyEquals(val.doubleValue(), value, limit))
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the first element of an iterable whose double value is roughly
     * equal to <code>value</code> within given rounding limit if such an
     * element exists; otherwise null.
     */
    public static <E extends DoubleValue> E valueOf(Iterable<E> values, double value, double limit)
    {
        for (E val : values)
        {
            if (roughlyEquals(val.doubleValue(), value, limit))
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns whether the two double values a and b are roughly equal within
     * the given rounding limit.
     */
    private static boolean roughlyEquals(double a, double b, double limit)
    {
        // The limit is inclusive. A limit of 0 acts as exact equality for finite values, and a
        // negative limit never matches.
        return Math.abs(a - b) <= limit;
    }

    /*----------------------------------------------------------------------------*
     * resets a platform or platform module. Both are accessed by the slot
     * parameter where it would normally go.
     *
     * Uses the REST interface when Card_Use_RestAPI() says the client needs it.
     */
    public static void reset(Client client, int slot, int chassis) throws IOException {
        // chassis reaches only the REST request; the binary request is addressed by slot alone.
        if (EXP2Restful.Card_Use_RestAPI(client)) {
            Operation Op = Client.opCreate(Common.Req.reset);
            EXP2Restful.RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
            EXP2Restful.send_rest_req(client, restReq, Op);
        } else {
        	client.opSendRecv(slot,
                new Operation[] {
                	Client.opCreate(Common.Req.reset) },
                new Operation[] {
                	Client.opCreate(Common.Resp.reset) });
        }
    }

    /*------------------------------------------------------------------------------
     * A small convenience class for returning the results of a self-test.
     */
    public static class SelfTestResult {
		public int    code;		// an integral result code
		public String message;	// the response message

        // -----------------------------------------------------------------------
        // The class constructor is public for those who want to use it.
    	// -----------------------------------------------------------------------
		public SelfTestResult(int code, String message) {
			this.code = code;
			this.message = message;
		}
    }

    /*------------------------------------------------------------------------------
     * runs a self-test on the platform or a platform module and returns the
     * result code and message.
     */
    public static SelfTestResult selfTest(Client client, int slot) throws IOException {
    	// resp is assigned inside the array initializer so the filled response can be read after
    	// opSendRecv returns. Arg 1 is the code and arg 2 the message.
    	Operation resp;
    	client.opSendRecv(slot,
            new Operation[] {
            	Client.opCreate(Common.Req.selfTest) },
            new Operation[] { resp =
            	Client.opCreate(Common.Resp.selfTest) });
        return new SelfTestResult(
        	(Integer)resp.getArg(1),
        	(String) resp.getArg(2));
    }

    /*------------------------------------------------------------------------------
     * locks the platform front-panel controls or those of a platform module.
     *
     * Uses the REST interface when Card_Use_RestAPI() says the client needs it.
     */
    public static void lock (Client client, int slot) throws IOException {
        if (EXP2Restful.Card_Use_RestAPI (client)) {
            // This REST call takes neither client nor slot.
            EXP2Restful.lock();
        }
        else {
            client.opSendRecv (slot,
                new Operation[] {
                    Client.opCreate (Common.Req.lock) },
                new Operation[] {
                    Client.opCreate (Common.Resp.lock) });
        }
    }

    /*------------------------------------------------------------------------------
     * unlocks the platform front-panel controls or those of a platform module.
     */
    public static void unlock (Client client, int slot) throws IOException {
        // Always sent as a binary request to slot; there is no REST branch here.
        client.opSendRecv (slot,
            new Operation[] {
                Client.opCreate (Common.Req.unlock) },
            new Operation[] {
                Client.opCreate (Common.Resp.unlock) });
    }

    /*------------------------------------------------------------------------------
     * returns the name of the platform network device (a string)
     */
    public static String getDeviceName (Client client) throws IOException {
        Operation resp;
        // Always asked of the platform slot.
        client.opSendRecv (PLATFORM_SLOT,
                new Operation[] { Client.opCreate(Platform.Req.deviceName) },
                new Operation[] { resp = Client.opCreate(Platform.Resp.deviceName) });
        return (String)resp.getArg(1);
    }

    /*------------------------------------------------------------------------------
     * returns the platform firmware version (a string)
     */
    public static String getFirmwareVersion (Client client, int slot) throws IOException {
        Operation resp;
        client.opSendRecv (PLATFORM_SLOT,
            new Operation[] { Client.opCreate(Platform.Req.firmwareVersion) },
            new Operation[] { resp = Client.opCreate(Platform.Resp.firmwareVersion) });
        return (String)resp.getArg(1);
    }

    /*------------------------------------------------------------------------------
     * returns the version string for a platform module (a string)
     *
     * Uses the REST interface when Card_Use_RestAPI() says the client needs it.
     */
    public static String getModuleVersion (Client client, int slot, int chassis)
            throws IOException {
        if (EXP2Restful.Card_Use_RestAPI (client)) {
            Operation Op = Client.opCreate(Common.Req.moduleVersion);
            EXP2Restful.RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
            // The REST reply text is returned as is.
            return EXP2Restful.send_rest_req(client, restReq, Op);
        }
        else {
            Operation resp;
            client.opSendRecv (slot,
                    new Operation[] { Client.opCreate(Common.Req.moduleVersion) },
                    new Operation[] { resp = Client.opCreate(Common.Resp.moduleVersion) });
            return (String)resp.getArg(1);
        }
    }

    /*------------------------------------------------------------------------------
     * returns the module model number in the case of platform modules
     *
     * Uses the REST interface when Card_Use_RestAPI() says the client needs it.
     */
    public static String getModuleModel (Client client, int slot, int chassis)
            throws IOException {
        if (EXP2Restful.Card_Use_RestAPI (client)) {
            Operation Op = Client.opCreate(Common.Req.moduleInfo);
            EXP2Restful.RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
            return EXP2Restful.send_rest_req(client, restReq, Op);
        }
        else {
            Operation resp;
            client.opSendRecv (slot,
                    new Operation[] { Client.opCreate(Common.Req.moduleInfo) },
                    new Operation[] { resp = Client.opCreate(Common.Resp.moduleInfo) });
            // moduleInfo carries the model in arg 2. getModuleSerial sends the same request and
            // reads arg 1.
            Object arg = resp.getArg(2);
            // The arg is not necessarily a String
            return (arg instanceof String) ? (String)arg : null;
        }
    }

    /*------------------------------------------------------------------------------
     * returns the module's serial number in the case of module platforms
     */
    public static String getModuleSerial (Client client, int slot) throws IOException {
        Operation resp;
        client.opSendRecv (slot,
                new Operation[] { Client.opCreate(Common.Req.moduleInfo) },
                new Operation[] { resp = Client.opCreate(Common.Resp.moduleInfo) });
        // Same moduleInfo request as getModuleModel, so callers needing both make two round trips.
        Object arg = resp.getArg(1);
        // The arg is not necessarily a String
        return (arg instanceof String) ? (String)arg : null;
    }

    /*------------------------------------------------------------------------------
     * return the serial number of the platform
     */
    public static String getSerialNumber(Client client) throws IOException {
        Operation resp;
        client.opSendRecv (PLATFORM_SLOT,
                new Operation[] { Client.opCreate(Platform.Req.serialNumber) },
                new Operation[] { resp = Client.opCreate(Platform.Resp.serialNumber) });
        return (String)resp.getArg(1);
    }

    /**--------------------------------------------------------------------------
     * returns the time the platform has been running as a Date obj
     */
    public static Date uptime(Client client) throws IOException {
        Operation resp;
        client.opSendRecv (PLATFORM_SLOT,
                new Operation[] { Client.opCreate(Platform.Req.uptime) },
                new Operation[] { resp = Client.opCreate(Platform.Resp.uptime) });
        // The scaling treats arg 1 as seconds and arg 2 as nanoseconds. Example: 90 s and
        // 500000000 ns give 90500 ms. The Date is that span counted from the epoch, not a
        // wall-clock time.
        return new Date(((Number)resp.getArg(1)).longValue()*1000 +
                               ((Number)resp.getArg(2)).longValue()/1000000);
    }
}
