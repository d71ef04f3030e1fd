package ex.spec;

import ex.Client.OperationTemplate;

/**
 * Operations of the platform (slot 0): identity, flash files and events.
 */
public class Platform
{
    static final int DEVICE_NAME = 0x7FFE0001;
    static final int FIRMWARE_VERSION = 0x7FFE0002;
    static final int SERIAL_NUMBER = 0x7FFE0003;
    static final int UPTIME = 0x7FFE0004;
    static final int FLASH_OPEN = 0x7FFE0010;
    static final int FLASH_READ = 0x7FFE0011;
    static final int FLASH_WRITE = 0x7FFE0012;
    static final int FLASH_CLOSE = 0x7FFE0013;
    static final int EVENT_WAIT = 0x7FFE0020;

    public static class Req
    {
        public static final OperationTemplate deviceName = Template.req(DEVICE_NAME);
        public static final OperationTemplate firmwareVersion = Template.req(FIRMWARE_VERSION);
        public static final OperationTemplate serialNumber = Template.req(SERIAL_NUMBER);
        public static final OperationTemplate uptime = Template.req(UPTIME);
        /** Slot, file name, mode ("r", "w" or "a"). */
        public static final OperationTemplate flashOpen = Template.req(FLASH_OPEN, Integer.class, String.class, String.class);
        /** Most bytes to read. */
        public static final OperationTemplate flashRead = Template.req(FLASH_READ, Integer.class);
        public static final OperationTemplate flashWrite = Template.req(FLASH_WRITE, byte[].class);
        public static final OperationTemplate flashClose = Template.req(FLASH_CLOSE);
        /** Slot, seconds, nanoseconds, flag, mask of events to wait set, mask of events to wait clear. */
        public static final OperationTemplate eventWait = Template.req(EVENT_WAIT, Integer.class, Integer.class,
                Integer.class, Boolean.class, Integer.class, Integer.class);
    }

    public static class Resp
    {
        public static final OperationTemplate deviceName = Template.resp(DEVICE_NAME, String.class);
        public static final OperationTemplate firmwareVersion = Template.resp(FIRMWARE_VERSION, String.class);
        public static final OperationTemplate serialNumber = Template.resp(SERIAL_NUMBER, String.class);
        /** Seconds, nanoseconds. */
        public static final OperationTemplate uptime = Template.resp(UPTIME, Integer.class, Integer.class);
        public static final OperationTemplate flashOpen = Template.resp(FLASH_OPEN);
        /** The bytes read; none at the end of the file. */
        public static final OperationTemplate flashRead = Template.resp(FLASH_READ, byte[].class);
        public static final OperationTemplate flashWrite = Template.resp(FLASH_WRITE);
        public static final OperationTemplate flashClose = Template.resp(FLASH_CLOSE);
        /** The events. */
        public static final OperationTemplate eventWait = Template.resp(EVENT_WAIT, Integer.class);
    }
}
