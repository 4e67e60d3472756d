/*
 * Buffers spool output in memory as a list of jobs, each a list of text lines, and on commit posts
 * each non-empty job as an HTTP or HTTPS POST to a spool endpoint. enq cuts each message body into
 * fixed-length lines, appends them to the last job and copies that message's routing properties
 * onto the job. open and close start a new job only when the last one already has lines, so
 * transaction boundaries separate spool files. deq and browse hand back a job's lines as encoded
 * bytes without sending anything, and a browse cursor is shared until commit resets it. The
 * configured charset decodes incoming bodies and encodes every outgoing one.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Transaction Queue to the SPOOL Service of ECS
 */
public class TransactionQueueSPOOL extends  TransactionQueueBase {
    private static final long serialVersionUID = 1L;
    public final static String DEFAULT_SESSION = "spool";
    /**
     * Its value is Base64-encoded (UTF-8) into the Basic Authorization header and takes priority
     * over RAC_BASIC_AUTH and the principal facility's credentials.
     */
    private final static String RAC_EBP_USER_PASSWD = "racebp.userpasswd";
    private String uri;
    /**
     * Jobs in arrival order; enq always appends to the last element, so the list's tail is the job
     * currently being filled.
     */
    private LinkedList<SpoolFileQueueJob> spoolFiles = new LinkedList<>();
    private boolean secure = false;
    private boolean prepared = false;
    /**
     * Null means browsing has not started; browse() treats null as position 0 and commit puts it
     * back to null.
     */
    private Integer spoolFileBrowseIndex = null;
    private static final String SPOOL_ENCODING = "spool.SPOOL.fileencoding";
    private static final String SPOOL_API_ENDPOINT = "spool.SPOOL.apiendpoint";
    private static final String RAC_BASIC_AUTH =  "racebp.basicauthstring";

    /**
     * Used in both directions: decoding enq bodies into text and encoding text back into bytes for
     * deq, browse and the POST body.
     */
    private Charset spoolFileEnconding;

    public TransactionQueueSPOOL(String sessionName , TransactionEnvironment environment) {
        super();
        this.env = environment;
        // Get the URL from the Environment with parameter named spool.SPOOL.apiendpoint
        String uriParm = env.getParameter(SPOOL_API_ENDPOINT);
        // A missing or empty parameter falls back to a built-in default endpoint.
        if (uriParm == null || uriParm.isEmpty()) {
            uri = "http://localhost:8080/ebp/api/spool/submit";
        } else {
            uri = uriParm;
        }
        // HTTPS is used when the session name and the endpoint both start with https; otherwise
        // plain HTTP.
        if (sessionName.startsWith("https://")) {
            secure = true;
        } else if (sessionName.startsWith("http://")) {
            // Any other session name, including DEFAULT_SESSION, leaves secure at its initial
            // false.
            secure = false;
        }

        // Get the value of the file encoding environment parameter
        try {
            // Charset.isSupported throws for a null or illegal name, so a missing parameter
            // reaches the catch below and also ends up with ISO-8859-1.
            String encoding = environment.getParameter(SPOOL_ENCODING);
            if (Charset.isSupported(encoding)) {
                spoolFileEnconding = Charset.forName(encoding);
            } else {
                spoolFileEnconding = StandardCharsets.ISO_8859_1;
            }
        }
        catch (Exception ex) {
            spoolFileEnconding = StandardCharsets.ISO_8859_1;
        }
    }
    /**
     * Return the number of messages in the queue.
     *
     * @return Number of messages in the queue.
     */
    @Override
    public int size() {
        return spoolFiles.size();
    }

    /**
     * Delete the queue.
     *
     * @param wait Not used.
     */
    @Override
    public void delete(boolean wait) {
        // Discards every buffered job without posting it; the browse cursor is left unchanged.
        spoolFiles = new LinkedList<>();
    }

    /**
     * Open the queue to allow transactional access.
     *
     */
    @Override
    public void open() {
        super.open();
        // Guarantees a job exists for enq; an empty last job is reused rather than stacking empty
        // jobs, while a filled one is closed off by adding a new job.
        if (spoolFiles.size() == 0) {
            spoolFiles.add(new SpoolFileQueueJob());
        } else {
            if (spoolFiles.getLast().contentsLines.size() > 0) {
                spoolFiles.add(new SpoolFileQueueJob());
            }
        }
    }

