package ex.switchx;

import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Relay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A drive line held as a raw RDB bit index: 128 bits per board, 96 of them functional, in ports of
 * 8 where slot 6 is don't-care and slot 7 is reset. It converts to and from labels such as "K2_3",
 * "R1" or "X1".
 */
public class DriveLine extends Number implements Comparable<DriveLine> {

	public static final long	serialVersionUID		= -1L;

	/*** Definitions to convert BIT INDEX numbers to DRIVE LINES ***/
	// Not all bits map 1-to-1 on the RDB to drive lines.
	// These definitions automatically account for the reset & don't care bits.

	// The total number of bits contained on each RDB:
	public static int	BOARD_WIDTH				= 128;

	// The total number of drive lines provided by each RDB:
	public static int	BOARD_MAX				= 96;

	// The number of drive lines contained on each relay port:
	// Each port contains 8 drive lines, 6 connected to a relay, and 2 are
	// reserved for "a reset line" and "a spare/don't care line".
	public static int	PORT_WIDTH				= 8;

	// The number of useable ports on each RDB
	public static int	BOARD_PORTS				= 12;

	// The number of pins contained by the RDB's I/O connectors. (P4, Jn, etc..)
	public static int	RDB_CONNECTOR_WIDTH		= 20;

	// The following symbols help differentiate between Drive Lines and Bit
	// Indexes. This becomes necessary when the characters used to identify
	// relays coil drivers need to be identified as drive lines. Meaning
	// <D1-D6> as <K1-K6>.
	public static String		RELAY_PREFIX			= "K";
	public static String		DONT_CARE_PREFIX		= "X";
	public static String		RESET_PREFIX			= "R";
	/** Delimiter used to separate the board number from the line number. */
	public static String		WORD_DELIMITER			= "_";

	private static String		PREFIX_EXPRESSION		= "\\p{Alpha}+";

	/** The drive-line index. */
	private int					index					= -1;

	// ** CORE CONSTRUCTORS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Create a drive-line representative of a specific index.
	 *
	 * @param value
	 *            The drive-line index.
	 */
	public DriveLine(int value) {
		index = value;
	}

	/**
	 * Create a drive-line representative of a specific string.
	 *
	 * @param string
	 *            The drive-line index string representation.
	 *
	 * @throws NumberFormatException
	 *             If the provided value cannot be parsed.
	 */
	public DriveLine(String string) {
		index = parseInt(string);
	}

	// ** OVERRODE METHODS
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int compareTo(DriveLine driveLine) {
		// Compares rather than subtracts, so extreme indexes cannot overflow.
		return index == driveLine.index ? 0 : index > driveLine.index ? 1 : -1;
	}

	/**
	 * Convert the drive-line index to a useful string representation.
	 *
	 * @return The string.
	 */
	@Override
	public String toString() {
		return toString(index);
	}

	// ** STATIC METHODS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Convert a drive-line index to a useful string representation.
	 *
	 * @param index
	 *            The drive-line index.
	 *
	 * @return The string.
	 */
	public static String toString(int index) {
		return toString(index, false);
	}

