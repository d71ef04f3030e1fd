package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.swing.ComboFieldWrapper;
import ex.switchx.DriveLine;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Pio.Type;
import ex.switchx.control.Constants.Mode;
import ex.util.IntegerBitSet;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.text.MaskFormatter;

/**
 * The default PIO panel.
 * 
 */
public class DefaultPio extends AbstractControllable implements Controllable {
	public static final long serialVersionUID = -1L;

	/**
	 * Format character for the output text fields.
	 */
	protected static char FORMAT_CHAR = 'H';

	/**
	 * Format character for the spaces between nibbles in the output text fields.
	 */
	protected static char SPACE_CHAR = ' ';
	
	/**
	 * How bits are grouped in the output text fields.
	 */
	protected static int TEXT_GROUPING = IntegerBitSet.SHORT_NIBBLES;
	
	/**
	 * How output buttons are grouped into a row.
	 */
	protected static int BUTTON_GROUPING = IntegerBitSet.NIBBLE_BITS;
	
	/**
	 * The maximum number of bits in a row.
	 */
	protected static int BUTTON_MAX_COLUMNS = 4 * BUTTON_GROUPING;
	
	/**
	 * The preferred number of bit rows.
	 */
	protected static int BUTTON_PREFERRED_ROWS = 2;
	
	/**
	 * Hex, matching the "h" suffix on every field.
	 */
	private static int PARSE_RADIX = 16;
	
	/**
	 * The {@link Sfp} object to make SFP calls through.
	 */
	protected Sfp sfpCalls = null;
	
	/**
	 * The main controller for this component.
	 */
	protected ControlPanel controlPanel = null;

	/**
	 * Tracks whether this component is enabled or not.
	 */
	private boolean enabled = true;

	/**
	 * Tracks the active mode of this component.
	 */
	private Mode mode = Mode.ACTIVE;

	/**
	 * The internal integer bit set value used to process requests. 
	 */
	private IntegerBitSet bitSet = null;

	/**
	 * The internal integer bit set value used to process requests. 
	 */
	private IntegerBitSet confidenceBitSet = null;

	/**
	 * The value of the PIO as per the remapping.
	 */
	private IntegerBitSet remapBitSet = null;

	/**
	 * The confidence-level values of the PIO as per the remapping.
	 */
	private IntegerBitSet remapConfidenceBitSet = null;

	/**
	 * The bit mask of the PIO lines as per remapping.
	 */
	private IntegerBitSet remapBitMask = null;

	/**
	 * The format string for the output and input text fields.
	 */
	private String formatString = null;

	/**
	 * The 'zero' value for the input and output text fields.
	 */
	private String initialString = null;
	
	/**
	 * The button that toggles the visibility of the button panel.
	 */
	private AbstractButton expandButton = null;

	/**
	 * The panel that contains the individual bit buttons for output.
	 */
	private JPanel outputButtonPanel = null;

	/**
	 * The panel that contains the expanded portion of the output panel.
	 */
	private JPanel outputExpandPanel = null;

	/**
	 * The panel that contains the output field on a single line.
	 */
	private JPanel outputFieldPanel = null;

	/**
	 * The label for the output text field.
	 */
	private JLabel outputLabel = null;

	/**
	 * The hex combo field for the output of this PIO.
	 */
	private ComboFieldWrapper outputField = null;

	/**
	 * The suffix for the output text field.
	 */
	private JLabel outputSuffix = null;
	
	/**
	 * The panel that contains the individual bit buttons for input.
	 */
	private JPanel inputButtonPanel = null;

	/**
	 * The panel that contains the expanded portion of the input panel.
	 */
	private JPanel inputExpandPanel = null;

	/**
	 * The panel that contains the input field on a single line.
	 */
	private JPanel inputFieldPanel = null;

	/**
	 * The label for the input text field.
	 */
	private JLabel inputLabel = null;

	/**
	 * The hex text field for the input of this PIO.
	 */
	private JTextField inputField = null;

	/**
	 * The suffix for the input text field.
	 */
	private JLabel inputSuffix = null;
	
	/**
	 * The panel that contains the individual bit buttons for mask.
	 */
	private JPanel maskButtonPanel = null;

	/**
	 * The panel that contains the expanded portion of the mask panel.
	 */
	private JPanel maskExpandPanel = null;

	/**
	 * The panel that contains the mask field on a single line.
	 */
	private JPanel maskFieldPanel = null;

	/**
	 * The label for the mask text field.
	 */
	private JLabel maskLabel = null;

	/**
	 * The hex text field for the mask of this PIO.
	 */
	private JTextField maskField = null;

	/**
	 * The suffix for the mask text field.
	 */
	private JLabel maskSuffix = null;
	
	/**
	 * One listener is shared by all output buttons; it finds the bit from the source button.
	 */
	private ActionListener outputListener = null;

	private ActionListener maskListener = null;

	/**
	 * The remap for this PIO.
	 * A remap of zero means use bit zero.
	 * A mapping of -1 means this bit is unavailable.
	 */
	protected int[] remaps = null;
	
	/**
	 * Maps remapped indices to their buttons.
	 */
	protected AbstractButton[] outputButtons = null;

	/**
	 * Maps remapped indices to their buttons.
	 */
	protected AbstractButton[] inputButtons = null;

	/**
	 * Maps remapped indices to their buttons.
	 */
	protected AbstractButton[] maskButtons = null;

	/**
	 * The base is the first bit of GPIO lines.
	 */
	protected int base = 0;

