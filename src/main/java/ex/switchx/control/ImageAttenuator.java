/*
 * Attenuator control that shows a setting as text and converts between that text and the
 * hexadecimal bit string kept by the underlying bit set. A uniform attenuator maps code n to
 * offset + n*step over width bits. A non-uniform one looks up configured pairs and combines
 * several codes when a value has no exact pair. The constructor loads the definition, then
 * initAttenuator sets the bit range and remapping, and then initImages and initialize build the
 * display.
 */
package ex.switchx.control;

import ex.Sfp;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Display;
import ex.util.AlphanumComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.SwingConstants;

public class ImageAttenuator extends ImagePio {

	public static final long serialVersionUID = -1;

	private static int FIELD_WIDTH = 3;
	private static String INVALID_SETTING_STRING = "-";

	// used for interface to settings
	protected String[] values = null;

	// used for uniform settings
	private double step = 0;
	private double offset = 0;
	private int width = 0;

	// used for non-uniform settings, values are
	// as binary/hexadecimal strings
	private Map<String,String> settings = new HashMap<String,String>();
	private Map<String,String> reverseSettings = new HashMap<String,String>();

	public ImageAttenuator
		(final Sfp sfpCalls, final ControlPanel controlPanel,
		final Attenuator attenuator, final AttenuatorDefinition attenuatorDefinition,
		final Constants.Scale scale, final Display display
	) throws IOException {

		this.sfpCalls = sfpCalls;
		this.controlPanel = controlPanel;

		String units = "";
		Boolean displayControls = true;

		if (attenuatorDefinition != null) {

			step = attenuatorDefinition.step;
			offset = attenuatorDefinition.offset;
			width = attenuatorDefinition.width;

			for (Vector<String> vs: attenuatorDefinition.pairs) {
				settings.put(vs.get(1), vs.get(0)); // binary/hexadecimal keys, values as-strings
				reverseSettings.put(vs.get(0), vs.get(1)); // as-strings keys with binary/hexadecimal values
			}

			units = attenuatorDefinition.units;

			displayControls = attenuatorDefinition.displayControls;

		}

		initAttenuator(attenuator);

		initImages(display, scale.doubleValue());

		initialize(attenuator, display, scale.doubleValue(), units, displayControls);
	}

