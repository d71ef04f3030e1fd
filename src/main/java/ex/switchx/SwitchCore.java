/*
 * Static helpers that drive a switch card over one of two transports, chosen per call: binary
 * request/response operations sent with Client.opSendRecv, or REST requests built by EXP2Restful
 * when the card is reached that way. They read and write coil drive words, PIO (TTL) outputs and
 * masks, saved states, odometers and FRAM registers. They also fetch card images and XML
 * configurations, keeping them in soft-reference caches keyed by chassis and slot. Relay,
 * attenuator and PIO definitions from a configuration are turned into display entries, default and
 * invert bit sets, FRAM relay settings and a graph of base and meta channels used for path
 * finding.
 */
package ex.switchx;

import ex.Client;
import ex.Client.Operation;
import ex.Client.RetvalException;
import ex.Slot;
import ex.platform.Errors;
import ex.platform.FlashInputStream;
import ex.platform.FlashOutputStream;
import ex.platform.PlatformCore;
import ex.spec.Common;
import ex.spec.Switch.Req;
import ex.spec.Switch.Resp;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Channel;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.configuration.Root;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.BaseConnection;
import ex.switchx.path.Connection;
import ex.switchx.path.MetaChannel;
import ex.switchx.path.MetaConnection;
import ex.util.DebugLog;
import ex.util.EXP2Restful;
import ex.util.EXP2Restful.RestREQ;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static members; the private constructor keeps it from being instantiated. The three
 * caches are shared by all callers and are only touched inside synchronized static methods.
 */
public class SwitchCore {
	/**
	 * FRAM register offsets within a board that setFram writes; the signature register gets the
	 * fixed signature value first, then the settling-time and relay-config registers.
	 */
	private static final int FRAM_SIGNATURE_REG = 0;
	private static final int FRAM_SIGNATURE_REG_VALUE = 0xbeadbead;
	private static final int FRAM_RELAY_SETTLING_TIME_REG = 3;
	private static final int FRAM_RELAY_CONFIG_REG = 4;

	/**
	 * Timeout passed with each switchWaitForDebounce request that follows a two-step coil write in
	 * setCoilStates.
	 */
	private static final int MAX_WAIT_TIMEOUT_MSEC = 5000;

	public static int SELFTEST_PASSED = 1000, SELFTEST_ERROR = 1001, SELFTEST_FAILED = 1002;
	// relays
	public static int SELFTEST_RELAY_UNDEF = 0, SELFTEST_RELAY_PASS = 1, SELFTEST_RELAY_SHORT = 2, SELFTEST_RELAY_OPEN = 3, SELFTEST_RELAY_NODET = 4;
	// reset path
	public static int SELFTEST_RELAY_RES_PATH_UNDEF = 0, SELFTEST_RELAY_RES_PATH_PASS = 1, SELFTEST_RELAY_RES_PATH_HIGH = 2, SELFTEST_RELAY_RES_PATH_NODET = 3;

	/**
	 * Location names that getImage treats specially on REST cards, fetching the main board or
	 * mezzanine board image instead of a named card image.
	 */
	public static String SELFTEST_MAINBOARD = "MainBoard", SELFTEST_MEZZANINEBOARD = "MezzanineBoard";

	/**
	 * Caches keyed by "chassis/slot/location" (scaled images also include the scale). Values are
	 * SoftReferences, so the garbage collector may drop an entry under memory pressure and the
	 * next lookup then reloads it.
	 */
	private static Map<String, Reference<Image>> unscaledImages = new HashMap<String, Reference<Image>>();
	private static Map<String, Reference<Image>> scaledImages = new HashMap<String, Reference<Image>>();
	private static Map<String, Reference<Document>> configurations = new HashMap<String, Reference<Document>>();

	private SwitchCore() {
		/* intentionally blank */
	}

	/**
	 * Drops every cached image and configuration; later lookups fetch them again from the card.
	 */
	public static synchronized void clearCaches() {
		unscaledImages.clear();
		scaledImages.clear();
		configurations.clear();
	}

	public static String getMessage(ConfigurationException exc) {
		return exc.getMessage();
	}

	/**
	 * Probes a slot with a switchNull request. Port 80 selects the REST path, where a null
	 * response means no switch answered and Unknown is returned; on the binary path any failure
	 * surfaces from opSendRecv as an exception rather than as Unknown.
	 */
	public static Slot.Type query(Client client, int slot, int chassis) throws IOException {
		if (client.getPort() != 80) {
			client.opSendRecv(slot,
					new Operation[] { Client.opCreate(Req.switchNull) },
					new Operation[] { Client.opCreate(Resp.switchNull) });
			return Slot.Type.Switch;
		} else {
			Operation Op = Client.opCreate(Req.switchNull);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			String resp = EXP2Restful.send_rest_req(client, restReq, Op);
			if (resp != null)
				return Slot.Type.Switch;

			return Slot.Type.Unknown;
		}
	}

