package ex.switchx.path;

/**
 * A meta channel used in a {@link MetaPathSwitch}.
 * Any missing base channels are stored as null values.
 * This simply stores which base channels are contained within it.
 * @see AbstractChannel
 */
public class MetaChannel extends AbstractChannel<MetaConnection> implements Channel {
	private Channel[] baseChannels = null;

	/**
	 * @param channels The base switch channels to group together.
	 */
	public MetaChannel(Channel[] channels) {
		this.baseChannels = channels;
	}

	/**
	 * @return The base channels contained within this meta channel.
	 */
	public Channel[] getBaseChannels() {
		return this.baseChannels;
	}

	@Override
	public void setInUse(int pathNumber, boolean inUse) {
		// Propagate setting to the base channels.
		for (Channel channel: baseChannels) {
			if (channel != null) channel.setInUse(pathNumber, inUse);
		}
	}

	@Override
	public int getInUse() {
		// Return the largest state of the base channels.
		int value = Integer.MIN_VALUE;
		for (Channel channel: baseChannels) {
			if (channel != null) {
				value = Math.max(value, channel.getInUse());
			}
		}
		return value;
	}

	@Override
	public boolean isInUse(int pathNumber) {
		// Return used if one of the base channels is used.
		for (Channel channel: baseChannels) {
			// Any one base channel in use makes the whole meta channel in use.
			if (channel != null) {
				if (channel.isInUse(pathNumber)) return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInUse() {
		for (Channel channel: baseChannels) {
			if (channel != null) {
				if (channel.isInUse()) return true;
			}
		}
		return false;
	}

	@Override
	public void setExternalOverride(boolean external) {
		// Propagate setting to the base channels.
		for (Channel channel: baseChannels) {
			if (channel != null) channel.setExternalOverride(external);
		}
	}

	@Override
	public boolean isExternal() {
		// External only if every base channel is external.
		for (Channel channel: baseChannels) {
			if (channel != null) {
				if (!channel.isExternal()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void setSourceOverride(boolean source) {
		// Propagate setting to the base channels.
		for (Channel channel: baseChannels) {
			if (channel != null) channel.setSourceOverride(source);
		}
	}

	@Override
	public boolean isSource() {
		// Source if any of the base channels is a source.
		for (Channel channel: baseChannels) {
			// Any one base channel being a source makes the meta channel a source.
			if (channel != null) {
				if (channel.isSource()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param metaChannel The meta channel to compare with this meta channel.
	 * @return Does the base channels in the other meta channel match this meta channel IN ORDER?
	 */
	public boolean matches(MetaChannel metaChannel) {
		return matches(this.baseChannels, metaChannel.baseChannels) >= 0;
	}

	/**
	 * Compares two channel lists position by position.
	 * @param channels List of channels to match.
	 * @param components The component channels to match.
	 * @return One more than the last position where both channels differ, or 0 if none differ.
	 * Returns -1 if a position has a channel in only one of the lists.
	 */
	public static int matches(Channel[] channels, Channel[] components) {
		// Shorter lists are padded with null. [A,B,null] against [A,C] gives 2, because position 1
		// differs and both are present. Identical lists give 0. [A] against [A,B] gives -1.
		int count = -1;
		int length = Math.max(channels.length, components.length);
		for (int i = 0; i < length; i++) {
			Channel channel = i < channels.length ? channels[i] : null;
			Channel component = i < components.length ? components[i] : null;
			if (channel != component) {
				if (channel != null && component != null) {
					count = i;
				} else {
					return -1;
				}
			}
		}
		count += 1;
		return count;
	}
}
