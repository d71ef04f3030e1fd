package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.swing.Button;
import ex.swing.ButtonChain;
import ex.swing.ButtonGroup;
import ex.swing.FormSubmitListener;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.util.Arrays;
import ex.util.DebugLog;
import ex.util.IntegerBitSet;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.text.html.FormSubmitEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The controlling panel for a default relay.
 */
public class DefaultRelay extends AbstractControllable implements Controllable {
	public static final long serialVersionUID = -1;
	
	/** Number of columns of items (buttons, etc.) in section. */
	protected static int INNER_COLUMNS = 2;
	
	/** Number of columns total. */
	protected static int OUTER_COLUMNS = 10;
	
	/** Size of gap around edges. */
	protected static int MARGIN_SIZE = 5;
	
	// Numbers relating to RDB configuration information.
	protected static int RDB_BANK_COUNT = 3;
	protected static int RDB_SETTLING_FRAM_WORD = 3;
	/**
	 * The FRAM settling word is in microseconds, and dividing by this gives milliseconds. For
	 * example, 2500 becomes 2.5 ms.
	 */
	protected static int RDB_SETTLING_TIME_PER_MSEC = 1000; // Microsecond.
	protected static int RDB_LRO_FRAM_WORD = 4;
	/**
	 * These are bit offsets of the per-bank fields within FRAM word RDB_LRO_FRAM_WORD.
	 */
	protected static int RDB_FRAM_LATCHING_OFFSET = 22;
	protected static int RDB_FRAM_RESET_OFFSET = 19;
	protected static int RDB_FRAM_OTHER_OFFSET = 16;

	/** FORMS target to use for setting odometers. */
	private static String ODOMETERS_TARGET = "odometers";
	
	/** Link to base features. */
	protected Sfp sfpCalls = null;
	
	/** Link to the control panel for base features. */
	protected ControlPanel controlPanel = null;
	
	/**
	 * Mask for which bits are actually resets.  A mask is used instead of a flag here
	 * to maintain subclassing of AbstractControllable.
	 **/
	private IntegerBitSet resetMask = null;
	
	/** Mask for clearing all reset bits... */
	private IntegerBitSet clearResetMask = null;
	
	/** Form parser. */
	private FormSubmitListener formListner = null;
	
	/** Whether the controlling widget is enabled. */
	private boolean enabled = true;
	
    /** Operation mode  for controlling widget. */
    private Constants.Mode mode = Constants.Mode.ACTIVE;
    
    /** Bit array buffer for setting and getting states. */
    private IntegerBitSet bitSet = null;
    
    /** Info buttons. */
    private Collection<AbstractButton> infoButtons = new ArrayList<AbstractButton>();
	
	/** Listener to info buttons. */
	private ActionListener infoListener = null;
	
	/**
	 * Per-relay maps of relay bits to position names.
	 */
	private Map<String, Map<Integer, String>> bitNames = null;
	
	/** The buttons representing the connections. */
	private Button[] buttons = null;
	
	/** Complement table. */
	private int[] complements = null;
	
	/** Base index of buttons used. */
	private int base = -1;
	
	/** Listener to change buttons. */
	private ActionListener buttonListener = null;
	
	/**
	 * Makes an empty DefaultRelay.  You should only do this if initializing from a
	 * serialized form. */
	public DefaultRelay() {
	}
	
	/** Makes a new controlling panel for the given range of SPDT relays configurations.
	 * @param	sfpCalls	Link to base features.
	 * @param	controlPanel	Link to control panel.
     * @param   allRelays  A collection of all relays available.
	 */
	public DefaultRelay(Sfp sfpCalls, ControlPanel controlPanel, Collection<Relay> allRelays) {
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;
        // initRelays must run first, because registerButton indexes the buttons array and uses the
        // base it sets. The fields above must also be set beforehand, because initRelays uses
        // controlPanel.
        initRelays(allRelays);
        initialize(allRelays);
    }
    
    /**
     * Makes a new controlling panel for the given relay. */
    public DefaultRelay(Sfp sfpCalls, ControlPanel controlPanel, Relay relay) {
        this.sfpCalls = sfpCalls;
        this.controlPanel = controlPanel;
        Collection<Relay> relays = new ArrayList<Relay>();
        relays.add(relay);
        initRelays(relays);
		initialize(relays);
    }
    
    /**
     * Adds components to this panel. */
    private void initialize(Collection<Relay> relays) {
        // Set up the GUI.  This is needed if there were no connections or throws.
        setBorder(BorderFactory.createCompoundBorder(
        		BorderFactory.createEtchedBorder(),
        		BorderFactory.createEmptyBorder(MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE)));
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE);
		GridComputer pos = new GridComputer(INNER_COLUMNS, OUTER_COLUMNS);
                
