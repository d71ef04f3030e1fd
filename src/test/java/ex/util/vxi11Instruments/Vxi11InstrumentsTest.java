/*
 * Runs the VXI-11 instrument drivers against an InstrumentServer on the local host, with four
 * devices at gpib0,1 to gpib0,4. The sources all drive one line that the DMM reads, so a reading
 * shows which setting came last. Link counts taken before and after an action check that probing
 * and failed connects leave no links open.
 */
package ex.util.vxi11Instruments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import instruments.InstrumentServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The drivers against the instrument stand-in (gpib0,1 Fluke 5720A, 2 HP 33120A, 3 HP 3458A, 4 KH522). */
class Vxi11InstrumentsTest {
    private static final String HOST = "127.0.0.1";
    private static InstrumentServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the property then points the VXI-11 client at
        // it, before any test connects.
        server = new InstrumentServer(HOST, 0);
        System.setProperty("jGpibEnet.coreChanPort", Integer.toString(server.getPort()));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void calibratorSetsOutputsAndRelinks() throws Exception {
        Calibrator cal = Calibrator.connect(HOST, "gpib0,1");
        assertInstanceOf(F5700A.class, cal);
        // The reported value is not the requested 1500, so the test checks what the driver returns
        // and not an echo of its input.
        assertEquals(1000.0, cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, 1500.0, 0.0));
        cal.setACI(0.0, -1.0);
        cal.closeDevice();
        // ident still answers after closeDevice, so the driver links to the device again.
        assertEquals("FLUKE", cal.ident().split(",")[0]);
    }

    @Test
    void dmmReadsWhatTheCalibratorsWereSetTo() throws Exception {
        Calibrator fluke = Calibrator.connect(HOST, "gpib0,1");
        Calibrator kh = Calibrator.connect(HOST, "gpib0,4");
        SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,3");
        dmm.setup(SlaveDMM.DMMFunction.DmmFunctionDcv, 10, 1);
        fluke.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, 1.5, 0.0);
        assertEquals(1.5, dmm.read(), 1e-9);
        assertInstanceOf(KH522.class, kh);
        kh.setDCV(-7.25);
        // The DMM reads whichever source set the line last, so the second calibrator replaces the
        // earlier 1.5 V.
        assertEquals(-7.25, dmm.read(), 1e-9);
        kh.standby();
        assertEquals(0.0, dmm.read(), 1e-9);
        kh.setDCV(88.5);
        kh.reset();
        // The 88.5 V setting is undone by reset, leaving the line at zero.
        assertEquals(0.0, dmm.read(), 1e-9);
    }

    @Test
    void dmmMeasuresTheFunctionGeneratorSine() throws Exception {
        int links = server.openLinks();
        FunctionGenerator gen = FunctionGenerator.connect(HOST, "gpib0,2");
        // Exactly one new link remains: the generator's own, with the probing link gone.
        assertEquals(links + 1, server.openLinks(), "the probing link is destroyed");
        SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,3");
        gen.setSine(2.0, 1000.0);
        dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionFreq);
        // In frequency mode the DMM reads the line's frequency, not the sine's amplitude.
        assertEquals(1000.0, dmm.read(), 1e-9);
    }

    @Test
    void discoveryFindsTheInstruments() {
        int links = server.openLinks();
        assertEquals(List.of("gpib0,1", "gpib0,2", "gpib0,3", "gpib0,4"),
                List.copyOf(GenericVxi11Driver.discoverDevices(HOST, "gpib0,", 32)));
        // Probing every address leaves no links behind.
        assertEquals(links, server.openLinks());
    }

    @Test
    void unknownModelIsRefused() {
        int links = server.openLinks();
        Exception e = assertThrows(Exception.class, () -> FunctionGenerator.connect(HOST, "gpib0,1"));
        // The device at gpib0,1 is the calibrator; the refusal names the maker and model from its
        // identification answer, and the link count below shows the failed connect left no link
        // open.
        assertEquals("Unsupported function generator FLUKE 5720A", e.getMessage());
        assertEquals(links, server.openLinks());
    }
}