	/**
	 * Whether or not to invert the output bits.
	 */
	protected boolean invertOutput = false;
	
	/**
	 * The board number for TTLs.
	 */
	protected int board = -1;
	
	/**
	 * Cached TTL register values, used only when board is non-negative.
	 */
	private int ttlDrive = 0;
	private int ttlInput = 0;
	private int ttlMask = 0;
		
	/**
	 * Constructs the panel.
	 */
	public DefaultPio() {
		super();
	}

	/**
	 * Constructs the panel.
	 * @param sfpCalls the SFP calls manager.
	 * @param controlPanel the control panel.
	 * @param pio the PIO configuration.
	 */
	public DefaultPio(Sfp sfpCalls, ControlPanel controlPanel, Pio pio) {
		super();
		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;
		initPio(pio);
		initialize(pio);
	}

	/**
	 * Builds the components of this panel.
	 */
	private void initialize(Pio pio) {
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
			));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		getExpandButton().setText(pio.name);
		Font font = getExpandButton().getFont();
		getExpandButton().setFont(
			font.deriveFont(font.getStyle() | Font.BOLD)
		);
		add(getExpandButton());
		// With RIGHT_TO_LEFT, GridBagLayout puts gridx 0 on the right, so columns count from the
		// right like bit positions.
		getOutputButtonPanel().applyComponentOrientation(
			ComponentOrientation.RIGHT_TO_LEFT
		);
		getOutputButtonPanel().setLayout(new GridBagLayout());
		add(getOutputPanel());
		if (pio.type == Type.hard) {
			getMaskButtonPanel().applyComponentOrientation(
				ComponentOrientation.RIGHT_TO_LEFT
			);
			getMaskButtonPanel().setLayout(new GridBagLayout());
			add(getMaskPanel());
		}
		getInputButtonPanel().applyComponentOrientation(
			ComponentOrientation.RIGHT_TO_LEFT
		);
		getInputButtonPanel().setLayout(new GridBagLayout());
		add(getInputPanel());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		Insets normalInsets = new Insets(0, 0, 0, 0);
		Insets breakInsets = new Insets(0, 10, 0, 0);
		
		// columnBreak is halved while the bits would still fit in the preferred number of rows at
		// half width. With a grouping of 4 and 10 bits it starts at 16; 10 / 8 = 1 is within 2
		// rows, so it becomes 8; 10 / 4 = 2, so it becomes 4 and stops.
		int columnBreak = BUTTON_MAX_COLUMNS;
		int size = pio.bits.size();
		while (columnBreak > BUTTON_GROUPING &&
				(size / (columnBreak / 2)) <= BUTTON_PREFERRED_ROWS) {
			columnBreak /= 2;
		}
		// Start offset so that only the top row is short and every later row is full. With 10 bits
		// and 4 columns, pos starts at 2, giving the top row two buttons. If the bit count divides
		// evenly, pos starts at columnBreak and row 0 stays empty.
		int pos = columnBreak - (pio.bits.size() % columnBreak);
		for (int index : pio.bits) {
			// Negative entries are shown only as labels and take no grid position, so pos does not
			// advance for them.
			if (index < 0) {
				getOutputButtonPanel().add(
					new JLabel(DriveLine.toString(index)),
					gridBagConstraints
				);
				getInputButtonPanel().add(
					new JLabel(DriveLine.toString(index)),
					gridBagConstraints
				);
				if (pio.type == Type.hard) {
					getMaskButtonPanel().add(
						new JLabel(DriveLine.toString(index)),
						gridBagConstraints
					);
				}
				continue;
			}

			gridBagConstraints.gridx = pos % columnBreak;
			gridBagConstraints.gridy = pos / columnBreak;
			// A wider left inset opens a gap at each group boundary, but never before column 0.
			if (gridBagConstraints.gridx > 0 &&
					(gridBagConstraints.gridx % BUTTON_GROUPING) == 0) {
				gridBagConstraints.insets = breakInsets;
			} else {
				gridBagConstraints.insets = normalInsets;
			}
			getOutputButtonPanel().add(
				newOutputButton(index),
				gridBagConstraints
			);
			if (pio.type == Type.hard) {
				getMaskButtonPanel().add(
					newMaskButton(index),
					gridBagConstraints
				);
			}
			getInputButtonPanel().add(
				newInputButton(index),
				gridBagConstraints
			);
			
			++pos;
		}
	}

	/**
	 * Returns the expand button, constructing it as necessary.
	 * @return the expand button.
	 */
	protected AbstractButton getExpandButton() {
		if (expandButton == null) {
			expandButton = new JToggleButton();
			expandButton.setToolTipText("Click to expand");
			expandButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			expandButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					if (getExpandButton().isSelected()) {
						getOutputPanel().add(getOutputButtonPanel());
						getInputPanel().add(getInputButtonPanel());
						getMaskPanel().add(getMaskButtonPanel());
					} else {
						getOutputPanel().remove(getOutputButtonPanel());
						getInputPanel().remove(getInputButtonPanel());
						getMaskPanel().remove(getMaskButtonPanel());
					}
					// Adding or removing the button panels changes this panel's size, so the
					// control panel has to lay it out again.
					reflow();
				}
			});
		}
		return expandButton;
	}
	
	private void reflow() {
		controlPanel.reflow(this);
	}
	
	/**
	 * Returns the panel that handles button and field placement for output.
	 * @return the panel.
	 */
	protected JPanel getOutputPanel() {
		if (outputExpandPanel == null) {
			outputExpandPanel = new JPanel();
			outputExpandPanel.setLayout(
				new BoxLayout(outputExpandPanel, BoxLayout.Y_AXIS)
			);
			outputExpandPanel.setOpaque(false);
			outputExpandPanel.add(getOutputFieldPanel());
		}
		return outputExpandPanel;
	}

	/**
	 * Returns the panel that handles output field placement.
	 * @return the panel.
	 */
	protected JPanel getOutputFieldPanel() {
		if (outputFieldPanel == null) {
			outputFieldPanel = new JPanel();
			outputFieldPanel.setOpaque(false);
			outputFieldPanel.add(getOutputLabel());
			outputFieldPanel.add(getOutputField().getComponent());
			outputFieldPanel.add(getOutputSuffix());
		}
		return outputFieldPanel;
	}

	/**
	 * Makes a panel that has no bit buttons.
	 * @return the panel.
	 */
	protected JPanel getNoControlOutputPanel() {
		// This method and getOutputPanel share the same lazily built fields, so whichever is
		// called first decides the panel's contents.
		if (outputExpandPanel == null) {
			outputExpandPanel = new JPanel();
			outputExpandPanel.setLayout(
				new BoxLayout(outputExpandPanel, BoxLayout.Y_AXIS)
			);
			outputExpandPanel.setOpaque(false);
			outputExpandPanel.add(getNoControlOutputFieldPanel());
			outputExpandPanel.add(getOutputLabel());
		}
		return outputExpandPanel;
	}

	/**
	 * Makes an empty output field panel.
	 * @return the panel.
	 */
	protected JPanel getNoControlOutputFieldPanel() {
		if (outputFieldPanel == null) {
			outputFieldPanel = new JPanel();
			outputFieldPanel.setOpaque(false);
		}
		return outputFieldPanel;
	}

	/**
	 * Returns the panel that contains the output buttons.
	 * @return the panel.
	 */
	protected JPanel getOutputButtonPanel() {
		if (outputButtonPanel == null) {
			outputButtonPanel = new JPanel();
			outputButtonPanel.setOpaque(false);
		}
		return outputButtonPanel;
	}

	/**
	 * Returns the output field label, constructing it as necessary.
	 * @return the label.
	 */
	protected JLabel getOutputLabel() {
		if (outputLabel == null) {
			outputLabel = new JLabel();
			outputLabel.setText("Output");
			outputLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return outputLabel;
	}

	/**
	 * Returns the output field suffix, constructing it as necessary.
	 * @return the suffix.
	 */
	protected JLabel getOutputSuffix() {
		if (outputSuffix == null) {
			outputSuffix = new JLabel();
			outputSuffix.setText("h");
		}
		return outputSuffix;
	}

	/**
	 * Returns the text field, constructing it as necessary.
	 * @return the text field.
	 */
	protected ComboFieldWrapper getOutputField() {
		if (outputField == null) {
			outputField = new ComboFieldWrapper(getFormatString(), getValues());
			outputField.setText(getInitialString());
			Callable<Void> callable;
			if (isTtl()) {
				callable = new Callable<Void>() {
					public Void call() {
						try {
							String inputString = fixInputString(
								getOutputField().getText()
							);
							if (inputString != null) {
								// Parsing as long and then casting keeps the low 32 bits, so
								// values up to ffffffff fit into the int register. An empty string
								// does not take the else branch here; parseLong rejects it, and a
								// warning is shown.
								ttlDrive = (int)Long.parseLong(
									inputString,
									PARSE_RADIX
								);
								doStateChanged();
							} else {
								fireStateChanged();
							}
						} catch (NumberFormatException e) {
							sfpCalls.statusWarning(
								"Failed to parse input: " + e.getMessage()
							);
							fireStateChanged();
						}
						return null;
					}
				};
			outputField.getComponent().addFocusListener(
				new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent event) {
					}
				}
			);
			} else {
				callable = new Callable<Void>() {
					public Void call() {
						try {
							String inputString = fixInputString(
								getOutputField().getText()
							);
							if (inputString != null &&
									!inputString.isEmpty()) {
								IntegerBitSet.parse(
									getRemapBitSet(),
									inputString
								);
								// Bits typed beyond the mapped lines are cleared by the mask, and
								// the field is rewritten in its normalized form.
								getRemapBitSet().and(getRemapBitMask());
								getOutputField().setText(
									fixBitString(
										getRemapBitSet().toString()
									)
								);
								doStateChanged();
							} else {
								fireStateChanged();
							}
						} catch (NumberFormatException e) {
							sfpCalls.statusWarning(
								"Failed to parse input: " + e.getMessage()
							);
							fireStateChanged();
						}
						return null;
					}
				};
			}
			outputField.addActionCallable(callable);
		}
		return outputField;
	}

	/**
	 * Returns the panel that handles button and field placement for input.
	 * @return the panel.
	 */
	protected JPanel getInputPanel() {
		if (inputExpandPanel == null) {
			inputExpandPanel = new JPanel();
			inputExpandPanel.setLayout(
				new BoxLayout(inputExpandPanel, BoxLayout.Y_AXIS)
			);
			inputExpandPanel.setOpaque(false);
			inputExpandPanel.add(getInputFieldPanel());
		}
		return inputExpandPanel;
	}

	/**
	 * Returns the panel that handles input field placement.
	 * @return the panel.
	 */
	protected JPanel getInputFieldPanel() {
		if (inputFieldPanel == null) {
			inputFieldPanel = new JPanel();
			inputFieldPanel.setOpaque(false);
			inputFieldPanel.add(getInputLabel());
			inputFieldPanel.add(getInputField());
			inputFieldPanel.add(getInputSuffix());
		}
		return inputFieldPanel;
	}

	/**
	 * Returns the panel that contains the input buttons.
	 * @return the panel.
	 */
	protected JPanel getInputButtonPanel() {
		if (inputButtonPanel == null) {
			inputButtonPanel = new JPanel();
			inputButtonPanel.setOpaque(false);
		}
		return inputButtonPanel;
	}

	/**
	 * Returns the input field label, constructing it as necessary.
	 * @return the label.
	 */
	protected JLabel getInputLabel() {
		if (inputLabel == null) {
			inputLabel = new JLabel();
			inputLabel.setText("Input");
			inputLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return inputLabel;
	}

	/**
	 * Returns the input field suffix, constructing it as necessary.
	 * @return the suffix.
	 */
	protected JLabel getInputSuffix() {
		if (inputSuffix == null) {
			inputSuffix = new JLabel();
			inputSuffix.setText("h");
		}
		return inputSuffix;
	}

	/**
	 * Returns the text field, constructing it as necessary.
	 * @return the text field.
	 */
	protected JTextField getInputField() {
		if (inputField == null) {
			String formatString = getFormatString();
			// If the mask format cannot be parsed, a plain text field is used instead.
			if (formatString != null) {
				try {
					inputField = new JFormattedTextField(
						new MaskFormatter(formatString)
					);
				} catch (ParseException ignored) {
					;
				}
			}
			if (inputField == null) {
				inputField = new JTextField();
			}
			inputField.setText(getInitialString());
			// The input field only shows values reported back, so it is never editable.
			inputField.setEditable(false);
		}
		return inputField;
	}

	/**
	 * Returns the panel that handles button and field placement for mask.
	 * @return the panel.
	 */
	protected JPanel getMaskPanel() {
		if (maskExpandPanel == null) {
			maskExpandPanel = new JPanel();
			maskExpandPanel.setLayout(
				new BoxLayout(maskExpandPanel, BoxLayout.Y_AXIS)
			);
			maskExpandPanel.setOpaque(false);
			maskExpandPanel.add(getMaskFieldPanel());
		}
		return maskExpandPanel;
	}

	/**
	 * Returns the panel that handles mask field placement.
	 * @return the panel.
	 */
	protected JPanel getMaskFieldPanel() {
		if (maskFieldPanel == null) {
			maskFieldPanel = new JPanel();
			maskFieldPanel.setOpaque(false);
			maskFieldPanel.add(getMaskLabel());
			maskFieldPanel.add(getMaskField());
			maskFieldPanel.add(getMaskSuffix());
		}
		return maskFieldPanel;
	}

	/**
	 * Returns the panel that contains the mask buttons.
	 * @return the panel.
	 */
	protected JPanel getMaskButtonPanel() {
		if (maskButtonPanel == null) {
			maskButtonPanel = new JPanel();
			maskButtonPanel.setOpaque(false);
		}
		return maskButtonPanel;
	}

	/**
	 * Returns the mask field label, constructing it as necessary.
	 * @return the label.
	 */
	protected JLabel getMaskLabel() {
		if (maskLabel == null) {
			maskLabel = new JLabel();
			maskLabel.setText("Mask");
			maskLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return maskLabel;
	}

	/**
	 * Returns the mask field suffix, constructing it as necessary.
	 * @return the suffix.
	 */
	protected JLabel getMaskSuffix() {
		if (maskSuffix == null) {
			maskSuffix = new JLabel();
			maskSuffix.setText("h");
		}
		return maskSuffix;
	}

	/**
	 * Returns the text field, constructing it as necessary.
	 * @return the text field.
	 */
	protected JTextField getMaskField() {
		if (maskField == null) {
			String formatString = getFormatString();
			if (formatString != null) {
				try {
					maskField = new JFormattedTextField(
						new MaskFormatter(formatString)
					);
				} catch (ParseException ignored) {
					;
				}
			}
			if (maskField == null) {
				maskField = new JTextField();
			}
			maskField.setText(getInitialString());
			maskField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Enter only moves the focus away, so the value is committed once, in
					// focusLost.
					getMaskField().transferFocus();
				}
			});
			maskField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent event) {
					try {
						String inputString = fixInputString(
							getMaskField().getText()
						);
						if (inputString != null && !inputString.isEmpty()) {
							ttlMask = (int)Long.parseLong(
								inputString,
								PARSE_RADIX
							);
							doStateChanged();
						} else {
							fireStateChanged();
						}
					} catch (NumberFormatException e) {
						sfpCalls.statusWarning(
							"Failed to parse input: " + e.getMessage()
						);
						fireStateChanged();
					}
				}
			});
		}
		return maskField;
	}

	/**
	 * Returns the total initial string (all zeros).
	 * @return the string.
	 */
	protected String getInitialString() {
		if (initialString == null) {
			if (getFormatString() != null) {
				char[] initialChars = getFormatString().toCharArray();
				for (int i = 0; i < initialChars.length; ++i) {
					if (!Character.isWhitespace(initialChars[i])) {
						initialChars[i] = '0';
					}
				}
				initialString = new String(initialChars);
			} else {
				initialString = "-";
			}
		}
		return initialString;
	}

	/**
	 * Returns the values for a combo field.
	 * By default, there are none.
	 * @return the string array.
	 */
	protected String[] getValues() {
		return null;
	}
	
	/**
	 * Get the total format string that covers all bits of this PIO.
	 */
	protected String getFormatString() {
		if (formatString == null) {
			int bitCount = isTtl() ? IntegerBitSet.INT_BITS
				: getRemapBitMask().cardinality();
			// Bits are rounded up to whole nibbles. Integer division truncates toward zero, so an
			// empty mask gives 0 nibbles and 0 spaces, and the format string becomes empty.
			int nibbleCount = (
				(bitCount + IntegerBitSet.NIBBLE_BITS - 1) /
				IntegerBitSet.NIBBLE_BITS
			);
			// Only the number of spaces follows TEXT_GROUPING. Where the spaces go comes from
			// SHORT_NIBBLES in the loop below, so the two values have to agree.
			int spaceCount = (nibbleCount - TEXT_GROUPING + 1) / TEXT_GROUPING;
			char[] formatChars = new char[nibbleCount + spaceCount];
			for (int i = 0; i < formatChars.length; ++i) {
				formatChars[i] =
					((i + 1) % (IntegerBitSet.SHORT_NIBBLES + 1) == 0)
					? SPACE_CHAR
					: FORMAT_CHAR
					;
			}
			if (formatChars.length > 0) {
				// The format is padded with one space on each side. getInitialString keeps that
				// whitespace and turns every other character into '0'.
				formatString = " " + new String(formatChars) + " ";
			} else {
				formatString = "";
			}
		}
		return formatString;
	}

	/**
	 * Normalizes the output string.  Strips any excess nibbles.
	 * @param string input hex string
	 * @return the normalized string.
	 */
	protected String fixBitString(String string) {
		// Keeps only the last nibbleCount characters, one per nibble of mapped lines; shorter
		// strings are returned unchanged. With 6 mapped lines, nibbleCount is 2, so "0000003f"
		// becomes "3f".
		int bitCount = getRemapBitMask().cardinality();
		int nibbleCount = (
			(bitCount + IntegerBitSet.NIBBLE_BITS - 1) /
			IntegerBitSet.NIBBLE_BITS
		);
		int length = string.length();
		if (length > nibbleCount) {
			string = string.substring(length - nibbleCount);
		}
		return string;
	}

	/**
	 * Removes everything that is not a hexadecimal digit
	 * from the input string.
	 * @param string the input string.
	 * @return the normalized string.
	 */
	protected String fixInputString(String string) {
		// Strips the mask's spaces and any other non-hex characters, so "0000 00ff" becomes
		// "000000ff". An empty result is possible, and a null argument throws.
		return string.replaceAll("[^\\p{XDigit}]", "");
	}
	
	/**
	 * Makes a button that represents a bit. 
	 */
	protected AbstractButton newOutputButton(int index) {
		AbstractButton button = new JRadioButton();
		button.setToolTipText(
			isTtl()
			? Integer.toString(index)
			: DriveLine.toString(index)
		);
		button.addActionListener(getOutputListener());
		index = fixIndex(index);
		// outputButtons must already be sized by initPio; fixIndex turns the absolute line into a
		// slot relative to base.
		outputButtons[index] = button;
		return button;
	}

	private ActionListener getOutputListener() {
		if (outputListener == null) {
			if (isTtl()) {
				outputListener = new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						AbstractButton button = (
							(AbstractButton)event.getSource()
						);
						int index = getOutputButtonIndex(button);
						// For a TTL board, base is 0, so the button's slot equals its register
						// bit.
						ttlDrive =
							(button.isSelected())
							? (ttlDrive | (1 << index))
							: (ttlDrive & (~(1 << index)))
							;
						StringBuilder stringBuilder = new StringBuilder();
						Formatter formatter = new Formatter(stringBuilder);
						// %08x zero-pads to eight hex digits, matching the width of the 32-bit
						// register.
						formatter.format("%08x", ttlDrive);
						getOutputField().setText(
							stringBuilder.toString().trim()
						);
						doStateChanged();
					}
				};
			} else {
				outputListener = new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						AbstractButton button = (
							(AbstractButton)event.getSource()
						);
						// Button array slots are relative to base, and lookupBit turns a slot into
						// the compact position used by the remap sets.
						getRemapBitSet().set(
							lookupBit(getOutputButtonIndex(button)),
							button.isSelected()
						);
						getOutputField().setText(
							fixBitString(getRemapBitSet().toString())
						);
						doStateChanged();
					}
				};
			}
		}
		return outputListener;
	}

	/**
	 * Buttons are matched by identity; -1 means the button is not in the array.
	 */
	private int getOutputButtonIndex(AbstractButton button) {
		int i = 0;
		for (AbstractButton nextButton : outputButtons) {
			if (button == nextButton) {
				return i;
			}
			++i;
		}
		return -1;
	}

	/**
	 * Makes a button that represents a bit.
	 */
	protected AbstractButton newInputButton(int index) {
		AbstractButton button = new JRadioButton();
		button.setToolTipText(
			isTtl()
			? Integer.toString(index)
			: DriveLine.toString(index)
		);
		button.setEnabled(false);
		index = fixIndex(index);
		inputButtons[index] = button;
		return button;
	}

	/**
	 * Makes a button that represents a bit. 
	 */
	protected AbstractButton newMaskButton(int index) {
		AbstractButton button = new JRadioButton();
		button.setToolTipText(
			isTtl()
			? Integer.toString(index)
			: DriveLine.toString(index)
		);
		button.addActionListener(getMaskListener());
		index = fixIndex(index);
		maskButtons[index] = button;
		return button;
	}

	private ActionListener getMaskListener() {
		if (maskListener == null) {
			maskListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					AbstractButton button = (
						(AbstractButton)event.getSource()
					);
					int index = getMaskButtonIndex(button);
					ttlMask =
						(button.isSelected())
						? (ttlMask | (1 << index))
						: (ttlMask & (~(1 << index)))
						;
					StringBuilder stringBuilder = new StringBuilder();
					Formatter formatter = new Formatter(stringBuilder);
					formatter.format("%08x", ttlMask);
					getMaskField().setText(
						stringBuilder.toString().trim()
					);
					doStateChanged();
				}
			};
		}
		return maskListener;
	}

	private int getMaskButtonIndex(AbstractButton button) {
		int i = 0;
		for (AbstractButton nextButton : maskButtons) {
			if (button == nextButton) {
				return i;
			}
			++i;
		}
		return -1;
	}

	/**
	 * The bit set used to process change requests.
	 * @return the bit set.
	 */
	protected IntegerBitSet getBitSet() {
		if (bitSet == null) {
			bitSet = new IntegerBitSet();
		}
		return bitSet;
	}
	
	/**
	 * The bit set used to process change requests.
	 * @return the bit set.
	 */
	protected IntegerBitSet getConfidenceBitSet() {
		if (confidenceBitSet == null) {
			confidenceBitSet = new IntegerBitSet();
		}
		return confidenceBitSet;
	}
	
	/**
	 * The bit set that holds the remapped bit values.
	 * @return the bit set.
	 */
	protected IntegerBitSet getRemapBitSet() {
		if (remapBitSet == null) {
			remapBitSet = new IntegerBitSet();
		}
		return remapBitSet;
	}
	
	/**
	 * The bit set that holds the remapped confidence-level bit values.
	 * @return the bit set.
	 */
	protected IntegerBitSet getRemapConfidenceBitSet() {
		if (remapConfidenceBitSet == null) {
			remapConfidenceBitSet = new IntegerBitSet();
		}
		return remapConfidenceBitSet;
	}
	
	/**
	 * The bit set that holds the mask of the remapped bits.
	 * @return the bit set.
	 */
	protected IntegerBitSet getRemapBitMask() {
		if (remapBitMask == null) {
			remapBitMask = new IntegerBitSet();
		}
		return remapBitMask;
	}
	
	/**
	 * Only ACTIVE mode reaches the device; in any other mode listeners are just told of the
	 * change. TTL boards are written directly. Other PIOs do a read-modify-write: the whole words
	 * holding the PIO are read, this PIO's bits are laid over them, and the result is written
	 * back, so other lines sharing those words keep their state.
	 */
	private void doStateChanged() {
		if (getMode() != Mode.ACTIVE) {
			doneStateChanged();
		} else if (isTtl()) {
			doSetState();
		} else {
			startBusy();
			sfpCalls.progressStart();
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
					int chassis = sfpCalls.getChassis();
					// Number of words covering the PIO, counted from the word holding the first
					// bit. With 32-bit words, base 30 and 4 lines: (4 + 30 + 31) / 32 = 2 words,
					// starting at word 0.
					int length = (
						(
							bitLength() +
							(firstBit() % IntegerBitSet.INT_BITS) +
							IntegerBitSet.INT_BITS - 1
						) / IntegerBitSet.INT_BITS
					);
					SwitchCore.getCoilStates(
						client,
						slot,
						true,
						getBitSet(),
						firstBit() / IntegerBitSet.INT_BITS,
						length,
						chassis
					);					
					return null;
				}
				@Override
				public void done() {
					sfpCalls.progressFinish();
					try {
						get();
						// The device state must be read before this overlay. If the read fails,
						// nothing is written, and finishBusy still runs.
						getAllValuesInternal(getBitSet());
						doSetState();
					} catch (InterruptedException ignored) {
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(
							"Failed to set outputs: " +
							PlatformCore.getMessage(e)
						);
					}
					finishBusy();
				}
			}.execute();		
		}
	}

	private void doSetState() {
		sfpCalls.progressStart();
		if (isTtl()) {
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
					int chassis = sfpCalls.getChassis();
					SwitchCore.setTtlState(
						client,
						slot,
						board,
						ttlDrive,
						ttlMask,
						chassis
					);
					controlPanel.stateChanged();
					// After the write, drive, input and mask are read back, so the cached values
					// reflect the board rather than the request.
					ttlDrive = SwitchCore.getTtlDrive(
						client,
						slot,
						board,
						chassis
					);
					ttlInput = SwitchCore.getTtlInput(
						client,
						slot,
						board,
						chassis
					);
					ttlMask = SwitchCore.getTtlMask(
						client,
						slot,
						board,
						chassis
					);
					return null;
				}
				@Override
				public void done() {
					sfpCalls.progressFinish();
					try {
						get();
					} catch (InterruptedException ignored) {
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(
							"Failed to set TTL state: " +
							PlatformCore.getMessage(e)
						);
					}
					setAllValuesInternal(getBitSet(), getConfidenceBitSet());
					doneStateChanged();
				}
			}.execute();
		} else {
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
					int chassis = sfpCalls.getChassis();
					SwitchCore.setCoilStates(
						client,
						slot,
						true,
						getBitSet(),
						null,
						firstBit() / IntegerBitSet.INT_BITS,
						chassis,
						null
					);					
					controlPanel.stateChanged();
					return null;
				}
				@Override
				public void done() {
					sfpCalls.progressFinish();
					doneStateChanged();
				}
			}.execute();		
		}
	}
	
	private void doneStateChanged() {
		fireStateChanged();
	}
	
	/**
	 * Get all the values in the PIO.
	 * @param bitSet the bit set.
	 */
	protected void getAllValuesInternal(IntegerBitSet bitSet) {
		// Bit k of remaps is line base + k, so it sits at base % INT_BITS + k within the words
		// read. Gaps (-1) keep the value read from the device. The != acts as XOR, so the device
		// gets the inverted bit when invertOutput is set.
		int i = firstBit() % IntegerBitSet.INT_BITS;
		for (int bit : remaps) {
			if (bit >= 0) {
				bitSet.set(
					i,
					getRemapBitSet().get(bit) != invertOutput
				);
			}
			++i;
		}
	}
	
	/**
	 * Set all values in the PIO.
	 * @param bitSet the bit set.
	 * @param confidenceBitSet the confidence bit set.
	 */
	protected void setAllValuesInternal(
			IntegerBitSet bitSet,
			IntegerBitSet confidenceBitSet) {
		// Here i is a word index, not a bit index, and a set invertOutput flips every bit of the
		// word. The loop stops at the shorter of the two lists.
		int i = firstBit() / IntegerBitSet.INT_BITS;
		Iterator<Integer> it = bitSet.asList().iterator();
		Iterator<Integer> itt = confidenceBitSet.asList().iterator();
		while (it.hasNext() && itt.hasNext()) {
			setValue(
				i,
				invertOutput ? ~it.next() : it.next(),
				itt.next(),
				true
			);
			++i;
		}
	}
	
	/**
	 * This must run before initialize, because the button arrays, remaps and the remap mask are
	 * all used while the buttons and the format string are built. Only a hard PIO sets board, so
	 * only a hard PIO takes the TTL paths. For a hard PIO, bits 0 to INT_BITS - 1 are appended to
	 * the configuration's own bit list.
	 */
	protected void initPio(Pio pio) {
		int length, i;
		if (pio.type == Type.hard) {
			remaps = new int[0];
			outputButtons = new AbstractButton[IntegerBitSet.INT_BITS];
			inputButtons = new AbstractButton[IntegerBitSet.INT_BITS];
			maskButtons = new AbstractButton[IntegerBitSet.INT_BITS];
			board = pio.board;
			for (i = 0; i < IntegerBitSet.INT_BITS; ++i) {
				pio.bits.add(i);
			}
		} else {
			// remaps spans every line from the lowest to the highest configured line. Lines not
			// listed stay -1, and the i-th listed line gets compact position i, so field order
			// follows configuration order. Negative entries are skipped. If no line is
			// non-negative, every array is empty and base is 0.
			int min = -1;
			int max = -1;
			for (int bit : pio.bits) {
				if (bit >= 0) {
					max = Math.max(max, bit);
					min = (min < 0) ? bit : Math.min(min, bit);
				}
			}
			if (min >= 0 && max >= 0) {
				length = max - min + 1;
				remaps = new int[length];
				Arrays.fill(remaps, -1);
				outputButtons = new AbstractButton[length];
				inputButtons = new AbstractButton[length];
				base = min;
				i = 0;
				for (int bit : pio.bits) {
					if (bit >= 0) {
						remaps[bit - base] = i;
						getRemapBitMask().set(i);
						++i;
					}
				}
			} else {
				remaps = new int[0];
				outputButtons = new AbstractButton[0];
				inputButtons = new AbstractButton[0];
				base = 0;
			}
		}
		this.invertOutput = pio.invertOutput;
	}
	
	/**
	 * Given the bit index relative to the base, provides the remapped bit.
	 * @param bit the relative bit index.
	 * @return the remapped bit.
	 */
	private int lookupBit(int bit) {
		// bit must be in 0 to bitLength() - 1. A line that is not listed returns -1.
		return remaps[bit];
	}
	
	/**
	 * Given the bit index relative to the base, provides the output button.
	 * @param bit the relative bit index.
	 * @return the button.
	 */
	private AbstractButton lookupOutputButton(int bit) {
		return (outputButtons != null) ? outputButtons[bit] : null;
	}
	
	/**
	 * Given the bit index relative to the base, provides the input button.
	 * @param bit the relative bit index.
	 * @return the button.
	 */
	private AbstractButton lookupInputButton(int bit) {
		return (inputButtons != null) ? inputButtons[bit] : null;
	}
	
	/**
	 * Provides the first valid bit as a long bit.
	 * @return the first bit.
	 */
	protected int firstBit() {
		return base;
	}
	
	/**
	 * Changes the given long bit index to the remapped bit index.
	 * @param index the given bit index.
	 * @return the short bit index.
	 */
	@Override
	protected int fixIndex(int index) {
		return index - firstBit();
	}
	
	/**
	 * Provides the length of the array of remapped bits.
	 * @return the length.
	 */
	@Override
	protected int bitLength() {
		return remaps.length;
	}
	
	@Override
	protected boolean containsBitInternal(int bitIndex) {
		// The bounds check must come first so that lookupBit never indexes outside remaps.
		return bitIndex >= 0 &&
			bitIndex < bitLength() &&
			getRemapBitMask().get(lookupBit(bitIndex)) ;
	}
	
	@Override
	protected boolean getBitInternal(int bitIndex) {
		return getRemapBitSet().get(lookupBit(bitIndex)) != invertOutput;
	}
	
	@Override
	public void setBit(
			int bitIndex,
			boolean value,
			boolean confidenceValue,
			boolean fixConfidenceValue) {
		super.setBit(bitIndex, value, confidenceValue, fixConfidenceValue);
		if (containsBit(bitIndex)) {
			// Text is not replaced while the user is typing in the output field. The input field
			// is always refreshed.
			if (!getOutputField().isFocusOwner()) {
				getOutputField().setText(
					fixBitString(getRemapBitSet().toString())
				);
			}
			getInputField().setText(
				fixBitString(getRemapConfidenceBitSet().toString())
			);
		}
	}
	
	@Override
	public void setValue(
			int intIndex,
			int value,
			int confidenceValue,
			boolean fixConfidenceValue) {
		super.setValue(intIndex, value, confidenceValue, fixConfidenceValue);
		if (containsValue(intIndex)) {
			if (!getOutputField().isFocusOwner()) {
				getOutputField().setText(
					fixBitString(getRemapBitSet().toString())
				);
			}
			getInputField().setText(
				fixBitString(getRemapConfidenceBitSet().toString())
			);
		}
	}
	
	@Override
	protected void setBitInternal(
			int bitIndex,
			boolean value,
			boolean confidenceValue,
			boolean fixConfidenceValue) {
		// The remap sets hold the displayed value, the device value XOR invertOutput;
		// getBitInternal undoes the same XOR, so the two must stay paired.
		getRemapBitSet().set(lookupBit(bitIndex), value != invertOutput);
		getRemapConfidenceBitSet().set(
			lookupBit(bitIndex),
			confidenceValue
		);
		AbstractButton button = lookupOutputButton(bitIndex);
		if (button != null) {
			button.setSelected(value != invertOutput);
		}
		button = lookupInputButton(bitIndex);
		if (button != null) {
			button.setSelected(confidenceValue);
		}
	}
	
	/**
	 * Returns whether or not this component is enabled.
	 * @return <code>true</code> if the component is enabled,
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Changes whether or not the component is enabled.
	 * @param value <code>true</code> to enable the component,
	 * <code>false</code> to disable it.
	 */
	@Override
	public void setEnabled(boolean value) {
		enabled = value;
		getOutputField().setEnabled(value);
		getInputField().setEnabled(value);
		if (isTtl()) {
			getMaskField().setEnabled(value);
		}
		// Mode is re-applied so the buttons pick up the new enabled flag.
		setMode(getMode());
	}

	/**
	 * Returns the active mode of the component.
	 * @return the mode.
	 */
	@Override
	public Mode getMode() {
		return mode;
	}

	/**
	 * Changes the active mode of the component.
	 * @param value the new active mode.
	 */
	@Override
	public void setMode(Mode value) {
		mode = value;
		// DISPLAY mode makes the output and mask controls read-only. Input buttons are created
		// disabled and stay that way.
		getOutputField().setEditable(value != Mode.DISPLAY);
		if (outputButtons != null) {
			for (AbstractButton button : outputButtons) {
				if (button != null) {
					button.setEnabled(
						enabled && (value != Mode.DISPLAY)
					);
				}
			}
		}
		// maskButtons is null for PIOs that are not hard, so the mask field is left alone for
		// them.
		if (maskButtons != null) {
			getMaskField().setEditable(value != Mode.DISPLAY);
			for (AbstractButton button : maskButtons) {
				if (button != null) {
					button.setEnabled(
						enabled && (value != Mode.DISPLAY)
					);
				}
			}
		}
	}
	
	/**
	 * board stays -1 unless the PIO is hard.
	 */
	private boolean isTtl() {
		return board >= 0;
	}

	public int getTtlBoard() {
		return board;
	}

	public int getTtlDrive() {
		return ttlDrive;
	}

	public int getTtlInput() {
		return ttlInput;
	}

	public int getTtlMask() {
		return ttlMask;
	}

	public void setTtlDrive(int board, int value) {
		if (this.board == board) {
			ttlDrive = value;
			// Updates from other boards are ignored. While the field has focus, only the buttons
			// follow the new value.
			if (!getOutputField().isFocusOwner()) {
				StringBuilder stringBuilder = new StringBuilder();
				Formatter formatter = new Formatter(stringBuilder);
				formatter.format("%08x", value);
				getOutputField().setText(
					stringBuilder.toString().trim()
				);
			}
			for (int i = 0; i < IntegerBitSet.INT_BITS; ++i) {
				// This assumes INT_BITS output buttons, which only a hard PIO creates.
				outputButtons[i].setSelected((((1 << i) & value) != 0));
			}
		}
	}
	
	public void setTtlInput(int board, int value) {
		if (this.board == board) {
			ttlInput = value;
			StringBuilder stringBuilder = new StringBuilder();
			Formatter formatter = new Formatter(stringBuilder);
			formatter.format("%08x", value);
			getInputField().setText(
				stringBuilder.toString().trim()
			);
			for (int i = 0; i < IntegerBitSet.INT_BITS; ++i) {
				inputButtons[i].setSelected((((1 << i) & value) != 0));
			}
		}
	}
	
	public void setTtlMask(int board, int value) {
		if (this.board == board) {
			ttlMask = value;
			if (!getMaskField().isFocusOwner()) {
				StringBuilder stringBuilder = new StringBuilder();
				Formatter formatter = new Formatter(stringBuilder);
				formatter.format("%08x", value);
				getMaskField().setText(
					stringBuilder.toString().trim()
				);
			}
			for (int i = 0; i < IntegerBitSet.INT_BITS; ++i) {
				maskButtons[i].setSelected((((1 << i) & value) != 0));
			}
		}
	}
	
	@Override
	public boolean hasConfidenceValues() {
		return true;
	}
}
