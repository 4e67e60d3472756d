package com.welbenex.etp.transaction.queue;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implementation of SPOOL queue.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TransactionQueueSPOOL extends TransactionQueueBase 
{
  // Queue state and pending jobs are not transient, so serialized queues carry their unsent spool
  // files.
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_SESSION = "spool";
  
  // URL location to be used for the grid server POST.
  private String uri;
  // Each SPOOL_FILE represents a 'job'.
  private LinkedList<SpoolFileQueueJob> spoolFiles = new LinkedList<SpoolFileQueueJob>();
  
  // This class represents one 'job'
  // The type will determine the 'session' at the GRID and governs receipt...
  // other parameters are properties to connect and push to the GRID 
  private class SpoolFileQueueJob implements Serializable
  {
    // Destination
    public String destination;
    // name of 'job'
    public String lstjobName;
    // Class
    public String lstclass = "A";
    // File number
    public String lstfno;
    // Disposition
    public String lstdisp = "D";
    // Session type
    public String type = "SPOOL";
    /**
     * One entry per card; allCards joins them with CRLF, so a job of two cards "A","B" yields
     * "A\r\nB\r\n".
     */
    List<String> contentsLines = new ArrayList<String>();
    public SpoolFileQueueJob(){}
    public SpoolFileQueueJob addLine(String aCard)
    {
      contentsLines.add(aCard);
      return this;
    }
    /**
     * An empty job yields "", and commit skips any job with no lines.
     */
    public String allCards()
    {
      String spoolFileContent = "";
      for (String line:contentsLines){
        spoolFileContent += line + "\r\n";
      }
      return spoolFileContent;
    }
    /**
     * Overwrites all four properties from the latest message, so the last enq into a job wins; a
     * missing CLASS replaces the default "A" with null and drops lstclass from the URL.
     */
    public void setProperties(QueueMessage qm)
    {
      this.destination = (String) qm.getProperty("DEST");
      this.lstjobName = (String) qm.getProperty("JNM");
      this.lstclass = (String) qm.getProperty("CLASS");
      this.lstfno = (String) qm.getProperty("FNO");
    }
    
    // Return the http URL String for the endpoint with all properties tokenized.
    public String getURL()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(uri);
      sb.append("?");
    
      // lstdisp is always sent first, so every later parameter can be prefixed with "&".
      sb.append("lstdisp="+lstdisp);
      
      if (this.destination != null){
        sb.append("&");
        sb.append("destination="+destination.trim());
      }
      
      if (this.lstjobName != null){
        sb.append("&");
        sb.append("lstjobName="+lstjobName.trim());
      }

      if (this.lstclass != null){
        sb.append("&");
        sb.append("lstclass="+lstclass.trim());
      }

      if (this.lstfno != null){
        sb.append("&");
        sb.append("lstfno="+lstfno.trim());
      }
      
      if (this.type != null){
        sb.append("&");
        sb.append("type="+type);
      }
    
      // The user parameter is added only when the basic-auth parameter is configured, matching the
      // header choice in commit.
      if (env.getParameter(RAC_BASIC_AUTH) != null) {
    	sb.append("&");
    	sb.append("user="+env.getPrincipalFacility().getCurrentTaskInformation().getUserId());
    	}
      
    
      return sb.toString();
    }
  }
  
  // Is the URL a secure binding?
  private boolean secure = false;
  // Has prepared()been called?
  private boolean prepared = false;
  // Index to migrate through spool-files when browsing.
  private Integer spoolFileBrowseIndex = null;
  // Property name for the encoding
  private static final String SPOOL_ENCODING = "spool.SPOOL.fileencoding";
  
  // Parameter naming the spool submit endpoint; when absent or empty the localhost default is
  // used.
  private static final String SPOOL_API_ENDPOINT = "spool.SPOOL.apiendpoint";
  
  private static final String RAC_BASIC_AUTH = "racebp.basicauthstring";
  
  // Encoding used to create the String from the byte[] BODY on enq ...
  // defaults to ISO-8859-1
  // Charset is not serializable, so its name is written in its place (see writeObject).
  private transient Charset spoolFileEnconding;
      
  /**
   * Constructor reading the spool API endpoint and the spool file encoding from the environment.
   * 
   * @param uri queue URI, decides whether the connection is secure
   * @param env
   */
  public TransactionQueueSPOOL(String uri, TransactionEnvironment env) {
    super();
    this.env = env;
    // The POST target comes from this parameter, not from the uri argument; the argument only
    // decides secure.
    String uriParam = env.getParameter(SPOOL_API_ENDPOINT);
    if (uriParam != null && !uriParam.isEmpty()) {
      this.uri = uriParam;
    }
    else {
      this.uri = "http://localhost:8080/ebp/api/spool/submit";
    }
    // A uri with neither prefix leaves secure false, so plain HTTP is used.
    if (uri.startsWith("https://")) this.secure = true;
    else if (uri.startsWith("http://")) this.secure = false;
  
    try {
      // A missing or unsupported encoding, or any exception from the lookup, falls back to
      // ISO-8859-1.
      String encoding = env.getParameter(SPOOL_ENCODING);
      if (Charset.isSupported(encoding)){
        spoolFileEnconding = Charset.forName(encoding);
      } else {
        spoolFileEnconding = StandardCharsets.ISO_8859_1;
      }
    } catch (Exception e) {
      spoolFileEnconding = StandardCharsets.ISO_8859_1;
    }
  }