	private void initialize(final Attenuator attenuator, final Display display, final double scale, final String units, final Boolean displayControls) {

		// Without controls, the panel uses initializeNoControl with a centred field and a fixed
		// row legend. With controls, the input panel is hidden and the field is right-aligned with
		// the units suffix.
		if (!displayControls) {
			super.initializeNoControl(attenuator, display, scale);

			getOutputField().setColumns(FIELD_WIDTH);

			getOutputField().setHorizontalAlignment(SwingConstants.CENTER);

			getOutputLabel().setText("Top row: Q12 to Q1    Bottom row: I12 to I1");
		}
		else {
			super.initialize(attenuator, display, scale);

			getInputPanel().setVisible(false);

			getOutputLabel().setText("Setting");

			getOutputSuffix().setText(units);

			getOutputField().setColumns(FIELD_WIDTH);

			getOutputField().setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}

	protected String getFormatString() {

		return null;
	}

	/**
	 * Built once and then cached. A uniform attenuator gives minimum, blank and maximum: offset 0,
	 * step 0.5 and width 6 give "0.0", " " and "31.5" (63 × 0.5). A non-uniform one gives the
	 * configured setting texts in alphanumeric order.
	 */
	protected String[] getValues() {

		if (values == null) {

			if (step != 0) {
				values = new String[] {Double.toString(offset), " ", Double.toString(offset + ((1 << width) - 1)*step)};
			} else {
				values = settings.values().toArray(new String[0]);
				Arrays.sort(values, new AlphanumComparator());
			}
		}
		return values;
	}

	// convert to label string from RTDB
	protected String fixBitString(String s) {

		s = AttenuatorDefinition.normalizeSetting(s);

		// For example, step 0.5, offset 0 and code "1f" give 31 × 0.5 = "15.5". Text that is not
		// hexadecimal falls through to "-".
		if (step != 0) {
			try {
				int element = Integer.parseInt(s, 16);
				return Float.toString((float)(element*step + offset));
			} catch (NumberFormatException e) {

			}
		} else if (settings != null) {
			// A code that is not configured is decomposed into configured codes by
			// findIntermediateString.
			String temp = settings.get(s);
			if(temp == null) {
				temp = findIntermediateString(s);
			}
			return temp;
		}
		return INVALID_SETTING_STRING;
	}

	// convert to value for RTDB from input field
	protected String fixInputString(String s) {

		if (s != null) {
			s = s.trim();
			if (!s.isEmpty() && !s.equals(INVALID_SETTING_STRING)) {
				if (step != 0) {
					try {
						double element = Double.parseDouble(s);
						// Rounds to the nearest step and clamps to the range 0 to 2^width − 1.
						// With offset 0 and step 0.5, "3.3" gives 6.6 + 0.5 = 7.1, which becomes 7
						// and then "7". "-1" gives −1.5, which truncates to −1 and is clamped to
						// 0.
						int ival = (int)((element - offset)/step + 0.5);// round to nearest step
						if (ival < 0) ival = 0; else {int max = (1 << width) - 1; if (ival > max) ival = max;}
						return Integer.toHexString(ival);
					} catch (NumberFormatException e) {

					}
				} else {
					if (reverseSettings != null) {
						// An exact setting text is tried first and then a greedy combination.
						// Non-numeric text makes Double.parseDouble in findIntermediateSetting
						// throw NumberFormatException.
						String temp = reverseSettings.get(s);
						if (temp == null) {
							temp = findIntermediateSetting(s);
							if (temp == null) {
								throw new NumberFormatException("'" + s + "' is not a valid setting");
							}
						}
						return temp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks the configured settings from largest to smallest. Each one that still fits into the
	 * remaining amount has its code ORed in and is subtracted. With settings 1, 2 and 4 mapped to
	 * codes 1, 2 and 4, input 5 takes 4 and then 1, giving "5". Any remainder below the smallest
	 * setting is dropped.
	 */
	protected String findIntermediateSetting(final String strSetting) {

		Integer bitmap = new Integer(0);
		double setting = Double.parseDouble(strSetting);

		ArrayList<Double> validSettings = new ArrayList<Double>();
		Map<Double,String> keys = new HashMap<Double,String>(); // the configuration's dB text of each setting

		for (String s: reverseSettings.keySet()) {
			validSettings.add(Double.parseDouble(s));
			keys.put(Double.parseDouble(s), s);
		}

		Collections.sort(validSettings, Collections.reverseOrder());
		for (Double value: validSettings) {
			if ((setting >= value) && (setting > 0)) {
				bitmap |= Integer.parseInt(reverseSettings.get(keys.get(value)), 16);
				setting -= value;
			}
		}
		return Integer.toHexString(bitmap);
	}

	/**
	 * Walks the configured codes from largest to smallest. Each code that overlaps the bitmap is
	 * cleared from it and its setting is added. With code 4 for setting 6 and code 1 for setting
	 * 1, bit string "5" gives "7.0".
	 */
	protected String findIntermediateString(final String bitStr) {

		Integer bitmap = Integer.parseInt(bitStr, 16);
		Double setting = 0.0;

		ArrayList<Integer> validSettings = new ArrayList<Integer>();

		for (String s: settings.keySet()) {
			validSettings.add(Integer.parseInt(s, 16));
		}

		Collections.sort(validSettings, Collections.reverseOrder());
		for (Integer value: validSettings) {
			if ((bitmap & value) != 0) {
				bitmap = bitmap & (~value);
				setting += Double.parseDouble(settings.get(Integer.toHexString(value)));
			}
		}
		return setting.toString();
	}

	/**
	 * Takes the lowest and highest configured bit indexes. remaps is sized to span them, with
	 * unmapped slots left at −1, and is indexed from base. For example, bits {8, 10} give length 3
	 * and base 8, so bit 10 maps through remaps[2].
	 */
	protected void initAttenuator(final Attenuator attenuator) {

		int start = -1;
		int end = -1;
		for (int index: attenuator.bits) {
			end = Math.max(end, index);
			start = start < 0? index: Math.min(start, index);
		}

		if (start >= 0 && end >= 0) {

			int length = end - start + 1;
			remaps = new int[length];
			Arrays.fill(remaps, -1);
			outputButtons = new AbstractButton[length];
			inputButtons = new AbstractButton[length];

			base = start;

			for (Map.Entry<Integer,Integer> e: attenuator.bitMap.entrySet()) {
				int key = e.getKey();
				int value = e.getValue();
				remaps[key - base] = value;
				getRemapBitMask().set(value);
			}

		} else {

			// An attenuator with no bits gets zero-length arrays and base 0.
			remaps = new int[0];
			outputButtons = new AbstractButton[0];
			inputButtons = new AbstractButton[0];
			base = 0;
		}

		invertOutput = attenuator.invertOutput;
	}
}
