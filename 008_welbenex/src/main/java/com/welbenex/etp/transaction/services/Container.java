package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Implements the container commands PUT, GET, MOVE and DELETE, plus the STARTBROWSE, GETNEXT and
 * ENDBROWSE browse. Each command parses its tags, validates names and the channel, then calls a
 * private helper.
 */
public class Container extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Container {

	private static final String DEFAULT_CONTAINER_NAME = "ETPCONTAINER";
	/**
	 * The hyphen is last inside the brackets so that it is read as a literal, not as a range.
	 */
	public static final Pattern LEGAL_CHANNEL_NAME = Pattern.compile("[\\w$@#/%&?!:|\"=~,;<>.-]+");
	public static final Pattern LEGAL_CONTAINER_NAME = Pattern.compile("[\\w$@#-]+");
	private static HashMap<Integer,Iterator<String>> activeBrowseTokens = null;
	private static Integer nextBrowseToken = null;

	/**
	 * Prints whether the sample names match both patterns. Every result is expected to be true.
	 */
	public static void main(String[] args) {
		String channel = "CHA99NNEL-ABC";
		String channel2 = "CHANNEL_A99BC";
		String container = "DFHWS-DATA9a";
		String container2 = "DFHWS_DATA9a";
		boolean rc1 = LEGAL_CHANNEL_NAME.matcher(channel).matches();
		boolean rc2 = LEGAL_CHANNEL_NAME.matcher(channel2).matches();
		boolean rc3 = LEGAL_CONTAINER_NAME.matcher(container).matches();
		boolean rc4 = LEGAL_CONTAINER_NAME.matcher(container2).matches();
		System.out.println("All outputs should be true.");
		System.out.println("isChannel::"+rc1+" isContainer::"+rc3);
		System.out.println("isChannel2::"+rc2+" isContainer2::"+rc4);
	}
	