/* (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueue#size()
 */
  @Override
  public int size() {
    return spoolFiles.size();
  }

/* (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueue#delete(boolean)
 */
  @Override
  public void delete(boolean transientData)
  {
    // Drops all pending jobs without sending them; transientData is not consulted.
    spoolFiles = new LinkedList<SpoolFileQueueJob>();
  }
  
/* (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueueBase#open()
 */
  @Override
  public void open() 
  {
    super.open();
    // Guarantees enq always has a last job to append to; a nonempty last job is kept and a fresh
    // one started so separate opens become separate jobs.
    if (spoolFiles.size() == 0) {
      spoolFiles.add(new SpoolFileQueueJob());
    }
    else {
      if (spoolFiles.getLast().contentsLines.size() > 0) {
      // Not empty, therefore, move to another spoolFile
      spoolFiles.add(new SpoolFileQueueJob());
      }
    }
  }


  /* 
   * (non-Javadoc)
   * @see com.welbenex.etp.transaction.queue.TransactionQueueBase#close()
   * If the last spool file has lines, a new empty spool file job is started.
   */
    @Override
    public void close() 
    {
      super.close();
      // Closing ends the current job; the empty one only begins a job and is skipped at commit.
      if (!spoolFiles.isEmpty()){
        if (!spoolFiles.getLast().contentsLines.isEmpty()) {
          // add a "blank" spool file job
          spoolFiles.add(new SpoolFileQueueJob());
        }
      }
    }
  
  /* (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueue#deq(boolean)
 */
  @Override
  public Object deq(boolean noSuspend) 
  {
    if (spoolFiles.size()>0){
      // Removes the oldest job whole, empty placeholder jobs included; the body bytes use the
      // spool encoding.
      SpoolFileQueueJob deqSpool = spoolFiles.remove(0);
      return new QueueMessage(deqSpool.allCards().getBytes(spoolFileEnconding));
    }
  
    return null;
  }

