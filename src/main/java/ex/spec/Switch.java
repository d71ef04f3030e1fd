/*
 * Defines the opcodes of switch card operations and, for each operation, a request template and a
 * response template. A request template gives the classes of the arguments sent. Req and Resp
 * entries for the same operation share one opcode constant. Response templates come from
 * Template.resp, which puts an Integer status, expected to be 0 on success, at argument 0 ahead of
 * the listed values; request templates carry no status check.
 */
package ex.spec;

import ex.Client.OperationTemplate;

/**
 * Operations of a switch card.
 */
public class Switch
{
    /**
     * Package-private opcodes used by the templates below; each value appears once, with gaps
     * between some numbers.
     */
    static final int NULL = 65536;
    static final int GET_IS_DEBOUNCED = 65539;
    static final int WAIT_FOR_DEBOUNCE = 65540;
    static final int DEPRECATED_GET_ODOMETER = 65559;
    static final int DEPRECATED_SET_ODOMETER = 65560;
    static final int GET_PIO_INPUT = 65561;
    static final int SET_PIO_OUTPUT = 65562;
    static final int GET_PIO_OUTPUT_MASK = 65563;
    static final int SET_PIO_OUTPUT_MASK = 65564;
    static final int LOAD_STATE = 65567;
    static final int GET_SAVED_STATE = 65569;
    static final int ERASE_SAVED_STATE = 65570;
    static final int GET_PIO_OUTPUT = 65571;
    static final int GET_RELAY_IDS = 65575;
    static final int SET_COIL_STATE = 65578;
    static final int GET_COIL_STATE = 65579;
    static final int SAVE_STATE = 65580;
    static final int CHECK_SAVED_STATES = 65600;
    static final int FRAM_READ = 65601;
    static final int FRAM_WRITE = 65602;

    /**
     * Request templates list the argument classes in send order and have status index -1 and no
     * success value.
     */
    public static class Req
    {
        /**
         * No arguments, so the request carries only its opcode.
         */
        public static final OperationTemplate switchNull = Template.req(NULL);
        public static final OperationTemplate switchGetIsDebounced = Template.req(GET_IS_DEBOUNCED);
        /** Most milliseconds to wait. */
        public static final OperationTemplate switchWaitForDebounce = Template.req(WAIT_FOR_DEBOUNCE, Integer.class);
        /** Unused, coil numbers. */
        public static final OperationTemplate deprecatedSwitchGetOdometer = Template.req(DEPRECATED_GET_ODOMETER,
                Integer.class, int[].class);
        /** Coil numbers, odometer values. */
        public static final OperationTemplate deprecatedSwitchSetOdometer = Template.req(DEPRECATED_SET_ODOMETER,
                int[].class, int[].class);
        /** Board. */
        public static final OperationTemplate switchGetPIOInput = Template.req(GET_PIO_INPUT, Integer.class);
        /** Board, value. */
        public static final OperationTemplate switchSetPIOOutput = Template.req(SET_PIO_OUTPUT, Integer.class,
                Integer.class);
        /** Board. */
        public static final OperationTemplate switchGetPIOOutputMask = Template.req(GET_PIO_OUTPUT_MASK,
                Integer.class);
        /** Board, mask. */
        public static final OperationTemplate switchSetPIOOutputMask = Template.req(SET_PIO_OUTPUT_MASK,
                Integer.class, Integer.class);
        /** State index. */
        public static final OperationTemplate switchLoadState = Template.req(LOAD_STATE, Integer.class);
        /** State index. */
        public static final OperationTemplate switchGetSavedState = Template.req(GET_SAVED_STATE, Integer.class);
        /** State index. */
        public static final OperationTemplate switchEraseSavedState = Template.req(ERASE_SAVED_STATE,
                Integer.class);
        /** Board. */
        public static final OperationTemplate switchGetPIOOutput = Template.req(GET_PIO_OUTPUT, Integer.class);
        /** Board. */
        public static final OperationTemplate switchGetRelayIDs = Template.req(GET_RELAY_IDS, Integer.class);
        /** Synchronous, first word, words. */
        public static final OperationTemplate switchSetCoilState = Template.req(SET_COIL_STATE, Boolean.class,
                Integer.class, int[].class);
        /** Synchronous, first word, number of words, with confidence. */
        public static final OperationTemplate switchGetCoilState = Template.req(GET_COIL_STATE, Boolean.class,
                Integer.class, Integer.class, Boolean.class);
        /** State index, words. */
        public static final OperationTemplate switchSaveState = Template.req(SAVE_STATE, Integer.class, int[].class);
        /**
         * Takes no arguments; the matching response carries a byte array with one flag per saved
         * state.
         */
        public static final OperationTemplate switchCheckSavedStates = Template.req(CHECK_SAVED_STATES);
        /** Board, offset, length. */
        public static final OperationTemplate switchFRAMRead = Template.req(FRAM_READ, Integer.class, Integer.class,
                Integer.class);
        /** Board, offset, words. */
        public static final OperationTemplate switchFRAMWrite = Template.req(FRAM_WRITE, Integer.class,
                Integer.class, int[].class);
    }

