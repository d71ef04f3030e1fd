/*
 * Shared drawing and parsing constants for the controls: alpha levels, RGB colors, stroke, font,
 * margin and scale settings, the regular expressions that split path and channel text, the control
 * modes, and four scale factors from 0.25 to 1.
 */
package ex.switchx.control;

public class Constants {

	private Constants() {}

	public final static int DISABLED_ALPHA = 180;
	public final static int BACKGROUND_ALPHA = 120;

	public final static int ACTIVE_COLOR = 0x4CA8;
	public final static int INDICATED_COLOR = 0x68A9DC;
	public final static int FAULTY_COLOR = 0xFF2121;

	public final static int STROKE_THICKNESS = 1;

	public final static double MIN_FONT_SIZE = 9;

	public final static int MARGIN_SIZE = 5;
	public final static int MIN_MARGIN_SIZE = 1;

	public final static double SCALE_EXPONENT = 0.8;

	/**
	 * PATH_DELIMITER splits on a semicolon with any surrounding whitespace. CHANNEL_DELIMITER
	 * splits on "->", a comma, or the word "to" set off by whitespace.
	 */
	public final static String PATH_DELIMITER = "\\s*;\\s*";
	public final static String CHANNEL_DELIMITER = "\\s*(->|,|\\sto\\s)\\s*";

	public static enum Mode {
		DISPLAY, ACTIVE, PASSIVE
	};

	public static enum Scale {

		Tiny(0.25),
		Small(0.5),
		Medium(0.75),
		Large(1);

		public static Scale DEFAULT = Small;

		private final double value;

		private Scale(final double value) {
			this.value = value;
		}

		public double doubleValue() {
			return value;
		}
	};
}
