package com.welbenex.etp.transaction.queue;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Creates INTRDR queues. Implements the OPEN, DEQ, ENQ, REWRITE and CLOSE commands.
 * 
 * If the URI has not been configured we will assume that the submit service is on localhost and use /ebp/submit
 * 
 */
public class TransactionQueueINTRDR extends TransactionQueueBase
{
	private static final long serialVersionUID = 1L;
	
	public static final String DEFAULT_SESSION = "intrdr"; 
	/**
	 * Submit endpoint; its scheme decides the value of secure.
	 */
	private String uri;
	private ArrayList<Job> jobs = new ArrayList<Job>();
	private boolean secure = false;
	private boolean prepared = false;
	private Integer jobBrowseIndex = null;
	private static final String JOB_ENCODING = "spool.INTRDR.jobencoding";
	private static final String RAC_BASIC_AUTH = "racebp.basicauthstring";
	// Charset is not serializable, so its name is written in its place (see writeObject).
	private transient Charset jobEnconding;

	public TransactionQueueINTRDR(String uri, TransactionEnvironment env)
	{
		this.env = env;
		if (uri == null)
		{
			uri = "http://localhost:8080/ebp/submit";
		}
		this.uri = uri;
		// A URI with neither prefix leaves secure false and goes through the plain HTTP branch in
		// commit.
		if (uri.startsWith("https://"))
		{
			secure = true;
		}
		else if (uri.startsWith("http://"))
		{
			secure = false;
		}
		
		// Charset.isSupported throws on a null or illegal name, so an absent or invalid
		// spool.INTRDR.jobencoding parameter also falls back to UTF-8.
		try
		{
			String encoding = env.getParameter(JOB_ENCODING);
			if(Charset.isSupported(encoding))
			{
				jobEnconding = Charset.forName(encoding);
			}
			else
			{
				jobEnconding = StandardCharsets.UTF_8;
			}
		}
		catch(Exception e)
		{
			jobEnconding = StandardCharsets.UTF_8;
		}

	}

	/**
	 * Counts jobs, not cards, including an empty last job started by open, enq or close.
	 */
	@Override
	public int size()
	{
		return jobs.size();
	}

	public void delete(boolean suspend)
	{
		// Clears only the jobs; the inherited elements and snapshot are not touched.
		jobs = new ArrayList<Job>();
	}

	public void open()
	{
		super.open();
		// Makes sure an empty job is ready to collect cards; an empty last job is reused instead
		// of adding another.
		if (jobs.size() == 0)
		{
			jobs.add(new Job());
		}
		else
		{
			//	If the last job isn't empty then start a new job:		
			if (jobs.get(jobs.size() - 1).cards.size() > 0)
			{
				jobs.add(new Job());
			}
		}
	}

	public void close()
	{
		super.close();
		if (jobs.size() > 0)
		{
			if (jobs.get(jobs.size() - 1).cards.size() > 0)
			{
				jobs.add(new Job());
			}
		}
	}

	public Object deq(boolean suspend)
	{
		if (jobs.size() > 0)
		{
			// The oldest job is removed whole; an empty job gives a zero-length body.
			Job job = jobs.remove(0);
			// The card text is turned into bytes with jobEnconding, as enq decoded it.
			return new QueueMessage(job.allCards().getBytes(jobEnconding));
		}
		return null;
	}

	public Object browse(boolean suspend)
	{
		// The cursor starts at the first job after construction and after each commit, which sets
		// it back to null.
		if (jobBrowseIndex == null)
		{
			jobBrowseIndex = 0;
		}
		if (jobBrowseIndex < jobs.size())
		{
			Job job = jobs.get(jobBrowseIndex++);
			return new QueueMessage(job.allCards().getBytes(jobEnconding));
		}
		return null;
	}

