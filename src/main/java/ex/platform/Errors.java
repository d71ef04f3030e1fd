/*
 * Holds a fixed table from integer status codes to readable message texts, and turns a code into
 * its message followed by the code in hexadecimal. The table is a private static map. The static
 * initializer fills it once through initErrors, so it is complete before the public toString
 * method can run. toString is the only public entry point. It looks the code up, uses the word
 * "unknown" for codes with no entry, and always appends the hex form and a newline. Only
 * initErrors writes to the map, and only the static block calls it, so every lookup sees the same
 * entries.
 */
package ex.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps error codes to their documented error strings.
 */

public class Errors {
	/**
	 * Public codes written as hex literals. Any int hex literal above 0x7fffffff is still a legal
	 * int in Java and holds a negative value, so these constants compare equal to the same bit
	 * pattern received as a signed int. initErrors registers each of them as a key, so toString
	 * resolves a code given as the constant or as the raw int.
	 */
	public static final int NET_E_YOUR_LOCK = 0xbaad0028;
	public static final int NET_E_NOT_YOUR_LOCK = 0xbaad0029;
	/**
	 * This code is not numerically next to the two lock codes. That does not matter, because the
	 * map relates no code to any other and each key is looked up on its own.
	 */
	public static final int NET_E_OP_UNSUPPORTED = 0xbaadf00d;



  /**
   * Code-to-text table, keyed by boxed Integer. Static initializers and static field initializers
   * run in textual order. This declaration with its null initializer must stay above the static
   * block. If it moved below, the null assignment would run after initErrors and erase the filled
   * map, and every toString call would then fail with a NullPointerException.
   */
  private static Map<Integer, String> errors = null;
  
  static {
    // Runs exactly once, when the class is initialized and before any static method of the class
    // can execute, so the map is full by the first toString call. JVM class initialization also
    // completes before another thread may use the class, so every caller sees the finished map.
    initErrors();
  }

  /**
   * The class has only static members, and this private constructor stops it from being
   * instantiated.
   */
  private Errors() { }

