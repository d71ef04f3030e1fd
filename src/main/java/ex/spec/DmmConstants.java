package ex.spec;

/**
 * Constants of the VTEX DMM interface.
 */
public class DmmConstants
{
    /** Measurement functions. */
    public enum VTEXDmmFunctionEnum
    {
        VTEXDmmFunctionACVolts,
        VTEXDmmFunctionDCVolts,
        VTEXDmmFunctionACCurrent,
        VTEXDmmFunctionDCCurrent,
        VTEXDmmFunction2WireRes,
        VTEXDmmFunction4WireRes,
        VTEXDmmFunctionFreq,
        VTEXDmmFunctionPeriod
    }
}