	/**
	 * Convert a drive line to a useful string representation.
	 * 
	 * @param index
	 *            The drive-line index.
	 * @param noboard
	 *            Whether or not to omit the board number from the output.
	 * @return The string.
	 */
	public static String toString(int index, boolean noboard) {

		// Negative indexes, including the unset value -1, print as plain numbers. parseInt reads
		// them back through Integer.parseInt, since they contain no letters.
		if (index < 0) {
			return Integer.toString(index);
		}

		// Represent the board number as a 1-based number.
		StringBuilder builder = new StringBuilder();

		// Index 130 gives board 2 and offset 2, printed as "K2_3". Labels use a 1-based board;
		// parseInt subtracts one to recover the 0-based board.
		int board = (index / BOARD_WIDTH) + 1;

		index = index % BOARD_WIDTH;

		// [ Reset Relay Port ]
		if (index % PORT_WIDTH == PORT_WIDTH - 1) {
			// -- Reset Lines (R1 - R12)
			// Prefix reset lines with "R."
			// Lines that map to reset lines on the RDB are shifted up by one.
			builder.append(RESET_PREFIX);
			if (!noboard) {
				builder.append(Integer.toString(board));
				builder.append(WORD_DELIMITER);
			}
			// Offset 7 gives (7 + 1) / 8 = 1, so "R1". Adding one before dividing yields the
			// 1-based port number.
			builder.append(Integer.toString((index + 1) / PORT_WIDTH));

		}
		// [ Don't Care Port ]
		else if (index % PORT_WIDTH == PORT_WIDTH - 2) {
			// -- Don't Care Lines (X1 - X12)
			// Prefix "don't care" lines with "X."
			// Lines that map to don't care lines on the RDB are shifted up by
			// two.
			builder.append(DONT_CARE_PREFIX);
			if (!noboard) {
				builder.append(Integer.toString(board));
				builder.append(WORD_DELIMITER);
			}
			// Offset 6 gives (6 + 2) / 8 = 1, so "X1".
			builder.append(Integer.toString((index + 2) / PORT_WIDTH));
		}
		// [ Relay Port ]
		else {
			// Use 1 based drive line.
			//
			// -- Relay Lines (K1 - K72)
			// Prefix relays lines with "K".
			// The two reserved lines of each preceding port are skipped.
			builder.append(RELAY_PREFIX);
			if (!noboard) {
				builder.append(Integer.toString(board));
				builder.append(WORD_DELIMITER);
			}
			index = index + 1;
			// Subtracts the two reserved lines of every earlier port on this board. Offset 8 (port
			// 1, slot 0) gives 9 - 2 = 7, so "K7". Adding one first never crosses a port boundary
			// for slots 0 to 5, so it does not change the port count.
			builder.append(Integer.toString(index - (2 * (index / PORT_WIDTH))));
		}

		return builder.toString();
	}

	public static DriveLine valueOf(String string) {
		return new DriveLine(string);
	}

	public static int parseInt(String string) {
		int index = -1;

		// WORD_DELIMITER is compiled as a regular expression, so a metacharacter in it would
		// change how the board is split off. The prefix is the first run of letters, compared
		// case-sensitively with the K, X and R prefixes below.
		Pattern prefixPattern = Pattern.compile(PREFIX_EXPRESSION);
		Pattern delimiterPattern = Pattern.compile(WORD_DELIMITER);
		Matcher matcher = prefixPattern.matcher(string);

		// Parse a drive line...
		if (matcher.find()) {

			String prefix = matcher.group();

			string = matcher.replaceFirst("");

			// (assume 0 based board numbers if only one board)
			int board = 0;

			// Does the string contain board information:
			matcher = delimiterPattern.matcher(string);
			if (matcher.find()) {

				// Represent the board number as a 0-based number.
				board = Integer.parseInt(string.substring(0, matcher.start())) - 1;

				string = string.substring(matcher.end());
			}

			// Get the port/line information:
			int line = Integer.parseInt(string);

			if (prefix.equals(RESET_PREFIX)) {
				// Reset line n is the last slot of port n. "R1" gives 8 - 1 = 7, and "R2_1" gives
				// 128 + 7 = 135.
				index = (board * BOARD_WIDTH) + (PORT_WIDTH * line) - 1;
			}
			else if (prefix.equals(DONT_CARE_PREFIX)) {
				// Don't-care line n is the second-last slot of port n, so "X1" gives 6.
				index = (board * BOARD_WIDTH) + (PORT_WIDTH * line) - 2;
			}
			else if (prefix.equals(RELAY_PREFIX)) {
				line = line - 1;
				index = (board * BOARD_WIDTH) + line + (2 * (line / (PORT_WIDTH - 2)));
			}
			else {
				// Prefixes are case-sensitive, so "k3" also fails here.
				throw new NumberFormatException("unknown prefix, \"" + prefix + "\"");
			}
		}
		else {
			index = Integer.parseInt(string);
		}

		return index;
	}

