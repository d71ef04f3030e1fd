/*
 * Pairs a request and a response template for each operation every module answers. Both templates
 * of a pair are built from the same opcode constant, so a reply matches its request. Requests here
 * send no arguments. Each response starts with an Integer status at index 0, which counts as
 * success when it is 0, and the listed values follow it.
 */
package ex.spec;

import ex.Client.OperationTemplate;

/**
 * Operations that every module answers.
 */
public class Common
{
    static final int RESET = 0x7FFF000F;
    static final int MODULE_VERSION = 0x7FFF0004;
    static final int MODULE_INFO = 0x7FFF0005;
    static final int LOCK = 0x7FFF0010;
    static final int UNLOCK = 0x7FFF0011;
    static final int SELF_TEST = 0x7FFF0012;

    public static class Req
    {
        public static final OperationTemplate reset = Template.req(RESET);
        public static final OperationTemplate moduleVersion = Template.req(MODULE_VERSION);
        public static final OperationTemplate moduleInfo = Template.req(MODULE_INFO);
        public static final OperationTemplate lock = Template.req(LOCK);
        public static final OperationTemplate unlock = Template.req(UNLOCK);
        public static final OperationTemplate selfTest = Template.req(SELF_TEST);
    }

    public static class Resp
    {
        /**
         * With no values listed, the response holds only the status.
         */
        public static final OperationTemplate reset = Template.resp(RESET);
        /**
         * Its argument classes become the Integer status, then String.
         */
        public static final OperationTemplate moduleVersion = Template.resp(MODULE_VERSION, String.class);
        /** Serial number, model. */
        public static final OperationTemplate moduleInfo = Template.resp(MODULE_INFO, String.class, String.class);
        public static final OperationTemplate lock = Template.resp(LOCK);
        public static final OperationTemplate unlock = Template.resp(UNLOCK);
        /** Result code, message. */
        public static final OperationTemplate selfTest = Template.resp(SELF_TEST, Integer.class, String.class);
    }
}