        // Fill in all the throws.
        for (Relay relay : relays) {
        	// Create the button group if one will be needed.  Otherwise, do not make one.
			ButtonGroup buttonGroup = null;
			// A group is made only when the relay has more than one bit or an active reset. A
			// single button with neither gets no group.
			if (relay.bits.size() > 1 || (relay.reset != null && relay.reset.index >= 0)) {
				buttonGroup = new ButtonGroup(!relay.throwsAreMutuallyExclusive);
			}
			
			// Create common label.
			gridBagConstraints.gridx = pos.getX();
			gridBagConstraints.gridy = pos.getY();
			AbstractButton infoButton = newInfoButton(relay.definition);
			if (relay.name != null) {
				infoButton.setName(relay.name);
				infoButton.setText(relay.name);
			}
			if (relay.definition != null) {
				infoButton.setToolTipText(relay.definition);
			}
			add(infoButton, gridBagConstraints);
        
	        // Fill in the positions based on the number of connections.
	        for (Relay.Connection connection : relay.connections) {
	        	if (Relay.isValidChannel(connection.channel)) {
	        		// The "to:" label and the skip after it each start a new row, so throws begin
	        		// below the label.
	        		pos.skip();
	        		
			        // Put in the common label.
			        gridBagConstraints.gridx = pos.getX();
			        gridBagConstraints.gridy = pos.getY();
			        add(new JLabel(connection.channel + " to:"), gridBagConstraints);
	        	}

		        // Add throws to button group.
	        	pos.skip();
	        	for (Relay.Throw thro : connection.thros) {
	        		gridBagConstraints.gridx = pos.getX();
	        		gridBagConstraints.gridy = pos.getY();
			        if (thro.index < 0) {
				        add(new JLabel(thro.channel), gridBagConstraints);
			        } else {
								        
					    // Create a button to use for the appearance.
					    Button button = new Button();
					    button.setText(thro.channel);
					    button.setToolTipText(tooltipTextFor(relay, connection, thro));
					    // A throw that drives the reset bit itself is marked exclusive like the
					    // Reset button.
					    button.setExclusive(relay.reset != null && thro.index == relay.reset.index);
					    button.setInverted(!thro.activeHigh);
					    registerButton(thro.index, button, buttonGroup);
					    add(button, gridBagConstraints);
			        }
			        // Label-only throws (index < 0) also take up a cell.
			        pos.increment();
	        	}
	        }
	        
	        // Add a reset for the relay if appropriate.
	        if (relay.reset != null && relay.reset.index >= 0) {
	        	pos.skip();
		        gridBagConstraints.gridx = pos.getX();
				gridBagConstraints.gridy = pos.getY();
		        add(new JLabel("Reset:"), gridBagConstraints);

		        pos.skip();
		        gridBagConstraints.gridx = pos.getX();
				gridBagConstraints.gridy = pos.getY();
				
				        // Create a button to use for the appearance.
				        Button button = new Button();
				        button.setText("Reset");
				        button.setToolTipText("Reset");
				        button.setExclusive(true);
				        registerButton(relay.reset.index, button, buttonGroup);
				        add(button, gridBagConstraints);
			}
	        
	        // Set up next column.
	        pos.next();
		}
    }
    
    /**
     * Get tooltip text for a throw as appropriate.
     */
    protected String tooltipTextFor(Relay relay, Relay.Connection connection, Relay.Throw thro) {
    	if (Relay.isValidChannel(connection.channel)) {
    		if (Relay.isValidChannel(thro.channel)) {
    			return connection.channel + " to " + thro.channel;
    		} else {
    			return connection.channel;
    		}
    	} else {
    		if (Relay.isValidChannel(thro.channel)) {
    			return thro.channel;
    		} else if (relay.name != null && !relay.name.isEmpty()) {
    			return relay.name;
    		} else if (!thro.map.isEmpty()) {
    			return thro.map;
    		} else {
    			return Integer.toString(thro.index);
    		}
    	}
    }
    
    /** Facility for keeping track of location on a grid. */
    private class GridComputer {
    	/** Number of columns each element takes. */
    	private int innerColumns;
    	
    	/** Number of columns before wrapping. */
    	private int outerColumns;
    	
    	/** Counter position within an element. */
    	private int pos = 0;
    	
    	/** Base column. */
    	private int xbase = 0;
    	
    	/** Base row. */
    	private int ybase = 0;
    	
    	/** Largest row handed out so far. */
    	private int ymax = 0;
    	
    	/** Create a new GridComputer with the given number of grid columns for elements
    	 * and total grid columns.
    	 */
    	public GridComputer(int innerColumns, int outerColumns) {
    		this.innerColumns = innerColumns;
    		this.outerColumns = outerColumns;
    	}
    	
    	/** Increment to the next column inside the element. */
    	public void increment() {
    		++pos;
    	}
    	
    	/** Skip to the next element. */
    	public void skip() {
    		// This rounds pos up to the next multiple of innerColumns, and a value already on a
    		// boundary moves a full row. With innerColumns 2, pos 0 and 1 both become 2, and 2
    		// becomes 4.
    		pos += innerColumns - pos%innerColumns;
    	}
    	
    	/** Reset at the end of an element. */
    	public void next() {
    		pos = 0;
    		// With 2 and 10 columns, xbase cycles 0, 2, 4, 6, 8. After the fifth relay it returns
    		// to 0, and the next band starts below the tallest relay placed so far.
    		xbase = (xbase+innerColumns)%outerColumns;
    		if (xbase==0) ybase = ymax+1;
    	}
    	
    	/** Get the column. */
    	public int getX() {
    		return pos%innerColumns + xbase;
    	}
    	
    	/** Get the row. */
    	public int getY() {
    		// getY records the largest row handed out, and next() uses it when wrapping. Every
    		// placed cell must ask for its row through getY.
    		int y = pos/innerColumns + ybase;
    		if (y>ymax) ymax = y;
    		return y;
    	}
    } 
    
    /**
     * Make a button to receive general connection information. 
     */
    protected AbstractButton newInfoButton(String command) {
    	AbstractButton infoButton = new JButton();
    	infoButton.setActionCommand(command);
    	infoButton.addActionListener(getInfoListener());
    	infoButtons.add(infoButton);
    	return infoButton;
    }
    
    /**
     * Gets the listener for the info buttons. */
    private ActionListener getInfoListener() {
    	if (infoListener==null) {
	    	infoListener = new ActionListener() {
			    public void actionPerformed(ActionEvent event) {
					// The command is the relay definition and the name is the relay name. Either
					// may be null, and getInfo then skips the matching sections.
					doInfo(((Component) event.getSource()).getName(), event.getActionCommand());
			    }
	    	};
    	}
    	return infoListener;
    }
	
	/**
	 * Method run when user performs an info query. */
	private void doInfo(final String name, final String definition) {
		sfpCalls.progressStart();
		new SwingWorker<String, Void>() {
			public String doInBackground() throws IOException, ConfigurationException {
				return getInfo(name, definition);
			}
			
			public void done() {
				// Progress is finished before get(), so it ends even when the query failed.
				sfpCalls.progressFinish();
				try {
					String info = get();
					if (info != null) {
						controlPanel.showInfo(info);
					}
				} catch (InterruptedException ex) {
				} catch  (ExecutionException ex) {
					sfpCalls.statusWarning("Failed display info: " + PlatformCore.getMessage(ex));
				}
			}
		}.execute();
	}
    
    /**
	 * Register a button (possibly a singleton for a Reset) in the array of buttons. */
	protected void registerButton(int index, Button button, ButtonGroup buttonGroup) {
		// Compute a more workable index.
		index = fixIndex(index);
		
		// Put the button in the arrays.
		if (buttons[index] == null) {
			// The first button registered for a bit owns the slot and the group membership. Later
			// buttons for the same bit only share its chain.
			buttons[index] = button;
			if (buttonGroup != null) {
				buttonGroup.add(button);
			}
		} else {
			// If this button is being controlled by more than one throw, add it to the
			// chain control.  Also, the button should not be added to the ButtonGroup
			// so it will not be explicitly checked by the button listeners.  This
			// will feed logic similarly to a toggle button.  The chain will sort out
			// whether by "high" or by "cleared".
			ButtonChain chain = buttons[index].getChain();
			if (chain == null) {
				chain = new ButtonChain();
				buttons[index].setChain(chain);
			}
			button.setChain(chain);
		}
		
		// Add the listener.
		button.addActionListener(getButtonListener());
	}
    
    /**
     * Gets the listener that runs state changes in a SwingWorker thread. */
    private ActionListener getButtonListener() {
    	if (buttonListener==null) {
	    	buttonListener = new ActionListener() {
			    public void actionPerformed(ActionEvent event) {
			        // Run the states setter in its own thread.
			        doStateChanged();
			    }
	    	};
    	}
    	return buttonListener;
    }
    
    /** Creates bitSet as needed. */
    private IntegerBitSet getBitSet() {
    	if (bitSet==null) bitSet = new IntegerBitSet();
    	return bitSet;
    }
    
    /** Creates resetMask as needed. */
    private IntegerBitSet getResetMask() {
    	if (resetMask==null) resetMask = new IntegerBitSet();
    	return resetMask;
    }
    
    /** Creates clearResetMask as needed. */
    private IntegerBitSet getClearResetMask() {
    	if (clearResetMask==null) clearResetMask = new IntegerBitSet();
    	return clearResetMask;
    }
    
	/** Get the table for the given relay of relay bits to position names. */
	private Map<Integer, String> getBitNames(String relayName) {
		if (bitNames==null) bitNames = new HashMap<String, Map<Integer, String>>();
		// Tables are keyed by relay name. Relays with a null name share one table under the null
		// key.
		Map<Integer, String> table = bitNames.get(relayName);
		if (table==null) {
			table = new TreeMap<Integer, String>();
			bitNames.put(relayName, table);
		}
		return table;
	}

    /** Constructs and returns the HTML contents of a a help panel for
	 * odometers. 
	 * @param	relayName	The exact name of the relay.
	 * @param	relayDefinition	The definition of the relay.
	 * @return  The HTML info displayed when the user clicks a relay button.
	 * @throws	IOException	if there was a client/module communication error.
	 * @throws	ConfigurationException	if there was a configuration error.
	 */
	protected String getInfo(String relayName, String relayDefinition) throws IOException, ConfigurationException {
		// Parse relay definition and compile results.
    	Client client = sfpCalls.getConnectedClient();
    	int slot = sfpCalls.getSlot();
    	int chassis = sfpCalls.getChassis();
    	Collection<Document> libraries = SwitchCore.getLibraries(client, slot, chassis).values();
		StringBuilder info = new StringBuilder();
		info.append("<html>\n<head>\n<title>Relay Information</title>\n</head>\n<body>\n");
		if (relayName!=null && !relayName.isEmpty()) {
			info.append("<h1>");
			info.append(relayName);
			info.append("</h1>\n");
		}
		
		RelayDefinition definition = null;
		if (relayDefinition!=null && !relayDefinition.isEmpty()) {
			info.append("<h2>Type</h2>\n");
			info.append("<p>");
			info.append(relayDefinition);
			info.append("</p>\n");
			Node node = Configurations.findRelayDefinition(libraries, relayDefinition);
			if (node!=null) definition = Configurations.compileRelayDefinition(node);
		}
			
		if (definition!=null) {
			if (definition.description!=null) {
				info.append("<h2>Description</h2>\n");
				info.append("<p>");
				info.append(definition.description);
				info.append("</p>\n");
			}
			if (definition.properties.size()>0) {
				info.append("<h2>Properties</h2>\n");
				info.append("<dl>\n");
				for (String[] entry : definition.properties) {
					String name = entry[0];
					String value = entry[1];
					if (!name.isEmpty()) {
						info.append("<dt>");
						info.append(name);
						info.append("\n");
						if (!value.isEmpty()) {
							info.append("<dd>");
							info.append(value);
							info.append("\n");
						}
					}
				}
				info.append("</dl>\n");
			}
			if (definition.linkName!=null) {
				info.append("<h2>More Information</h2>\n");
				if (definition.linkLocation!=null && !definition.linkLocation.isEmpty()) {
					info.append("<p><a href='");
					info.append(definition.linkLocation);
					info.append("'>");
					info.append(definition.linkName);
					info.append("</a></p>\n");
				} else {
					info.append("<p>");
					info.append(definition.linkName);
					info.append("</p>\n");
				}
			}
		}
		
		// Investigate the relay name for possible RDB configuration information.
		if (relayName != null) {
			Integer board = Configurations.getDummyRdb(relayName);
			// Only relays named for an RDB board and marked internal get the configuration view.
			if (board!=null && Configurations.isInternal(Configurations.findRelay(libraries, relayName))) {
				float settling = 0;
				int lro = 0;
				// If the first read fails, the second is skipped as well. The panel then shows a
				// pulse width of 0.0 ms and every bank as continuous drive with inactive reset,
				// rather than failing.
				try {
					settling = (float) SwitchCore.getFRAM(client, slot, board,
						RDB_SETTLING_FRAM_WORD, 1)[0] / (float) RDB_SETTLING_TIME_PER_MSEC;
					lro = SwitchCore.getFRAM(client, slot, board,
						RDB_LRO_FRAM_WORD, 1)[0];
				} catch (IOException ex) {
					// Don't throw an exception if can't read from the FRAM.
				}
				// These are three 3-bit fields, one bit per bank: other at bits 16-18, reset at
				// 19-21 and latching at 22-24. The shifts keep the higher fields, but only bits
				// 0..RDB_BANK_COUNT-1 are tested. For example, lro 0x490000 sets bit 0 in all
				// three, giving bank 1 pulsed drive and pulsed reset.
				int latching = lro >>> RDB_FRAM_LATCHING_OFFSET;
				int reset = lro >>> RDB_FRAM_RESET_OFFSET;
				int other = lro >>> RDB_FRAM_OTHER_OFFSET;
				info.append("<h2>Control Configuration</h2>\n");
				info.append("<dl>\n");
				for (int i=0; i<RDB_BANK_COUNT; ++i) {
					boolean isLatching = (latching & (1 << i)) != 0;
					boolean isReset = (reset & (1 << i)) != 0;
					boolean isOther = (other & (1 << i)) != 0;
					info.append("<dt>Bank ");
					info.append(i+1);
					info.append(" Mode\n<dd>");
					info.append(isLatching?"Pulsed drive":"Continuous drive");
					info.append("\n<dd>");
					// A reset bit on its own is reported as inactive. It counts as pulsed only
					// together with the latching or other bit.
					if (isReset && (isLatching || isOther)) {
						info.append("Pulsed reset");
					} else if (isOther) {
						info.append("Continuous reset");
					} else {
						info.append("Inactive reset");
					}
					info.append("\n");
				}
				info.append("<dt>Pulse Width\n<dd>");
				info.append(settling);
				info.append(" ms\n");
				info.append("</dl>\n");
				info.append("<p>Drive lines and reset lines are configured per bank to accommodate latching relays. A bank is a group of four ports, and a port is a group of six normal drive lines and one reset line. Drive lines can be pulsed for latching relays or continuous for non-latching relays. Reset lines can be pulsed for latching relays, continuous for other uses, or inactive.</p>\n");
				info.append("<h2>Low-level Configuration</h2>\n");
				info.append("<table>\n");
				info.append("<tr><th>Bank</th><th>Latching</th><th>Reset</th><th>Other</th></tr>\n");
				for (int i=0; i<RDB_BANK_COUNT; ++i) {
					boolean isLatching = (latching & (1 << i)) != 0;
					boolean isReset = (reset & (1 << i)) != 0;
					boolean isOther = (other & (1 << i)) != 0;
					info.append("<tr><td>");
					info.append(i+1);
					info.append("</td><td>");
					info.append(isLatching?"X":" ");
					info.append("</td><td>");
					info.append(isReset?"X":" ");
					info.append("</td><td>");
					info.append(isOther?"X":" ");
					info.append("</td></tr>\n");
				}
				info.append("</table>\n");
				info.append("<p>The low-level configuration is automatically set by the configuration tools or packages. It is displayed here to help with troubleshooting.</p>\n");
				info.append("</body>\n</html>");
				// The RDB path returns here, so these relays never get the odometer form.
				return info.toString();
			}
		}
		
		// If this is not a special device with configuration bits required, the
		// target of information at this point is odometers.
		Map<Integer, String> relayBitNames = getBitNames(relayName);
		// The keys come from a TreeMap, so they are in ascending order. bits[i] is paired with the
		// i-th name from values() below, and with odometers[i] as returned for those bits.
		int[] bits = Arrays.primitive(relayBitNames.keySet());
		if (bits.length>0) {
	    	int[] odometers;
			try {
				odometers = SwitchCore.getOdometers(client, slot, bits, chassis);
			} catch (IOException ex) {
				sfpCalls.statusWarning("Failed to read odometers: " + PlatformCore.getMessage(ex));
				odometers = new int[0];
			}
			info.append("<h2>Odometers</h2>\n");
			info.append("<form action='' method='post' target='");
			// The target must match the name registered with addFormListner in initRelays (hash
			// code in hex, then "_odometers"). Otherwise, submitting this form does not reach
			// getFormListner.
			info.append(Integer.toHexString(hashCode()));
			info.append("_"+ODOMETERS_TARGET+"'>\n");
			int i = 0;
			Collection<String> names = relayBitNames.values();
			for (String name : names) {
				info.append("<p>Position ");
				info.append(name);
				info.append("\n<br><input name='");
					// Field names are raw relay bit numbers, not position-corrected indices. The
					// submit handler parses them back into ints.
					info.append(bits[i]);
					info.append("' value='");
					// A short or failed odometer read leaves the remaining fields blank.
					info.append(i<odometers.length?Integer.toString(odometers[i]):"");
					info.append("'></p>\n");
					i++;
			}
			info.append("<p><input type='submit' value='Set Odometers'></p>\n");
			info.append("</form>\n");
			info.append("<p>Odometers count the number of times each relay position is engaged. Odometers are stored on the controller, not on the relays, so they need to be manually set when relays are moved or replaced.</p>\n");
		}
		info.append("</body>\n</html>");
		return info.toString();
	}
    
	/** Gets the listener to parse input for setting odometers. */
	private FormSubmitListener getFormListner() {
		if (formListner == null) {
			formListner = (new FormSubmitListener() {
				public void formSubmit(FormSubmitEvent event, HashMap<String, String> args) {
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						public Void doInBackground() throws IOException {
					    	Client client = sfpCalls.getConnectedClient();
					    	int slot = sfpCalls.getSlot();
					    	int chassis = sfpCalls.getChassis();
							int length = args.entrySet().size();
							int[] bits = new int[length];
							int[] values = new int[length];
							int i = 0;
							for (Map.Entry<String, String> entry : args.entrySet()) {
								// A blank or non-numeric field throws NumberFormatException here,
								// before setOdometers is called. Nothing is set, and done()
								// reports it as an ExecutionException.
								bits[i] = Integer.parseInt(entry.getKey());
								values[i] = Integer.parseInt(entry.getValue());
								i++;
							}
							SwitchCore.setOdometers(client, slot, bits, values, chassis);
							return null;
						}
						
						public void done() {
							sfpCalls.progressFinish();
							try {
								get();
							} catch (InterruptedException ex) {
							} catch  (ExecutionException ex) {
								sfpCalls.statusWarning("Failed to set odometers: " + PlatformCore.getMessage(ex));
							}
						}
					}.execute();
				}
			});
		}
		return formListner;
	}

    /**
     * Method run when user performs a drive action. */
    private void doStateChanged() {
        // Outside ACTIVE mode nothing is read or written. Listeners are still notified.
        if (getMode() != Constants.Mode.ACTIVE) {
            doneStateChanged();
        } else {
	        // Collection program specialized state information.
			startBusy();

			//Start progress.
			sfpCalls.progressStart();
	
			// Retrieve state information from the server.
			new SwingWorker<Void, Void>() {
				public Void doInBackground() throws IOException {
			    	Client client = sfpCalls.getConnectedClient();
			    	int slot = sfpCalls.getSlot();
			    	int chassis = sfpCalls.getChassis();
					
					// Determine which integers in the bitSet must be loaded.
					// These are the non-reset bits (in case some are not being used) and
					// the reset bits (which need to be included because they should not
					// be cleared).
					int length = (bitLength()+firstBit()%IntegerBitSet.INT_BITS+IntegerBitSet.INT_BITS-1)/IntegerBitSet.INT_BITS;
					   
			    	// The word count covers the panel's bits plus the leading bits of the first
			    	// word before firstBit(). With 32-bit words, firstBit() 40 and bitLength() 30
			    	// give an offset of 8 and (30+8+31)/32 = 2 words, read from word 40/32 = 1.
			    	// The whole words are read first so that bits in them that this panel does not
			    	// own are written back unchanged.
			    	SwitchCore.getCoilStates(
			    			client,
			    			slot, true, getBitSet(), 
			    			firstBit()/IntegerBitSet.INT_BITS, length, chassis);
					return null;
				}
				
				public void done() {
					// Handle end of progress.
					sfpCalls.progressFinish();
	
	                // Update states--complementary relays only.
					try {
						get();
	                    getAllValuesInternal(getBitSet());
						doSetState();
					} catch (InterruptedException ex) {
					} catch  (ExecutionException ex) {
						sfpCalls.statusWarning("Failed to set states: " + PlatformCore.getMessage(ex));
					}
					
					// Handle end of specialized busy indications.
	                finishBusy();
				}
			}.execute();
        }
    }
	
	/**
	 * Method to finish the final setting of states. */
	private void doSetState() {
		// Start progress.
		sfpCalls.progressStart();
		
		// Send state information to the server.
		new SwingWorker<Void, Void>() {
			public Void doInBackground() throws IOException {
		    	Client client = sfpCalls.getConnectedClient();
		    	int slot = sfpCalls.getSlot();
		    	int chassis = sfpCalls.getChassis();
		    	
		    	// Write the coil states, clearing the reset bits.
		    	DebugLog log = controlPanel.getDebugLog();
		    	SwitchCore.setCoilStates(
		    			client, slot, true, getBitSet(), getClearResetMask(),
		    			firstBit()/IntegerBitSet.INT_BITS,
		    			chassis, log);
		    	
		    	// Proceed with update during call.  This is similar to the equal marks
		    	// button in the controlling panel.  This feature seems to provide better
		    	// information to the user.
		    	controlPanel.stateChanged();
				return null;
			}
			
			// get() is not called, so listeners are notified whether or not the write succeeded.
			public void done() {
				// Handle end of progress.
				sfpCalls.progressFinish();
				
		    	// Notify listeners of state change.
				doneStateChanged();
			}
		}.execute();
	}
    
    /**
     * Method run when setting logic is complete. */
    private void doneStateChanged() {
		// Notify listeners of state change.
        fireStateChanged();
    }
	
	/**
	 * Get the states of all buttons in the form of a bit array, but only the complement (non-reset)
	 * bits.
	 * @param	bitSet	The destination for the results.
	 */
	private void getAllValuesInternal(IntegerBitSet bitSet) {
		// i starts at the bit offset within the first word, because the buffer is word-aligned. i
		// and j also advance past null slots, so buffer positions stay aligned with the buttons
		// array.
		int offset = firstBit()%IntegerBitSet.INT_BITS;
		int i = offset;
		int j = 0;
		for (Button button : buttons) {
			if (button != null) {
				boolean value = button.isHigh();
				bitSet.set(i, value);
				// The partner of a complementary pair gets the inverse value. If both bits of a
				// pair have buttons, the one with the higher index is written last, so its own
				// value wins.
				if (complements[j] >= 0) {
					bitSet.set(complements[j]+offset, !value);
				}
			}
			++i;
			++j;
		}
		// Non-automatic reset bits are forced set after the button values are copied in, whatever
		// their buttons show.
		bitSet.or(getResetMask());
	}
    
    /**
     * Initializes the array of values and the relay modules. */
    protected void initRelays(Collection<Relay> relays) {
		// Set up the tables.  First, find the extent of the tables.  Indices are base 0
		// to be compatible with the CoilState stuff.
		int min = -1;
		int max = -1;
		for (Relay relay : relays) {
			Map<Integer, String> relayBitNames = getBitNames(relay.name);
			for (Relay.Connection connection : relay.connections) {
				// Look for the extent covered by the indices.
				for (Relay.Throw thro : connection.thros) {
					if (thro.index >= 0) {
						max = Math.max(max, thro.index);
						// -1 means unset, so the first valid index replaces it instead of being
						// compared.
						min = min < 0 ? thro.index : Math.min(min, thro.index);
						if (!thro.map.isEmpty()) {
							String oldName = relayBitNames.get(thro.index);
							if (oldName != null && !oldName.isEmpty()) {
								// Several throws on the same bit have their map names joined with
								// ", ".
								relayBitNames.put(thro.index, oldName + ", " + thro.map);
							} else {
								relayBitNames.put(thro.index, thro.map);
							}
						}
					}
					if (thro.complementIndex >= 0) {
						max = Math.max(max, thro.complementIndex);
						min = min < 0 ? thro.complementIndex : Math.min(min, thro.complementIndex);
					}
				}
			}
			if (relay.reset != null && relay.reset.index >= 0) {
				max = Math.max(max, relay.reset.index);
				min = min < 0 ? relay.reset.index : Math.min(min, relay.reset.index);
			}
		}
		
    	// Now build new, tables based on the computed extent.  The bits do not need to
		// be cleared--they will be repopulated with Trues and Falses automatically.
		if (min >= 0 && max >= 0) {
			int length = max-min+1;
			buttons = new Button[length];
			complements = new int[length];
			java.util.Arrays.fill(complements, -1);
			base = min;
			// This must come after base is set on the line above. Mask bits are placed relative to
			// the start of the word holding firstBit(), matching the word-aligned buffer that is
			// read and written at firstBit()/INT_BITS.
			int offset = firstBit()%IntegerBitSet.INT_BITS;
			for (Relay relay : relays) {
				for (Relay.Connection connection : relay.connections) {
					for (Relay.Throw thro : connection.thros) {
						if (thro.index >= 0 && thro.complementIndex >= 0) {
							// Pairs are stored both ways as position-corrected indices, so each
							// bit can find its partner.
							complements[fixIndex(thro.index)] = fixIndex(thro.complementIndex);
							complements[fixIndex(thro.complementIndex)] = fixIndex(thro.index);
						}
					}
				}
				if (relay.reset != null && relay.reset.index >= 0) {
					// Automatic resets are left out of resetMask, so they are not forced high on
					// every write. Every reset, automatic or not, is in clearResetMask, which is
					// passed to setCoilStates.
					if (!relay.reset.automaticReset) getResetMask().set(fixIndex(relay.reset.index) + offset);
					getClearResetMask().set(fixIndex(relay.reset.index) + offset);
				}
			}
		} else {
			// If for some odd reason, no relays are found, assume none exist.
			buttons = new Button[0];
			// With no bits, complements stays null. containsBitInternal is still guarded, because
			// bitLength() is 0.
			base = 0;
		}

        // Register the odometer form listener.
        controlPanel.addFormListner(Integer.toHexString(hashCode())+"_"+ODOMETERS_TARGET, getFormListner());
    }
    
	/**
	 * Returns the first acceptable index into the returned array. */
	protected int firstBit() {
		return base;
	}
    
    /**
     * Get a position-correct index. */
    @Override
    protected int fixIndex(int index) {
    	// This turns a raw relay bit into an array position. With base 40, bit 43 maps to 3.
    	return index-firstBit();
    }
    
    /**
     * Get the position-correct bit length. */
    @Override
    protected int bitLength() {
    	return buttons.length;
    }
    
    @Override
    protected boolean containsBitInternal(int bitIndex) {
    	// Bits outside the array are not covered. Inside it, a bit counts if it has a button or is
    	// half of a complementary pair.
    	if (bitIndex < 0 || bitIndex >= bitLength()) return false;
    	return buttons[bitIndex] != null || complements[bitIndex] >= 0;
    }
    
    @Override
	protected boolean getBitInternal(int bitIndex) {
    	if (buttons[bitIndex] != null) {
    		return buttons[bitIndex].isHigh();
    	} else if (complements[bitIndex] >= 0 && buttons[complements[bitIndex]] != null) {
    		return !(buttons[complements[bitIndex]].isHigh());
    	} else {
    		// This should not get reached.
    		return false;
    	}
	}
    
    @Override
	protected void setBitInternal(int bitIndex, boolean value, boolean confidenceValue, boolean fixConfidenceValue) {
		Button button = buttons[bitIndex];
		// Bits without a button, such as pure complements, ignore sets.
		if (button != null) {
			if (fixConfidenceValue) {
				// This flips the confidence value when the button's indication is inverted.
				confidenceValue = (confidenceValue != button.isIndicatedInverted());
			}
			button.setMultiHigh(value, confidenceValue);
		}
	}
    
    // From ControlPanelElement and/or Mode logic...
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
        	for (AbstractButton button : buttons) {
        		if (button != null) button.setEnabled(false);
        	}
        } else {
            // Re-enabling goes through setMode, so buttons in DISPLAY mode stay disabled.
            setMode(getMode());
        }
        // Info buttons follow the enabled flag only. Mode does not affect them.
        for (AbstractButton button : infoButtons) {
        	button.setEnabled(value);
        }
    }
    
    @Override
    public Constants.Mode getMode() {
        return mode;
    }
    
    @Override
    public void setMode(Constants.Mode value) {
        mode = value;
    	for (AbstractButton button : buttons) {
    		// Only DISPLAY disables the drive buttons. Other modes enable them.
    		if (button != null) button.setEnabled(value != Constants.Mode.DISPLAY);
    	}
    }
    
    public void setScale(Constants.Scale value) {
    	// Does nothing.
    }
    
    public Constants.Scale getScale() {
    	// Does nothing.
    	return null;
    }
    
    protected void getResetMask(IntegerBitSet bitSet) {
    	// Copy the reset mask information into the indicated buffer.
    	int i = firstBit()/IntegerBitSet.INT_BITS;
    	for (Integer value : getResetMask().asList()) {
			bitSet.or(i, value);
			++i;
		}
    }
    
    protected void getClearResetMask(IntegerBitSet bitSet) {
    	// Copy the clear reset mask information into the indicated buffer.
    	int i = firstBit()/IntegerBitSet.INT_BITS;
    	for (Integer value : getClearResetMask().asList()) {
			bitSet.or(i, value);
			++i;
		}
    }
    
	/**
     * Sets the IndicatedEnabled property on all buttons.  This causes confidence values
     * to also be used.
	 */
	public void setTempIndicatedEnabled(boolean value) {
		for (Button button : buttons) {
			if (button != null) button.setTempIndicatedEnabled(value);
		}
	}
	
	@Override
	public boolean hasConfidenceValues() {
		for (Button button : buttons) {
			if (button != null && button.isIndicatedEnabled()) return true;
		}
		return false;
	}
}