	public static Collection<Collection<Integer>> availableConsecutiveDriveLines(Collection<Integer> availableBits, int blockSize) {
		// A HashSet, so equal blocks collapse and iteration order is unspecified. getBlock picks
		// by lowest bit rather than by order.
		Collection<Collection<Integer>> bits = new HashSet<Collection<Integer>>();
		List<Integer> myBits = new ArrayList<Integer>(availableBits);
		Collections.sort(myBits);
		ListIterator<Integer> iter = myBits.listIterator();
		while (iter.hasNext()) {
			Integer i = iter.next();
			// Advances to the next relay line to start a block. If only non-relay lines remain, no
			// further block can start.
			while (false == isRelay(i)) {
				if (false == iter.hasNext()) {
					return bits;
				}
				i = iter.next();
			}
			Collection<Integer> newBlock = new ArrayList<Integer>();
			boolean valid = true;
			int skip = 0;
			for (int j = 0; j < blockSize; j++) {
				// skip accumulates across the block, so reserved lines are stepped over: start 4
				// with blockSize 3 gives [4, 5, 8]. The block is kept only if every member is in
				// availableBits.
				while (false == isRelay(i + j + skip)) {
					skip++;
				}
				if (false == myBits.contains(i + j + skip)) {
					valid = false;
				}
				else {
					newBlock.add(i + j + skip);
				}
			}
			if (valid) {
				bits.add(newBlock);
			}
		}
		return bits;
	}

	public static int nextConsecutiveDriveLine(int index) {
		// Steps over reset and don't-care slots. Returns -1 once an extra bit (offset 96 to 127)
		// is reached, so a run never continues onto the next board. 5 gives 8, and 93 gives -1.
		for (int i = index + 1; false == isExtra(i); ++i) {
			if (isRelay(i)) {
				return i;
			}
		}
		return -1;
	}

	public static Collection<Collection<Integer>> availableConsecutiveDriveLines(Document document, Relay relay, Collection<Integer> availableBits, int blockSize)
			throws ConfigurationException {
		Collection<Collection<Integer>> blocks = new ArrayList<Collection<Integer>>();

		Integer lastBit = null;
		Deque<Integer> block = new ArrayDeque<Integer>();

		for (Integer availableBit : availableBits) {
			if (null == availableBit) {
				continue;
			}

			// availableBits is read in its own iteration order, not sorted, so runs are found only
			// if the caller supplies ascending order. A non-relay bit matches neither branch and
			// leaves the run intact. A relay bit that does not follow lastBit starts a new run.
			if ((null != lastBit) && (availableBit == nextConsecutiveDriveLine(lastBit))) {
				block.addLast(availableBit);
				lastBit = availableBit;
			}
			else if (isRelay(availableBit)) {
				block.clear();
				block.addLast(availableBit);
				lastBit = availableBit;
			}

			// Sliding window: once blockSize lines are held, a copy is emitted and the oldest line
			// is dropped, so overlapping blocks are produced. With blockSize 3 and bits 0 to 3
			// this gives [0, 1, 2] and [1, 2, 3].
			if (block.size() == blockSize) {
				blocks.add(new ArrayList<Integer>(block));
				block.removeFirst();
			}
		}
		// Drop blocks lying in banks already used by relays of the other
		// latching type.
		return checkBanks(document, relay, blocks);
	}

	public static Collection<Collection<Integer>> portAlignedBits(Collection<Collection<Integer>> bits) {
		Collection<Collection<Integer>> portAligned = new HashSet<Collection<Integer>>();
		for (Collection<Integer> block : bits) {
			int firstBit = Collections.min(block);
			// A port starts at a multiple of 8. Because BOARD_WIDTH is a multiple of PORT_WIDTH,
			// this holds on every board. Collections.min throws on an empty block.
			if (0 == firstBit % DriveLine.PORT_WIDTH) {
				portAligned.add(block);
			}
		}
		return portAligned;
	}

	public static Collection<Integer> resetLines(Collection<Integer> bits) {
		Collection<Integer> resetBits = new ArrayList<Integer>();
		for (Integer bit : bits) {
			if (isReset(bit)) {
				resetBits.add(bit);
			}
		}
		return resetBits;
	}

