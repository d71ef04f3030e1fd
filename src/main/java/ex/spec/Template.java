package ex.spec;

import ex.Client;

/**
 * An operation template: its opcode, the classes of its arguments, and, for
 * a response, the index and value of the status that means success.
 */
class Template implements Client.OperationTemplate
{
    /** The status a response carries at argument 0 on success. */
    static final Integer SUCCESS = Integer.valueOf(0);

    private final int opcode;
    private final Class<?>[] args;
    private final int retIndex;
    private final Object retVal;

    private Template(int opcode, int retIndex, Object retVal, Class<?>... args)
    {
        this.opcode = opcode;
        this.args = args;
        this.retIndex = retIndex;
        this.retVal = retVal;
    }

    /** A request: the arguments sent. */
    static Template req(int opcode, Class<?>... args)
    {
        return new Template(opcode, -1, null, args);
    }

    /** A response: the status, then the values returned. */
    static Template resp(int opcode, Class<?>... values)
    {
        Class<?>[] args = new Class<?>[values.length + 1];
        args[0] = Integer.class;
        System.arraycopy(values, 0, args, 1, values.length);
        return new Template(opcode, 0, SUCCESS, args);
    }

    public int getOpcode()
    {
        return opcode;
    }

    public Class<?>[] getArgs()
    {
        return args.clone();
    }

    public int getRetIndex()
    {
        return retIndex;
    }

    public Object getRetVal()
    {
        return retVal;
    }
}