  /**
   * Builds the whole table with one put per code. If the same key were put twice, the later text
   * would silently replace the earlier one, so only the last entry for a code counts. A HashMap
   * keeps no insertion order, so groups below may list their codes out of numeric order without
   * any effect on lookups.
   */
  private static void initErrors() {
    
    // A fresh HashMap is assigned on each call instead of extending an existing one, so a second
    // call would rebuild the table from scratch rather than add duplicates.
    errors = new HashMap<Integer, String>();

    // Zero is the success code, so toString(0) returns "Success. (0x0)\n".
    errors.put(0, "Success.");
    
    // The keys come from the public constants above, so a caller comparing against a constant and
    // toString looking up the same value agree on the code.
    errors.put(NET_E_YOUR_LOCK, "You hold the lock to this resource.");
    errors.put(NET_E_NOT_YOUR_LOCK, "You do not hold the lock to this resource.");
    errors.put(NET_E_OP_UNSUPPORTED, "Operation is not supported on this resource.");

    // General resource errors. They cover every value from -2147450879 to -2147450860, but not in
    // order: the group -2147450864 to -2147450862 comes before -2147450869 to -2147450865. A hash
    // lookup ignores that ordering.
    errors.put(-2147450879,   "Access to uninitialized resource."     );
    errors.put(-2147450878,   "An internal error occurred."           );
    errors.put(-2147450877,   "Invalid arguments."                    );
    errors.put(-2147450876,   "Timeout."                              );
    errors.put(-2147450875,   "Out of memory."                        );
    errors.put(-2147450874,   "File operation failed."                );
    errors.put(-2147450873,   "Read/write blocked."                   );
    errors.put(-2147450872,   "Problem with sub-proceses."            );
    errors.put(-2147450871,   "Resource is empty."                    );
    errors.put(-2147450870,   "Internal I/O error."                   );
    errors.put(-2147450864,   "Internal I/O data error."              );
    errors.put(-2147450863,   "Internal I/O timeout."                 );
    errors.put(-2147450862,   "Internal block I/O timeout."           );
    errors.put(-2147450869,   "Resource is busy."                     );
    errors.put(-2147450868,   "Initialize call to an already initialized resource.");
    errors.put(-2147450867,   "Resource is full."                     );
    errors.put(-2147450866,   "Action not supported."                 );
    errors.put(-2147450865,   "Bad format."                           );
    errors.put(-2147450861,   "Out of sync."                          );
    errors.put(-2147450860,   "Not ready."                            );

    // Only two codes from this range have entries, sixteen apart. Nearby values have no text and
    // are printed as "unknown" with their hex code.
    errors.put(-2147192800,   "Unknown channel name");
    errors.put(-2147192816,   "Invalid value submitted");


    // Switch-path and relay errors between -2147401727 and -2147401698, listed in no numeric
    // order. The span is not fully covered: -2147401719, -2147401717 and -2147401713 have no entry
    // and would print as "unknown".
    errors.put(-2147401722, "Unknown channel specified for channel one.");
    errors.put(-2147401721, "Unknown channel specified for channel two.");
    errors.put(-2147401720, "Relay(s) currently in use.");
    errors.put(-2147401711, "Resource conflict exists.");
    errors.put(-2147401710, "Invalid switch path.");
    errors.put(-2147401707, "Error occurred while parsing the switch path string.");
    errors.put(-2147401726, "The specified setPath string is discontinous.");
    errors.put(-2147401706, "Channel wire modes do not match.");
    errors.put(-2147401724, "Internal error occurred while processing scanlist.");
    errors.put(-2147401723, "The specified channel is not a source.");
    errors.put(-2147401709, "Invalid boolean value.");
    errors.put(-2147401708, "Communication error.");
    errors.put(-2147401718, "Invalid coil value.");
    errors.put(-2147401727, "The specified channels are from different plug-in modules.");
    errors.put(-2147401725, "Unknown slot number.");
    errors.put(-2147401712, "Internal driver data structure corruption.");
    errors.put(-2147401714, "Exclude list violated.");
    errors.put(-2147401705, "Unknown relay name.");
    errors.put(-2147401716, "Unknown exclude list.");
    errors.put(-2147401715, "Duplicate exclude list name.  Another exclude list entry is identified by the specified name.");
    errors.put(-2147401704, "Source channels list violated.");
    errors.put(-2147401703, "Can not toggle relay.");
    errors.put(-2147401702, "FPGA commanded drive state does not match with confidence readback.");
    errors.put(-2147401701, "Unknown bit pattern set.");
    errors.put(-2147401700, "Can not query relay state.");
    errors.put(-2147401699, "Can not query odometer of a relay that is controlled by multiple coils.");
    errors.put(-2147401698, "Can not execute scanlist because a relay in the scanlist can not peform MBB.");

    // Positive codes share the map with the negative ones, and lookup treats both signs alike. For
    // example, toString(81922) returns "An implicit connection exists. (0x14002)\n", because
    // Integer.toHexString drops leading zeros.
    errors.put(81922, "An implicit connection exists.");
    errors.put(81921, "Channel has already been specified as a source.");
    errors.put(81923, "Can not disconnect the specified external connection because the external connection does not exist.");

    
    // Switch firmware errors. Together with the entries that follow, they cover every value from
    // -2147385343 to -2147385307 in ascending order.
    errors.put(-2147385343,"Array sizes passed are not coherent."       );
    errors.put(-2147385342,"Either FPGA is not mapped or slot is invalid."       );
    errors.put(-2147385341,"Scan Delay exceeds that allowed by hardware."       );
    errors.put(-2147385340,"Scan Mode specified is invalid."       );
    errors.put(-2147385339,"Trig source specified is invalid."       );
    errors.put(-2147385338,"Relay index exceeds maximum allowed."       );
    errors.put(-2147385337,"Odometer source is either flash or fpga."       );
    errors.put(-2147385336,"Invalid array len specified for coil state."       );
    errors.put(-2147385335,"Bitmap offset is incorrect."       );
    errors.put(-2147385334,"Odometer length in flash not matching with max relays supported.");
    errors.put(-2147385333,"Scan list buf size is invalid."       );
    errors.put(-2147385332,"Scan list size exceeds buffer size."       );

    errors.put(-2147385331,"Invalid timeout specified."       );
    errors.put(-2147385330,"Flash file read/write operation failed."       );

    errors.put(-2147385329,"Switch Module FPGA Internal Error."       );
    // Here and in many later entries the closing parenthesis sits on its own line. That is only
    // layout: each call still stores one complete string literal.
    errors.put(-2147385328,"Functionality not supported by the switch module."
      );
    errors.put(-2147385327,"Dynamic memory allocation failed in switch firmware module."
      );
    errors.put(-2147385326,"Failed to open the Scanner device file ."
      );
    errors.put(-2147385325,"NULL pointer argument in a call."
      );
    errors.put(-2147385324,"Switch Slot private data pointer is NULL."
      );
    errors.put(-2147385323,"Module Type in slot is not compatible with Switch Plugin."
      );
    errors.put(-2147385322,"Driven state of one or more relays not mtching with commanded state."
      );
    errors.put(-2147385321,"Readback state of one or more relays not matching with commanded state."
      );
    errors.put(-2147385320,"Board index is invalid."
      );
    errors.put(-2147385319,"The offset specified to FRAM memory is invalid."
      );
    errors.put(-2147385318,"Index of the Saved Relay State is invalid."
      );
    errors.put(-2147385317,"Requested Saved State does not exist."
      );
    errors.put(-2147385316,"One or more accessed Relay Driver Board is not installed."
      );
    errors.put(-2147385315,"Diagnostics Failure in one or more relays"
      );
    errors.put(-2147385314,"Reading relay readback status is not allowed in phase 2 of BBM/MBB operation."
      );
    errors.put(-2147385313,"Unknown error reported by the Switch FPGA"
      );
    errors.put(-2147385312,"Internal Scan Buffer write error"
      );
    errors.put(-2147385311,"Switch Scanner internal failure"
      );
    errors.put(-2147385310,"Invalid Trigger selected"
      );
    errors.put(-2147385309,"Other commands not allowed while relays are still settling."
          );
    errors.put(-2147385308,"Invalid command for the Parallel IO strobe."
          );
    errors.put(-2147385307,"Front Panel Open signal is Active."
          );

    
    // Only two codes are stored in this range, so values next to them resolve to "unknown".
    errors.put(-2147352575,"Max time exceeded."        );
    errors.put(-2147352574,"Trigger not software."        );

    // A text starting with "Warning:" under a positive code. toString formats it exactly like an
    // error text; only the stored words and the code itself show that it is a warning.
    errors.put(131073,"Warning: Over range."              );

    // Temperature and scanning errors, consecutive from -2147336191 to -2147336183.
    errors.put(-2147336191,"Transducer type is not thermocouple.");
    errors.put(-2147336190,"Transducer type is not thermistor.");
    errors.put(-2147336189,"Measurement function is not temperature.");
    errors.put(-2147336188,"RTD needs 2 or 4 wire transducer type.");
    errors.put(-2147336187,"Unknown enumeration value.");
    errors.put(-2147336186,"Invalid Timeout Value");
    errors.put(-2147336185,"Named Configuration does not exist"         );
    errors.put(-2147336184,"Internal error - retrieved configuration map inconsistent"         );
    errors.put(-2147336183,"The device is not currently in scanning mode, and the operation cannot be performed at this time."         );


    // The largest group, covering every value from -2147319807 to -2147319686. The two
    // calibration-save codes -2147319687 and -2147319686 are listed mid-group, even though they
    // are the top of the range. Some keys in this group share identical text, for example
    // -2147319754 and -2147319752. The hex code that toString appends is what tells those entries
    // apart in output.
    errors.put(-2147319807,"Either FPGA is not mapped or slot is invalid."              );
    errors.put(-2147319806,"Function stored in FPGA is invalid."                        );
    errors.put(-2147319805,"Specified function is invalid."                             );
    errors.put(-2147319804,"Range is higher than what the instrument provides."                                  );
    errors.put(-2147319803,"Range stored in FPGA is invalid."                           );
    errors.put(-2147319802,"Specified range is invalid."                                );
    errors.put(-2147319801,"Specified frequency is invalid."                            );
    errors.put(-2147319800,"Specified aperture time is invalid"                         );
    errors.put(-2147319799,"Auto zero mode stored in FPGA is invalid."                  );
    errors.put(-2147319798,"Specified auto zero mode is invalid."                       );
    errors.put(-2147319797,"Error while doing BCD to Int conversion for calibration date.");
    errors.put(-2147319796,"Error while doing Int to BCD conversion for calibration date.");
    errors.put(-2147319795,"Trigger count is invalid."                                  );
    errors.put(-2147319794,"Trigger count stored in FPGA is invalid."                   );
    errors.put(-2147319793,"Invalid delay specified."                               );
    errors.put(-2147319792,"Slope type is invalid."                               );
    errors.put(-2147319791,"Invalid trigger source."                               );
    errors.put(-2147319790,"Invalid trigger destination."                               );
    errors.put(-2147319789,"Operation not allowed when self test is in progress."       );
    errors.put(-2147319788,"FPGA is in an invalid state."       );
    errors.put(-2147319787,"Option is invalid for current function in FPGA."       );
    errors.put(-2147319786,"Specified option is invalid."       );
    errors.put(-2147319785,"Option is not valid for current function setting."       );
    errors.put(-2147319784,"Config:data set index is invalid."       );
    errors.put(-2147319783,"Config:FPGA returned invalid cfg status");
    errors.put(-2147319782,"Config:Timeout waiting for interface reset");
    errors.put(-2147319781,"Config:Timeout waiting for unlocked");
    errors.put(-2147319780,"Config:Invalid Code");
    errors.put(-2147319779,"Config:Timeout waiting for save");
    errors.put(-2147319778,"Config:Timeout waiting for load");
    errors.put(-2147319777,"Calibration:Timeout waiting for interface reset");
    errors.put(-2147319776,"Calibration:Timeout waiting for unlocked");
    errors.put(-2147319775,"Calibration:Invalid Code");
    errors.put(-2147319774,"Calibration:Timeout waiting for save");
    errors.put(-2147319773,"Calibration:Timeout waiting for load");
    errors.put(-2147319772,"Calibration invalid combination of parameters.");
    errors.put(-2147319771,"Calibration data set index is invalid.");
    errors.put(-2147319687,"This calibration set may not be saved.");
    errors.put(-2147319686,"Nominal calibration data is loaded and measurements may not be initiated. Calibrate the unit or contact support.");
    errors.put(-2147319770,"Invalid data type specified for acquisition.");
    errors.put(-2147319769,"FW is out of memory.");
    errors.put(-2147319768,"Fifo count in FPGA is invalid.");
    errors.put(-2147319767,"Number of samples requested is invalid.");
    errors.put(-2147319766,"Statistic type is invalid.");
    errors.put(-2147319765,"Operation not allowed during acqusition.");
    errors.put(-2147319764,"Timeout retreiving statistic.");
    errors.put(-2147319763,"Optional meas unit requested is invalid.");
    errors.put(-2147319762,"Optional meas unit in FPGA is invalid.");
    errors.put(-2147319761,"Optional meas unit specified is invalid.");
    errors.put(-2147319760,"Upgrade file does not exist in flash.");
    errors.put(-2147319759,"Error disabling security mode.");
    errors.put(-2147319758,"Timeout waiting for code check.");
    errors.put(-2147319757,"Timeout waiting for data ready status.");
    errors.put(-2147319756,"Error validating the image.");
    errors.put(-2147319755,"Timeout waiting for validation to start.");
    errors.put(-2147319754,"Timeout waiting for image verify.");
    errors.put(-2147319753,"Error programming the image.");
    errors.put(-2147319752,"Timeout waiting for image verify.");
    errors.put(-2147319751,"Timeout waiting for programming to complete.");
    errors.put(-2147319750,"FPGA code in flash is not 32-bit aligned.");
    errors.put(-2147319749,"Measure units are invalid for current function.");
    errors.put(-2147319748,"Timeout waiting for DMM ready.");
    errors.put(-2147319747,"Maximum number of errors exceeded in FPGA queue.");
    errors.put(-2147319746,"Invalid thermocouple type read from FPGA.");
    errors.put(-2147319745,"Invalid thermocouple type specified");
    errors.put(-2147319744,"Invalid transducer type read from FPGA");
    errors.put(-2147319743,"Invalid transducer type specified");
    errors.put(-2147319742,"Out of range RTD resistance");
    errors.put(-2147319741,"Invalid thermistor resistance read from FPGA");
    errors.put(-2147319740,"Out of bounds thermistor resistance");
    errors.put(-2147319739,"Invalid RTD type read from FPGA");
    errors.put(-2147319738,"Invalid RTD type specified");
    errors.put(-2147319737,"Invalid ref junction type read from FPGA");
    errors.put(-2147319736,"Invalid ref junction specified");
    // The prefix "FPGA error queue:" is part of the stored text and appears verbatim in toString
    // output. These prefixed entries run consecutively from -2147319735 to -2147319706.
    errors.put(-2147319735,"FPGA error queue: Arm event too fast");
    errors.put(-2147319734,"FPGA error queue: Trig event too fast");
    errors.put(-2147319733,"FPGA error queue: Samp event too fast");
    errors.put(-2147319732,"FPGA error queue: Upgrade checksum failed");
    errors.put(-2147319731,"FPGA error queue: Cal set index failed");
    errors.put(-2147319730,"FPGA error queue: AFPGA prog failed");
    errors.put(-2147319729,"FPGA error queue: AFPGA comms failed");
    errors.put(-2147319728,"FPGA error queue: Power supply start timeout");
    errors.put(-2147319727,"FPGA error queue: Power supply watchdog timeout");
    errors.put(-2147319726,"FPGA error queue: FIFO overflow");
    errors.put(-2147319725,"FPGA error queue: FIFO underflow");
    errors.put(-2147319724,"FPGA error queue: DMM not ready");
    errors.put(-2147319723,"FPGA error queue: Invalid statistics operation");
    errors.put(-2147319722,"FPGA error queue: DMM active error");
    errors.put(-2147319721,"FPGA error queue: DMM config abort error");
    errors.put(-2147319720,"FPGA error queue: Cal SET0 checksum failed");
    errors.put(-2147319719,"FPGA error queue: Cal SET1 checksum failed");
    errors.put(-2147319718,"FPGA error queue: Cal SET2 checksum failed");
    errors.put(-2147319717,"FPGA error queue: Cal SET3 checksum failed");
    errors.put(-2147319716,"FPGA error queue: Cal SET4 checksum failed");
    errors.put(-2147319715,"FPGA error queue: Cal SET5 checksum failed");
    errors.put(-2147319714,"FPGA error queue: Cal SET6 checksum failed");
    errors.put(-2147319713,"FPGA error queue: Cal SET7 checksum failed");
    errors.put(-2147319712,"FPGA error queue: Statistics wrong function");
    errors.put(-2147319711,"FPGA error queue: Statistics empty buffer");
    errors.put(-2147319710,"FPGA error queue: Invalid calibration secure cmd");
    errors.put(-2147319709,"FPGA error queue: Invalid function option request");
    errors.put(-2147319708,"FPGA error queue: Invalid range request");
    errors.put(-2147319707,"FPGA error queue: Invalid user config security cmd");
    errors.put(-2147319706,"FPGA error queue: Unknown error");
    errors.put(-2147319705,"Invalid input requested for DMM");
    errors.put(-2147319704,"Error writing the DMM configuration map file");
    errors.put(-2147319703,"Error reading the DMM configuration map file"
      );
    errors.put(-2147319702,"DMM Configuration map is full"
      );
    errors.put(-2147319701,"Requested DMM Configuration does not exist"
      );
    errors.put(-2147319700,"Named DMM Configuration exists already"
      );
    errors.put(-2147319699,"DMM configuration name is too long"
      );
    errors.put(-2147319698,"Fpga invalid arm/trigger/sample source"
      );
    errors.put(-2147319697,"Powerline Freq should be either 50 or 60Hz"
      );
    errors.put(-2147319696,"More than one trigger destination is active."
      );
    errors.put(-2147319695,"Invalid config name"
      );
    errors.put(-2147319694,"Range operation invalid for current function"
      );
    errors.put(-2147319693,"FPGA: Invalid data type for fifo"
      );
    errors.put(-2147319692,"Resistance measured for thermistor less than or equal to zero"
      );
    errors.put(-2147319691,"Divide by zero in thermistor caluclations"
      );
    errors.put(-2147319690,"Based on type, min/max values for NIST tables, coeffs not available"
      );
    errors.put(-2147319689,"Based on type, min/max values for NIST tables, coeffs not available"
      );
    errors.put(-2147319688,"The FIFO must be empty to perform this operation"
          );

    // Three unrelated codes. Two are negative and listed out of order, with -2147270654 before
    // -2147270655. One is positive, 212993, and its text describes a capability limit rather than
    // a failure. All three are looked up the same way.
    errors.put(-2147270654,"Someone has configured this source using the Routing interface. Please use that to reconfigure this source"
          );
    errors.put(-2147270655,"The sources list you have submitted has multiple items, which is an invalid configuration of this resource"
          );
    errors.put(-2147270653,"This device does not have a serial number. A serial number is required for operation."
          );
    errors.put(212993,"This device does not support certain classes of functionality (e.g. Arm, Trigger), please check the manual for details"
          );

    // Timing and trigger-routing errors, consecutive from -2147254271 to -2147254246.
    errors.put(-2147254271,"Undefined LxiSync system error."       );
    errors.put(-2147254270,"Invalid lan source number specified." );
    errors.put(-2147254269,"A null pointer was provided where it wasn't expected.");
    errors.put(-2147254268,"The specified string was longer than is allowed.");
    errors.put(-2147254267,"The specified source is not valid for this function."
      );
    errors.put(-2147254266,"The specified destination is not valid for this function."
      );
    errors.put(-2147254265,"The specified alarm identifier is not valid for this function."
      );
    errors.put(-2147254264,"The alarm time has already passed."
      );
    errors.put(-2147254263,"The specified drive mode is not valid."
      );
    errors.put(-2147254262,"The specified destination path is not valid."
      );
    // Limits such as 2^32 in these texts are just characters in the message. This class enforces
    // no limit; it only reports the stored text for a code.
    errors.put(-2147254261,"The specified time seconds is not valid; it must be a positive integer less than 2^32."
      );
    errors.put(-2147254260,"The specified time fraction is not valid; it must be positive and less than 1."
      );
    errors.put(-2147254259,"The specified period is not valid; it must be positive and less than 2^32 seconds."
      );
    // A very similar sentence is stored again under the positive key 229377 with a different
    // ending, so the two codes still produce distinct messages.
    errors.put(-2147254258,"The route destination must be under software control (empty sources list and inverted sources list) to do this."
      );
    errors.put(-2147254257,"This option is not supported on this product."
      );
    errors.put(-2147254256,"The specified overflow mode is not valid."
      );
    errors.put(-2147254255,"This property cannot be set while the alarm is enabled."
      );
    errors.put(-2147254254,"The specified value is not valid for this destination."
      );
    errors.put(-2147254253,"The specified detection is not valid."
      );
    errors.put(-2147254252,"The specified delay is not valid."
      );
    errors.put(-2147254251,"On this product, the trigger count cannot be set, as it is always equal to the scanlist length."
      );
    errors.put(-2147254250,"The specified event id is not valid."
      );
    errors.put(-2147254249,"The specified domain is not valid."
      );
    errors.put(-2147254248,"The specified lan event properties are not valid."
      );
    errors.put(-2147254247,"The specified filter is not valid."
      );
    errors.put(-2147254246,"The specified alarm period is too small to trigger based on."
      );
     
    // Comparator errors covering every value from -2147123199 to -2147123173. The first six are
    // listed out of numeric order, which makes no difference to the hash lookup.
    errors.put(-2147123199,"NULL pointer argument in a call (comparator).");
    errors.put(-2147123195,"Comparator Slot private data pointer is NULL.");
    errors.put(-2147123197,"Module Type in slot is not compatible with Comparator Plugin.");
    errors.put(-2147123196,"Dynamic memory allocation failed in comparator firmware module.");
    errors.put(-2147123198,"Either FPGA is not mapped or slot is invalid(comparator).");
    errors.put(-2147123194,"Comparator Functionality not implemented.");
    errors.put(-2147123193,"Comparator - FPGA Internal Error.");
    errors.put(-2147123192,"Comparator firmware internal error");
    errors.put(-2147123191,"Invalid event generation edge value");
    errors.put(-2147123190,"Invalid channel number");
    errors.put(-2147123189,"Invalid trigger output value");
    errors.put(-2147123188,"Invalid range value");
    errors.put(-2147123187,"Invalid range for the currently programmed threshold");
    errors.put(-2147123186,"Invalid threshold value");
    errors.put(-2147123185,"Invlaid auto-disable mode");
    errors.put(-2147123184,"Hysteresis is not writable on this model");
    errors.put(-2147123183,"Timeout exceeded");
    errors.put(-2147123182,"Invalid timeout value");
    errors.put(-2147123181,"Invalid number of samples requested");
    errors.put(-2147123180,"Operation valid only when calibration mode is true");
    errors.put(-2147123179,"Operation not valid while calibration mode is true");
    errors.put(-2147123178,"Invalid calibration constant type");
    errors.put(-2147123177,"Invalid calibration file slot specified");
    errors.put(-2147123176,"Invalid source channels value");
    errors.put(-2147123175,"Invalid overflow mode value");
    errors.put(-2147123174,"Invalid debounce time value");
    errors.put(-2147123173,"Operation invalid when Trigger Latch is False");
    // A positive code placed with the comparator group. Its position in the listing has no bearing
    // on lookup; only the key value matters.
    errors.put(229377,"The route destination must be under software control (empty sources list and inverted sources list) before the line will take the software state.");
     
    // DIO errors from -2146926591 to -2146926573. -2146926584 has no entry and prints as
    // "unknown", and -2146926576 is listed before -2146926577.
    errors.put(-2146926591,"NULL pointer argument in a call (DIO)");
    errors.put(-2146926590,"Dynamic memory allocation failed in DIO firmware module");
    errors.put(-2146926589,"The function or option you have selected is not implemented");
    errors.put(-2146926588,"Dio FPGA Internal Error");
    errors.put(-2146926587,"This port does not exist");
    errors.put(-2146926586,"Cannot modify the state of this property while this part of the device is Initiated");
    errors.put(-2146926585,"The selected pattern does not exist");
    errors.put(-2146926583,"The current mode does not allow this action");
    errors.put(-2146926582,"Asynchronous operation must be enabled to perform this action");
    errors.put(-2146926581,"Cannot software trigger with a non-software trigger source");
    errors.put(-2146926580,"You have specified a number of patterns that is too large");
    errors.put(-2146926579,"You must set a voltage before performing this action");
    errors.put(-2146926578,"This action cannot be performed while a pattern is being loaded");
    errors.put(-2146926576,"The timeout value is invalid");
    errors.put(-2146926577,"The timeout was exceeded");
    errors.put(-2146926575,"Could not parse DCF, or did not get all expected values");
    errors.put(-2146926574,"An internal error has ocurred");
    errors.put(-2146926573,"Cannot perform this action when the device has not been initiated");

    // Waveform and sequence errors, consecutive from -2147057663 to -2147057635. The blank line
    // before -2147057641 separates the listing only; the numbering continues unbroken across it.
    errors.put(-2147057663,"Not Supported.");
    errors.put(-2147057662,"Not Implemented.");
    errors.put(-2147057661,"Invalid value.");
    errors.put(-2147057660,"Unknown channel name.");
    errors.put(-2147057659,"Parse error.");
    errors.put(-2147057658,"Unknown Calibration type.");
    errors.put(-2147057657,"Incorrect password.");
    errors.put(-2147057656,"Cal set does not exist.");
    errors.put(-2147057655,"Invalid config name.");
    errors.put(-2147057654,"Config not found.");
    errors.put(-2147057653,"Error saving cal set.");
    errors.put(-2147057652,"Error saving config.");
    errors.put(-2147057651,"Could not allocate necessary memory.");
    errors.put(-2147057650,"Saved config already exists.");
    errors.put(-2147057649,"The specified range is not valid.");
    errors.put(-2147057648,"The specified waveform is being used.");
    errors.put(-2147057647,"The specified squence is being used.");
    errors.put(-2147057646,"Individual channel values differ.");
    errors.put(-2147057645,"The specified waveform is not valid.");
    errors.put(-2147057644,"Too many waveforms in use.");
    errors.put(-2147057643,"Waveform is smaller than minimum length.");
    errors.put(-2147057642,"Waveform is not a multiple of the waveform quantum.");

    errors.put(-2147057641,"The specified sequence is invalid.");
    errors.put(-2147057640,"Too many sequences in use.");
    errors.put(-2147057639,"The sequence is too small.");
    errors.put(-2147057638,"The operation is not possible in the current Output Mode.");
    errors.put(-2147057637,"Cannot set frequency without first configuring a waveform.");
    errors.put(-2147057636,"Operation invalid while generating.");
    errors.put(-2147057635,"Arbitrary Frequency is not possible when using External Clock.");

    // Failsafe, busy-device and configuration errors. They cover each value from -2147188735 to
    // -2147188728 exactly once, but in no numeric order.
    errors.put(-2147188734,"This operation has been cancelled because a relay-open failsafe condition has occurred.");
    errors.put(-2147188732,"This operation could not be completed because the device was busy.");
    errors.put(-2147188728,"The device configuration file was not parsed correctly or did not contain required information.");
    errors.put(-2147188731,"This firmware does not support the algorithm version required by the plugin card. Please upgrade your firmware.");
    errors.put(-2147188735,"An internal error has occurred");
    errors.put(-2147188730,"The requested channel is not valid");
    errors.put(-2147188729,"The instrument has failed to allocate memory.");
    errors.put(-2147188733,"An internal null pointer was encountered");


    
    // Counter errors, consecutive from -2146861055 to -2146861034. Several texts here repeat
    // wording used by other groups, such as the internal-error text, so the appended hex code is
    // what identifies the source group in output.
    errors.put(-2146861055,"An internal null pointer was detected");
    errors.put(-2146861054,"Invalid channel number");
    errors.put(-2146861053,"The operation is not allowed during acquisition");
    errors.put(-2146861052,"An internal error has occurred");
    errors.put(-2146861051,"A bad configuration file was encountered: Please contact ExampleCorp");
    errors.put(-2146861050,"No counter channels were enabled");
    errors.put(-2146861049,"An invalid number of samples was requested");
    errors.put(-2146861048,"An invalid timeout value was supplied");
    errors.put(-2146861047,"The client has timed out waiting for data");
    errors.put(-2146861046,"Attempted to software trigger without the trigger source being set to Software");
    errors.put(-2146861045,"The value submitted is not a valid range");
    errors.put(-2146861044,"This function is not valid when a measurement has not been initiated");
    errors.put(-2146861043,"Measurments Already initialized.");
    errors.put(-2146861042,"The device failed to allocate needed internal memory");
    errors.put(-2146861041,"The requested calibration save slot was invalid");
    errors.put(-2146861040,"Invalid password");
    errors.put(-2146861039,"The calibration value is incorrect");
    errors.put(-2146861038,"The constant type was unrecognized");
    errors.put(-2146861037,"The fifo version does not match - upgrade this card to the latest version");
    errors.put(-2146861036,"An internal FPGA error has occurred");
    errors.put(-2146861035,"Calibration file could not be read");
    errors.put(-2146861034,"While some counter channels were enabled, none of them had the Fifo Enabled property set.");
    

    // Simulator errors, consecutive from -2146729983 to -2146729967. They come before the
    // -2146795519 group in the listing, although their codes are numerically larger; insertion
    // order is irrelevant to the map.
    errors.put(-2146729983,"NULL pointer argument in a call.");
    errors.put(-2146729982,"INVALID CHANNEL NUMBER");
    errors.put(-2146729981,"RTD Simulator firmware internal error");
    errors.put(-2146729980,"Could not parse device configuration file, or did not get all expected information");
    errors.put(-2146729979,"None of the channels are enabled");
    errors.put(-2146729978,"Trigger source is not set to software");
    errors.put(-2146729977,"Card is already intiated");
    errors.put(-2146729976,"Dynamic memory allocation failed in RTD Simulator firmware module.");
    errors.put(-2146729975,"Invalid calibration file slot specified");
    errors.put(-2146729974,"The incorrect password was supplied when attempting to overwrite factory calibration data.");
    errors.put(-2146729973,"The provided calibration data could not be parsed");
    errors.put(-2146729972,"Invalid calibration constant type");
    errors.put(-2146729971,"Could not parse calibration file, or did not get all expected values");
    errors.put(-2146729970,"Invalid mode specified");
    errors.put(-2146729969,"Card is not initiated yet");
    errors.put(-2146729968,"Card is not in calibration mode");
    errors.put(-2146729967,"The user specified invalid number of preset points");
    
    // Breadboard errors, consecutive from -2146795519 to -2146795512. These are the last puts, so
    // the table is final once initErrors returns.
    errors.put(-2146795519,"NULL pointer argument in a call.");
    errors.put(-2146795518,"INVALID BANK NUMBER");
    errors.put(-2146795517,"Breadboard firmware internal error");
    errors.put(-2146795516,"Could not parse device configuration file, or did not get all expected information");
    errors.put(-2146795515,"Could not parse reset file, or did not get all expected information");
    errors.put(-2146795514,"Invalid value, cannot assign both trigger input and output to same bpl line");
    errors.put(-2146795513,"Trigger output is not set to software");
    errors.put(-2146795512,"Dynamic memory allocation failed in Breadboard firmware module.");
    
    

  }

  /**
   * Formats any int, whether or not it has an entry, and never throws for an unknown code. It
   * looks up the stored text, substitutes "unknown" on a miss, and appends the code in lowercase
   * hex inside parentheses plus a newline. Being static and taking an int, it overloads
   * Object.toString() rather than overriding it, so it must be called as Errors.toString(code).
   */
  public static String toString(int error) {
    // The int is autoboxed to an Integer. Integer equality is by value, so it matches the keys put
    // in initErrors.
    String string = errors.get(error);
    // A null result means the code has no entry, for example 5 or -1. Such codes still get a
    // message line, with "unknown" in place of the text.
    if (string == null) {
      string = "unknown";
    }
    // Integer.toHexString prints the value as unsigned two's complement without leading zeros. So
    // toString(-1), which has no entry, returns "unknown (0xffffffff)\n", and a negative mapped
    // code always shows eight hex digits. The trailing newline is part of every result, so callers
    // that concatenate several results get one code per line.
    return string + " (0x" + Integer.toHexString(error) + ")\n";
  }
  
}
