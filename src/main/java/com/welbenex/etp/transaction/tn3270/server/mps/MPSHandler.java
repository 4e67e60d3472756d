package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message processing of the server. Transactions run on the transaction platform (FacilityType
 * bms, reached at EtpEndpoint); message processing regions that would run IMS programs for the
 * other facility types are not part of this program (see Dispatcher).
 */
public final class MPSHandler {

	private static final Logger LOG = Logger.getLogger(MPSHandler.class.getName());
	private static final MPSHandler INSTANCE = new MPSHandler();

	private MPSHandler() {
	}

	public static MPSHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Only logs how transactions run for the configured facility type. It returns this so the call
	 * can be chained.
	 */
	public MPSHandler initialize() {
		ConfigurationHandler config = ConfigurationHandler.getInstance();
		// The type is compared ignoring case, the same way as the check in Dispatcher.
		if ("bms".equalsIgnoreCase(config.getFacilityType())) {
			LOG.log(Level.INFO, "transactions run on the transaction platform at {0}", config.getEtpEndpoint());
		} else {
			LOG.log(Level.WARNING, "facility type {0}: no message processing region runs its transactions",
					config.getFacilityType());
		}
		return this;
	}
}
