/*
 * Entry point and tab provider for the switch soft front panel, built on DefaultSfp; main hands a
 * new instance to initStandalone. Each panel is created lazily by reflection through the thread's
 * context class loader and cached in a field. If the class is absent or construction fails, the
 * getter returns null and leaves the field null, so a later call tries again. Whether the
 * configure panel class can be loaded also picks the window title and decides whether the
 * standalone check consults the product key.
 */
package ex.switchx;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.Slot;
import ex.util.Registry;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/** soft front panel main entry point */
public class SwitchSfp extends DefaultSfp implements Sfp {

	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		initStandalone(new SwitchSfp(), args);
	}

	public static final long serialVersionUID = -1L;

	@Override
	public boolean initStandaloneCheck() {

		// Debug mode passes the standalone check without probing any class.
		if (isDebug()) {
			return true;
		}

		// if ConfigurePanel.class cannot be found assume valid product key
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			// loadClass only probes whether the class is present; nothing is instantiated here.
			classLoader.loadClass("ex.switchx.configure.ConfigurePanel");
			return checkProductKey();
		} catch (ClassNotFoundException e) {
			return true;
		}
	}

	private boolean checkProductKey() {

		return true;
	}

	private boolean activateProductKey() {

		String key = null;
		// Re-prompts after each invalid entry. Cancelling the dialog yields null and ends the loop
		// with false; a valid key is stored under the serial key and returns true.
		while ((key = JOptionPane.showInputDialog("Enter a valid key. " + "Contact support@vendor.example"
				+ " for more information")) != null) {
			if (Registry.isValidRegistrationKey(key)) {
				Registry.setRegistryKey(Registry.getSerialKey(), key);
				return true;
			}
			JOptionPane.showMessageDialog(null, "Invalid key.");
		}
		return false;
	}

	@Override
	public String getTitle() {

		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Same presence probe as initStandaloneCheck, so the title and the key check always
			// agree.
			classLoader.loadClass("ex.switchx.configure.ConfigurePanel");
			return "VTI EX7000 System Configurator";
		} catch (ClassNotFoundException e) {
			return "VTI Switch Soft Front Panel";
		}
	}

	@Override
	public String getVersion() {

		return "3.13.16";
	}

	@Override
	protected Slot.Type query(Client client, int slot, int chassis) throws IOException {

		// Slot type detection is delegated to SwitchCore with the same client, slot and chassis.
		return SwitchCore.query(client, slot, chassis);
	}

	@Override
	protected Component[] getTabs() {

		// Entries come in the fixed order info, control, configure; any panel that could not be
		// created is null here.
		final Component[] tabs = { getInfoPanel(), getControlPanel(), getConfigurePanel() };

		return tabs;
	}

	@Override
	protected Component getDefaultTab() {

		Component panel = null;
		// Prefers the control panel, then the configure panel; the info panel is never chosen as
		// default.
		if ((panel = getControlPanel()) != null)
			return panel;
		if ((panel = getConfigurePanel()) != null)
			return panel;
		return null;
	}

	private Component infoPanel = null;

	private Component getInfoPanel() {

		if (infoPanel == null) {

			final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

			try {
				// Requires a public constructor taking exactly one Sfp; this instance is passed as
				// that argument.
				infoPanel = (Component) classLoader.loadClass("ex.switchx.InfoPanel").getConstructor(Sfp.class)
						.newInstance(this);
				// The name is set only when construction succeeds.
				infoPanel.setName("Device Info");
			} catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException
					| ClassNotFoundException | InstantiationException e) {
			}
		}
		return infoPanel;
	}

	private Component controlPanel = null;

	private Component getControlPanel() {

		if (controlPanel == null) {

			final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

			try {
				// Uses the (Sfp, boolean) constructor with true as the second argument.
				controlPanel = (Component) classLoader.loadClass("ex.switchx.control.ControlPanel")
						.getConstructor(Sfp.class, boolean.class).newInstance(this, true);
				controlPanel.setName("Monitor and Control");
			} catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException
					| ClassNotFoundException | InstantiationException e) {
			}
		}
		return controlPanel;
	}

	private Component configurePanel = null;

	private Component getConfigurePanel() {

		if (configurePanel == null) {

			final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

			try {
				configurePanel = (Component) classLoader.loadClass("ex.switchx.configure.ConfigurePanel")
						.getConstructor(Sfp.class).newInstance(this);
				configurePanel.setName("Configure System");
			} catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException
					| ClassNotFoundException | InstantiationException e) {
			}
		}
		return configurePanel;
	}
}
