/*
 * Implements the CICS container commands DELETE, GET, PUT, MOVE, STARTBROWSE, GETNEXT and
 * ENDBROWSE. Each public method walks the EIBFN tags in step with params and picks out values by
 * tag. It skips null tags, rejects unknown tags with INVREQ and validates required options and
 * names. It then hands off to a private helper that works on the CommChannel obtained from
 * env.getChannel. An omitted channel is passed as null, and a null result from
 * env.getChannel(null, false) is treated as having no current channel. The browse commands share
 * static state: a map from integer tokens to iterators over a channel's container names.
 * STARTBROWSE must issue a token before GETNEXT or ENDBROWSE can use it.
 */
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
 * Manages CICS containers.
 */
public class Container extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Container
{
	/**
	 * put substitutes this name when it receives a null or empty container name.
	 */
	private static final String DEFAULT_CONTAINER_NAME = "ETPCONTAINER"; //$NON-NLS-1$
	// Validate the channel name.
	public static final Pattern LEGAL_CHANNEL_NAME = Pattern.compile("[A-Za-z0-9$@#/%&?!:|\"=~,;<>.-_]+"); //$NON-NLS-1$
	// Validate the container name.
	public static final Pattern LEGAL_CONTAINER_NAME = Pattern.compile("[A-Za-z0-9$@#-_]+"); //$NON-NLS-1$
	// The list of active containers browse tokens.
	private static HashMap<Integer, Iterator<String>> activeBrowseTokens;
	/**
	 * Token handed to the next STARTBROWSE. It starts at 1001 when the map is created and is
	 * incremented once per browse, so tokens run 1001, 1002, and so on.
	 */
	private static Integer nextBrowseToken;

	/**
	 * DELETE CONTAINER requires CONTAINER and accepts an optional CHANNEL. Any tag other than
	 * DELETE, CONTAINER, CHANNEL or null raises INVREQ.
	 */
	@Override
	public void deleteContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		String container = null;
		String channel = null;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			if ("DELETE".equals(EIBFN.getTag(i)))
				continue; //$NON-NLS-1$
			else if ("CONTAINER".equals(EIBFN.getTag(i)))
				container = trim(ParameterParser.toString(params[i]));
			else if ("CHANNEL".equals(EIBFN.getTag(i)))
				channel = trim(ParameterParser.toString(params[i])); //$NON-NLS-1$
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("DELETE CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		// The checks run in a fixed order, so the first failure decides the condition: missing
		// CONTAINER, then bad CHANNEL name (CHANNELERR 1), then bad CONTAINER name (CONTAINERERR
		// 18), then no usable channel (INVREQ 4).
		if (container == null)
			throw new TransactionException("DELETE CONTAINER Missing Parameter: CONTAINER", TransactionException.INVREQ); //$NON-NLS-1$
		if (channel != null)
		{
			// The pattern needs one or more characters, so a name that trims to an empty string is
			// rejected here.
			if (!LEGAL_CHANNEL_NAME.matcher(channel).matches())
				throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", TransactionException.CHANNELERR, 1); //$NON-NLS-1$
		}
		if (!LEGAL_CONTAINER_NAME.matcher(container).matches())
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", TransactionException.CONTAINERERR, 18); //$NON-NLS-1$
		// Without a CHANNEL option the command relies on the channel env returns for a null name.
		// If that is also null, there is no channel to act on.
		if (!(channel != null || env.getChannel(null, false) != null)) 
			throw new TransactionException("The CHANNEL option was not specified, there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", TransactionException.INVREQ, 4);  //$NON-NLS-1$
		// delete raises CHANNELERR 2 or CONTAINERERR 10 when the channel or the container cannot
		// be found.
		delete(env, container, channel);
	}

