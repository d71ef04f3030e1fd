package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Channel configuration
 * 
 * @see #toNode(org.w3c.dom.Document)
 */
public class Channel {

	/** backplane channel type, recognized by the channel name's prefix */
	public enum BackplaneType {
		/** not a backplane channel */
		NONE(""),
		/** previous backplane channel */
		PREV("_prev_"),
		/** next backplane channel */
		NEXT("_next_"),
		/** common backplane channel */
		COM("_com_");

		private final String prefix;

		BackplaneType(String prefix) {

			this.prefix = prefix;
		}

		/**
		 * @param channel
		 *            A channel.
		 * @return Returns the corresponding type.
		 */
		public static BackplaneType valueOfChannel(String channel) {

			// An empty channel or one without a leading underscore is NONE without any prefix
			// test. A null channel throws. A name starting with an underscore but no known prefix
			// is also NONE.
			if (!channel.isEmpty() && channel.charAt(0) == '_') {
				if (channel.startsWith(COM.prefix))
					return COM;
				if (channel.startsWith(PREV.prefix))
					return PREV;
				if (channel.startsWith(NEXT.prefix))
					return NEXT;
				return NONE;
			}
			return NONE;
		}

		/**
		 * @param channel
		 *            A channel.
		 * @param type
		 *            The channel's type.
		 * @return The channel with the type's prefix removed. If the type has an empty prefix this method will return
		 *         its argument.
		 */
		public static String stripChannel(String channel, BackplaneType type) {

			// replaceFirst takes a regex; the prefixes hold only underscores and letters, so no
			// escaping is needed. With COM, "_com_a1" gives "a1". A channel without that prefix
			// comes back unchanged.
			if (type != NONE)
				return new String(channel.replaceFirst("^" + type.prefix, ""));
			else
				return channel;

		}
	}

	/** name of instrument-accessible channel name, not null */
	public String name = null;

	/** name of the channel definition of this resource, not null */
	public String channelDefinitionID = null;

	/** default = true */
	public boolean isConfiguration = true;

	/** default = false */
	public boolean isScanConfiguration = false;

	/** default = false */
	public boolean isSource = false;

	/** default = false */
	public boolean hidden = false;

	/** default = false, <code>true</code> if never in use */
	public boolean neverIsInUse = false;

	/** @param node is a channel (dcf) node to compile from, not null */
	public Channel(Node node) throws ConfigurationException {

		// The name is the element's text content. Each flag keeps its field default when its
		// attribute is absent, and parseBoolean yields false for anything but "true", ignoring
		// case.
		String tag = node.getNodeName();

		if (tag.equals(getTagName())) {

			Element element = (Element) node;
			name = Configurations.processText(node.getChildNodes());
			channelDefinitionID = element.getAttribute("channelDefinitionID");

			String isConfiguration = element.getAttribute("isConfiguration");
			if (!isConfiguration.isEmpty())
				this.isConfiguration = Boolean.parseBoolean(isConfiguration);
			String isScanConfiguration = element.getAttribute("isScanConfiguration");
			if (!isScanConfiguration.isEmpty())
				this.isScanConfiguration = Boolean.parseBoolean(isScanConfiguration);
			String isSource = element.getAttribute("isSource");
			if (!isSource.isEmpty())
				this.isSource = Boolean.parseBoolean(isSource);
			String neverIsInUse = element.getAttribute("neverIsInUse");
			if (!neverIsInUse.isEmpty())
				this.neverIsInUse = Boolean.parseBoolean(neverIsInUse);
			String hidden = element.getAttribute("hidden");
			if (!hidden.isEmpty())
				this.hidden = Boolean.parseBoolean(hidden);
		} else
			throw new ConfigurationException("failed to compile a channel from '" + node.getNodeName() + "' node");
	}

	/**
	 * isScanConfiguration keeps its default of false.
	 */
	@SuppressWarnings("javadoc")
	public Channel(String name, String channelDefinitionID, boolean isConfiguration, boolean isSource, boolean hidden,
			boolean neverIsInUse) {

		this.name = name;
		this.channelDefinitionID = channelDefinitionID;
		this.isConfiguration = isConfiguration;
		this.isSource = isSource;
		this.hidden = hidden;
		this.neverIsInUse = neverIsInUse;
	}

	@SuppressWarnings("javadoc")
	public Channel(Channel other) {

		this.name = other.name;
		this.channelDefinitionID = other.channelDefinitionID;
		this.isConfiguration = other.isConfiguration;
		this.isScanConfiguration = other.isScanConfiguration;
		this.isSource = other.isSource;
		this.hidden = other.hidden;
		this.neverIsInUse = other.neverIsInUse;
	}

	/**
	 * check runs first, so an invalid name or missing channelDefinitionID fails before building.
	 * isScanConfiguration and hidden are written only when true; the parser restores them to false
	 * when absent, so a round trip keeps the values.
	 */
	@SuppressWarnings("javadoc")
	public Node toNode(Document document) throws ConfigurationException {

		check(document);

		Element element = document.createElement(getTagName());
		Text text = document.createTextNode(name);
		element.appendChild(text);

		element.setAttribute("channelDefinitionID", channelDefinitionID);
		element.setAttribute("isConfiguration", Boolean.toString(isConfiguration));
		if (isScanConfiguration)
			element.setAttribute("isScanConfiguration", Boolean.toString(isScanConfiguration));
		element.setAttribute("isSource", Boolean.toString(isSource));
		element.setAttribute("neverIsInUse", Boolean.toString(neverIsInUse));
		if (hidden)
			element.setAttribute("hidden", Boolean.toString(hidden));

		return element;
	}

	@SuppressWarnings("javadoc")
	public void check(Document document) throws ConfigurationException {

		// The name must pass the repeated-capability name rule, and an empty or null
		// channelDefinitionID is rejected.
		Configurations.iviCompliantRepCapName(getTagName(), name);

		if (null == channelDefinitionID || channelDefinitionID.isEmpty())
			throw new ConfigurationException("No channel type specified");
	}

	@SuppressWarnings("javadoc")
	public static String getTagName() {

		return "channel";
	}

	@Override
	public String toString() {

		return "[Name: " + name + ", " + "channelDefinitionID: " + channelDefinitionID + ", " + "isConfiguration: "
				+ isConfiguration + ", " + "isSource: " + isSource + ", " + "neverIsInUse: " + neverIsInUse + "]";
	}
}