    /**
     * Close the queue that has had transactional access opened.
     *
     */
    @Override
    public void close() {
        super.close();
        // Unlike open, nothing is added when the list is empty; a filled last job is sealed so
        // later enq calls start a separate spool file.
        if (!spoolFiles.isEmpty()) {
            if (!spoolFiles.getLast().contentsLines.isEmpty()) {
                spoolFiles.add(new SpoolFileQueueJob());
            }
        }
    }

    /**
     * Return and remove the first spool file from the queue.
     *
     * @param wait Not used.
     * @return Object in queue.
     */
    @Override
    public Object deq(boolean wait) {
        if (spoolFiles.size() > 0) {
            // Takes the oldest job; it may be an empty job created by open or close, which yields
            // an empty body rather than null.
            SpoolFileQueueJob job = spoolFiles.remove(0);
            return new QueueMessage(job.allCards().getBytes(spoolFileEnconding));
        }
        return null;
    }

    /**
     * Browse and return the next spool file from the queue. Unlike dequeue
     * the message is not removed from the queue.
     *
     * @param wait Not used.
     * @return Object in queue.
     */
    @Override
    public Object browse(boolean wait) {
        if (spoolFileBrowseIndex == null) {
            spoolFileBrowseIndex = 0;
        }
        // Once the cursor passes the end, every further call returns null until commit resets the
        // cursor.
        if (spoolFileBrowseIndex < spoolFiles.size()) {
            SpoolFileQueueJob job = spoolFiles.get(spoolFileBrowseIndex++);
            return new QueueMessage(job.allCards().getBytes(spoolFileEnconding));
        }
        return null;
    }

    /**
     * Browse and return a spool file from the queue. Unlike deq the message
     * remains on the queue.
     *
     * @param wait   Not used.
     * @param fixlen Index of the spool file to return; also becomes the
     *               current browse position.
     * @return Object in queue.
     */
    @Override
    public Object browse(boolean wait, int fixlen) {
        if (fixlen < spoolFiles.size()) {
            // The cursor is set to fixlen itself, so the next browse(wait) returns the same job
            // again; for example browse(false, 2) then browse(false) both return job 2, then job 3
            // follows.
            SpoolFileQueueJob job = spoolFiles.get(spoolFileBrowseIndex = fixlen++);
            return new QueueMessage(job.allCards().getBytes(spoolFileEnconding));
        }
        return null;
    }

    /**
     * Prepare a transaction with the queue. Throws an exception if this
     * operation is not supported by the implementation.
     */
    @Override
    public void prepare() {
        super.prepare();
        // commit checks this flag and calls prepare itself only when it is still false.
        prepared = true;
    }