	public static Collection<Integer> getBlock(Collection<Integer> availableBits, int blockSize) throws ConfigurationException {

  		Collection<Integer> bits = new ArrayList<Integer>();
		Collection<Collection<Integer>> allConsecutiveBits = availableConsecutiveDriveLines(availableBits, blockSize);
		Collection<Collection<Integer>> portAligned = portAlignedBits(allConsecutiveBits);
		// Port-aligned blocks are preferred, otherwise any block is used. Either way the block
		// with the lowest first bit wins, so the result does not depend on set order.
		if (false == portAligned.isEmpty()) {
			for (Collection<Integer> block : portAligned) {
				if (bits.isEmpty()) {
					// First possibility, so just set it as the bit set.
					bits.addAll(block);
				}
				else if (Collections.min(block) < Collections.min(bits)) {
					// Bit set we found is the lowest one we've seen so far.
					bits.clear();
					bits.addAll(block);
				}
			}
		}
		else if (false == allConsecutiveBits.isEmpty()) {
			for (Collection<Integer> block : allConsecutiveBits) {
				if (bits.isEmpty()) {
					// First possibility, so just set it as the bit set.
					bits.addAll(block);
				}
				else if (Collections.min(block) < Collections.min(bits)) {
					// Bit set we found is the lowest one we've seen so far.
					bits.clear();
					bits.addAll(block);
				}
			}
		}
		if (bits.isEmpty()) {
            // Thrown whenever no block exists, including when blockSize exceeds every available
            // run.
            throw new ConfigurationException("No drive lines available for component");
		}
		return bits;
	}

	public static Collection<Integer> getBlock(Document document, Relay relay, Collection<Integer> availableBits, int blockSize) throws ConfigurationException {
		Collection<Integer> bits = new ArrayList<Integer>();
		Collection<Collection<Integer>> allConsecutiveBits = availableConsecutiveDriveLines(document, relay, availableBits, blockSize);
		Collection<Collection<Integer>> portAligned = portAlignedBits(allConsecutiveBits);
		if (false == portAligned.isEmpty()) {
			for (Collection<Integer> block : portAligned) {
				if (bits.isEmpty()) {
					// First possibility, so just set it as the bit set.
					bits.addAll(block);
				}
				else if (Collections.min(block) < Collections.min(bits)) {
					// Bit set we found is the lowest one we've seen so far.
					bits.clear();
					bits.addAll(block);
				}
			}
		}
		else if (false == allConsecutiveBits.isEmpty()) {
			for (Collection<Integer> block : allConsecutiveBits) {
				if (bits.isEmpty()) {
					// First possibility, so just set it as the bit set.
					bits.addAll(block);
				}
				else if (Collections.min(block) < Collections.min(bits)) {
					// Bit set we found is the lowest one we've seen so far.
					bits.clear();
					bits.addAll(block);
				}
			}
		}
		if (bits.isEmpty()) {
			// Always throws, so this overload never returns an empty block.
			DriveLine.noAvailableBanksMessage(relay);
		}
		return bits;
	}