    /**
     * Each response template's argument list starts with the Integer status; switchGetCoilState,
     * for example, expects Integer, int[] words and int[] confidence words, with status index 0
     * and success value 0.
     */
    public static class Resp
    {
        /**
         * Status only, like every response below that is built with no value classes.
         */
        public static final OperationTemplate switchNull = Template.resp(NULL);
        /** True when the relays have settled. */
        public static final OperationTemplate switchGetIsDebounced = Template.resp(GET_IS_DEBOUNCED, Boolean.class);
        /**
         * Answers the wait with the status alone, so any result comes only through that status.
         */
        public static final OperationTemplate switchWaitForDebounce = Template.resp(WAIT_FOR_DEBOUNCE);
        /** Unused, odometers. */
        public static final OperationTemplate deprecatedSwitchGetOdometer = Template.resp(DEPRECATED_GET_ODOMETER,
                Integer.class, int[].class);
        /**
         * Status only; the odometer values sent are not returned.
         */
        public static final OperationTemplate deprecatedSwitchSetOdometer = Template.resp(DEPRECATED_SET_ODOMETER);
        /**
         * Board input, output mask and output readings each come back as one Integer after the
         * status.
         */
        public static final OperationTemplate switchGetPIOInput = Template.resp(GET_PIO_INPUT, Integer.class);
        public static final OperationTemplate switchSetPIOOutput = Template.resp(SET_PIO_OUTPUT);
        public static final OperationTemplate switchGetPIOOutputMask = Template.resp(GET_PIO_OUTPUT_MASK,
                Integer.class);
        public static final OperationTemplate switchSetPIOOutputMask = Template.resp(SET_PIO_OUTPUT_MASK);
        /**
         * Load, erase, save and coil-set responses carry no data beyond the status.
         */
        public static final OperationTemplate switchLoadState = Template.resp(LOAD_STATE);
        /** Words. */
        public static final OperationTemplate switchGetSavedState = Template.resp(GET_SAVED_STATE, int[].class);
        public static final OperationTemplate switchEraseSavedState = Template.resp(ERASE_SAVED_STATE);
        public static final OperationTemplate switchGetPIOOutput = Template.resp(GET_PIO_OUTPUT, Integer.class);
        /** Relay IDs. */
        public static final OperationTemplate switchGetRelayIDs = Template.resp(GET_RELAY_IDS, int[].class);
        public static final OperationTemplate switchSetCoilState = Template.resp(SET_COIL_STATE);
        /** Words, confidence words. */
        public static final OperationTemplate switchGetCoilState = Template.resp(GET_COIL_STATE, int[].class,
                int[].class);
        public static final OperationTemplate switchSaveState = Template.resp(SAVE_STATE);
        /** A flag per saved state. */
        public static final OperationTemplate switchCheckSavedStates = Template.resp(CHECK_SAVED_STATES,
                byte[].class);
        /**
         * The FRAM words read follow the status as one int array.
         */
        public static final OperationTemplate switchFRAMRead = Template.resp(FRAM_READ, int[].class);
        public static final OperationTemplate switchFRAMWrite = Template.resp(FRAM_WRITE);
    }
}