/* (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueue#browse(boolean)
 */
  @Override
  public Object browse(boolean noSuspend) 
  {
    // The browse cursor starts at zero and is reset to null only after commit.
    if (spoolFileBrowseIndex == null) spoolFileBrowseIndex = 0;
    
    if (spoolFileBrowseIndex < spoolFiles.size()) {
      SpoolFileQueueJob browseJob = spoolFiles.get(spoolFileBrowseIndex++);
      return new QueueMessage(browseJob.allCards().getBytes(spoolFileEnconding));
    }
    
    return null;
  }

  /* (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueue#browse(boolean, int)
 */
  @Override
  public Object browse(boolean noSuspend, int itemNumber) 
  {
    if (itemNumber < spoolFiles.size()) {
      // Repositions the shared cursor to itemNumber; the post-increment affects only the local
      // parameter.
      SpoolFileQueueJob browseSpoolFiles = spoolFiles.get (spoolFileBrowseIndex = itemNumber++);
      return new QueueMessage ( browseSpoolFiles.allCards().getBytes(spoolFileEnconding));
    }
    return null;
  }
  
  @Override
  public void prepare() 
  {
    super.prepare();
    prepared = true;
  }
  @Override
  public void commit() 
  {
    // Ensures prepare runs once before sending, whether or not the caller prepared.
    if (!prepared) prepare();
    super.commit();

    // Jobs are sent in queue order; the first failure throws and leaves only the jobs not yet
    // sent queued.
    synchronized(spoolFiles) {
      // for each spool-file queued... 
      Iterator<SpoolFileQueueJob> jobs = spoolFiles.iterator();
      while (jobs.hasNext()){
        SpoolFileQueueJob aJob = jobs.next();
        URL url;
        try {
          url = new URL(aJob.getURL());
        } catch (MalformedURLException e1) {   
          throw new TransactionException(e1, TransactionException.INVREQ, 1);
        }
        
        HttpURLConnection huc = null;
        HttpsURLConnection shuc = null;
        // Empty jobs open no connection.
        if (aJob.contentsLines.size()>0){
          String encodedData = aJob.allCards();
          try 
          {
            StringBuilder result = new StringBuilder();
            OutputStream os = null;
            BufferedReader br = null;
            // create a http or a https connection
            if (secure && url.getProtocol().equals("https")) {
              shuc = (HttpsURLConnection)url.openConnection();
              shuc.setRequestMethod("POST");
              shuc.setDoOutput(true);
              shuc.setDoInput(true);
              if(env.getParameter(RAC_BASIC_AUTH) != null) {
            	  String authHeaderValue = "Basic " + env.getParameter(RAC_BASIC_AUTH);
				shuc.setRequestProperty("Authorization", authHeaderValue);
			  } else if (env.getPrincipalFacility().getBasicAuth() != null) {
				  String authHeaderValue = "Basic " + env.getPrincipalFacility().getBasicAuth();
				  shuc.setRequestProperty("Authorization", authHeaderValue);
              }
              shuc.setRequestProperty("Content-Type", "application/octet-stream");
              // The length is in bytes of the body encoded with the spool encoding, as written
              // below.
              shuc.setRequestProperty("Content-Length", String.valueOf(encodedData.getBytes(spoolFileEnconding).length));
              // Authorization prefers the configured basic-auth parameter over the principal
              // facility's value.
              shuc.connect();
              //POST the buffer to the receiver
              os = shuc.getOutputStream();
            }
            else {  //http
              huc = (HttpURLConnection)url.openConnection();
              huc.setRequestMethod("POST");
              huc.setDoOutput(true);
              if(env.getParameter(RAC_BASIC_AUTH) != null) {
            	  String authHeaderValue = "Basic " + env.getParameter(RAC_BASIC_AUTH);
				huc.setRequestProperty("Authorization", authHeaderValue);
            	  } else if (env.getPrincipalFacility().getBasicAuth() != null) {
    				  String authHeaderValue = "Basic " + env.getPrincipalFacility().getBasicAuth();
    				  huc.setRequestProperty("Authorization", authHeaderValue);
                  }
              huc.setDoInput(true);
              huc.setRequestProperty("Content-Type", "application/octet-stream");
              huc.setRequestProperty ("Content-Length", String.valueOf(encodedData.getBytes(spoolFileEnconding).length));
              huc.connect();
              os = huc.getOutputStream();
             }
           
            // Write "encoded data" to the open stream... then flush (assume all of encodedData written
            os.write(encodedData.getBytes(spoolFileEnconding));
            // The response must be read before disconnect; reading it is what completes the
            // request and reports HTTP errors as IOException.
            os.flush();
            
            //read the response
            if (shuc != null) br = new BufferedReader(new InputStreamReader(shuc.getInputStream()));
            else br = new BufferedReader(new InputStreamReader(huc.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
              // Response lines are only logged; their content does not affect success.
              if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("SPOOL Queue:"+line);
              result.append(line+'\n');
            }
            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("SPOOL LST Queued=\n"+result);
          }
          catch (IOException e) {
            if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("SPOOL Queue failure to '"+uri + "' caused I/O Exception: " + e.getMessage());
            // Any I/O failure aborts the whole commit with code 16, subcode 2; a malformed URL
            // uses subcode 1.
            throw new TransactionException(e, "SPOOL Queue to '"+uri + "' caused I/O Exception: " + e.getMessage(),TransactionException.INVREQ,2);
          }
          finally {
            if (shuc != null) shuc.disconnect();
            if (huc != null) huc.disconnect();
          }
        }// end if lines>0
        jobs.remove();
      }// loop on SpoolFile
      // Reached only when every job was posted; all jobs and the browse cursor are cleared.
      spoolFiles = new LinkedList<SpoolFileQueueJob>();
      spoolFileBrowseIndex = null;
    }// synchronized
  }

  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeObject(spoolFileEnconding.name());
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    spoolFileEnconding = Charset.forName((String) in.readObject());
  }

  // msg is ignored; this runs prepare and super.commit, then commit() calls super.commit again
  // before posting.
  public void commit(Object msg) {
    if (!prepared) prepare();
    super.commit();
    // POST each spool file to the endpoint
    commit();
  }
    
/*
 * (non-Javadoc)
 * @see com.welbenex.etp.transaction.queue.TransactionQueue#enq(java.lang.Object)
 */
  @Override
  public int enq(Object value) 
  {
    QueueMessage qm =(QueueMessage)value;
    
    //use the internal encoding to convert bytes to a String.
    
    byte[] ba = (byte[]) qm.getBody();
    // Bytes are decoded with the configured spool encoding, ISO-8859-1 by default.
    String aLine = new String (ba, spoolFileEnconding);

    if (spoolFiles.isEmpty()) spoolFiles.add(new SpoolFileQueueJob());
    
    int len = qm.getLineLength();
    // A positive line length splits the body into fixed cards; with len 80 and 200 chars, cards
    // 0-80, 80-160 and 160-200 are added.
    if (len>0){
      SpoolFileQueueJob splfile = spoolFiles.getLast();
      int beg=0;
      for (int end=len; end<=aLine.length(); end+=len){
        splfile.addLine (aLine.substring(beg, end));
        beg = end;
      }
      if (beg < aLine.length()) splfile.addLine (aLine.substring(beg));
      // Properties are set even when the body is empty and no card was added.
      splfile.setProperties(qm);
    }
    else
      spoolFiles.getLast().addLine(aLine).setProperties(qm);
    return 0;
  }
}