	/**
	 * GET CONTAINER requires CONTAINER and INTO, both IDatatype. CHANNEL and FLENGTH are optional.
	 * INTO and FLENGTH are remembered by position because the data is written back into them.
	 */
	@Override
	public void getContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		String container = null;
		String channel = null;
		// -1 marks INTO, FLENGTH or the requested length as not supplied.
		int intoParm = -1;
		int flenParm = -1;
		int flength = -1;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			if ("GET".equals(EIBFN.getTag(i)))
				continue; //$NON-NLS-1$
			else if ("CONTAINER".equals(EIBFN.getTag(i)))
				container = trim(ParameterParser.toString(params[i]));
			else if ("CHANNEL".equals(EIBFN.getTag(i)))
				channel = trim(ParameterParser.toString(params[i]));
			else if ("INTO".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				intoParm = i;
			else if ("FLENGTH".equals(EIBFN.getTag(i))) //$NON-NLS-1$
			{
				// FLENGTH is both an input, the most bytes wanted, and an output, the number of
				// bytes actually copied.
				flength = ParameterParser.toInt(params[i]);
				flenParm = i;
			}
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("GET CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		if (container == null)
			throw new TransactionException("GET CONTAINER Missing Parameter: CONTAINER", TransactionException.INVREQ); //$NON-NLS-1$
		if (intoParm < 0 || !(params[intoParm] instanceof IDatatype))
			throw new TransactionException("GET CONTAINER Missing Parameter: INTO or not a COBOL variable", TransactionException.INVREQ); //$NON-NLS-1$
		if (flenParm >= 0 && !(params[flenParm] instanceof IDatatype))
			throw new TransactionException("GET CONTAINER Invalid Parameter: FLENGTH not a COBOL variable", TransactionException.INVREQ); //$NON-NLS-1$

		// Unlike DELETE, this method checks for a usable channel before it validates the channel
		// and container names.
		if (!(channel != null || env.getChannel(null, false) != null)) 
			throw new TransactionException("The CHANNEL option was not specified, there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", TransactionException.INVREQ, 4);  //$NON-NLS-1$
		if (channel != null)
		{
			if (!LEGAL_CHANNEL_NAME.matcher(channel).matches())
				throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", TransactionException.CHANNELERR, 1); //$NON-NLS-1$
		}
		if (!LEGAL_CONTAINER_NAME.matcher(container).matches())
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", TransactionException.CONTAINERERR, 18); //$NON-NLS-1$
		// get throws rather than returning null when the channel or the container is missing.
		byte[] contents = get(env, container, channel);
		// If the stored contents are null, INTO and FLENGTH are left unchanged.
		if (contents != null)
		{
			// The copy length is the smallest of the requested FLENGTH, the container size and the
			// INTO size. A negative or absent FLENGTH counts as "all". Example: FLENGTH 100, a
			// 40-byte container and a 30-byte INTO give 40 here and 30 on the next check, so 30
			// bytes are copied and FLENGTH becomes 30.
			if (flength < 0 || contents.length < flength)
				flength = contents.length;
			if (((IDatatype) params[intoParm]).getSize() < flength)
				flength = ((IDatatype) params[intoParm]).getSize();
			// FLENGTH receives the clipped length, not the container size, so the caller cannot
			// tell from it that data was cut off.
			if (flenParm >= 0)
				((IDatatype) params[flenParm]).fromInt(flength);
			((IDatatype) params[intoParm]).fromByteArray(contents, 0, flength);
		}
	}

	/**
	 * PUT CONTAINER requires CONTAINER and FROM. CHANNEL and FLENGTH are optional. FROM is
	 * converted to bytes when it is read.
	 */
	@Override
	public void putContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		String container = null;
		String channel = null;
		byte[] contents = null;
		// -1 means FLENGTH was absent, which makes put store every byte of FROM.
		int flength = -1;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			if ("PUT".equals(EIBFN.getTag(i)))
				continue; //$NON-NLS-1$
			else if ("CONTAINER".equals(EIBFN.getTag(i)))
				container = trim(ParameterParser.toString(params[i]));
			else if ("CHANNEL".equals(EIBFN.getTag(i)))
				channel = trim(ParameterParser.toString(params[i])); //$NON-NLS-1$
			else if ("FROM".equals(EIBFN.getTag(i)))
				contents = ParameterParser.toByteArray(params[i]);
			else if ("FLENGTH".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				flength = ParameterParser.toInt(params[i]);
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("PUT CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		if (container == null)
			throw new TransactionException("PUT CONTAINER Missing Parameter: CONTAINER", TransactionException.INVREQ); //$NON-NLS-1$
		if (contents == null)
			throw new TransactionException("PUT CONTAINER Missing Parameter: FROM", TransactionException.INVREQ); //$NON-NLS-1$
		// Channel presence is checked before the names are validated, as in GET.
		if (channel == null && env.getChannel(null, false) == null) 
			throw new TransactionException("The CHANNEL option was not specified, there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", TransactionException.INVREQ, 4);  //$NON-NLS-1$
		if (channel != null)
		{
			if (!LEGAL_CHANNEL_NAME.matcher(channel).matches())
				throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", TransactionException.CHANNELERR, 1); //$NON-NLS-1$
		}
		if (!LEGAL_CONTAINER_NAME.matcher(container).matches())
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", TransactionException.CONTAINERERR, 18); //$NON-NLS-1$
		// put asks env for the channel with the create flag set, so a named channel that does not
		// exist yet is supplied by env rather than rejected.
		put(env, container, channel, contents, flength);
	}

	/**
	 * MOVE CONTAINER reads the source from CONTAINER and CHANNEL and the target from AS and
	 * TOCHANNEL. CONTAINER and AS are required.
	 */
	@Override
	public void moveContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		String oldContainer = null;
		String oldChannel = null;
		String newContainer = null;
		String newChannel = null;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			if ("MOVE".equals(EIBFN.getTag(i)))
				continue; //$NON-NLS-1$
			else if ("CONTAINER".equals(EIBFN.getTag(i)))
				oldContainer = trim(ParameterParser.toString(params[i]));
			else if ("AS".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				newContainer = trim(ParameterParser.toString(params[i]));
			else if ("CHANNEL".equals(EIBFN.getTag(i)))
				oldChannel = trim(ParameterParser.toString(params[i]));
			else if ("TOCHANNEL".equals(EIBFN.getTag(i)))
				newChannel = trim(ParameterParser.toString(params[i]));
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("MOVE CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		if (oldContainer == null)
			throw new TransactionException("MOVE CONTAINER Missing Parameter: CONTAINER", TransactionException.INVREQ, 4); //$NON-NLS-1$
		if (newContainer == null)
			throw new TransactionException("MOVE CONTAINER Missing Parameter: AS", TransactionException.INVREQ, 4); //$NON-NLS-1$
		// && binds tighter than ||. The command fails when both channels are omitted, or when
		// exactly one is omitted and there is no current channel. Example: CHANNEL given,
		// TOCHANNEL omitted and no current channel gives INVREQ 4. With both given, the current
		// channel is not consulted.
		if (oldChannel == null && newChannel == null || (oldChannel == null || newChannel == null) && env.getChannel(null, false) == null) 
			throw new TransactionException("The CHANNEL or TOCHANNEL option (or both) was not specified there is no current channel (because the program that issued the command was not passed one), and the command was issued outside the scope of a currently-active BTS activity.", TransactionException.INVREQ, 4);  //$NON-NLS-1$
		// A bad source channel name reports CHANNELERR 2, while a bad TOCHANNEL name reports
		// CHANNELERR 1.
		if (oldChannel != null)
		{
			if (!LEGAL_CHANNEL_NAME.matcher(oldChannel).matches())
				throw new TransactionException("The name specified on the CHANNEL option contains an illegal character or combination of characters.", TransactionException.CHANNELERR, 2); //$NON-NLS-1$
		}
		if (newChannel != null)
		{
			if (!LEGAL_CHANNEL_NAME.matcher(newChannel).matches())
				throw new TransactionException("The name specified on the TOCHANNEL option contains an illegal character or combination of characters.", TransactionException.CHANNELERR, 1); //$NON-NLS-1$
		}
		if (oldContainer != null && !LEGAL_CONTAINER_NAME.matcher(oldContainer).matches())
			throw new TransactionException("The name specified on the CONTAINER option contains an illegal character or combination of characters.", TransactionException.CONTAINERERR, 10); //$NON-NLS-1$
		// A bad source name gives CONTAINERERR 10 and a bad AS name gives CONTAINERERR 18, so the
		// caller can tell which name failed.
		if (!LEGAL_CONTAINER_NAME.matcher(newContainer).matches())
			throw new TransactionException("The name specified on the AS option contains an illegal character or combination of characters.", TransactionException.CONTAINERERR, 18); //$NON-NLS-1$
		// move fails with CHANNELERR 2 or CONTAINERERR 10 if the source channel or container is
		// not found.
		move(env, oldContainer, oldChannel, newContainer, newChannel);
	}

	/**
	 * STARTBROWSE CONTAINER needs BROWSETOKEN as an output and takes an optional CHANNEL. The
	 * CONTAINER tag is accepted, but its value is never read.
	 */
	@Override
	public void startBrowseContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		String channel = null;
		int tokenParm = -1;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			// The test uses contains, so any tag that is a substring of "STARTBROWSE", such as
			// "START" or "BROWSE", is skipped.
			if (EIBFN.getTag(i) != null && "STARTBROWSE".contains(EIBFN.getTag(i))) //$NON-NLS-1$
				continue;
			else if ("CONTAINER".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				continue;
			else if ("CHANNEL".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				channel = trim(ParameterParser.toString(params[i]));
			else if ("BROWSETOKEN".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				tokenParm = i;
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("STARTBROWSE CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		// Only the position of BROWSETOKEN is kept; its incoming value is ignored.
		if (tokenParm < 0)
			throw new TransactionException("STARTBROWSE CONTAINER Missing Parameter: BROWSETOKEN", TransactionException.INVREQ); //$NON-NLS-1$
		// start fails with CHANNELERR 2 if the channel cannot be found.
		int token = start(channel);
		// The new token is written into the BROWSETOKEN variable as an integer.
		if (!(params[tokenParm] instanceof IDatatype))
			throw new TransactionException("STARTBROWSE BROWSETOKEN parameter must be a COBOL NUMERIC", TransactionException.INVREQ); //$NON-NLS-1$
		((IDatatype) params[tokenParm]).fromInt(token);
	}

	/**
	 * GETNEXT CONTAINER reads BROWSETOKEN as an input and writes the next container name into the
	 * CONTAINER variable.
	 */
	@Override
	public void getNextContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		int containerParm = -1;
		Integer browseToken = null;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			// The same substring test as STARTBROWSE, so a "GET" or "NEXT" tag is also skipped.
			if (EIBFN.getTag(i) != null && "GETNEXT".contains(EIBFN.getTag(i))) //$NON-NLS-1$
				continue;
			else if ("CONTAINER".equals(EIBFN.getTag(i)))
				containerParm = i;
			else if ("BROWSETOKEN".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				browseToken = ParameterParser.toInt(params[i]);
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("GETNEXT CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		if (containerParm < 0)
			throw new TransactionException("GETNEXT CONTAINER Missing Parameter: CONTAINER", TransactionException.INVREQ); //$NON-NLS-1$
		// The token is boxed as an Integer so that null can mean the option was absent.
		if (browseToken == null)
			throw new TransactionException("GETNEXT CONTAINER Missing Parameter: BROWSETOKEN", TransactionException.INVREQ); //$NON-NLS-1$
		if (!(params[containerParm] instanceof IDatatype))
			throw new TransactionException("GETNEXT CONTAINER must supply a COBOL variable name", TransactionException.INVREQ); //$NON-NLS-1$
		// next raises END 2 once the iterator is exhausted and TOKENERR 3 for an unknown token. It
		// raises ILLOGIC 1 if no browse has ever been started. The name is converted with the
		// platform default charset.
		String next = next(browseToken);
		((IDatatype) params[containerParm]).fromByteArray(next.getBytes());
	}

	/**
	 * ENDBROWSE CONTAINER uses only BROWSETOKEN. The CONTAINER tag is accepted and skipped.
	 */
	@Override
	public void endBrowseContainer(TransactionEnvironment env, TransactionTags EIBFN, Object[] params)
	{
		Integer browseToken = null;
		for (int i = 0; i < EIBFN.getLength(); i++)
		{
			if (EIBFN.getTag(i) != null && "ENDBROWSE".contains(EIBFN.getTag(i))) //$NON-NLS-1$
				continue;
			else if ("CONTAINER".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				continue;
			else if ("BROWSETOKEN".equals(EIBFN.getTag(i))) //$NON-NLS-1$
				browseToken = ParameterParser.toInt(params[i]);
			else if (EIBFN.getTag(i) == null)
				continue;
			else
				throw new TransactionException("GETNEXT CONTAINER Unsupported Parameter: " + EIBFN.getTag(i), TransactionException.INVREQ); //$NON-NLS-1$
		}
		// Checked before the token is looked up, so a missing option gives INVREQ rather than
		// TOKENERR.
		if (browseToken == null)
			throw new TransactionException("ENDBROWSE CONTAINER Missing Parameter: BROWSETOKEN", TransactionException.INVREQ); //$NON-NLS-1$
		// Removing the token means a later GETNEXT or ENDBROWSE with it fails with TOKENERR 3.
		end(browseToken);
	}

	/**
	 * Stores contents under the given container name in the channel, trimmed to flength bytes when
	 * flength is shorter.
	 */
	private void put(TransactionEnvironment env, String container, String channel, byte[] contents, int flength)
	{
		// The create flag is true only where a channel is written to (put and the move target).
		// Readers pass false and treat null as not found.
		CommChannel commChannel = env.getChannel(channel, true);
		if (container == null || container.isEmpty())
			container = DEFAULT_CONTAINER_NAME;
		CommContainer commContainer = new CommContainer(container);
		// Example: with 10 bytes of FROM, an FLENGTH of 4 stores a 4-byte copy. An FLENGTH of 0, a
		// negative value, or 10 or more stores the original array.
		if (flength > 0 && flength < contents.length)
		{
			byte[] slice = new byte[flength];
			System.arraycopy(contents, 0, slice, 0, flength);
			commContainer.setContents(slice);
		}
		else
			commContainer.setContents(contents);
		commChannel.put(commContainer);
	}

	/**
	 * Returns the stored contents of a container, or throws CHANNELERR 2 or CONTAINERERR 10.
	 */
	private byte[] get(TransactionEnvironment env, String container, String channel)
	{
		CommChannel commChannel = env.getChannel(channel, false);
		if (commChannel == null)
			throw new TransactionException("GET CONTAINER. The channel specified on the CHANNEL option could not be found.", TransactionException.CHANNELERR, 2); //$NON-NLS-1$
		CommContainer commContainer = commChannel.get(container);
		if (commContainer == null)
			throw new TransactionException("GET CONTAINER. The container named on the CONTAINER option could not be found.", TransactionException.CONTAINERERR, 10); //$NON-NLS-1$
		return commContainer.getContents();
	}

	/**
	 * Moves one container object from its source channel to the target channel under its new name.
	 */
	private void move(TransactionEnvironment env, String oldContainer, String oldChannel, String newContainer, String newChannel)
	{
		// A null oldChannel makes env resolve the current channel, as in the other helpers.
		CommChannel commChannel = env.getChannel(oldChannel, false);
		if (commChannel == null)
			throw new TransactionException("MOVE CONTAINER. The channel specified on the CHANNEL option could not be found.", TransactionException.CHANNELERR, 2); //$NON-NLS-1$

		CommContainer commContainer = commChannel.get(oldContainer);
		if (commContainer == null)
			throw new TransactionException("MOVE CONTAINER. The container named on the CONTAINER option could not be found.", TransactionException.CONTAINERERR, 10); //$NON-NLS-1$
		// The source entry is removed before the target is looked up. If the target lookup then
		// throws, the container is no longer in its source channel.
		commChannel.remove(oldContainer);
		commChannel = env.getChannel(newChannel, true);
		// The same CommContainer is renamed and re-added, so its contents travel with it without a
		// copy being made here.
		commContainer.setName(newContainer);
		commChannel.put(commContainer);
	}

	/**
	 * Removes a container; remove returning null is how a missing name is detected.
	 */
	private void delete(TransactionEnvironment env, String container, String channel)
	{
		CommChannel commChannel = env.getChannel(channel, false);
		if (commChannel == null)
			throw new TransactionException("DELETE CONTAINER. The channel specified on the CHANNEL option could not be found.", TransactionException.CHANNELERR, 2); //$NON-NLS-1$

		CommContainer commContainer = commChannel.remove(container);
		if (commContainer == null)
			throw new TransactionException("DELETE CONTAINER. The container named on the CONTAINER option could not be found.", TransactionException.CONTAINERERR, 10); //$NON-NLS-1$
	}

	/**
	 * Opens a browse over the container names of a channel and returns its token. It looks the
	 * channel up through env.
	 */
	private int start(String channel)
	{
		CommChannel commChannel = env.getChannel(channel, false);
		if (commChannel == null)
			throw new TransactionException("STARTBROWSE CONTAINER. The channel specified on the CHANNEL option could not be found.", TransactionException.CHANNELERR, 2); //$NON-NLS-1$
		int browseToken = -1;
		// The map and counter are created on the first browse, with 1001 as the first token.
		if (activeBrowseTokens == null)
		{
			activeBrowseTokens = new HashMap<Integer, Iterator<String>>(1);
			nextBrowseToken = 1001;
		}
		// Holding the map's lock makes storing the iterator, reading the token and advancing the
		// counter a single step for callers that reach this block.
		synchronized (activeBrowseTokens)
		{
			activeBrowseTokens.put(nextBrowseToken, commChannel.iterator());
			browseToken = nextBrowseToken;
			nextBrowseToken++;
		}
		return (browseToken);
	}

	/**
	 * Returns the next container name for a token, or throws END, TOKENERR or ILLOGIC.
	 */
	private String next(Integer browseToken)
	{
		String next = null;
		if (activeBrowseTokens != null)
		{
			synchronized (activeBrowseTokens)
			{
				// The key is the boxed int from BROWSETOKEN, and Integer equality is by value, so
				// any equal number finds the entry.
				Iterator<String> isTokenIter = activeBrowseTokens.get(browseToken);
				if (isTokenIter != null)
				{
					// The iterator stays in the map after it is exhausted, so each further GETNEXT
					// raises END again until ENDBROWSE removes it.
					if (isTokenIter.hasNext())
					{
						next = isTokenIter.next();
					} else
					{
						throw new TransactionException("There are no more resource definitions of this type.", TransactionException.END, 2); //$NON-NLS-1$
					}
				} else
				{
					throw new TransactionException("The browse token is not valid.", TransactionException.TOKENERR, 3); //$NON-NLS-1$						
				}
			}
		} else
		{
			throw new TransactionException("GETNEXT CONTAINER. The value specified in the BROWSETOKEN option matches a current browse token, but not one that is being used for a browse of containers.", TransactionException.ILLOGIC, 1); //$NON-NLS-1$
		}
		return next;
	}

	/**
	 * Ends a browse by dropping its iterator.
	 */
	private void end(Integer browseToken)
	{
		if (activeBrowseTokens != null)
		{
			synchronized (activeBrowseTokens)
			{
				// remove returns the old iterator, so null means the token was never issued or has
				// already ended.
				Iterator<String> isTokenIter = activeBrowseTokens.remove(browseToken);
				if (isTokenIter == null)
				{
					throw new TransactionException("The browse token is not valid.", TransactionException.TOKENERR, 3); //$NON-NLS-1$
				}
			}
		} else
		{
			throw new TransactionException("GETNEXT CONTAINER. The value specified in the BROWSETOKEN option matches a current browse token, but not one that is being used for a browse of containers.", TransactionException.ILLOGIC, 1); //$NON-NLS-1$
		}
	}

	/**
	 * Performs a right and left trim.
	 * 
	 * @param trimString string to trim, or <code>null</code>
	 * @return trimmed string, or <code>null</code>
	 */
	private String trim(String trimString)
	{
		if (trimString == null)
			return (null);
		// NUL characters become spaces before trimming, so inner NULs survive as spaces. Example:
		// "A\0B\0" becomes "A B".
		return (trimString.replace('\0', ' ').trim());
	}
}