	@Override
	public void deleteContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//DELETE CONTAINER(name) [CHANNEL(string)]
		String n = null;
		String c = null;
		// A null tag is skipped, and any tag not listed is rejected with RESP 16.
		for (int i=0; i < tags.getLength(); i++) {
			if ("DELETE".equals(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				n = this.trim(ParameterParser.toString(values[i]));
			else if ("CHANNEL".equals(tags.getTag(i)))
				c = this.trim(ParameterParser.toString(values[i]));
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("DELETE CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		//*CHANNEL and CONTAINER * must conform to the CICS rules for naming. The CONTAINER name cannot contain a leading blank or binary zero. 
		//*The CHANNEL must be specified unless this command is issued by a transaction running in an environment that contains a current channel. 
		if (n == null)
			throw new TransactionException("DELETE CONTAINER Missing Parameter: CONTAINER", 16);
		// Channel names accept a wider character set than container names. For example, a dot is
		// legal in a CHANNEL but not in a CONTAINER.
		if (c != null && !LEGAL_CHANNEL_NAME.matcher(c).matches()) {
			//RESP(122) RESP2(1): The name specified on the CHANNEL option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", 122, 1);
		}
		if (!LEGAL_CONTAINER_NAME.matcher(n).matches()) {
			//RESP(110) RESP2(18): The name specified on the CONTAINER option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", 110, 18);			
		}
		// This check comes after name validation here but before it in GET and PUT, so a bad name
		// with no channel reports a different RESP in DELETE.
		if (c == null && env.getChannel(null, false) == null) {
			//RESP(16) RESP2(4): The CHANNEL option was not specified, there is no current channel (because the 
			//program that issued the command was not passed one), and the command was issued outside the 
			//scope of a currently-active BTS activity.
			throw new TransactionException("The CHANNEL option was not specified, there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", 16, 4);
		}
		this.delete(env, n, c);
	}

	@Override
	public void getContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//GET CONTAINER(name) [CHANNEL(string)] INTO(data-area) [FLENGTH(data-value)]
		//INTO COBOL variable
		//FLENGTH output
		String n = null;
		String c = null;
		int ii = -1;
		int fi = -1;
		int fl = -1;
		for (int i=0; i < tags.getLength(); i++) {
			if ("GET".equals(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				n = this.trim(ParameterParser.toString(values[i]));
			else if ("CHANNEL".equals(tags.getTag(i)))
				c = this.trim(ParameterParser.toString(values[i]));
			else if ("INTO".equals(tags.getTag(i)))
				ii = i;
			else if ("FLENGTH".equals(tags.getTag(i))) {
				// The FLENGTH value read here is the requested maximum. The same slot is
				// overwritten with the actual length after the copy.
				fl = ParameterParser.toInt(values[i]);
				fi = i;
			}
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("GET CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		if (n == null)
			throw new TransactionException("GET CONTAINER Missing Parameter: CONTAINER", 16);
		// INTO must be present and be a COBOL variable, because the data is written through
		// IDatatype.
		if (ii < 0 || !(values[ii] instanceof IDatatype)) 
			throw new TransactionException("GET CONTAINER Missing Parameter: INTO or not a COBOL variable", 16);
		// FLENGTH is both input and output on GET. When given, it must be a COBOL variable so that
		// the copied length can be stored back into it.
		if (fi >= 0 && !(values[fi] instanceof IDatatype)) 
			throw new TransactionException("GET CONTAINER Invalid Parameter: FLENGTH not a COBOL variable", 16);
		if (c == null && env.getChannel(null, false) == null) {
			//RESP(16) RESP2(4): The CHANNEL option was not specified, there is no current channel (because the 
			//program that issued the command was not passed one), and the command was issued outside the 
			//scope of a currently-active BTS activity.
			throw new TransactionException("The CHANNEL option was not specified, there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", 16, 4);
		}
		if (c != null && !LEGAL_CHANNEL_NAME.matcher(c).matches()) {
			//RESP(122) RESP2(1): The name specified on the CHANNEL option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", 122, 1);
		}

		if (!LEGAL_CONTAINER_NAME.matcher(n).matches()) {
			//RESP(110) RESP2(18): The name specified on the CONTAINER option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", 110, 18);			
		}
		// The copy length is the smallest of the stored length, a non-negative FLENGTH and the
		// INTO size. For example, 40 stored bytes, FLENGTH 100 and a 30-byte INTO copy 30 bytes,
		// and 30 is written back to FLENGTH.
		byte[] contents = this.get(env, n, c);
		// Null contents leave INTO and FLENGTH untouched. A missing container has already thrown
		// in get.
		if (contents != null) {
			//copy no more than the container length, the requested FLENGTH and the INTO size
			if (fl < 0 || contents.length < fl)
				fl = contents.length;
			if (((IDatatype)values[ii]).getSize() < fl)
				fl = ((IDatatype)values[ii]).getSize();
			if (fi >= 0) {
				((IDatatype)values[fi]).fromInt(fl);
			}
			((IDatatype)values[ii]).fromByteArray(contents, 0, fl);
		}
	}
	
	@Override
	public void putContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//PUT CONTAINER(name) [CHANNEL(string)] FROM(data-area) [FLENGTH(data-value)] 
		String n = null;
		String c = null;
		byte[] contents = null;
		int fl = -1;
		for (int i=0; i < tags.getLength(); i++) {
			if ("PUT".equals(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				n = this.trim(ParameterParser.toString(values[i]));
			else if ("CHANNEL".equals(tags.getTag(i)))
				c = this.trim(ParameterParser.toString(values[i]));
			else if ("FROM".equals(tags.getTag(i)))
				contents = ParameterParser.toByteArray(values[i]);
			else if ("FLENGTH".equals(tags.getTag(i)))
				fl = ParameterParser.toInt(values[i]);
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("PUT CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		if (n == null)
			throw new TransactionException("PUT CONTAINER Missing Parameter: CONTAINER", 16);
		if (contents == null) 
			throw new TransactionException("PUT CONTAINER Missing Parameter: FROM", 16);
		if (c == null && env.getChannel(null, false) == null) {
			//RESP(16) RESP2(4): The CHANNEL option was not specified, there is no current channel (because the 
			//program that issued the command was not passed one), and the command was issued outside the 
			//scope of a currently-active BTS activity.
			throw new TransactionException("The CHANNEL option was not specified, there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", 16, 4);
		}
		if (c != null && !LEGAL_CHANNEL_NAME.matcher(c).matches()) {
			//RESP(122) RESP2(1): The name specified on the CHANNEL option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", 122, 1);
		}
		if (!LEGAL_CONTAINER_NAME.matcher(n).matches()) {
			//RESP(110) RESP2(18): The name specified on the CONTAINER option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", 110, 18);
		}
		this.put(env, n, c, contents, fl);
	}

	@Override
	public void moveContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//MOVE CONTAINER(name) AS(name) [CHANNEL(string)] [TOCHANNEL(string)]
		String cn = null;
		String xn = null;
		String cc = null;
		String xc = null;
		for (int i=0; i < tags.getLength(); i++) {
			if ("MOVE".equals(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				cn = this.trim(ParameterParser.toString(values[i]));
			else if ("AS".equals(tags.getTag(i)))
				xn = this.trim(ParameterParser.toString(values[i]));
			else if ("CHANNEL".equals(tags.getTag(i)))
				cc = this.trim(ParameterParser.toString(values[i]));
			else if ("TOCHANNEL".equals(tags.getTag(i)))
				xc = this.trim(ParameterParser.toString(values[i]));
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("MOVE CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		if (cn == null)
			throw new TransactionException("MOVE CONTAINER Missing Parameter: CONTAINER", 16, 4);
		if (xn == null)
			throw new TransactionException("MOVE CONTAINER Missing Parameter: AS", 16, 4);
		// Both channels missing always fails. With only one given, the other falls back to the
		// current channel, so that case fails only when there is no current channel.
		if ((cc == null && xc == null) || ((cc == null || xc == null) && env.getChannel(null, false) == null)) {
			//RESP(16) RESP2(4): The CHANNEL or TOCHANNEL option (or both) was not specified there is no current channel (because the 
			//program that issued the command was not passed one), and the command was issued outside the 
			//scope of a currently-active BTS activity.
			throw new TransactionException("The CHANNEL or TOCHANNEL option (or both) was not specified there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", 16, 4);
		}
		if (cc != null && !LEGAL_CHANNEL_NAME.matcher(cc).matches()) {
			//RESP(122) RESP2(2): The name specified on the CHANNEL option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", 122, 2);
		}
		if (xc != null && !LEGAL_CHANNEL_NAME.matcher(xc).matches()) {
			//RESP(122) RESP2(1): The name specified on the TOCHANNEL option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the TOCHANNEL option contains an illegal character or combination of characters.", 122, 1);
		}
		// cn is never null here, because the missing-parameter check above throws first.
		if (cn != null && !LEGAL_CONTAINER_NAME.matcher(cn).matches()) {
			//RESP(110) RESP2(10): The name specified on the CONTAINER option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", 110, 10);
		}
		if (!LEGAL_CONTAINER_NAME.matcher(xn).matches()) {
			//RESP(110) RESP2(18): The name specified on the AS option contains an illegal character or combination of characters.
			throw new TransactionException("The name specified on the AS option contains an illegal character or combination of characters.", 110, 18);			
		}
		this.move(env, cn, cc, xn, xc);
	}

	@Override
	public void startBrowseContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//STARTBROWSE CONTAINER [CHANNEL(string)] BROWSETOKEN(data-area)
		String c = null;
		int hi = -1;
		for (int i=0; i < tags.getLength(); i++) {
			if (tags.getTag(i) != null && "STARTBROWSE".contains(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				continue;
			else if ("CHANNEL".equals(tags.getTag(i)))
				c = this.trim(ParameterParser.toString(values[i]));
			else if ("BROWSETOKEN".equals(tags.getTag(i)))
				hi = i;
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("STARTBROWSE CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		if (hi < 0)
			throw new TransactionException("STARTBROWSE CONTAINER Missing Parameter: BROWSETOKEN", 16);
		// The browse opens before the BROWSETOKEN type is checked. A non-numeric token field still
		// leaves a registered browse behind.
		int t =  this.start(c);
		if (values[hi] instanceof IDatatype)
			((IDatatype)values[hi]).fromInt(t);
		else
			throw new TransactionException("STARTBROWSE BROWSETOKEN parameter must be a COBOL NUMERIC", 16);			
	}
	
	@Override
	public void getNextContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//GETNEXT CONTAINER(data-value) BROWSETOKEN(fullword-binary-variable)
		int ci = -1;
		Integer t = null;
		for (int i=0; i < tags.getLength(); i++) {
			if (tags.getTag(i) != null && "GETNEXT".contains(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				ci = i;
			else if ("BROWSETOKEN".equals(tags.getTag(i)))
				t = ParameterParser.toInt(values[i]);
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("GETNEXT CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		//command causes the next container name to be returned in the data-value field of the CONTAINER option. 
		if (ci < 0)
			throw new TransactionException("GETNEXT CONTAINER Missing Parameter: CONTAINER", 16);
		if (t == null)
			throw new TransactionException("GETNEXT CONTAINER Missing Parameter: BROWSETOKEN", 16);
		if (!(values[ci] instanceof IDatatype))
			throw new TransactionException("GETNEXT CONTAINER must supply a COBOL variable name", 16);
		// The name is written as the default platform encoding bytes of the Java string.
		String n = this.next(t);
		((IDatatype)values[ci]).fromByteArray(n.getBytes());
	}

	@Override
	public void endBrowseContainer(TransactionEnvironment env, TransactionTags tags, Object[] values) {
		//ENDBROWSE CONTAINER BROWSETOKEN(data-value)
		Integer t = null;
		for (int i=0; i < tags.getLength(); i++) {
			if (tags.getTag(i) != null && "ENDBROWSE".contains(tags.getTag(i)))
				continue;
			else if ("CONTAINER".equals(tags.getTag(i)))
				continue;
			else if ("BROWSETOKEN".equals(tags.getTag(i)))
				t = ParameterParser.toInt(values[i]);
			else if (tags.getTag(i) == null)
				continue;
			else
				throw new TransactionException("GETNEXT CONTAINER Unsupported Parameter: " + tags.getTag(i), 16);
		}
		if (t == null)
			throw new TransactionException("ENDBROWSE CONTAINER Missing Parameter: BROWSETOKEN", 16);
		this.end(t);
	}

	private void put(TransactionEnvironment env, String n, String c, byte[] contents, int fl) {
		// The channel is created if missing, so PUT never raises channel-not-found, unlike GET,
		// MOVE and DELETE.
		CommChannel channel = env.getChannel(c, true);
		//If the container does not exist it will be created. If the container already exists,
		//it will be logically deleted and re-created.
		if (n == null || n.isEmpty())
			n = DEFAULT_CONTAINER_NAME;
		CommContainer container = new CommContainer(n);
		// Only a positive FLENGTH shorter than FROM truncates the data. Zero, a negative value or
		// one at least as long as FROM stores the whole array, so FLENGTH 5 on 8 bytes keeps the
		// first 5.
		if (fl > 0 && fl < contents.length) {
			byte[] a = new byte[fl];
			System.arraycopy(contents, 0, a, 0, fl);
			container.setContents(a);
		}
		else
			container.setContents(contents);
		// A new container object always replaces any entry of the same name, so earlier contents
		// are not merged.
		channel.put(container);
	}
	
	private byte[] get(TransactionEnvironment env, String n, String c) {
		// create is false, so a CHANNEL naming an unknown channel, or no current channel, ends in
		// RESP 122.
		CommChannel channel = env.getChannel(c, false);
		if (channel == null) {
			//RESP(122) RESP2(2): The channel specified on the CHANNEL option could not be found.
			throw new TransactionException("GET CONTAINER. The channel specified on the CHANNEL option could not be found.", 122, 2);
		}
		CommContainer container = channel.get(n);
		if (container == null) {
			//RESP(110) RESP2(10): The container named on the CONTAINER option could not be found.
			throw new TransactionException("GET CONTAINER. The container named on the CONTAINER option could not be found.", 110, 10);
		}
		return container.getContents();
	}

	private void move(TransactionEnvironment env, String n, String c, String xn, String xc) {
		CommChannel channel = env.getChannel(c, false);
		if (channel == null) {
			//RESP(122) RESP2(2): The channel specified on the CHANNEL option could not be found.
			throw new TransactionException("MOVE CONTAINER. The channel specified on the CHANNEL option could not be found.", 122, 2);
		}
		CommContainer container = channel.get(n);
		if (container == null) {
			//RESP(110) RESP2(10): The container named on the CONTAINER option could not be found.
			throw new TransactionException("MOVE CONTAINER. The container named on the CONTAINER option could not be found.", 110, 10);
		}
		// The container is removed from the source channel before it is renamed and put on the
		// target. When CHANNEL and TOCHANNEL resolve to the same channel, this keeps the old name
		// from staying beside the new one.
		channel.remove(n);
		// The target channel is requested with create set to true, so a TOCHANNEL that does not
		// exist yet is made here rather than reported as not found.
		CommChannel c2 = env.getChannel(xc, true);
		container.setName(xn);
		c2.put(container);
	}

	private void delete(TransactionEnvironment env, String n, String c) {
		CommChannel channel = env.getChannel(c, false);
		if (channel == null) {
			//RESP(122) RESP2(2): The channel specified on the CHANNEL option could not be found.
			throw new TransactionException("DELETE CONTAINER. The channel specified on the CHANNEL option could not be found.", 122, 2);
		}
		// remove returns the removed container, and null means the name was not present in the
		// channel.
		if (channel.remove(n) == null) {
			//RESP(110) RESP2(10): The container named on the CONTAINER option could not be found.
			throw new TransactionException("DELETE CONTAINER. The container named on the CONTAINER option could not be found.", 110, 10);
		}
	}

	private int start(String channelName) {
		CommChannel channel = env.getChannel(channelName, false);
		if (channel == null) {
			//RESP(122) RESP2(2): The channel specified on the CHANNEL option could not be found.
			throw new TransactionException("STARTBROWSE CONTAINER. The channel specified on the CHANNEL option could not be found.", 122, 2);
		}
		// The map is created on the first STARTBROWSE only. Before that, GETNEXT and ENDBROWSE
		// report RESP 21 instead of an invalid token.
		if (activeBrowseTokens == null) {
			//first
			activeBrowseTokens = new HashMap<Integer,Iterator<String>>(1);
			nextBrowseToken = 1001;
		}
		synchronized (activeBrowseTokens) {
			// Tokens start at 1001 and rise by one per STARTBROWSE. They are shared by every
			// instance because the map and counter are static, and they stay in the map until
			// ENDBROWSE removes them.
			Integer t = nextBrowseToken; 
			// The iterator is taken from the channel when the browse starts, and GETNEXT walks it
			// one name at a time.
			activeBrowseTokens.put(t, channel.iterator());
			nextBrowseToken++;
			return t;			
		}
	}
	
	private String next(Integer t) {
		if (activeBrowseTokens == null) {
			//RESP(21) RESP2(1): The value specified in the BROWSETOKEN option matches a current browse token, 
			//but not one that is being used for a browse of containers.
			throw new TransactionException("GETNEXT CONTAINER. The value specified in the BROWSETOKEN option matches a current browse token, but not one that is being used for a browse of containers.", 21, 1);
		}
		synchronized (activeBrowseTokens) {
			Iterator<String> i = activeBrowseTokens.get(t);
			if (i == null) {
				//RESP(112) RESP2(3): The browse token is not valid.
				throw new TransactionException("The browse token is not valid.", 112, 3);
			}
			// An exhausted browse raises RESP 83 rather than returning null, so the caller never
			// gets an empty name.
			if (!i.hasNext()) {
				//RESP(83) RESP2(2): There are no more resource definitions of this type.
				throw new TransactionException("There are no more resource definitions of this type.", 83, 2);
			}
			return i.next();
		}
	}

	private void end(Integer t) {
		if (activeBrowseTokens == null) {
			//RESP(21) RESP2(1): The value specified in the BROWSETOKEN option matches a current browse token, 
			//but not one that is being used for a browse of containers.
			throw new TransactionException("GETNEXT CONTAINER. The value specified in the BROWSETOKEN option matches a current browse token, but not one that is being used for a browse of containers.", 21, 1);
		}
		synchronized (activeBrowseTokens) {
			// Ending a browse removes its token. A second ENDBROWSE or a GETNEXT on the same token
			// then gets RESP 112.
			if (activeBrowseTokens.remove(t) == null) 
				throw new TransactionException("The browse token is not valid.", 112, 3);
		}
	}

	private String trim(String s) {
		if (s == null) return null;
		// Binary zeros become blanks before trimming. A name padded with NULs or spaces then
		// matches the same as its bare form, and a name made only of NULs trims to empty.
		return s.replace('\0',' ').trim();
	}
}
