package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

/**
 * A program as the transaction platform links it (transaction.&lt;id&gt; = program,
 * program.&lt;name&gt; = this class). The commarea holds items separated by "|"; by transaction:
 * MAPD sends the map DEMOMAP of the map set DEMOSET; TSQD writes the items to the TS queue DEMOQ
 * and the TD queue DEMO, reads them back and sends them as text; RDRQ writes the items as the
 * cards of a job deck to the TD queue INRD; TDWR writes the items after the first to the TD queue
 * that the first names, TDRD reads the queue that the first item names as many times as the second
 * says and sends the items as text; SPLQ writes the items as the 80-byte lines of a spool file
 * (SPOOLOPEN OUTPUT, SPOOLWRITE, SPOOLCLOSE) for the user DEMO; CHND sends the container that
 * the first item names, of the channel the task started with, as text.
 */
public class QUEUEDEMO implements Linkable {

	/**
	 * The argument arrays of the calls below follow the order of these tags, for example {item,
	 * queue} for FROM and QUEUE.
	 */
	private static final TransactionTags WRITEQ = TransactionTags.valueOf(new String[] {"FROM", "QUEUE"});
	private static final TransactionTags READQ_TS = TransactionTags.valueOf(new String[] {"INTO", "ITEM", "QUEUE"});
	private static final TransactionTags READQ_TD = TransactionTags.valueOf(new String[] {"QUEUE", "SET"});
	private static final TransactionTags SEND_MAP = TransactionTags.valueOf(new String[] {"ERASE", "MAP", "MAPONLY", "MAPSET"});
	private static final TransactionTags SPOOLOPEN = TransactionTags.valueOf(new String[] {"CLASS", "NODE", "OUTPUT", "RECORDLENGTH", "TOKEN", "USERID"});
	private static final TransactionTags SPOOLWRITE = TransactionTags.valueOf(new String[] {"FLENGTH", "FROM", "TOKEN"});
	private static final TransactionTags SPOOLCLOSE = TransactionTags.valueOf(new String[] {"TOKEN"});
	private static final TransactionTags SEND_TEXT = TransactionTags.valueOf(new String[] {"ERASE", "FROM"});

	@Override
	public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment) {
		// A null commarea gives no items; a blank one still gives one empty item, since
		// String.split returns the whole string when there is no separator. The "|" is escaped
		// because split takes a regular expression.
		String[] items = commArea == null ? new String[0] : new String(commArea.toByteArray()).trim().split("\\|");
		// Upper-cased, so the transaction id matches in any case.
		String tran = env.getTransactionId().toUpperCase();
		if ("MAPD".equals(tran)) {
			env.obtainServiceBasicMappingSupport(null).sendMap(env, SEND_MAP, new Object[] {null, "DEMOMAP", null, "DEMOSET"});
		} else if ("RDRQ".equals(tran) || "TDWR".equals(tran)) {
			// RDRQ: the cards of a deck to INRD; TDWR: the items after the first to the TD queue
			// that the first names.
			String queue = "RDRQ".equals(tran) ? "INRD" : items[0];
			// RDRQ writes every item; TDWR skips the first, which names the queue.
			for (int i = "RDRQ".equals(tran) ? 0 : 1; i < items.length; i++) {
				env.obtainServiceTransientDataControl(null).write(env, WRITEQ, new Object[] {items[i], queue});
			}
		} else if ("TDRD".equals(tran)) {
			// The TD queue that the first item names, read as many times as the second says.
			StringBuilder text = new StringBuilder();
			// A missing second item throws ArrayIndexOutOfBoundsException and a non-number throws
			// NumberFormatException before anything is read.
			for (int i = 0; i < Integer.parseInt(items[1]); i++) {
				// The read fills set[1] with the bytes of the item.
				Object[] set = new Object[] {items[0], null};
				env.obtainServiceTransientDataControl(null).read(env, READQ_TD, set);
				text.append(i > 0 ? "," : "").append(new String((byte[]) set[1]).trim());
			}
			env.obtainServiceBasicMappingSupport(null).sendText(env, SEND_TEXT, new Object[] {null, text.toString()});
		} else if ("CHND".equals(tran)) {
			// With no channel the text "no channel" is sent instead of a container.
			CommChannel channel = env.getChannel(null, false);
			String text = channel == null ? "no channel" : new String(channel.get(items[0]).getContents());
			env.obtainServiceBasicMappingSupport(null).sendText(env, SEND_TEXT, new Object[] {null, text});
		} else if ("SPLQ".equals(tran)) {
			// Eight bytes that open fills and that write and close then name the spool file by.
			CommArea token = new CommArea(new byte[8]);
			env.obtainServiceSpool(null).open(env, SPOOLOPEN, new Object[] {"A", "LOCAL", null, 80, token, "DEMO"});
			for (String line : items) {
				// Padded to match RECORDLENGTH and FLENGTH 80; %-80s only pads, so a line over 80
				// characters stays longer.
				env.obtainServiceSpool(null).write(env, SPOOLWRITE, new Object[] {80, String.format("%-80s", line), token});
			}
			env.obtainServiceSpool(null).close(env, SPOOLCLOSE, new Object[] {token});
		} else {
			StringBuilder ts = new StringBuilder();
			StringBuilder td = new StringBuilder();
			for (String item : items) {
				env.obtainServiceTemporaryStorageControl(null).write(env, WRITEQ, new Object[] {item, "DEMOQ"});
				env.obtainServiceTransientDataControl(null).write(env, WRITEQ, new Object[] {item, "DEMO"});
			}
			// TS items are numbered from 1; into is sized to the item written so the read fills it
			// exactly.
			for (int i = 1; i <= items.length; i++) {
				CommArea into = new CommArea(new byte[items[i - 1].length()]);
				env.obtainServiceTemporaryStorageControl(null).read(env, READQ_TS, new Object[] {into, i, "DEMOQ"});
				ts.append(i > 1 ? "," : "").append(new String(into.toByteArray()));
				Object[] set = new Object[] {"DEMO", null};
				env.obtainServiceTransientDataControl(null).read(env, READQ_TD, set);
				td.append(i > 1 ? "," : "").append(new String((byte[]) set[1]));
			}
			String text = "TS=" + ts + " TD=" + td;
			env.obtainServiceBasicMappingSupport(null).sendText(env, SEND_TEXT, new Object[] {null, text});
		}
	}

	@Override
	public void close() {
	}
}
