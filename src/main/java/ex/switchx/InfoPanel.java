/*
 * Shows device identity and version details as HTML in a read-only text pane inside a scroll pane.
 * The first start after a disconnect runs a SwingWorker. Off the event thread, it queries the
 * firmware version, the module definition configuration and the FPGA and CPLD versions into the
 * cached fields, then re-renders the page when it finishes. The disconnect callback and stop()
 * both mark the panel disconnected, so the next start fetches again. stop() also clears the cache
 * and redraws. Each render rebuilds the whole page from the cached fields and leaves out any that
 * are null or empty.
 */
package ex.switchx;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.PlatformCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.SystemInfo;
import ex.util.EXP2Restful;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

import org.w3c.dom.Document;

/** information panel */
public class InfoPanel extends JPanel implements SfpPanel {

	public static final long serialVersionUID = -1L;

	private Sfp sfpCalls = null;
	private boolean isStarted = false;
	/**
	 * Starts true so that the first start() triggers a fetch.
	 */
	private boolean disconnected = true;
	/**
	 * Set in initialize() only for one device family; null means the page has no image.
	 */
	private URL logoUrl = null;

	// cached values
	private String firmwareVersion = null;
	private String configurationVersion = null;
	private String manufacturer = null;
	private String model = null;
	private String description = null;
	private String fpgaVersion = null;
	private String cpldVersion = null;

	private JScrollPane scrollPane = null;
	private JTextPane textPane = null;

	public InfoPanel(Sfp sfpCalls) {

		this.sfpCalls = sfpCalls;

		initialize();
	}

	private void initialize() {

		// Must run before the first updateTextPane below, which reads logoUrl.
		if (sfpCalls.getDeviceFamily().equals("EX7000"))
			logoUrl = DefaultSfp.class.getResource("images/microwave/VTImicrowave.png");

		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);

		// Nothing is cached yet, so this first page lists only the panel's own version (plus the
		// logo, if any).
		updateTextPane();

		// The callback only raises the flag; the values already shown stay until stop() clears
		// them or a new fetch overwrites them.
		sfpCalls.onDisconnect(new Runnable() {

			@Override
			public void run() {
				disconnected = true;
			}
		});
	}

	@Override
	public void start() {

		isStarted = true;

		// While still connected, a restart reuses the cached values and sends no queries.
		if (disconnected) {
			// Cleared before the worker runs, so a second start() during the fetch does not launch
			// another one.
			disconnected = false;

			// Balanced by progressFinish in done(), which runs on the event thread whether the
			// fetch succeeded or failed.
			sfpCalls.progressStart();

			(new SwingWorker<Void, Void>() {

				@Override
				public Void doInBackground() throws IOException, ConfigurationException {

					updateGlobals();
					return null;
				}

				@Override
				public void done() {

					sfpCalls.progressFinish();
					if (!isStarted)
						stop(); // stopped while fetching: drop what the fetch wrote
					try {
						get();
						updateTextPane();
					} catch (InterruptedException e) {
					} catch (ExecutionException e) {
						sfpCalls.statusWarning("Failed to query device information: " + PlatformCore.getMessage(e));
					}
				}
			}).execute();
		}
	}

	@Override
	public boolean isStarted() {

		return isStarted;
	}

	@Override
	public void stop() {

		isStarted = false;
		disconnected = true; // fetch the values again on the next start

		// zero out the cached values
		firmwareVersion = null;
		configurationVersion = null;
		manufacturer = null;
		model = null;
		description = null;
		fpgaVersion = null;
		cpldVersion = null;
		// With every cache field null, the page shows only the logo and the panel version.
		updateTextPane();
	}

	@Override
	public void close() {

	}

	@Override
	public void visible(boolean value) {

	}

	@Override
	public void locked(boolean value) {

	}

	private JScrollPane getScrollPane() {

		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTextPane());
		}
		return scrollPane;
	}

	private JTextPane getTextPane() {

		if (textPane == null) {
			new ParserDelegator();
			textPane = new JTextPane();
			textPane.setEditable(false);
			textPane.setContentType("text/html");
		}
		return textPane;
	}

	/**
	 * Each failure is absorbed at a different scope. A RetvalException from the firmware query
	 * leaves firmwareVersion as it was and the configuration is still read. A
	 * ConfigurationException skips every later step, including the FPGA and CPLD reads. An
	 * IOException propagates to the worker and surfaces in done() as an ExecutionException.
	 */
	private void updateGlobals() throws IOException, ConfigurationException {

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();

		try {
			firmwareVersion = PlatformCore.getModuleVersion(client, slot, chassis);
		} catch (Client.RetvalException e) {
			// ignore on error
		}

		try {
			Document configuration = SwitchCore.getConfiguration(client, slot, "moduleDefinition.dcf", chassis);
			configurationVersion = Configurations.getVersion(configuration);
			SystemInfo systemInfo = Configurations.compileSystemInfo(configuration);
			// With no system info, manufacturer, model and description keep their previous values.
			if (systemInfo != null) {
				manufacturer = systemInfo.manufacturer;
				model = systemInfo.model;
				description = systemInfo.description;
			}
			fpgaVersion = EXP2Restful.switchGetFPGAVersion(client, slot, chassis);
			cpldVersion = EXP2Restful.switchGetCPLDVersion(client, slot, chassis);
		} catch (ConfigurationException e) {
			// ignore on error
		}
	}

	private void updateTextPane() {

		StringBuilder builder = new StringBuilder();

		builder.append("<html>\n" + "<head>\n" + "<title>Device Info</title>\n" + "</head>\n" + "<body>\n");

		if (logoUrl != null)
			builder.append("<p><img src='" + logoUrl + "' alt='logo'></p>\n");

		// accumulating html branding lines
		String title = null;
		// acc carries earlier lines plus a break, so title joins the non-empty parts. For example,
		// manufacturer "A" and model "B" give title "A<br>B"; only model "B" gives "B"; if neither
		// is present, title stays null and no heading is written.
		String acc = "";
		if (manufacturer != null && !manufacturer.isEmpty())
			acc = (title = acc + manufacturer) + "<br>";
		if (model != null && !model.isEmpty())
			acc = (title = acc + model) + "<br>";
		if (title != null)
			builder.append("<h2>" + title + "</h2>\n");
		if (description != null && !description.isEmpty())
			builder.append("<p>" + description + "</p>\n");

		builder.append("<p><b><u>Version Information</u></b></p>\n" + "<ul>\n");

		// The panel's own version is listed unconditionally; each device value is listed only when
		// non-empty.
		builder.append("<li>Soft Front Panel Version: <tt>" + sfpCalls.getVersion() + "</tt>\n");
		if (fpgaVersion != null && !fpgaVersion.isEmpty())
			builder.append("<li>FPGA Version: <tt>" + fpgaVersion + "</tt>\n");
		if (cpldVersion != null && !cpldVersion.isEmpty())
			builder.append("<li>CPLD Version: <tt>" + cpldVersion + "</tt>\n");
		if (firmwareVersion != null && !firmwareVersion.isEmpty())
			builder.append("<li>Firmware Version: <tt>" + firmwareVersion + "</tt>\n");
		if (configurationVersion != null && !configurationVersion.isEmpty())
			builder.append("<li>Configuration File Version: <tt>" + configurationVersion + "</tt>\n");

		builder.append("</ul>\n");

		builder.append("</body>\n" + "</html>\n");

		// setText replaces the whole document, so each call fully redraws the pane.
		getTextPane().setText(builder.toString());
	}
}
