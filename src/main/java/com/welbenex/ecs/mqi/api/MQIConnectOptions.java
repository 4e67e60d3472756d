/*
 * Pairs an int of connect option flags with an optional channel definition, both mutable and
 * unchecked; the options read 0 and the channel null until set.
 */
package com.welbenex.ecs.mqi.api;

/**
 * Connect options (MQCNO): the connect options and the client channel to use.
 */
public class MQIConnectOptions {
	private int options;
	private MQIChannelDefinition channelDefinition;

	public int getOptions() {
		return options;
	}

	public void setOptions(int options) {
		this.options = options;
	}

	public MQIChannelDefinition getChannelDefinition() {
		return channelDefinition;
	}

	public void setChannelDefinition(MQIChannelDefinition channelDefinition) {
		this.channelDefinition = channelDefinition;
	}


	@Override
	public String toString() {
		// The nested channel prints through its own toString, which hides its password.
		return "MQIConnectOptions[" + "options=" + options + ", " + "channelDefinition=" + channelDefinition + "]";
	}
}