	public Object browse(boolean suspend, int item)
	{
		if (item < jobs.size())
		{
			Job job = jobs.get(item);
			// Moves the cursor so a following browse(boolean) continues with the next job.
			jobBrowseIndex = item + 1;
			return new QueueMessage(job.allCards().getBytes(jobEnconding));

		}
		else
		{
			return null;
		}
	}

	public void prepare()
	{
		super.prepare();
		prepared = true;
	}

	/**
	 * Prepares if needed and runs the inherited commit, then posts each job that has cards as
	 * "deck=" followed by its cards; empty jobs are skipped. An I/O failure throws
	 * TransactionException with INVREQ and leaves the job list as it is, including jobs already
	 * posted.
	 */
	public void commit()
	{
		if (!prepared)
		{
			prepare();
		}
		super.commit();
		synchronized (jobs)
		{
			for (Job job : jobs)
			{
				URL url;
				try
				{
					// The URL is built for each job, and getUri may add a user query parameter to
					// it.
					url = new URL(getUri());
				}
				catch (MalformedURLException e)
				{
					throw new TransactionException(e, TransactionException.INVREQ, 1);
				}
				HttpURLConnection httpConnection = null;
				HttpsURLConnection httpsConnection = null;
				if (job.cards.size() > 0)
				{
					String jobString = "deck=" + job.allCards();
					try
					{
						StringBuilder response = new StringBuilder();

						OutputStream outstream;
						if (secure == true)
						{

							httpsConnection = (HttpsURLConnection) url.openConnection();
							httpsConnection.setRequestMethod("POST");
							httpsConnection.setDoOutput(true);

							httpsConnection.setDoInput(true);
							
							// The racebp.basicauthstring parameter takes precedence over the
							// principal facility's basic auth; either value is sent after "Basic "
							// exactly as given.
							if (env.getParameter(RAC_BASIC_AUTH)	!= null )
							{
								httpsConnection.setRequestProperty("Authorization", "Basic " + env.getParameter(RAC_BASIC_AUTH));						
							}
							else if (env.getPrincipalFacility().getBasicAuth() != null )
							{
								httpsConnection.setRequestProperty("Authorization", "Basic " + env.getPrincipalFacility().getBasicAuth());						
							}
							httpsConnection.setRequestProperty("Content-Type", "text/plain");
							httpsConnection.setRequestProperty("Content-Length", String.valueOf(jobString.length()));
							// Establish connection
							httpsConnection.connect();
							outstream = httpsConnection.getOutputStream();
						}
						else
						{
							httpConnection = (HttpURLConnection) url.openConnection();
							httpConnection.setRequestMethod("POST");
							httpConnection.setDoOutput(true);
							
							if (env.getParameter(RAC_BASIC_AUTH)	!= null )
							{
								httpConnection.setRequestProperty("Authorization", "Basic " + env.getParameter(RAC_BASIC_AUTH));						
							}
							else if (env.getPrincipalFacility().getBasicAuth() != null )
							{
								httpConnection.setRequestProperty("Authorization", "Basic " + env.getPrincipalFacility().getBasicAuth());						
							}
							
							httpConnection.setDoInput(true);
							httpConnection.setRequestProperty("Content-Type", "text/plain");
							httpConnection.setRequestProperty("Content-Length", String.valueOf(jobString.length()));
							// Establish connection
							httpConnection.connect();
							outstream = httpConnection.getOutputStream();
						}
						// getBytes() here encodes with the platform default charset, not
						// jobEnconding.
						outstream.write(jobString.getBytes());
						outstream.flush();

						BufferedReader responseReader = null;
						if (secure == true)
						{
							// The response is read to its end and is used only for logging.
							responseReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
						}
						else
						{
							responseReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
						}
						String temp = null;
						while ((temp = responseReader.readLine()) != null)
						{
							if (LogSetup.IS_LOGGING)
							{
								LogSetup.LOGGER.finest("INTRDR Queue:" + temp);
							}
							response.append(temp + '\n');
						}
						if (LogSetup.IS_LOGGING)
						{
							LogSetup.LOGGER.finer("INTRDR Job Queued=\n" + response);
						}
					}
					catch (IOException e)
					{
						if (LogSetup.IS_LOGGING)
						{
							LogSetup.LOGGER.warning("INTRDR Queue failure to '" + uri + "' caused I/O Exception: " + e.getMessage());
						}
						throw new TransactionException(e, "INTRDR QUEUE to '" + uri + "' caused I/O Exception: " + e.getMessage(), TransactionException.INVREQ, 2);
					}
					finally
					{
						// Only the connection for the branch taken is non-null; it is disconnected
						// on success and on failure.
						if (httpsConnection != null)
						{
							httpsConnection.disconnect();
						}
						if (httpConnection != null)
						{
							httpConnection.disconnect();
						}
					}
				}
			}
			// Runs only after every post succeeds; the next open or enq starts a new job.
			jobs = new ArrayList<Job>();
			jobBrowseIndex = null;
		}
	}

