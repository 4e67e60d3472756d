/*
 * Sends batch jobs back to this same web application over HTTP, using a base URL built once from
 * the incoming servlet request's local address, port and context path. Submitting a job POSTs its
 * raw bytes to the /submit endpoint and reads the reply line by line. Restarting a job sends a GET
 * to /restart with the job id as a query parameter. Both methods share only the base URL, so an
 * instance is tied to the request it was built from.
 */
package com.welbenex.ebp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

public class JCLSubmitClient {
    private final String restJesUrl;
    /**
     * The non-greedy group takes the text between the first <job> and the next </job>, so
     * "<job>JOB00042</job>" yields "JOB00042".
     */
    private static final Pattern JOB_ID_PATTERN = Pattern.compile("<job>(.+?)</job>");

    public JCLSubmitClient(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String localAddr = request.getLocalAddr();
        // IPv6 literals contain colons and must be bracketed in a URL authority, so "::1" becomes
        // "[::1]"; an address already in brackets is kept unchanged.
        if (localAddr.indexOf(':') >= 0 && !localAddr.startsWith("[")) {
            localAddr = "[" + localAddr + "]";
        }
        String host = localAddr + ":" + request.getLocalPort();
        this.restJesUrl = "http://" + host + contextPath;
    }

    public void sendJobToServlet(SingleJCLJob singleJob) throws IOException {
        BufferedReader resultService = null;
        URL url;
        // Both variants send type=JCS; a held job also adds hold=yes.
        if (singleJob.isJobOnHold()) {
            url = new URL(this.restJesUrl + "/submit?hold=yes&type=JCS");
        } else {
            url = new URL(this.restJesUrl + "/submit?type=JCS");
        }
        // The two branches set up the connection identically: a POST with 30-second connect and
        // read timeouts.
        if (this.restJesUrl.startsWith("https")) {
        	HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
        	httpscon.setDoOutput(true);
        	httpscon.setDoInput(true);
        	httpscon.setRequestMethod("POST");
        	httpscon.setConnectTimeout(30000);
        	httpscon.setReadTimeout(30000);
        	// The charset comes from the job's own encoding so the server can decode the byte
        	// body, and the length is taken from getDataLength rather than from the array.
        	httpscon.setRequestProperty("Content-Type", "text/plain; charset=" + singleJob.getEncoding() + "");
        	httpscon.setRequestProperty("Content-Length", String.valueOf(singleJob.getDataLength()));
        	httpscon.connect();

        	OutputStream os = httpscon.getOutputStream();
        	os.write(singleJob.getByteArray());
        	os.flush();
        	// Asking for the input stream completes the request, and an HTTP error status surfaces
        	// here as an IOException to the caller.
        	resultService = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
        } else {
        	HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
        	httpcon.setDoOutput(true);
        	httpcon.setDoInput(true);
        	httpcon.setRequestMethod("POST");
        	httpcon.setConnectTimeout(30000);
        	httpcon.setReadTimeout(30000);
        	httpcon.setRequestProperty("Content-Type", "text/plain; charset=" + singleJob.getEncoding() + "");
        	httpcon.setRequestProperty("Content-Length", String.valueOf(singleJob.getDataLength()));
        	httpcon.connect();

        	OutputStream os = httpcon.getOutputStream();
        	os.write(singleJob.getByteArray());
        	os.flush();
        	resultService = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
        }

        String line;
        List<String> resultXml = new ArrayList<String>();
        // Every reply line is collected, and only lines wholly wrapped in job tags are run through
        // the pattern.
        while ((line = resultService.readLine()) != null) {
            if (line.startsWith("<job>") && line.endsWith("</job>")) {
                Matcher matcher = JOB_ID_PATTERN.matcher(line);
                if (matcher.find()) {

                }
            }
            resultXml.add(line);
        }
        resultService.close();
    }

    public void restartJob(String jobId) throws IOException {
		BufferedReader resultService = null;
		// the job id is encoded so it cannot add further query parameters
		URL url = new URL(this.restJesUrl + "/restart?job=" + (jobId == null ? null : URLEncoder.encode(jobId, "UTF-8")));
		if (this.restJesUrl.startsWith("https")) {
			HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
			httpscon.setDoInput(true);
			httpscon.setRequestMethod("GET");
			httpscon.setConnectTimeout(30000);
			httpscon.setReadTimeout(30000);
			// The reply body is never read; opening the stream only sends the request and checks
			// the status before it is closed.
			resultService = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
		} else {
			HttpURLConnection httpscon = (HttpURLConnection) url.openConnection();
			httpscon.setDoInput(true);
			httpscon.setRequestMethod("GET");
			httpscon.setConnectTimeout(30000);
			httpscon.setReadTimeout(30000);
			resultService = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
		}
		resultService.close();
    }
}