	/**
	 * Returns one odometer value per entry of coilNumbers, in the same order.
	 */
	public static int[] getOdometers(Client client, int slot, int[] coilNumbers, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			Operation Op = Client.opCreate(Req.deprecatedSwitchGetOdometer, 0, coilNumbers);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			String resp = EXP2Restful.send_rest_req(client, restReq, Op);
			int[] respArry = EXP2Restful.String2IntAry(resp);

			if (respArry == null)
				throw new IOException("Read coil state error");
			// The card answers the odometers of all its coils.
			return Arrays.stream(coilNumbers).map(coil -> coil < respArry.length ? respArry[coil] : 0).toArray();
		} else {

			Operation[] reqs = new Operation[] {
					Client.opCreate(Req.deprecatedSwitchGetOdometer, 0, coilNumbers)
			};
			Operation[] resps = new Operation[] {
					Client.opCreate(Resp.deprecatedSwitchGetOdometer)
			};

			client.opSendRecv(slot, reqs, resps);

			// The binary response carries the odometer values in its argument 2.
			return (int[])resps[0].getArg(2);
		}
	}

	/**
	 * Writes values[i] as the odometer of coilNumbers[i]; both arrays are passed to the card as
	 * given.
	 */
	public static void setOdometers(Client client, int slot, int[] coilNumbers, int[] values, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			Operation Op = Client.opCreate(Req.deprecatedSwitchSetOdometer, coilNumbers, values);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			EXP2Restful.send_rest_req(client, restReq, Op);
		} else {
			Operation[] reqs = new Operation[] {
					Client.opCreate(Req.deprecatedSwitchSetOdometer, coilNumbers, values)
			};
			Operation[] resps = new Operation[] {
					Client.opCreate(Resp.deprecatedSwitchSetOdometer)
			};

			client.opSendRecv(slot, reqs, resps);
		}
	}

	/**
	 * Writes coil words starting at word 0.
	 */
	public static void setCoilStates(Client client, int slot, boolean sync, IntegerBitSet bitSet, IntegerBitSet resetBitSet, int chassis, DebugLog log) throws IOException {
		setCoilStates(client, slot, sync, bitSet, resetBitSet, 0, chassis, log);
	}

	/**
	 * Writes coil drive words starting at word intStart. With a non-empty resetBitSet the card
	 * gets two writes, first the full pattern and then the pattern with the reset bits removed,
	 * followed by a wait for relay debounce. The caller's bitSet is left with the reset bits
	 * cleared.
	 */
	public static void setCoilStates(Client client, int slot, boolean sync, IntegerBitSet bitSet, IntegerBitSet resetBitSet, int intStart, int chassis, DebugLog log) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			// Same three steps as the binary branch below, but each is sent as its own REST
			// request, and the words are extended to start at word 0 by restCoilWords.
			if (resetBitSet != null && resetBitSet.cardinality() > 0) {
				int[] bits = bitSet.toArray();
				// Removing the reset bits after the first snapshot makes the second write release
				// the reset lines while keeping every other drive bit.
				bitSet.andNot(resetBitSet);
				int[] resetBits = bitSet.toArray();

				Operation[] operations = {
						Client.opCreate(Req.switchSetCoilState, sync, 0, restCoilWords(client, slot, intStart, bits, chassis)),
						Client.opCreate(Req.switchSetCoilState, sync, 0, restCoilWords(client, slot, intStart, resetBits, chassis)),
						Client.opCreate(Req.switchWaitForDebounce, MAX_WAIT_TIMEOUT_MSEC)
				};
				RestREQ restReq;
				for (Operation Op : operations) {
					restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
					EXP2Restful.send_rest_req(client, restReq, Op);
				}
			} else {
				// Without reset bits a single write is enough and no debounce wait is requested.
				int[] bits = bitSet.toArray();

				Operation Op = Client.opCreate(Req.switchSetCoilState, sync, 0, restCoilWords(client, slot, intStart, bits, chassis));
				RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
				EXP2Restful.send_rest_req(client, restReq, Op);

			}

		} else {

			// Logging happens only on the binary path and only when a log is supplied.
			if (log != null) {
				String log_setCoilState = String.format("setCoilState, sync: %b, intStart: %d", sync, intStart);
				log.writeln(log_setCoilState);
				String logBits = String.format("bitSet: %s", bitSet.toString());
				log.writeln(logBits);
			}

			if (resetBitSet != null && resetBitSet.cardinality() > 0) {
				int[] bits = bitSet.toArray();
				bitSet.andNot(resetBitSet);
				int[] resetBits = bitSet.toArray();

				if (log != null) {
					String logResetBits = String.format("resetBitSet: %s", resetBitSet.toString());
					log.writeln(logResetBits);
				}

				// The three requests go out in one opSendRecv call, so the debounce wait runs
				// after both coil writes.
				client.opSendRecv(
						slot,
						new Operation[] {
								Client.opCreate(Req.switchSetCoilState, sync, intStart, bits),
								Client.opCreate(Req.switchSetCoilState, sync, intStart, resetBits),
								Client.opCreate(Req.switchWaitForDebounce, MAX_WAIT_TIMEOUT_MSEC)
						},
						new Operation[] {
								Client.opCreate(Resp.switchSetCoilState),
								Client.opCreate(Resp.switchSetCoilState),
								Client.opCreate(Resp.switchWaitForDebounce)
						});
			} else {
				int[] bits = bitSet.toArray();
				client.opSendRecv(
						slot,
						new Operation[] {
								Client.opCreate(Req.switchSetCoilState, sync, intStart, bits)
						},
						new Operation[] {
								Client.opCreate(Resp.switchSetCoilState)
						});

			} 
		}//else
	}

	/** REST coil_states hold the words from word 0 on: the card's words before intStart, then words. */
	private static int[] restCoilWords(Client client, int slot, int intStart, int[] words, int chassis) throws IOException {
		// Nothing to prepend when the words already start at word 0.
		if (intStart == 0)
			return words;
		IntegerBitSet head = new IntegerBitSet();
		// Reads the card's current words 0..intStart-1 so the REST write keeps them unchanged.
		getCoilStates(client, slot, false, head, 0, intStart, chassis);
		// copyOf pads with zeros when the card returned fewer than intStart words, then the new
		// words are placed at index intStart. For example, intStart 2 and words {a} give {w0, w1,
		// a}.
		int[] all = Arrays.copyOf(head.toArray(), intStart + words.length);
		System.arraycopy(words, 0, all, intStart, words.length);
		return all;
	}

	/**
	 * Reads coil words without confidence data.
	 */
	public static void getCoilStates(Client client, int slot, boolean sync, IntegerBitSet bitSet, int chassis) throws IOException {
		getCoilStates(client, slot, sync, bitSet, null, chassis);
	}

	public static void getCoilStates(Client client, int slot, boolean sync, IntegerBitSet bitSet, IntegerBitSet confidenceBitSet, int chassis) throws IOException {
		// The word count is derived from the bit set's current length; for a length of 64 bits and
		// 32-bit words that is 2 words from word 0.
		getCoilStates(client, slot, sync, bitSet, confidenceBitSet, 0, bitSet.length() / IntegerBitSet.INT_BITS, chassis);
	}

	public static void getCoilStates(Client client, int slot, boolean sync, IntegerBitSet bitSet, int intStart, int intLength, int chassis) throws IOException {
		getCoilStates(client, slot, sync, bitSet, null, intStart, intLength, chassis);
	}

	/**
	 * Reads intLength coil words from word intStart into bitSet, and the confidence words into
	 * confidenceBitSet when one is passed; confidence is only requested from the card when that
	 * set is non-null.
	 */
	public static void getCoilStates(Client client, int slot, boolean sync, IntegerBitSet bitSet, IntegerBitSet confidenceBitSet, int intStart, int intLength, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			Operation Op = Client.opCreate(Req.switchGetCoilState, sync, intStart, intLength, confidenceBitSet != null);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			String resp = EXP2Restful.send_rest_req(client, restReq, Op);

			int[] respArry = EXP2Restful.String2IntAry(resp);
			if (respArry == null)
				throw new IOException("Read coil state error");

			// The REST answer holds words from word 0, so the requested range is cut out of it;
			// copyOfRange pads with zeros if the answer ends before intStart + intLength.
			// Confidence data is not filled in on this path.
			bitSet.set(Arrays.copyOfRange(respArry, intStart, intStart + intLength));
		} else {

			Operation[] reqs = new Operation[] {
					Client.opCreate(Req.switchGetCoilState, sync, intStart, intLength, confidenceBitSet != null)
			};

			Operation resp;

			client.opSendRecv(slot, reqs, new Operation[] {
					resp = Client.opCreate(Resp.switchGetCoilState)
			});

			// Argument 1 of the response holds the coil words and argument 2 the confidence words.
			bitSet.set((int[])resp.getArg(1));

			if (confidenceBitSet != null)
				confidenceBitSet.set((int[])resp.getArg(2));

		}//else
	}

	/**
	 * Reusable coil-state reader: the request and response operations are built once in the
	 * constructor and resent on each get, which overwrites bitSet and, on the binary path,
	 * confidenceBitSet.
	 */
	public static class CoilState {
		public IntegerBitSet bitSet;

		public IntegerBitSet confidenceBitSet;

		/**
		 * Single-element request and response arrays; the request's arguments are sync, word start
		 * 0, word count and the confidence flag.
		 */
		private Operation[] reqs = null;

		private Operation[] resps = null;

		/**
		 * intLength is the number of coil words read from word 0; conf decides whether confidence
		 * data is requested and whether confidenceBitSet exists (it stays null otherwise).
		 */
		public CoilState(int intLength, boolean conf) {
			reqs = new Operation[] {
					Client.opCreate(Req.switchGetCoilState, false, 0, intLength, conf)
			};
			resps = new Operation[] {
					Client.opCreate(Resp.switchGetCoilState)
			};

			bitSet = new IntegerBitSet();
			if (conf)
				confidenceBitSet = new IntegerBitSet();
			else
				confidenceBitSet = null;
		}

		/**
		 * Does nothing when the stored word count is zero or less.
		 */
		public void get(Client client, int slot, boolean sync, int chassis) throws IOException {
			// The word count is read back from argument 2 of the stored request.
			int intLength = (Integer)reqs[0].getArg(2);

			if (intLength > 0) {
				// The sync flag is patched into the stored request so the same operation serves
				// both synchronous and non-synchronous reads.
				reqs[0].setArg(0, sync);

				if (EXP2Restful.Card_Use_RestAPI(client)){

					for (Operation Op : reqs) {
						RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
						String resp = EXP2Restful.send_rest_req(client, restReq, Op);
						int[] respArry = EXP2Restful.String2IntAry(resp);
						if (respArry == null)
							throw new IOException("Read coil state error");
						// On REST the whole answer is stored, without trimming to intLength, and
						// confidenceBitSet is left untouched.
						bitSet.set(respArry);
					}

				} else {

					client.opSendRecv(slot, reqs, resps);

					bitSet.set((int[])resps[0].getArg(1));

					if (confidenceBitSet != null)
						confidenceBitSet.set((int[])resps[0].getArg(2));
				}
			}

		}

	}

	/**
	 * Writes TTL drive and mask words to boards starting at board 0.
	 */
	public static void setTtlStates(Client client, int slot, IntegerBitSet ttlDrives, IntegerBitSet ttlMasks, int chassis) throws IOException {
		setTtlStates(client, slot, ttlDrives, ttlMasks, 0, chassis);
	}

	/**
	 * Pairs the drive and mask words in order, assigning board boardStart, boardStart+1 and so on;
	 * it stops at the shorter of the two lists. For example, boardStart 2 with three words in each
	 * set writes boards 2, 3 and 4.
	 */
	public static void setTtlStates(Client client, int slot, IntegerBitSet ttlDrives, IntegerBitSet ttlMasks, int boardStart, int chassis) throws IOException {
		int i = boardStart;

		for (Iterator<Integer> it = ttlDrives.asList().iterator(), itt = ttlMasks.asList().iterator(); it.hasNext() && itt.hasNext(); i++)
			setTtlState(client, slot, i, it.next(), itt.next(), chassis);
	}

	/**
	 * Sets a board's PIO output value and then its output mask; on the binary path both go in one
	 * opSendRecv call.
	 */
	public static void setTtlState(Client client, int slot, int board, int value, int mask, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){
			Operation Op = Client.opCreate(Req.switchSetPIOOutput,  board, value);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			EXP2Restful.send_rest_req(client, restReq, Op);

			Op = Client.opCreate(Req.switchSetPIOOutputMask, board, mask);
			restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			EXP2Restful.send_rest_req(client, restReq, Op);
		} else { 
			client.opSendRecv(
					slot,
					new Operation[] {
							Client.opCreate(Req.switchSetPIOOutput, board, value),
							Client.opCreate(Req.switchSetPIOOutputMask, board, mask)
					},
					new Operation[] {
							Client.opCreate(Resp.switchSetPIOOutput),
							Client.opCreate(Resp.switchSetPIOOutputMask)
					});
		}
	}

	/**
	 * Returns the PIO output word of one board; the REST answer is parsed as a decimal integer.
	 */
	public static int getTtlDrive(Client client, int slot, int board, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			Operation Op = Client.opCreate(Req.switchGetPIOOutput, board);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			return Integer.parseInt(EXP2Restful.send_rest_req(client, restReq, Op));
		} else {
			Operation resp;
			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchGetPIOOutput, board)
			}, new Operation[] {
					resp = Client.opCreate(Resp.switchGetPIOOutput)
			});

			return (Integer)resp.getArg(1);
		}
	}

	/**
	 * Returns the PIO input word of one board, read the same way as getTtlDrive.
	 */
	public static int getTtlInput(Client client, int slot, int board, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			Operation Op = Client.opCreate(Req.switchGetPIOInput,  board);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			return Integer.parseInt(EXP2Restful.send_rest_req(client, restReq, Op));
		} else {

			Operation resp;

			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchGetPIOInput, board)
			}, new Operation[] {
					resp = Client.opCreate(Resp.switchGetPIOInput)
			});

			return (Integer)resp.getArg(1);
		}
	}

	/**
	 * Returns the PIO output mask of one board, read the same way as getTtlDrive.
	 */
	public static int getTtlMask(Client client, int slot, int board, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			Operation Op = Client.opCreate(Req.switchGetPIOOutputMask,  board);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			return Integer.parseInt(EXP2Restful.send_rest_req(client, restReq, Op));

		} else {

			Operation resp;

			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchGetPIOOutputMask, board)
			}, new Operation[] {
					resp = Client.opCreate(Resp.switchGetPIOOutputMask)
			});

			return (Integer)resp.getArg(1);
		}
	}

	/**
	 * Reusable reader of drive, input and mask words for every PIO board; get overwrites the three
	 * public sets, indexed by board number.
	 */
	public static class TtlState {
		public IntegerBitSet drives = new IntegerBitSet();
		public IntegerBitSet inputs = new IntegerBitSet();
		public IntegerBitSet masks = new IntegerBitSet();

		private Operation[] reqs = null;

		private Operation[] driveResps = null;
		private Operation[] inputResps = null;
		private Operation[] maskResps = null;

		private Operation[] resps = null;

		/**
		 * Builds 3 * boardCount requests laid out as all drive reads, then all input reads, then
		 * all mask reads. For boardCount 2: requests 0 and 1 are drives, 2 and 3 inputs, 4 and 5
		 * masks. The typed response arrays alias the matching slots of resps, so one opSendRecv
		 * fills them all.
		 */
		public TtlState(int boardCount) {
			driveResps = new Operation[boardCount];
			inputResps = new Operation[boardCount];
			maskResps = new Operation[boardCount];

			reqs = new Operation[3 * boardCount];

			resps = new Operation[3 * boardCount];

			int i;

			for (i = 0; i < boardCount; i++) {
				reqs[i] = Client.opCreate(Req.switchGetPIOOutput, i);
				resps[i] = (driveResps[i] = Client.opCreate(Resp.switchGetPIOOutput));
			}

			// After the first loop i equals boardCount, so base is the start of the input block.
			int base = i;

			for (i = 0; i < boardCount; i++) {
				reqs[base + i] = Client.opCreate(Req.switchGetPIOInput, i);
				resps[base + i] = (inputResps[i] = Client.opCreate(Resp.switchGetPIOInput));
			}

			// base now points at the start of the mask block, at 2 * boardCount.
			base += i;

			for (i = 0; i < boardCount; i++) {
				reqs[base + i] = Client.opCreate(Req.switchGetPIOOutputMask, i);
				resps[base + i] = (maskResps[i] = Client.opCreate(Resp.switchGetPIOOutputMask));
			}
		}

		/**
		 * Fills drives, inputs and masks for boards 0..boardCount-1.
		 */
		public void get(Client client, int slot, int chassis) throws IOException {
			// REST cards get three separate requests per board instead of the prebuilt batch.
			if (EXP2Restful.Card_Use_RestAPI(client)) {
				for (int i = 0; i < driveResps.length; i++) {
					drives.setValue(i, getTtlDrive(client, slot, i, chassis));
					inputs.setValue(i, getTtlInput(client, slot, i, chassis));
					masks.setValue(i, getTtlMask(client, slot, i, chassis));
				}
				return;
			}
			// With zero boards nothing is sent and the three sets are left unchanged.
			if (reqs.length > 0)
				client.opSendRecv(slot, reqs, resps);

			for (int i = 0; i < driveResps.length; i++)
				drives.setValue(i, (Integer)driveResps[i].getArg(1));

			for (int i = 0; i < inputResps.length; i++)
				inputs.setValue(i, (Integer)inputResps[i].getArg(1));

			for (int i = 0; i < maskResps.length; i++)
				masks.setValue(i, (Integer)maskResps[i].getArg(1));
		}
	}

	/**
	 * Stores bitSet's words on the card as saved state number index.
	 */
	public static void setSavedState(Client client, int slot, int index, IntegerBitSet bitSet, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			Operation Op = Client.opCreate(Req.switchSaveState, index, bitSet.toArray());
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			EXP2Restful.send_rest_req(client, restReq, Op);

		} else {
			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchSaveState, index, bitSet.toArray())
			}, new Operation[] {
					Client.opCreate(Resp.switchSaveState)
			});
		}
	}

	/**
	 * Asks the card to apply saved state number index to its outputs.
	 */
	public static void loadState(Client client, int slot, int index, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			Operation Op = Client.opCreate(Req.switchLoadState, index);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			EXP2Restful.send_rest_req(client, restReq, Op);
		} else {
			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchLoadState, index)
			}, new Operation[] {
					Client.opCreate(Resp.switchLoadState) });
		}
	}

	/**
	 * Removes saved state number index from the card.
	 */
	public static void eraseState(Client client, int slot, int index, int chassis) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			Operation Op = Client.opCreate(Req.switchEraseSavedState, index);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			EXP2Restful.send_rest_req(client, restReq, Op);

		} else {

			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchEraseSavedState, index)
			}, new Operation[] {
					Client.opCreate(Resp.switchEraseSavedState)
			});
		}
	}

	/**
	 * Reads a saved state, limited to as many words as bitSet currently holds.
	 */
	public static void getSavedState(Client client, int slot, int index, IntegerBitSet bitSet, int chassis) throws IOException, ConfigurationException {
		getSavedState(client, slot, index, bitSet, bitSet.length() / IntegerBitSet.INT_BITS, chassis);
	}

	/**
	 * On the binary path at most intLength words are copied, starting at word 0; on REST every
	 * word of the answer is stored.
	 */
	public static void getSavedState(Client client, int slot, int index, IntegerBitSet bitSet, int intLength, int chassis) throws IOException, ConfigurationException {
		if (EXP2Restful.Card_Use_RestAPI(client)){
			Operation Op = Client.opCreate(Req.switchGetSavedState, index);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			String resp = EXP2Restful.send_rest_req(client, restReq, Op);

			int[] respArry = EXP2Restful.String2IntAry(resp);
			if (respArry == null)
				throw new IOException("Get saved state error");

			bitSet.set(respArry);

		} else {

			Operation resp;

			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchGetSavedState, index)
			}, new Operation[] {
					resp = Client.opCreate(Resp.switchGetSavedState)
			});

			// Argument 1 of the response holds the saved words.
			int[] data = (int[])resp.getArg(1);

			for (int i = 0; i < data.length && i < intLength; i++)
				bitSet.setValue(i, data[i]);
		}
	}

	/**
	 * Finds which of the card's saved states exist, then reports whether state 1 is among them;
	 * the other entries of the array do not change the result.
	 */
	public static boolean getResetStateExists(Client client, int slot, int chassis) throws IOException {
		byte[] stateExists;
		// Three ways to get the existence flags: one REST read per index 0..127 (null answer means
		// empty), one switchCheckSavedStates request, or, when the card reports that request as
		// unsupported, one switchGetSavedState probe per index.
		try {
			if (EXP2Restful.Card_Use_RestAPI(client)){ 
				stateExists = new byte[128];
				RestREQ restReq;

				for (int index = 0; index < stateExists.length; index++) {
					String response;

					Operation Op = Client.opCreate(Req.switchGetSavedState, index);
					restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
					response = EXP2Restful.send_rest_req(client, restReq, Op);

					if (response == null)
						stateExists[index] = 0;
					else
						stateExists[index] = 1;
				}
			} else {

				Operation resp;

				client.opSendRecv(slot, new Operation[] {
						Client.opCreate(Req.switchCheckSavedStates)
				}, new Operation[] {
						resp = Client.opCreate(Resp.switchCheckSavedStates)
				});



				stateExists = (byte[])resp.getArg(1);
			}
		} catch (Client.RetvalException exc) {
			// In the probe loop a successful read marks the index present; one particular return
			// value marks it empty and any other error is rethrown.
			if (((Integer)exc.getRetval()) == Errors.NET_E_OP_UNSUPPORTED) {
				Operation[] reqs = new Operation[] {
						Client.opCreate(Req.switchGetSavedState)
				};
				Operation[] resps = new Operation[] {
						Client.opCreate(Resp.switchGetSavedState)
				};

				// The fallback assumes 128 saved-state indices, as the REST path does.
				stateExists = new byte[128];

				for (int i = 0; i < stateExists.length; i++) {
					reqs[0].setArg(0, i);

					try {
						client.opSendRecv(slot, reqs, resps);

						stateExists[i] = 1;
					} catch (Client.RetvalException exc2) {
						if (((Integer)exc2.getRetval()) == -2147385317)
							stateExists[i] = 0;
						else
							throw exc2;
					}
				}
			} else
				throw exc;
		}

		// Only index 1 can make this return true.
		for (int i = 0; i < stateExists.length; i++) {
			if (stateExists[i] != 0 && i == 1)
				return true;
		}
		return false;
	}

	/**
	 * Builds one NamedInteger per saved state, using the same three ways of finding existing
	 * states as getResetStateExists. Existing states are listed; empty ones are added only when
	 * all is true. Index 0 is labelled as the power-up state and index 1 as the reset state.
	 */
	public static NamedInteger[] getSavedStateNames(Client client, int slot, boolean all, int chassis) throws IOException {
		byte[] stateExists;
		try {
			if (EXP2Restful.Card_Use_RestAPI(client)){ 
				stateExists = new byte[128];
				RestREQ restReq;

				for (int index = 0; index < stateExists.length; index++) {
					String response;

					Operation Op = Client.opCreate(Req.switchGetSavedState, index);
					restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
					response = EXP2Restful.send_rest_req(client, restReq, Op);

					if (response == null)
						stateExists[index] = 0;
					else
						stateExists[index] = 1;
				}
			} else {

				Operation resp;

				client.opSendRecv(slot, new Operation[] {
						Client.opCreate(Req.switchCheckSavedStates)
				}, new Operation[] {
						resp = Client.opCreate(Resp.switchCheckSavedStates)
				});



				stateExists = (byte[])resp.getArg(1);
			}
		} catch (Client.RetvalException exc) {
			// Same unsupported-operation fallback as getResetStateExists: each index is probed and
			// one particular return value means empty.
			if (((Integer)exc.getRetval()) == Errors.NET_E_OP_UNSUPPORTED) {
				Operation[] reqs = new Operation[] {
						Client.opCreate(Req.switchGetSavedState)
				};
				Operation[] resps = new Operation[] {
						Client.opCreate(Resp.switchGetSavedState)
				};

				stateExists = new byte[128];

				for (int i = 0; i < stateExists.length; i++) {
					reqs[0].setArg(0, i);

					try {
						client.opSendRecv(slot, reqs, resps);

						stateExists[i] = 1;
					} catch (Client.RetvalException exc2) {
						if (((Integer)exc2.getRetval()) == -2147385317)
							stateExists[i] = 0;
						else
							throw exc2;
					}
				}
			} else
				throw exc;
		}

		// Entries are added in index order, so the array is sorted by index.
		Collection<NamedInteger> names = new ArrayList<NamedInteger>();

		for (int i = 0; i < stateExists.length; i++) {
			if (stateExists[i] != 0) {
				if (i == 0)
					names.add(new NamedInteger(i, i + " (Power-up state)"));
				else if (i == 1)
					names.add(new NamedInteger(i, i + " (Reset state)"));
				else
					names.add(new NamedInteger(i));
			} else if (all) {
				if (i == 0)
					names.add(new NamedInteger(i, i + " (Power-up state, empty)"));
				else if (i == 1)
					names.add(new NamedInteger(i, i + " (Reset state, empty)"));
				else
					names.add(new NamedInteger(i, i + " (empty)"));
			}
		}

		return names.toArray(new NamedInteger[0]);
	}

	/**
	 * Returns the unscaled image for location, loading it on a cache miss. On REST cards the two
	 * board locations map to dedicated image calls and any other location to the card image named
	 * by display_name; on binary cards the file "images/" + location is read from the card's flash
	 * and decoded by ImageIO.
	 */
	public static synchronized Image getImage(Client client, int slot, String location, int chassis, String display_name) throws IOException {
		// The key includes chassis and slot so identical locations on different cards get separate
		// cache entries.
		String key = chassis + "/" + slot + "/" + location;

		Image image = null;

		Reference<Image> reference = unscaledImages.get(key);

		if (reference != null)
			image = reference.get();

		// A null here means either no entry or an entry the garbage collector has cleared.
		if (image == null) {

			String path = "images/" + location;

			if (EXP2Restful.Card_Use_RestAPI(client)) {
				if (SELFTEST_MAINBOARD.equals(location))
					image = EXP2Restful.GetMainBoardImage(client, slot, chassis);					
				else if (SELFTEST_MEZZANINEBOARD.equals(location))
					image = EXP2Restful.GetDaughterBoardImage(client, slot, chassis);
				else
					image = EXP2Restful.GetCardImage(client, slot, chassis, display_name);
			} else {
				// ImageIO.read returns null when no installed reader can decode the stream, which
				// is turned into an IOException below.
				try (InputStream istream = new BufferedInputStream(new FlashInputStream(client, slot, path))) {
					image = ImageIO.read(istream);
				}
			}

			if (image == null)
				throw new IOException("failed to read image '" + location + "'");

			// Only successfully read images are cached.
			unscaledImages.put(key, new SoftReference<Image>(image));
		}

		return image;
	}

	/**
	 * Returns the image for location resized by scale, built from the cached unscaled image and
	 * cached separately per scale.
	 */
	public static synchronized Image getImage(Client client, int slot, String location, double scale, int chassis, String display_name) throws IOException {
		// A scale of exactly 1.0 shares the unscaled cache entry instead of creating a copy.
		if (scale == 1.0)
			return getImage(client, slot, location,chassis, display_name);

		String key = chassis + "/" + slot + "/" + scale + "/" + location;

		Image image = null;

		Reference<Image> reference = scaledImages.get(key);

		if (reference != null)
			image = reference.get();

		if (image == null) {
			Image unscaledImage = getImage(client, slot, location, chassis, display_name);

			// The cast truncates: scale 0.5 on a 201x100 image gives 100x50, and scale 0.3 on
			// width 101 gives 30.
			int width = (int)(scale * unscaledImage.getWidth(null));
			int height = (int)(scale * unscaledImage.getHeight(null));

			Image scaledImage = unscaledImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);

			// The smoothly scaled image is drawn into a 4-byte ABGR BufferedImage, so the cached
			// value is a concrete raster image of the target size.
			image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

			Graphics2D g2d = (Graphics2D)image.getGraphics();

			g2d.drawImage(scaledImage, null, null);

			// Stored under the scale-specific key, while getImage above keeps the unscaled source
			// in its own cache.
			scaledImages.put(key, new SoftReference<Image>(image));
		}

		return image;
	}

	/**
	 * Kind of a DisplayEntry, derived in getType from which of its fields is filled; the
	 * declaration order is also the order compareTo uses to break ties.
	 */
	public static enum DisplayType {
		RELAY, ATTENUATOR, PIO, OTHER;
	}

	/**
	 * One item shown on a display: a group of relays, a single attenuator or a single PIO. Entries
	 * sort by port, then by drive bits, then by type, then by name.
	 */
	public static class DisplayEntry implements Comparable<DisplayEntry> {

		public Display display = null;

		public Collection<Relay> relays = new ArrayList<Relay>();

		public Attenuator attenuator = null;

		public AttenuatorDefinition attenuatorDefinition = null;

		public Pio pio = null;

		/**
		 * Lazily computed by getBits and getName and kept afterwards; relays added after the first
		 * call do not change them.
		 */
		private Collection<Integer> bits = null;

		private String name = null;


		public DisplayEntry(Display display, Relay relay) {
			this.display = display;

			relays.add(relay);
		}

		public DisplayEntry(Display display, Attenuator attenuator, AttenuatorDefinition attenuatorDefinition) {
			this.display = display;
			this.attenuator = attenuator;
			this.attenuatorDefinition = attenuatorDefinition;
		}

		public DisplayEntry(Display display, Pio pio) {
			this.display = display;
			this.pio = pio;
		}

		public String getName() {
			// For relays the loop visits every relay and the last one decides: its name when its
			// map is non-empty, otherwise its group. An entry with none of the three parts gets an
			// empty name.
			if (name == null) {
				if (relays != null && relays.size() > 0)
					for (Relay relay : relays)
						if (!relay.map.isEmpty())
							name = relay.name;
						else
							name = relay.group;
				else if (attenuator != null)
					name = attenuator.name;
				else if (pio != null)
					name = pio.name;
				else
					name = "";
			}

			return name;
		}

		/**
		 * Relays take precedence over an attenuator, which takes precedence over a PIO.
		 */
		public DisplayType getType() {
			if (relays != null && relays.size() > 0)
				return DisplayType.RELAY;
			else if (attenuator != null)
				return DisplayType.ATTENUATOR;
			else if (pio != null)
				return DisplayType.PIO;
			else
				return DisplayType.OTHER;
		}

		/**
		 * Returns an unmodifiable view of the drive bits. For relays it is the sorted union of
		 * every relay's bits; for an attenuator or PIO it wraps that object's own collection, so
		 * later changes to it show through.
		 */
		public Collection<Integer> getBits() {
			if (bits == null) {
				// The TreeSet both removes duplicate bits shared by grouped relays and keeps them
				// ascending, which compareTo relies on.
				if (relays != null && relays.size() > 0) {
					bits = new TreeSet<Integer>();

					for (Relay relay : relays)
						bits.addAll(relay.bits);
				} else if (attenuator != null)
					bits = attenuator.bits;
				else if (pio != null)
					bits = pio.bits;

				bits = Collections.unmodifiableCollection(bits);
			}

			return bits;
		}
		/**
		 * Uses the first relay's port for relay entries; an entry with no relay, attenuator or PIO
		 * reports -1.
		 */
		public Integer getPort() {
			if (relays != null && relays.size() > 0) {
				for (Iterator<Relay> iterator = relays.iterator(); iterator.hasNext();) {
					Relay relay = iterator.next();

					return relay.port;
				}
			} else {
				if (attenuator != null)
					return attenuator.port;
				else if (pio != null)
					return pio.port;
			}

			return -1;
		}

		/**
		 * Ties on port are broken by comparing bit lists element by element; a list that runs
		 * longer after an equal prefix sorts later. For example, at equal ports {3, 4} sorts
		 * before {3, 5}, and {3} before {3, 4}.
		 */
		public int compareTo(DisplayEntry entry) {
			int ret = getPort().compareTo(entry.getPort());

			if (ret != 0)
				return ret;

			// The iterators follow getBits order, which is ascending for relay entries because of
			// the TreeSet.
			Iterator<Integer> it = getBits().iterator(), itt = entry.getBits().iterator();

			while (it.hasNext() && itt.hasNext()) {
				ret = it.next().compareTo(itt.next());

				if (ret != 0)
					return ret;
			}

			if (it.hasNext()) {
				return 1;
			} else if (itt.hasNext()) {
				return -1;
			}

			// Enum compareTo uses declaration order: RELAY, ATTENUATOR, PIO, OTHER.
			ret = getType().compareTo(entry.getType());

			if (ret != 0)
				return ret;

			ret = getName().compareTo(entry.getName());

			if (ret != 0)
				return ret;

			return 0;
		}

		public String toString() {
			return "[DisplayEntry display:" + display.id + (relays.size() > 0 ? ",relays:" + relays : "") + (attenuator != null ? ",attenuator:" + attenuator : "") + (pio != null ? ",pio:" + pio : "") + "]";
		}

	}

	/**
	 * Counts hard PIO boards as the highest board number plus one; with no hard PIOs the result is
	 * 0, and a single PIO on board 2 gives 3.
	 */
	public static int getTtlCount(Collection<DisplayEntry> displays) {
		int boardMax = -1;

		for (DisplayEntry entry : displays)
			if (entry.pio != null && entry.pio.type == Pio.Type.hard)
				boardMax = Math.max(boardMax, entry.pio.board);

		return boardMax + 1;
	}

	/**
	 * Builds the bit set of drive lines whose default level is set for every non-internal relay
	 * throw. A throw's level is activeHigh XOR (type is not NC): the throw's own line gets that
	 * level and its complement line the opposite, and only lines that end up true are set.
	 */
	public static IntegerBitSet getInvertBitSet(Collection<Relay> relays) {
		IntegerBitSet invertBitSet = new IntegerBitSet();

		for (Relay relay : relays) {
			if (!Configurations.isInternal(relay)) {
				for (Relay.Connection connection : relay.connections) {
					for (Relay.Throw thro : connection.thros) {
						// For example, activeHigh false with a non-NC throw gives true, so index
						// is set; activeHigh true with a non-NC throw gives false, so the
						// complement line is set instead.
						boolean value = thro.activeHigh != (thro.type != Relay.Throw.Type.NC);

						if (thro.index >= 0 && value)
							invertBitSet.set(thro.index);

						if (thro.complementIndex >= 0 && !value)
							invertBitSet.set(thro.complementIndex);
					}
				}
			}
		}

		return invertBitSet;
	}

	/**
	 * Builds the default drive pattern for relays, PIOs and attenuators; any collection may be
	 * null and is then skipped. Relay throws use the same level rule as getInvertBitSet, the reset
	 * line of each non-internal relay is set, PIO lines take the PIO's invertOutput value, and
	 * each attenuator takes the bits of its lowest numeric setting.
	 */
	public static IntegerBitSet getClearBitSet(Collection<Relay> relays, Collection<Pio> pios, Collection<Attenuator> attenuators, Map<String, AttenuatorDefinition> attenuatorDefinitions) {
		IntegerBitSet clearBitSet = new IntegerBitSet();

		int maxRelayBit = -1;

		if (relays != null) {
			for (Relay relay : relays) {
				boolean isInternal = Configurations.isInternal(relay);

				for (Relay.Connection connection : relay.connections) {
					for (Relay.Throw thro : connection.thros) {
						boolean value = thro.activeHigh != (thro.type != Relay.Throw.Type.NC);

						// Internal relays still count toward the highest relay line even though
						// their bits are not written.
						if (thro.index >= 0) {
							maxRelayBit = Math.max(thro.index, maxRelayBit);

							if (!isInternal) {
								clearBitSet.set(thro.index, value);
							}
						}

						if (thro.complementIndex >= 0) {
							maxRelayBit = Math.max(thro.complementIndex, maxRelayBit);

							if (!isInternal) {
								clearBitSet.set(thro.complementIndex, !value);
							}
						}
					}
				}

				// The reset line is driven in the default pattern.
				if (!isInternal && relay.reset != null && relay.reset.index >= 0) {
					clearBitSet.set(relay.reset.index);
				}
			}
		}

		if (pios != null) {
			for (Pio pio : pios) {
				// Every line of a PIO gets the same level: set when its output is inverted, clear
				// otherwise.
				boolean value = pio.invertOutput;

				for (int index : pio.bits) {
					clearBitSet.set(index, value);
				}
			}
		}

		if (attenuators != null && attenuatorDefinitions != null) {
			for (Attenuator attenuator : attenuators) {
				// Attenuators whose definition name is not in the map are skipped.
				AttenuatorDefinition attenuatorDefinition = attenuatorDefinitions.get(attenuator.definition);

				if (attenuatorDefinition != null) {
					String value = null;

					// Picks the pair with the smallest numeric first element; its second element
					// is the setting's bit pattern. For example, pairs ("10", a) and ("0", b)
					// select b.
					Double min = Double.MAX_VALUE;

					try {
						for (Vector<String> vec : attenuatorDefinition.pairs) {
							Double setting = Double.parseDouble(vec.get(0));

							if (setting < min) {
								min = setting;

								value = vec.get(1);
							}
						}

						if (value != null) {
							// bitMap maps a drive line (key) to a bit position within the chosen
							// setting (value), so each drive line copies one bit of that pattern.
							IntegerBitSet bitSet = new IntegerBitSet(value);

							for (Map.Entry<Integer, Integer> entry : attenuator.bitMap.entrySet())
								clearBitSet.set(entry.getKey(), bitSet.get(entry.getValue()));
						}
					} catch (NumberFormatException exc) {
						// skip attenuator definitions with unparsable settings
					}
				}
			}
		}

		// Runs only when the highest relay line lies at or beyond the set's current length, and
		// clears that line.
		if (maxRelayBit >= 0 && maxRelayBit >= clearBitSet.length())
			clearBitSet.clear(maxRelayBit);

		return clearBitSet;
	}

	/**
	 * Pairs relays, attenuators and PIOs with their displays and returns the entries sorted by
	 * DisplayEntry.compareTo. Items whose display id is not in the map are dropped.
	 */
	public static Collection<DisplayEntry> getDisplays(Map<String, Display> displays, Collection<Relay> relays, Map<String, RelayDefinition> relayDefinitions, Collection<Attenuator>attenuators,  Map<String, AttenuatorDefinition> attenuatorDefinitions, Collection<Pio> pios) throws IOException, ConfigurationException {
		Collection<DisplayEntry> displayEntries = new ArrayList<DisplayEntry>();

		Map<String, DisplayEntry> entryMap = new HashMap<String, DisplayEntry>();

		// Relays with an empty group get their own entry; relays sharing a group name are
		// collected into one entry, which keeps the display of the first relay seen in that group.
		for (Relay relay : relays) {
			Display display = displays.get(relay.display);

			if (display != null) {
				if (relay.group.isEmpty()) {
					displayEntries.add(new DisplayEntry(display, relay));
				} else {
					DisplayEntry entry = entryMap.get(relay.group);

					if (entry != null) {
						entry.relays.add(relay);
					} else {
						// Grouped entries are kept aside and appended after the other entries; the
						// final sort fixes their position anyway.
						entryMap.put(relay.group, new DisplayEntry(display, relay));
					}
				}
			}
		}

		for (Attenuator attenuator : attenuators) {
			Display display = displays.get(attenuator.display);

			if (display != null) {
				displayEntries.add(new DisplayEntry(display, attenuator, attenuatorDefinitions.get(attenuator.definition)));
			}
		}

		for (Pio pio : pios) {
			Display display = displays.get(pio.display);

			if (display != null)
				displayEntries.add(new DisplayEntry(display, pio));
		}

		displayEntries.addAll(entryMap.values());

		// The cast holds because displayEntries is created as an ArrayList above.
		Collections.sort((List<DisplayEntry>)displayEntries);

		return displayEntries;
	}
	//relayIds: board -> port -> definition
	public static Collection<Relay> getRelaysFromIds(List<List<RelayDefinition>> relayIds, Map<Integer, Integer> portRemaps, String model) {
		// Expands per-board, per-port relay definitions into concrete Relay copies, indexed as
		// board then port as the comment above says. A first pass decides per remapped port
		// whether names get a numeric subport suffix; a second pass copies each template, names
		// it, prefixes its channels and offsets its drive lines by the port's first drive line. A
		// null definition marks a port without relays, which getPiosFromIds handles.
		Collection<Relay> relays = new ArrayList<Relay>();

		String prefix = "SW";
		String delimiter = DriveLine.WORD_DELIMITER;

		// Board numbers appear in names only when there is more than one board.
		boolean multiboard = relayIds.size() > 1;

		int board = 0;

		for (Collection<RelayDefinition> definitions : relayIds) {
			// subports[p] starts at -2 per board. A port reached once by a single-relay definition
			// ends at -1 and gets no suffix. A port reached by a multi-relay definition, or twice,
			// ends at 0, and its relays are then numbered 1, 2 and so on.
			int[] subports = new int[definitions.size()];
			Arrays.fill(subports, -2);

			int port = 0;

			for (RelayDefinition definition : definitions) {
				if (definition != null) {
					// A port with no remap entry keeps its own number.
					Integer portRemap = portRemaps.get(port);

					if (portRemap == null)
						portRemap = port;

					// Once a port reaches 0 or above it is not changed again; remaps outside the
					// array are ignored. For example, two single-relay definitions remapped to
					// port 2 take it from -2 to -1 and then to 0.
					if (portRemap >= 0 && portRemap < subports.length && subports[portRemap] < 0) {
						if (definition.relays.size() > 1)
							subports[portRemap] = 0;
						else
							subports[portRemap]++;
					}
				}

				port++;
			}

			port = 0;

			for (RelayDefinition definition : definitions) {
				if (definition != null) {
					// The first drive line of the port is the offset added to every template line
					// index.
					int baseIndex = DriveLine.firstBit(board, port);

					// For this model the drive lines are taken from the mirrored port position:
					// with 8 ports, port 0 uses position 7.
					if (model.equals("SMX-7200")){
						int val = definitions.size()-port-1;
						baseIndex = DriveLine.firstBit(board, val);
					} //if

					// Ports with no drive line produce no relays.
					if (baseIndex >= 0) {
						Integer portRemap = portRemaps.get(port);

						if (portRemap == null)
							portRemap = port;

						// Names look like "SW3" on a single board, or "SW" + board+1 + delimiter +
						// port+1 on several boards; for example board 0, remapped port 2 on one
						// board gives "SW3".
						String name = prefix;

						if (multiboard)
							name += (board+1) + delimiter;

						name += portRemap + 1;

						// subport is the counter carried across this port's relays; -1 means no
						// suffix.
						int subport = portRemap >= 0 && portRemap < subports.length ? subports[portRemap] : -1;

						for (Relay template : definition.relays) {
							// Each template is copied, so the offsets and name prefixes below do
							// not change the shared definition.
							Relay relay = new Relay(template);

							relay.definition = definition.id;

							// The counter is incremented before use, so the first suffix is 1.
							if (subport >= 0)
								relay.name = name + delimiter + ++subport;
							else
								relay.name = name;

							relay.port = portRemap;

							if (!relay.group.isEmpty())
								relay.group = name + delimiter + relay.group;

							// Channel names are prefixed with the relay name, so equal template
							// channel names stay distinct across relays.
							for (Relay.Connection connection : relay.connections) {
								connection.channel = relay.name + delimiter + connection.channel;

								for (Relay.Throw thro : connection.thros) {
									thro.channel = relay.name + delimiter + thro.channel;

									// Negative indices mean no line and are left unshifted and out
									// of relay.bits.
									if (thro.index >= 0) {
										thro.index += baseIndex;

										relay.bits.add(thro.index);
									}

									if (thro.complementIndex >= 0) {
										thro.complementIndex += baseIndex;

										relay.bits.add(thro.complementIndex);
									}
								}
							}

							if (relay.reset != null && relay.reset.index >= 0) {
								relay.reset.index += baseIndex;

								relay.bits.add(relay.reset.index);
							}

							relays.add(relay);
						}

						// The counter is written back so a later definition remapped to the same
						// port continues the numbering.
						if (portRemap >= 0 && portRemap < subports.length)
							subports[portRemap] = subport;
					}
				}

				port++;
			}//for
			board++;
		}//for

		return relays;
	}

	/**
	 * Creates a soft PIO for each port that has no relay definition, covering that port's trimmed
	 * drive lines. Whenever any port remap is configured the result is empty.
	 */
	public static Collection<Pio> getPiosFromIds(List<List<RelayDefinition>> relayIds, Map<Integer, Integer> portRemaps, String model) {
		Collection<Pio> pios = new ArrayList<Pio>();

		if (portRemaps.size() > 0)
			return pios;

		String prefix = "PIO";
		String delimiter = DriveLine.WORD_DELIMITER;

		boolean multiboard = relayIds.size() > 1;

		int board = 0;

		for (Collection<RelayDefinition> definitions : relayIds) {
			int port = 0;

			for (RelayDefinition definition : definitions) {
				// Only ports without a relay definition become PIOs.
				if (definition == null) {
					Collection<Integer> bits = DriveLine.toTrimmedBits(board, port);
					// Same mirrored port position for this model as in getRelaysFromIds.
					if (model.equals("SMX-7200")){
						int val = definitions.size()-port-1;
						bits = DriveLine.toTrimmedBits(board, val);
					} //if

					if (bits.size() > 0) {
						String name = prefix;

						if (multiboard)
							name += (board+1) + delimiter;

						name += port + 1;

						// Soft PIO with text display, display id "pio" and port set below; the
						// port is the unremapped one because remapped cards return before this
						// point.
						Pio pio = new Pio(name, Pio.Type.soft, "text", null, "pio", false, false, bits, -1);

						pio.port = port;

						pios.add(pio);
					}
				}

				port++;
			}//for
			board++;
		}//for

		return pios;
	}

	/**
	 * Reads the relay id list of every board and resolves each id through relayDefinitionRemaps to
	 * a definition name, then through relayDefinitions to the definition. The result is board then
	 * port, as consumed by getRelaysFromIds and getPiosFromIds, and ids that resolve to nothing
	 * become null entries.
	 */
	public static List<List<RelayDefinition>> getRelayIds(Client client, int slot, Map<Integer, String> relayDefinitionRemaps, Map<String, RelayDefinition> relayDefinitions, int chassis) throws IOException {		List<List<RelayDefinition>> allDefinitions = new ArrayList<List<RelayDefinition>>();

		if (EXP2Restful.Card_Use_RestAPI(client)){
			int[] respArry;

			// On REST the module info answer is compared against model names first.
			Operation Op = Client.opCreate(Common.Req.moduleInfo);
			RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
			String resp = EXP2Restful.send_rest_req(client, restReq, Op);
			if (resp == null)
				throw new IOException("Read relay ids error");

			// These two models get a fixed single-entry id list instead of a switchGetRelayIDs
			// query.
			if (resp.equals("SMX-7121") || (resp.equals("SMX-7122"))) {
				respArry = new int[]{1};// fixed relay id for these models
			} else {
				Op = Client.opCreate(Req.switchGetRelayIDs);
				restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
				resp = EXP2Restful.send_rest_req(client, restReq, Op);
				respArry = EXP2Restful.String2IntAry(resp);
			}//else
			if (respArry == null)
				throw new IOException("Read relay ids error");

			// REST cards are always treated as a single board.
			List<RelayDefinition> boardDefinitions = new ArrayList<RelayDefinition>();
			allDefinitions.add(boardDefinitions);
			for (int id : respArry){
				boardDefinitions.add(relayDefinitions.get(relayDefinitionRemaps.get(id)));
			}//for


		} else {
			Operation[] reqs = new Operation[] {
					Client.opCreate(Req.switchGetRelayIDs)
			};
			Operation[] resps = new Operation[] {
					Client.opCreate(Resp.switchGetRelayIDs)
			};

			List<RelayDefinition> boardDefinitions;

			// Boards are queried with increasing index until the card answers with an error.
			try {
				for (int i = 0; ; i++) {
					reqs[0].setArgs(i);

					client.opSendRecv(slot, reqs, resps);

					boardDefinitions = new ArrayList<RelayDefinition>();

					// Board i's list is added only after its request succeeded, so a failing board
					// adds no list.
					allDefinitions.add(i, boardDefinitions);

					int[] data = (int[])resps[0].getArg(1);

					for (int id : data)
						boardDefinitions.add(relayDefinitions.get(relayDefinitionRemaps.get(id)));
				}
			} catch (RetvalException exc) {
				int status = (Integer)exc.getRetval();

				// Two particular return values end the board loop normally; any other error is
				// rethrown.
				if (status != -2147385316 && status != -2147385320)
					throw exc;
			}
		}

		return allDefinitions;
	}

	/**
	 * Returns a deep copy of the configuration document at location, parsing and caching it on a
	 * miss. REST cards serve their DCF text directly; binary cards read the file location from
	 * flash. Parse and I/O failures become ConfigurationException.
	 */
	public static synchronized Document getConfiguration(Client client, int slot, String location, int chassis) throws ConfigurationException {
		String key = chassis + "/" + slot + "/" + location;

		Document configuration = null;

		Reference<Document> reference = configurations.get(key);

		if (reference != null)
			configuration = reference.get();

		if (configuration == null) {
			try {
				InputStream istream;

				if (EXP2Restful.Card_Use_RestAPI(client)) {
					String dcf = EXP2Restful.GetCardDcf(client, slot, chassis);
					if (dcf == null)
						throw new IOException("no configuration served");
					// String.getBytes uses the platform default charset to turn the served text
					// back into bytes for the parser.
					istream = new ByteArrayInputStream(dcf.getBytes());
				} else
					istream = new BufferedInputStream(new FlashInputStream(client, slot, location));

				// try-with-resources on an existing effectively final variable closes the stream
				// whichever branch opened it.
				try (istream) {
					configuration = parseConfiguration(istream);
				}
			} catch (SAXException exc) {
				throw new ConfigurationException("failed to parse configuration '" + location + "', " + exc.getMessage());
			} catch (ParserConfigurationException exc) {
				throw new ConfigurationException("failed to parse configuration '" + location + "', " + exc.getMessage());
			} catch (IOException exc) {
				throw new ConfigurationException("failed to get configuration '" + location + "', " + PlatformCore.getMessage(exc));
			}

			// The main module definition must not be a library document.
			if (location.equals("moduleDefinition.dcf")) {
				Root.Type type = Configurations.getType(configuration);
				if (type == Root.Type.library) {
					throw new ConfigurationException("library found in place of configuration");
				}
			}

			configurations.put(key, new SoftReference<Document>(configuration));
		}

		// Callers get a clone, so edits to the returned document never reach the cached copy.
		return (Document)configuration.cloneNode(true);
	}

	/**
	 * Returns the main configuration under "moduleDefinition.dcf" together with every library file
	 * it references, each loaded through getConfiguration and therefore cached and cloned.
	 */
	public static Map<String, Document> getLibraries(Client client, int slot, int chassis) throws ConfigurationException {
		Map<String, Document> libraries = new HashMap<String, Document>();

		Document configuration = getConfiguration(client, slot, "moduleDefinition.dcf", chassis);

		libraries.put("moduleDefinition.dcf", configuration);

		// The library file names come from the main configuration, so it must be loaded first.
		Collection<String> filenames = Configurations.compileAllLibraries(configuration);

		for (String filename : filenames)
			libraries.put(filename, getConfiguration(client, slot, filename, chassis));

		return libraries;
	}

	/**
	 * Accepts every document; both transformConfiguration variants call it before writing.
	 */
	public static void checkConfiguration(Document configuration) throws ConfigurationException {
	}

	/**
	 * Writes each document in libraries to flash under its map key, then updates the FRAM relay
	 * settings from configuration. Transformer failures and I/O failures become
	 * ConfigurationException; the configuration document itself is only written if it is one of
	 * the library map values.
	 */
	public static synchronized void setConfiguration(Client client, int slot, Document configuration, Map<String, Document> libraries, int rdbCount) throws ConfigurationException {
		try {
			for (Map.Entry<String, Document> entry : libraries.entrySet()) {
				String filename = entry.getKey();
				Document library = entry.getValue();

				// Each file's stream is closed before the next file is written.
				try (OutputStream ostream = new BufferedOutputStream(new FlashOutputStream(client, slot, filename))) {
					transformConfiguration(library, ostream);
				}
			}

			// The FRAM update runs only after every library file was written without error.
			setFram(client, slot, configuration, libraries.values(), rdbCount);
		} catch (javax.xml.transform.TransformerConfigurationException exc) {
			throw new ConfigurationException(exc);
		} catch (TransformerException exc) {
			throw new ConfigurationException(exc);
		} catch (IOException exc) {
			throw new ConfigurationException("failed to save configuration.");
		}
	}

	/**
	 * Parses an XML configuration with a default DocumentBuilderFactory and returns the DOM; the
	 * input stream is not closed here.
	 */
	public static Document parseConfiguration(InputStream in) throws SAXException, ParserConfigurationException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs out of parsed configurations
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		return builder.parse(in);
	}

	/**
	 * Serializes the document with an identity Transformer to a Writer and flushes it; the Writer
	 * is not closed here.
	 */
	public static void transformConfiguration(Document document, Writer out) throws javax.xml.transform.TransformerConfigurationException, javax.xml.transform.TransformerException, ConfigurationException, IOException {
		checkConfiguration(document);

		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(out);

		transformer.transform(source, result);

		out.flush();
	}

	/**
	 * Same as the Writer variant, for a byte stream; the caller owns and closes the stream.
	 */
	public static void transformConfiguration(Document document, OutputStream out) throws javax.xml.transform.TransformerConfigurationException, javax.xml.transform.TransformerException, ConfigurationException, IOException {
		checkConfiguration(document);

		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(out);

		transformer.transform(source, result);

		out.flush();
	}

	/**
	 * Returns an empty DOM document for building a configuration from scratch.
	 */
	public static Document newConfiguration() throws ConfigurationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			return builder.newDocument();
		} catch (javax.xml.parsers.ParserConfigurationException exc) {
			throw new ConfigurationException(exc);
		}
	}

	/**
	 * Derives each relay board's FRAM relay-config register from the latching, non-latching and
	 * reset relays and attenuators in configuration, then writes signature, settling time and
	 * config in that order. Every board number derived from a drive line must be below rdbCount,
	 * since it indexes the per-board arrays.
	 */
	public static void setFram(Client client, int slot, Document configuration, Collection<Document> libraries, int rdbCount) throws IOException, ConfigurationException {
		int[] configRegisters = new int[rdbCount];
		int[] settlingTimeRegisters = new int[rdbCount];

		for (int rdb = 0; rdb < rdbCount; rdb ++) {
			// Every board gets the same fixed settling-time value.
			settlingTimeRegisters[rdb] = 20000;
			// Of the current config register only bit 31 is kept; every other bit is rebuilt
			// below.
			configRegisters[rdb] = getFRAM(client, slot, rdb, FRAM_RELAY_CONFIG_REG, 1)[0];
			configRegisters[rdb] &= (1 << 31);
		}

		int[] latching = new int[rdbCount];
		int[] nonlatching = new int[rdbCount];
		int[] reset = new int[rdbCount];

		// Each relay marks its lowest drive line's bank as latching when it has a latching reset,
		// otherwise as non-latching, and marks the bank of its reset line in reset.
		NodeList nodes = Configurations.findAllRelays(configuration);

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			if (node instanceof Element && !Configurations.isInternal((Element)node)) {
				Relay relay = new Relay(node);


				// The bank and board of the relay's lowest drive line decide which bits are
				// marked.
				int index = Configurations.lowDriveLine(relay);
				int bank = DriveLine.bank(index);
				int board = DriveLine.board(index);

				if (relay.reset != null) {
					if (relay.reset.nonlatching)
						nonlatching[board] |= (1<<bank);
					else
						latching[board] |= (1<<bank);

					if(relay.reset.index >=0){
						int resetBank = DriveLine.bank(relay.reset.index);
						reset[board] |= (1<<resetBank);
					}//if_relay_reset_index
				} else
					nonlatching[board] |= (1<<bank);
			}
		}

		// Latchable attenuators mark their bank as latching and the bank of their relay's reset
		// line in reset; all others mark their bank as non-latching.
		nodes = Configurations.findAllAttenuators(configuration);

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				if (node instanceof Element && !Configurations.isInternal((Element)node)) {
					Attenuator atten = new Attenuator(node);


					int index = Configurations.lowDriveLine(atten);
					int bank = DriveLine.bank(index);
					int board = DriveLine.board(index);

					if (atten.latchable){

						if (atten.relay.reset.index >= 0) {
							int resetBank = DriveLine.bank(atten.relay.reset.index);
							reset[board] |= (1<<resetBank);
						}//if
						latching[board] |= (1<<bank);
					}else
						nonlatching[board] |= (1<<bank);
				}
			}
		}


		for (int rdb = 0; rdb < rdbCount; rdb++) {

			// Three 3-bit fields cover banks 0 to 2: bits 22-24 hold latching and not
			// non-latching, bits 19-21 reset and not non-latching, bits 16-18 non-latching or not
			// reset. For example, latching 001, non-latching 010 and reset 001 set bit 22, bit 19,
			// and bits 17 and 18.
			configRegisters[rdb] |= ((latching[rdb] & ~nonlatching[rdb] & 0x07) << 22) | ((~nonlatching[rdb] & reset[rdb] & 0x07) << 19) | (((nonlatching[rdb] | ~reset[rdb]) & 0x07) << 16);

			writeFRAMReg(client, slot, rdb, FRAM_SIGNATURE_REG, FRAM_SIGNATURE_REG_VALUE);
			writeFRAMReg(client, slot, rdb, FRAM_RELAY_SETTLING_TIME_REG, settlingTimeRegisters[rdb]);
			writeFRAMReg(client, slot, rdb, FRAM_RELAY_CONFIG_REG, configRegisters[rdb]);
		}

	}

	/**
	 * Reads length FRAM words from offset on one relay board with a binary switchFRAMRead request;
	 * argument 1 of the response holds the words.
	 */
	public static int[] getFRAM(Client client, int slot, int board, int offset, int length) throws IOException {
		Operation resp;

		client.opSendRecv(slot, new Operation[] {
				Client.opCreate(Req.switchFRAMRead, board, offset, length)
		}, new Operation[] {
				resp = Client.opCreate(Resp.switchFRAMRead)
		});

		return (int[])resp.getArg(1);
	}

	/**
	 * Writes one FRAM word; on REST cards this does nothing.
	 */
	private static void writeFRAMReg(Client client, int slot, int board, int offset, int data) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)){ 
			/* no FRAM write over the REST interface */ 
		}else 
			client.opSendRecv(slot, new Operation[] {
					Client.opCreate(Req.switchFRAMWrite, board, offset, new int[] { data })
			}, new Operation[] {
					Client.opCreate(Resp.switchFRAMWrite)
			});
	}

	/**
	 * Builds base channels with an empty prefix and group 0.
	 */
	public static void addChannels(Map<String, BaseChannel> baseChannels, Collection<Relay> relays, Collection<Channel> channels) {
		addChannels(baseChannels, relays, channels, "", 0);
	}

	/**
	 * Turns relays into BaseConnections between BaseChannels, creating channels by name as they
	 * are first met. Names are passed through fixChannelName with prefix, and every connection
	 * gets the given group. All connections made from one relay become dependents of each other.
	 * Afterwards every channel in the map is finished and its flags are taken from the matching
	 * Channel entry.
	 */
	public static void addChannels(Map<String, BaseChannel> baseChannels, Collection<Relay> relays, Collection<Channel> channels, String prefix, int group) {
		Collection<BaseConnection> dependents = new ArrayList<BaseConnection>();

		Collection<Relay.Throw> thros = new ArrayList<Relay.Throw>();

		for (Relay relay : relays) {


			// Dependents are per relay, so the list is reset before each relay.
			dependents.clear();

			for (Relay.Connection relayConnection : relay.connections) {
				// For mutually exclusive throws the pole channel must be valid; otherwise a
				// connection may have throws without a pole.
				if (relay.throwsAreMutuallyExclusive && !Relay.isValidChannel(relayConnection.channel))
					continue;

				thros.clear();

				// Throws on invalid channels are left out, so a connection's throw positions count
				// only valid throws.
				for (Relay.Throw thro : relayConnection.thros)
					if (Relay.isValidChannel(thro.channel))
						thros.add(thro);

				// Connections with no valid throw are not created.
				if (!thros.isEmpty()) {
					BaseConnection connection = new BaseConnection(thros.size());

					// Throws that are not mutually exclusive make a matrix connection.
					connection.setMatrix(!relay.throwsAreMutuallyExclusive);
					connection.setGroup(group);
					connection.setName(prefix + (relay.name.isEmpty() ? "?" : relay.name));

					// The pole is linked only when its channel name is valid.
					if (Relay.isValidChannel(relayConnection.channel)) {
						BaseChannel channel = getBaseChannel(baseChannels, fixChannelName(prefix, relayConnection.channel));

						channel.addConnection(connection);
						connection.setPole(channel);
					}

					int i = 0;

					for (Relay.Throw thro : thros) {
						BaseChannel channel = getBaseChannel(baseChannels, fixChannelName(prefix, thro.channel));

						channel.addConnection(connection);
						connection.setThrow(i, channel);

						// Position i is the index among valid throws, not in the relay's throw
						// list.
						connection.setThrowBit(i, thro.index, thro.activeHigh, thro.type == Relay.Throw.Type.NC);

						if (thro.complementIndex >= 0)
							connection.setThrowBitComplement(i, thro.complementIndex);

						i++;
					}

					// A reset index of -1 is passed on as is.
					if (relay.reset != null)
						connection.setResetBit(relay.reset.index, relay.reset.automaticReset);

					dependents.add(connection);
				}
			}

			BaseConnection[] dependentsArray = dependents.toArray(new BaseConnection[0]);

			for(int i = 0; i < dependentsArray.length; i++) {
				BaseConnection connection = dependentsArray[i];

				// With several connections per relay, names get "#0", "#1" and so on; for example
				// "SW1#0" and "SW1#1".
				if (dependentsArray.length > 1)
					connection.setName(connection.getName() + "#" + i);

				// Every connection receives the same array, which includes itself.
				connection.setDependents(dependentsArray);
			}
		}

		BaseConnection[] dummy = new BaseConnection[0];

		// All channels in the map are finished, including ones created by earlier calls with the
		// same map.
		for (BaseChannel channel : baseChannels.values())
			channel.finishConnections(dummy, true);

		// Flags are applied only to channels that exist in the map; unknown names are ignored.
		if (channels != null) {
			for (Channel channel : channels) {
				BaseChannel baseChannel = baseChannels.get(fixChannelName(prefix, channel.name));
				if (baseChannel != null) {
					baseChannel.setNeverInUse(channel.neverIsInUse);
					baseChannel.setExternal(!channel.isConfiguration);
					baseChannel.setSource(channel.isSource);
				}
			}
		}
	}


	/**
	 * Looks up a channel by name, creating and registering an empty one on first use.
	 */
	private static BaseChannel getBaseChannel(Map<String, BaseChannel> channels, String name) {
		BaseChannel channel = channels.get(name);


		if (channel == null) {
			channel = new BaseChannel();

			channel.setName(name);

			channels.put(name, channel);
		}

		return channel;
	}

	/**
	 * Builds meta channels with an empty prefix.
	 */
	public static void addMultiwireChannels(Map<String, BaseChannel> baseChannels, Map<String, MetaChannel> metaChannels, Collection<Multiwire> multiwires) {
		addMultiwireChannels(baseChannels, metaChannels, multiwires, "");
	}

	/**
	 * Adds a MetaChannel for each multiwire not yet in the map and links it to every meta channel
	 * already present through a MetaConnection where one can be built. Every meta channel is then
	 * finished.
	 */
	public static void addMultiwireChannels(Map<String, BaseChannel> baseChannels, Map<String, MetaChannel> metaChannels, Collection<Multiwire> multiwires, String prefix) {
		for (Multiwire multiwire : multiwires) {
			String name = fixChannelName(prefix, multiwire.name);

			// A multiwire whose name is already in the map is skipped.
			if (metaChannels.get(name) == null) {
				// A multiwire with a null entry in its channel list yields no meta channel.
				MetaChannel channel = createMetaChannel(multiwire, baseChannels, prefix);

				if (channel != null) {
					// The new channel is added to the map only after this loop, so it is never
					// connected to itself.
					for (MetaChannel otherChannel : metaChannels.values()) {
						MetaConnection connection = createMetaConnection(channel, otherChannel);

						if (connection != null) {
							channel.addConnection(connection);
							otherChannel.addConnection(connection);
						}
					}

					channel.setName(name);

					metaChannels.put(name, channel);
				}
			}
		}

		MetaConnection[] dummy = new MetaConnection[0];

		for (MetaChannel channel : metaChannels.values())
			channel.finishConnections(dummy, true);
	}

	/**
	 * Places each member channel's base channel at the slot given by its type ordinal; types not
	 * listed, or names missing from baseChannels, stay null.
	 */
	private static MetaChannel createMetaChannel(Multiwire multiwire, Map<String, BaseChannel> baseChannels, String prefix) {
		int typeCount = Multiwire.Channel.Type.values().length;

		BaseChannel[] tempChannels = new BaseChannel[typeCount];

		for (Multiwire.Channel channel : multiwire.channels) {
			if (channel == null)
				return null;

			// A later entry of the same type overwrites an earlier one.
			tempChannels[channel.type.ordinal()] = baseChannels.get(fixChannelName(prefix, channel.name));
		}

		return new MetaChannel(tempChannels);
	}

	/**
	 * Tries to join two meta channels through base connections that directly link their matching
	 * base channels. For each matched position i where the two base channels differ, the first
	 * direct connection found supplies its throw index, and its dependents may supply the other
	 * positions. If any such position ends without a connection the result is null.
	 */
	private static MetaConnection createMetaConnection(MetaChannel channel, MetaChannel otherChannel) {
		ex.switchx.path.Channel[] baseChannels = channel.getBaseChannels();
		ex.switchx.path.Channel[] otherBaseChannels = otherChannel.getBaseChannels();

		// count is the number of matching base-channel positions; zero or less means the two
		// cannot be joined.
		int count = MetaChannel.matches(baseChannels, otherBaseChannels);

		if (count <= 0)
			return null;

		Connection[] baseConnections = new Connection[count];
		int[] remaps = new int[count];

		for (int i = 0; i < count; i++) {
			ex.switchx.path.Channel baseChannel = baseChannels[i];
			ex.switchx.path.Channel otherBaseChannel = otherBaseChannels[i];

			// Positions where both sides share the same base channel need no connection and stay
			// null with remap 0.
			if (baseChannel == otherBaseChannel)
				continue;

			for (Connection connection : baseChannel.getConnections()) {
				int index = directlyConnects(connection, baseChannel, otherBaseChannel);

				// Only the first direct connection found for position i is used.
				if (index < 0 || baseConnections[i] != null)
					continue;

				remaps[i] = index;
				baseConnections[i] = connection;

				// Dependents fill other positions, overwriting earlier choices, so positions
				// switched together by one relay come from one relay.
				for (int j = 0; j < baseConnections.length; j++) {
					baseChannel = baseChannels[j];
					otherBaseChannel = otherBaseChannels[j];

					if (baseChannel == otherBaseChannel)
						continue;

					for (Connection dependent : connection.getDependents()) {
						if (dependent == connection)
							continue;

						index = directlyConnects(dependent, baseChannel, otherBaseChannel);

						if (index < 0)
							continue;

						remaps[j] = index;
						baseConnections[j] = dependent;
					}
				}
			}

			// A position that differs on both sides but has no direct connection makes the join
			// impossible.
			if (baseConnections[i] == null)
				return null;
		}

		return createMetaConnection(channel, otherChannel, baseConnections, remaps);
	}

	/**
	 * Wraps the chosen base connections into one MetaConnection with channel as pole and
	 * otherChannel as its only throw.
	 */
	private static MetaConnection createMetaConnection(MetaChannel channel, MetaChannel otherChannel, Connection[] baseConnections, int[] remaps) {
		int[] poleRemaps = new int[remaps.length];
		// Pole remaps are all -1 and the single throw row holds each base connection's throw
		// index.
		int[][] throwRemaps = new int[1][remaps.length];

		for (int i = 0; i < remaps.length; i++) {
			poleRemaps[i] = -1;
			throwRemaps[0][i] = remaps[i];
		}

		MetaConnection connection = new MetaConnection(baseConnections, poleRemaps, throwRemaps, 1);

		connection.setPole(channel);
		connection.setThrow(0, otherChannel);

		// The name joins the base connection names with "/", using "-" for positions without one,
		// for example "SW1#0/-/SW1#1".
		StringBuilder builder = new StringBuilder();

		for (Connection baseConnection : baseConnections) {
			if (builder.length() > 0)
				builder.append("/");

			if (baseConnection != null)
				builder.append(baseConnection.getName());
			else
				builder.append("-");
		}

		connection.setName(builder.toString());

		return connection;
	}

	/**
	 * Returns the throw index by which connection links one channel to the other, with either
	 * channel acting as pole, or -1 when it does not link them directly.
	 */
	private static int directlyConnects(Connection connection, ex.switchx.path.Channel channel, ex.switchx.path.Channel otherChannel) {
		if (connection.hasPole(channel)) {
			int index = connection.hasThrow(otherChannel);

			if (index >= 0)
				return index;
		} else if (connection.hasPole(otherChannel)) {
			int index = connection.hasThrow(channel);

			if (index >= 0)
				return index;
		}

		return -1;
	}

	/**
	 * Applies prefix to a channel name according to its backplane type. PREV and NEXT names move
	 * to the neighbouring prefix, its leading number shifted by -1 or +1, with the marker
	 * stripped; COM names drop both prefix and marker so they are shared; other names just get the
	 * prefix. An empty prefix leaves PREV and NEXT names unchanged.
	 */
	private static String fixChannelName(String prefix, String name) {
		Channel.BackplaneType backplaneType = Channel.BackplaneType.valueOfChannel(name);

		switch (backplaneType) {
		// When the prefix has no leading number, the name keeps the current prefix and its marker.
		case PREV: {
			if (prefix.isEmpty())
				return name;

			String newPrefix = incrementPrefix(prefix, -1);
			if (newPrefix.isEmpty())
				return prefix + name;

			return newPrefix + Channel.BackplaneType.stripChannel(name, backplaneType);
		}
		case NEXT: {
			if (prefix.isEmpty())
				return name;

			String newPrefix = incrementPrefix(prefix, 1);
			if (newPrefix.isEmpty())
				return prefix + name;

			return newPrefix + Channel.BackplaneType.stripChannel(name, backplaneType);
		}
		// The stripped COM name has no prefix, so every caller maps it to the same channel.
		case COM:
			return Channel.BackplaneType.stripChannel(name, backplaneType);
		default:
			return prefix.isEmpty() ? name : prefix + name;
		}
	}

	/**
	 * Replaces the leading digits of prefix with their value plus value; for example "3/" with +1
	 * becomes "4/". Returns an empty string when the prefix does not start with a digit or the
	 * digits do not fit an int.
	 */
	private static String incrementPrefix(String prefix, int value) {
		// Splitting on any non-digit makes the first piece the leading run of digits, or an empty
		// string when the prefix starts with a non-digit.
		String[] split = prefix.split("\\D");

		if (split.length > 0) {
			String target = split[0];

			if (!target.isEmpty()) {
				try {
					return new String(prefix).replace(target, Integer.toString(Integer.valueOf(target) + value));
				} catch (NumberFormatException exc) {
					/* intentionally blank */
				}
			}
		}

		// The empty string tells fixChannelName to keep the current prefix.
		return "";
	}

}//public_class_Switch_Core