    @Override
    /**
     * Commit the transaction with the queue.
     *
     */
    public void commit(){
        if (!prepared) {
            prepare();
        }
        super.commit();
        // Iteration and iterator removal happen while holding the list's monitor.
        synchronized (spoolFiles) {
            URL url;
            Iterator<SpoolFileQueueJob> jobs = spoolFiles.iterator();
            while (jobs.hasNext()) {
                SpoolFileQueueJob job = jobs.next();
                try {
                    // Each job gets its own URL from the endpoint plus its query fields; a
                    // malformed one aborts the commit with codes 16/1, and that job and later ones
                    // stay queued.
                    url = new URL(job.getURL());
                } catch (MalformedURLException ex) {
                    throw new TransactionException(ex, 16, 1);
                }

                HttpURLConnection normalconn = null;
                HttpsURLConnection conn = null;

                // Jobs without lines, such as those added by open or close, send no request but
                // are still removed below.
                if (job.contentsLines.size() > 0) {
                    String cards = job.allCards();

                    try {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader reader = null;
                        OutputStream os = null;

                        // HttpsURLConnection is used only when the session name set secure and
                        // this job's URL is https; every other case takes the plain branch.
                        if (secure && url.getProtocol().equals("https")) {
                            conn = (HttpsURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            // Credentials are chosen in order: racebp.userpasswd Base64-encoded
                            // here, else racebp.basicauthstring sent as already encoded, else the
                            // principal facility's basic auth, else no header.
                            if (env.getParameter(RAC_EBP_USER_PASSWD) != null) {
                                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(env.getParameter(RAC_EBP_USER_PASSWD).getBytes("UTF-8")));
                            }
                            else if (env.getParameter(RAC_BASIC_AUTH) != null) {
                                conn.setRequestProperty("Authorization", "Basic " + env.getParameter(RAC_BASIC_AUTH) );
                            }
                            else if (env.getPrincipalFacility().getBasicAuth() != null) {conn.setRequestProperty("Authorization", "Basic " + env.getPrincipalFacility().getBasicAuth());
                            }
                            conn.setRequestProperty("Content-Type", "application/octet-stream");
                            conn.setRequestProperty("Content-Length", String.valueOf(cards.length()));
                            conn.connect();
                            os = conn.getOutputStream();
                        } else {
                            normalconn = (HttpURLConnection) url.openConnection();
                            normalconn.setRequestMethod("POST");
                            normalconn.setDoOutput(true);
                            // Same credential order as the HTTPS branch.
                            if (env.getParameter(RAC_EBP_USER_PASSWD) != null) {
                                normalconn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(env.getParameter(RAC_EBP_USER_PASSWD).getBytes("UTF-8")));
                            }
                            else if (env.getParameter(RAC_BASIC_AUTH) != null) {
                                normalconn.setRequestProperty("Authorization", "Basic " + env.getParameter(RAC_BASIC_AUTH) );
                            }
                            else if (env.getPrincipalFacility().getBasicAuth() != null) {
                                normalconn.setRequestProperty("Authorization", "Basic " + env.getPrincipalFacility().getBasicAuth());
                            }
                            normalconn.setDoInput(true);
                            normalconn.setRequestProperty("Content-Type", "application/octet-stream");
                            normalconn.setRequestProperty("Content-Length", String.valueOf(cards.length()));
                            normalconn.connect();
                            os = normalconn.getOutputStream();
                        }
                        // The body is encoded with the spool charset, matching what deq and browse
                        // return.
                        os.write(cards.getBytes(spoolFileEnconding));
                        os.flush();
                        if (conn != null) {
                            // HttpURLConnection.getInputStream throws IOException for an error
                            // HTTP status, so a rejected post surfaces through the catch below as
                            // codes 16/2.
                            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        } else {
                            reader = new BufferedReader(new InputStreamReader(normalconn.getInputStream()));
                        }
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            if (LogSetup.IS_LOGGING) {
                                LogSetup.LOGGER.finest("SPOOL Queue:" + line);
                            }
                            // The response is only gathered for logging; nothing from it is
                            // returned or checked.
                            sb.append(line + "\n");
                        }
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER.finer("SPOOL LST Queued=\n" + sb);
                        }
                    } catch (IOException ex) {
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER.warning("SPOOL Queue failure to '" + uri + "' caused I/O Exception: " + ex.getMessage());
                        }
                        // The message names the configured endpoint, not the full per-job URL with
                        // its query string.
                        throw new TransactionException(ex, "SPOOL Queue to '" + uri + "' caused I/O Exception: " + ex.getMessage(), 16, 2);
                    } finally {
                        // Only the connection opened by the chosen branch is non-null, so exactly
                        // that one is disconnected.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (normalconn != null) {
                            normalconn.disconnect();
                        }
                    }

                }
                // Removal comes only after the post succeeded or the job was empty, which keeps
                // unsent jobs in the list when an exception leaves the loop.
                jobs.remove();
            }
            // The list and browse cursor are reset after every job has been posted; an
            // exception above leaves only the jobs not yet sent in the list.
            spoolFiles = new LinkedList<>();
            spoolFileBrowseIndex = null;
        }
    }

    /**
     * Commit the transaction with the queue.
     *
     * @param xid Transaction ID for the operation.
     */
    public void commit(Object xid) {
        // The transaction id is not used; the work is done by commit().
        if (!prepared) {
            prepare();
        }
        super.commit();
        commit();
    }

    /**
     * Insert a message into the queue.
     *
     * @param m Java Serializable object to be placed on the queue.
     * @return +ve if message accepted, -ve if message rejected.
     */
    @Override
    public int enq(Object m) {
        // The message must be a QueueMessage with a byte[] body; anything else fails with a
        // ClassCastException.
        QueueMessage msg = (QueueMessage) m;
        byte[] contents = (byte[]) msg.getBody();
        String s = new String(contents, spoolFileEnconding);
        // enq without a prior open still gets a job to write into.
        if (spoolFiles.isEmpty()) {
            spoolFiles.add(new SpoolFileQueueJob());
        }
        // A line length of zero or less stores the whole decoded body as a single line.
        int lineLength = msg.getLineLength();
        if (lineLength > 0) {
            int idx = 0;
            // For Each of the Lines handle it
            SpoolFileQueueJob lastSpoolFile = spoolFiles.getLast();
            int limit = lineLength;
            // With lineLength 80 and a 200-character body, characters 0-79, 80-159 and 160-199
            // become lines.
            while (limit <= s.length()) {
                lastSpoolFile.addLine(s.substring(idx, limit));
                idx = limit;
                limit = limit + lineLength;
            }
            if (idx < s.length()) {
                lastSpoolFile.addLine(s.substring(idx));
            }
            // Properties are overwritten on every enq, so the last message added to a job decides
            // its destination, job name, class and file number.
            lastSpoolFile.setProperties(msg);
        } else {
            spoolFiles.getLast().addLine(s).setProperties(msg);
        }
        // Always returns 0, so no message is rejected here.
        return 0;
    }
    /**
     * One spool file: its lines plus the query fields sent with it; lstdisp and type keep their
     * initial values because setProperties never sets them.
     */
    private class SpoolFileQueueJob {
        public String destination;
        public String lstjobName;
        public String lstclass = "A";
        public String lstfno;
        public String lstdisp = "D";
        public String type = "SPOOL";
        List<String> contentsLines = new ArrayList<>();

        public SpoolFileQueueJob() {
            super();
        }

        public SpoolFileQueueJob addLine(String line) {
            contentsLines.add(line);
            return this;
        }

        /**
         * Every line, including the last, gets a trailing CRLF; lines "A" and "B" give
         * "A\r\nB\r\n", and an empty job gives "".
         */
        public String allCards() {
            String theRequest = "";
            Iterator<String> iter = contentsLines.iterator();
            while (iter.hasNext()) {
                theRequest += iter.next() + "\r\n";
            }
            return theRequest;
        }

        /**
         * If a property is absent and getProperty returns null, the field becomes null and getURL
         * omits that parameter, including the class default "A".
         */
        public void setProperties(QueueMessage msg) {
            this.destination = (String) msg.getProperty("DEST");
            this.lstjobName = (String) msg.getProperty("JNM");
            this.lstclass = (String) msg.getProperty("CLASS");
            this.lstfno = (String) msg.getProperty("FNO");

        }
        /**
         * A job that only has its initial values yields the endpoint followed by
         * "?lstdisp=D&lstclass=A&type=SPOOL"; other values are trimmed and appended without
         * further encoding.
         */
        public String getURL() {
            StringBuffer sb = new StringBuffer();
            sb.append(TransactionQueueSPOOL.this.uri);
            sb.append("?");
            sb.append("lstdisp=" + this.lstdisp);
            if (this.destination != null) {
                sb.append("&");
                sb.append("destination=" + this.destination.trim());
            }
            if (this.lstjobName != null) {
                sb.append("&");
                sb.append("lstjobName=" + this.lstjobName.trim());
            }
            if (this.lstclass != null) {
                sb.append("&");
                sb.append("lstclass=" + this.lstclass.trim());
            }
            if (this.lstfno != null) {
                sb.append("&");
                sb.append("lstfno=" + this.lstfno.trim());
            }
            if (this.type != null) {
                sb.append("&");
                sb.append("type=" + this.type);
            }
            // When a pre-encoded basic auth string is configured, the current task's user id is
            // also passed as the user parameter.
            if ( env.getParameter(RAC_BASIC_AUTH) != null) {
                sb.append("&");
                sb.append("user=" + env.getPrincipalFacility().getCurrentTaskInformation().getUserId());
            }
            return sb.toString();
        }
    }
}
