// Drives lab instruments through ex.util.vxi11Instruments. Against the instrument stand-in:
//   java -cp target/ex7000-sfp.jar instruments.InstrumentServer &
//   java -cp target/ex7000-sfp.jar examples/InstrumentsExample.java [host]
// (another port than the default: start the stand-in with --port N, run this with -DjGpibEnet.coreChanPort=N)
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.FunctionGenerator;
import ex.util.vxi11Instruments.Instrument;
import ex.util.vxi11Instruments.SlaveDMM;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class InstrumentsExample {
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";

        // Discover the devices on the first GPIB interface, as an Instrument row does for its address box.
        Instrument row = new Instrument(null, Instrument.Type.InstrumentTypeDmm);
        row.getHost().setText(host);
        // invokeAndWait returns only after the Runnable from discoverDevices has run on the Swing
        // thread, so the combo box read below holds what it found.
        SwingUtilities.invokeAndWait(row.discoverDevices(null));
        JComboBox<?> found = row.getGpib();
        for (int i = 0; i < found.getItemCount(); i++) {
            System.out.println("found " + found.getItemAt(i));
        }

        // All three start null so that the finally block closes only the connections that opened.
        // If a connect throws, the ones after it stay null.
        Calibrator cal = null;
        FunctionGenerator gen = null;
        SlaveDMM dmm = null;
        try {
            cal = Calibrator.connect(host, "gpib0,1");
            gen = FunctionGenerator.connect(host, "gpib0,2");
            dmm = SlaveDMM.connect(host, "gpib0,3");
            System.out.println(cal.manufacturer + " " + cal.model + ", " + gen.manufacturer + " " + gen.model + ", " + dmm.model);

            // A DC voltage from the calibrator, read by the DMM.
            cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, 1.5, 0.0);
            dmm.setup(SlaveDMM.DMMFunction.DmmFunctionDcv, 10, 1);
            System.out.println("DMM reads " + dmm.read() + " V DC");
            // The calibrator goes to standby after the DC reading, so its output is off during the
            // AC and frequency steps.
            cal.standby();

            // A 2 Vpp, 1 kHz sine from the function generator, measured by the DMM.
            gen.setSine(2.0, 1000.0);
            dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
            System.out.println("DMM reads " + dmm.read() + " V AC");
            dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionFreq);
            System.out.println("DMM reads " + dmm.read() + " Hz");
        } finally {
            // Also when a step failed: the calibrator back to standby, and every opened connection closed.
            if (cal != null) {
                cal.standby();
                cal.closeDevice();
            }
            if (gen != null) {
                gen.closeDevice();
            }
            if (dmm != null) {
                dmm.closeDevice();
            }
        }
        // The Swing event thread started by invokeAndWait can keep the JVM alive, so the program
        // exits explicitly.
        System.exit(0);
    }
}