	private String getUri()
	{
		// When the racebp.basicauthstring parameter is set, the current task's user ID is added as
		// the user query parameter.
		if( env.getParameter(RAC_BASIC_AUTH)	!= null )
		{
			return uri + "?user=" + env.getPrincipalFacility().getCurrentTaskInformation().getUserId();
		}
		else
		{
			return uri;
		}	
	}

	/**
	 * The argument is not used; this prepares if needed and then posts jobs as commit() does.
	 */
	public void commit(Object otherRms)
	{
		if (!prepared)
		{
			prepare();
		}
		super.commit();
		commit();
	}

	public int enq(Object item)
	{
		byte[] data = (byte[]) ((QueueMessage) item).getBody();
		String card = new String(data, jobEnconding);
		if (card.startsWith("/*EOF"))
		{
			Job job = new Job();
			jobs.add(job);
		}
		else
		{
			if (jobs.size() == 0)
			{
				Job job = new Job();
				jobs.add(job);
			}
			jobs.get(jobs.size() - 1).addCard(card);
		}
		return 0;
	}

	/**
	 * select is a zero-based card index within the last job only; an out-of-range index is ignored
	 * silently. Cards here decode with jobEnconding, as in enq.
	 */
	public int rewrite(int select, Object item)
	{
		byte[] data = (byte[]) ((QueueMessage) item).getBody();
		if (jobs.size() > 0)
		{
			Job job = jobs.get(jobs.size() - 1);
			if (select < job.cards.size())
			{
				try
				{
					// The String constructor that takes a charset name declares
					// UnsupportedEncodingException; the name comes from a loaded Charset.
					job.replaceCard(select, new String(data, jobEnconding.name()));
				}
				catch (UnsupportedEncodingException e)
				{
					// No appropriate action is possible.
				}
			}
		}
		return 0;
	}

	/**
	 * The charset name is written after the default fields, and readObject reads it back in that
	 * order to rebuild the transient field.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(jobEnconding.name());
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		jobEnconding = Charset.forName((String) in.readObject());
	}

	/**
	 * Ordered card strings for one job; as an inner class it also serializes a reference to its
	 * enclosing queue.
	 */
	private class Job implements java.io.Serializable
	{
		ArrayList<String> cards = new ArrayList<String>();

		public Job()
		{
		}

		public void addCard(String card)
		{
			cards.add(card);
		}

		public void replaceCard(int select, String card)
		{
			if (select < cards.size())
			{
				// Removing and inserting at the same index replaces the card in place and keeps
				// the order.
				cards.remove(select);
				cards.add(select, card);
			}
		}

		/**
		 * Each card is followed by CRLF, so cards "A" and "B" give "A\r\nB\r\n" and an empty job
		 * gives "".
		 */
		public String allCards()
		{
			String allCards = "";
			for (String card : cards)
			{
				allCards += card + "\r\n";
			}
			return allCards;
		}
	}
}