	private static Collection<Collection<Integer>> checkBanks(Document document, Relay relay, Collection<Collection<Integer>> bits) throws ConfigurationException {
		// Every relay node is re-parsed for each block's bank check. A block is dropped if its
		// bank already holds a visible relay of the other latching type.
		NodeList nodeList = Configurations.findAllRelays(document);

		Collection<Collection<Integer>> removedBlockCollection = new HashSet<Collection<Integer>>();
		Collection<Collection<Integer>> updatedBlockCollection = new HashSet<Collection<Integer>>(bits);

		for (final Collection<Integer> block : bits) {
			final Integer lowestBit = Collections.min(block);
			final Integer offSetBit = lowestBit % DriveLine.BOARD_WIDTH;
			int n = 0; // Relay Driver Board (RDB) number.

			// Default for first rdb.
			if ((lowestBit >= (0)) && lowestBit < (0 + 95)) {
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Second board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 1))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 1))) {
				n = 1;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Third board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 2))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 2))) {
				n = 2;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Fourth board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 3))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 3))) {
				n = 3;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Fifth board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 4))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 4))) {
				n = 4;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Sixth board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 5))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 5))) {
				n = 5;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Seventh board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 6))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 6))) {
				n = 6;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
			// Eighth board.
			else if ((lowestBit >= (0 + (DriveLine.BOARD_WIDTH * 7))) && lowestBit < (0 + 95 + (DriveLine.BOARD_WIDTH * 7))) {
				n = 7;
				if ((offSetBit >= (0)) && (offSetBit <= (31))) {
					// Fall within the first bank.
					if (!(checkFirstBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (32)) && (offSetBit <= (63))) {
					// Fall within the second bank.
					if (!(checkSecondBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
				else if ((offSetBit >= (64)) && (offSetBit <= (95))) {
					// Fall within the third bank.
					if (!(checkThirdBank(nodeList, relay, n))) {
						removedBlockCollection.add(block);
					}
				}
			}
		}

		if (null != removedBlockCollection) {
			updatedBlockCollection.removeAll(removedBlockCollection);
		}

		return updatedBlockCollection;
	}

	/**
	 * Returns false when any non-hidden relay has a throw inside this bank and differs from relay
	 * in latching type. Hidden relays never close a bank, and a null or empty node list leaves the
	 * bank open.
	 */
	private static boolean checkFirstBank(NodeList nodeList, Relay relay, int rdbNumber) throws ConfigurationException {
		// Get our lower and upper limits (First bank for each board).
		int lowerLimit = 0 + (DriveLine.BOARD_WIDTH * rdbNumber);
		int upperLimit = 31 + (DriveLine.BOARD_WIDTH * rdbNumber);

		// Iterate through the nodes in the hardware tab.
		if (null != nodeList) {
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node relayNode = nodeList.item(i);

				// New relay.
				Relay r = new Relay(relayNode);

				if (!(r.hidden)) {
					// Iterate through the the relay connections for the one we're checking.
					for (Relay.Connection connection : r.connections) {
						for (Relay.Throw thro : connection.thros) {
							if ((thro.index >= lowerLimit) && (thro.index <= upperLimit)) {

								if (!(compareIndexes(r.reset, relay.reset))) {
									return false;
								}
								else {
									// Leaves only this connection's throw loop; remaining
									// connections and relays are still scanned.
									break;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	private static boolean checkSecondBank(NodeList nodeList, Relay relay, int rdbNumber) throws ConfigurationException {
		// Get our lower and upper limits (Second bank for the rdb number given).
		int lowerLimit = 32 + (DriveLine.BOARD_WIDTH * rdbNumber);
		int upperLimit = 63 + (DriveLine.BOARD_WIDTH * rdbNumber);

		// Iterate through the nodes in the hardware tab.
		if (null != nodeList) {
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node relayNode = nodeList.item(i);

				// New relay.
				Relay r = new Relay(relayNode);

				// Check the relays that are non-hidden.
				if (!(r.hidden)) {
					// Go through their connections.
					for (Relay.Connection connection : r.connections) {
						// Go through all their throws.
						for (Relay.Throw thro : connection.thros) {

							if ((thro.index >= lowerLimit) && (thro.index <= upperLimit)) {
								// Our throw index falls within the second bank.

								if (!(compareIndexes(r.reset, relay.reset))) {
									// Relays are of different types...Discard them.
									return false;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	private static boolean checkThirdBank(NodeList nodeList, Relay relay, int rdbNumber) throws ConfigurationException {
		// Get our lower and upper limits (Third bank of each rdb).
		int lowerLimit = 64 + (DriveLine.BOARD_WIDTH * rdbNumber);
		int upperLimit = 95 + (DriveLine.BOARD_WIDTH * rdbNumber);

		// Iterate through the nodes in the hardware tab.
		if (null != nodeList) {
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node relayNode = nodeList.item(i);

				// And new relay.
				Relay r = new Relay(relayNode);

				// Check the relays that are non-hidden.
				if (!(r.hidden)) {
					// Go through their connections.
					for (Relay.Connection connection : r.connections) {
						// Go through all their throws.
						for (Relay.Throw thro : connection.thros) {

							if ((thro.index >= lowerLimit) && (thro.index <= upperLimit)) {
								// Our throw index falls within the third bank.

								if (!(compareIndexes(r.reset, relay.reset))) {
									// Relays are of different types...Discard them.
									return false;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * @return Whether both relays are of the same type (both latching or both
	 *         non-latching).
	 */
	private static boolean compareIndexes(Relay.Reset firstReset, Relay.Reset secondReset) {
		// Only null versus non-null reset matters. A relay with a reset counts as latching, as in
		// noAvailableBanksMessage.
		int firstIndex = firstReset == null ? 1 : 0;
		int secondIndex = secondReset == null ? 1 : 0;

		return firstIndex == secondIndex;
	}

	/**
	 * @param relay
	 *            The relay that could not be placed.
	 * @throws ConfigurationException
	 *             Always, describing which kind of bank is full.
	 */
	public static void noAvailableBanksMessage(Relay relay) throws ConfigurationException {
		String bankType = "Non-Latching";
		if (null != relay.reset) {
			bankType = "Latching";
		}

		throw new ConfigurationException("The " + bankType + " banks are full.  Increase the number of relay driver boards (RDB's) in the system by increasing the count in the 'system' tab");
	}

	/**
	 * Get the index of the first bit contained by the specified port on the
	 * specified Relay Driver Board. (RDB)
	 *
	 * @param board
	 *            The RDB number. (0 based)
	 *
	 * @param port
	 *            Port on the specified RDB.
	 *
	 * @return The index of the first bit contained by the specified port.
	 *         Returns -1 if not a valid port number.
	 */
	public static int firstBit(int board, int port) {
		// Only the upper bound is checked. Board 1, port 2 gives 128 + 16 = 144; ports 0 to 11
		// cover offsets 0 to 95.
		if (port >= BOARD_PORTS) {
			return -1;
		}
		return board * DriveLine.BOARD_WIDTH + port * DriveLine.PORT_WIDTH;

	}

	/**
	 * Find drive line RDB offset.
	 * 
	 * @param index
	 *            The drive line of interest.
	 * @return The board number of the specified drive line. eg. 0, 1, 2.
	 */
	public static int board(int index) {
		return index / DriveLine.BOARD_WIDTH;
	}

	/**
	 * Find drive line bank offset.
	 * 
	 * @param index
	 *            The drive line of interest.
	 * @return The bank of the specified drive line.(0,1,2)
	 */
	public static int bank(int index) {

		// Uses fixed 32-bit bank limits, matching checkBanks. Offsets 96 to 127 (extra bits) fall
		// into bank 2.
		index = index % DriveLine.BOARD_WIDTH;

		if (index < 32) {
			return 0;
		}
		else if (index < 64) {
			return 1;
		}

		return 2;
	}

	/**
	 * Get the bits for multiple cards.
	 *
	 * @param boardCount
	 *            Number of cards.
	 * @return The bits vector.
	 */
	public static Collection<Integer> toBits(int boardCount) {
		Collection<Integer> bits = new ArrayList<Integer>();
		for (int bit = 0, i = 0; i < boardCount; i++) {
			for (int j = 0; j < DriveLine.BOARD_WIDTH; j++) {
				bits.add(bit++);
			}
		}
		return bits;
	}

	/**
	 * Get all non extra and non don't care bits for multiple relay driver
	 * boards (RDB's).
	 * 
	 * @param boardCount
	 *            Number of relay driver boards (RDB's)
	 * @return The bits vector.
	 */
	public static Collection<Integer> toTrimmedBits(int boardCount) {
		Collection<Integer> bits = new ArrayList<Integer>();
		for (int bit = 0, i = 0; i < boardCount; ++i) {
			for (int j = 0; j < DriveLine.BOARD_WIDTH; ++j) {
				// Per board this keeps 72 relay lines and 12 reset lines, 84 bits in all. The 12
				// don't-care bits and 32 extra bits are left out.
				if (!(isDontCare(bit)) && !(isExtra(bit))) {
					bits.add(bit);
				}
				++bit;
			}
		}
		return bits;
	}

	/**
	 * Get the bits for a specific port on a (RDB).
	 *
	 * @param board
	 *            The board/RDB index.
	 *
	 * @param port
	 *            The port on the specified board.
	 *
	 * @return The specified port's bits vector.
	 */
	public static Collection<Integer> toBits(int board, int port) {
		ArrayList<Integer> bits = new ArrayList<Integer>();
		int bit = DriveLine.firstBit(board, port);
		if (bit >= 0) {
			for (int i = 0; i < DriveLine.PORT_WIDTH; i++) {
				bits.add(bit++);
			}
		}
		return bits;
	}

	/**
	 * Get all possible (non extra and non don't care) bits for a specific port
	 * on a (RDB).
	 *
	 * @param board
	 *            The board index.
	 *
	 * @param port
	 *            The port on the specified board.
	 *
	 * @return All possible bits of the specified port.
	 */
	public static Collection<Integer> toTrimmedBits(int board, int port) {
		ArrayList<Integer> bits = new ArrayList<Integer>();
		int bit = DriveLine.firstBit(board, port);
		if (bit >= 0) {
			for (int i = 0; i < DriveLine.PORT_WIDTH; i++) {
				if (!(isDontCare(bit)) && !(isExtra(bit))) {
					bits.add(bit);
				}
				bit++;
			}
		}
		return bits;
	}

	/**
	 * Remove all don't care and extra bits from the collection.
	 *
	 * @param bits
	 *            The collection of bit indexes to trim/modify.
	 */
	public static void trim(Collection<Integer> bits) {
		Iterator<Integer> it = bits.iterator();
		while (it.hasNext()) {
			int bit = it.next();
			// Reset lines are kept. The collection's iterator must support remove.
			if ((isDontCare(bit)) || (isExtra(bit))) {
				it.remove();
			}
		}
	}

	/**
	 * @return A boolean value indicating if the drive-line index corresponds to
	 *         a relay.
	 */
	public boolean isRelay() {
		return DriveLine.isRelay(index);
	}

	/**
	 * @param index
	 *            The drive-line index.
	 *
	 * @return A boolean value indicating if the specified drive-line
	 *         corresponds to a relay.
	 */
	public static boolean isRelay(int index) {
		// Only the slot within the port is checked, so extra bits at offsets 96 to 127 count as
		// relays unless they fall on slot 6 or 7.
		index = index % DriveLine.PORT_WIDTH;
		return (index != DriveLine.PORT_WIDTH - 1) && (index != DriveLine.PORT_WIDTH - 2);
	}

	/**
	 * @return A boolean value indicating if the drive-line index is also a
	 *         reset line.
	 */
	public boolean isReset() {
		return DriveLine.isReset(index);
	}

	/**
	 * @param index
	 *            The drive-line index.
	 *
	 * @return A boolean value indicating if the specified drive-line is also a
	 *         reset line.
	 */
	public static boolean isReset(int index) {
		return (index % DriveLine.PORT_WIDTH == DriveLine.PORT_WIDTH - 1);
	}

	/**
	 * @return A boolean value indicating whether the drive line index has an
	 *         associated don't care association.
	 */
	public boolean isDontCare() {
		return DriveLine.isDontCare(index);
	}

	/**
	 * @param index
	 *            The drive-line index.
	 *
	 * @return A boolean value indicating whether the specified drive-line
	 *         has an associated don't care association.
	 */
	public static boolean isDontCare(int index) {
		return (index % DriveLine.PORT_WIDTH == DriveLine.PORT_WIDTH - 2);
	}

	/**
	 * @return A boolean value indicating whether the drive line index of an
	 *         extra bit, i.e. one that exists on the RDB but lies outside of the
	 *         range of functional relay bits.
	 */
	public boolean isExtra() {
		return isExtra(index);
	}

	/**
	 * @param index
	 *            The drive line index.
	 * @return A boolean value indicating whether the specified drive-line index
	 *         is an extra bit, i.e. exists on the RDB but lies outside of the
	 *         range of functional relay bits.
	 */
	public static boolean isExtra(int index) {
		return (index % BOARD_WIDTH >= BOARD_MAX);
	}

	/**
	 * Remove all non-relay drive lines from a collection of drive lines.
	 * @param bits The bits to filter.
	 */
	public static void retainRelays(Collection<Integer> bits) {
		Iterator<Integer> it = bits.iterator();
		while (it.hasNext()) {
			if (!isRelay(it.next())) {
				it.remove();
			}
		}
	}

	/**
	 * Convert absolute bit number to trim driveline index
	 * 
	 * @param allBitIndex the bit
	 * @return drive line index
	 */
	public static int getDriveLineIndex(int allBitIndex) {
		
		// Removes two per preceding port, counted from bit 0 across all boards, whereas toString
		// restarts on each board. 13 gives 11 (one less than K12), and 130 gives 98.
		return allBitIndex - ((allBitIndex / PORT_WIDTH) * 2);
	}

	@Override
	public byte byteValue() {
		// Narrowing casts truncate indexes outside the byte or short range.
		return (byte) index;
	}

	@Override
	public short shortValue() {
		return (short) index;
	}

	@Override
	public int intValue() {
		return index;
	}

	@Override
	public long longValue() {
		return index;
	}

	@Override
	public float floatValue() {
		return index;
	}

	@Override
	public double doubleValue() {
		return index;
	}
}
