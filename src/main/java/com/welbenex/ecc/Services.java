/*
 * Finds deployable cloud instances and uploads application archives to them, reporting the outcome
 * in dialogs. Subscription id, e-mail and endpoint are loaded once from a properties file into
 * static fields. searchInstanceProducts fetches an XML instance list and fills the shared
 * deployInstancesList, which callers poll through getFoundInstances. deployToInstance takes the
 * protocol and credentials from the row whose name matches its host, so a search must have run
 * first. ftpToInstance instead posts the archive as multipart form data and tracks progress from
 * tagged response lines; both upload methods report on the SWT UI thread.
 */
package com.welbenex.ecc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Services {
	/**
	 * Set by deployToInstance from the matched instance row; the IOException dialogs read
	 * deploy_user, so ftpToInstance reports whatever the last deployToInstance call left there.
	 */
	private static String deploy_user = "", deploy_protocol = "",deploy_password = "";
	/**
	 * Endpoint used when the rest property is missing or blank.
	 */
	public static final String HC_INSTANCE_CHECK_SERVICE  = "https://paas.vendor.example/rest/2018-01-01/connect";
	public static final String DEPLOY_AUTHENTICATION_FAILURE  = "Authentication failure against server while attempting to deploy. User=>";
	/**
	 * subid, email and restURL act as a cache: searchInstanceProducts re-reads the properties file
	 * only while one of them is empty.
	 */
	static String subid ="";
	static String email ="";
	public static final String PLUGIN_ID = "com.welbenex.ece.core";
	static String rest ="";
	static String restURL;
	/**
	 * Each normal row holds eight strings: name, product, owner, port, protocol, status, user,
	 * password. deployToInstance reads indexes 0, 4, 6 and 7. An error in the search adds a
	 * four-element row instead.
	 */
	private static Vector<String []> deployInstancesList = new Vector<String []>(); 

	/**
	 * Returns a query string that starts with "?", so the caller appends further parameters with
	 * "&". The pattern gives UTC time to the second with no zone suffix.
	 */
	private static String getTimeStamp() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		String utcnowstr = df.format(now);
		String uristring = "?timestamp=" + utcnowstr;
		return uristring;
	}

	/**
	 * Parses with the JDK's internal Xerces factory, loaded through the system class loader. Any
	 * configuration, parse or I/O failure prints a stack trace and returns null, which the caller
	 * treats as "no instances".
	 */
	private static Document parseXmlString(InputSource is) {
		Document dom = null;
		DocumentBuilderFactory dbf= 
				DocumentBuilderFactory.newInstance(
						"com.sun.org.apache.xerces.internal."
								+ "jaxp.DocumentBuilderFactoryImpl",
						ClassLoader.getSystemClassLoader());
		// prevent xxe attacks
		dbf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, ""); 
		dbf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(is);
			return dom;
		}catch(ParserConfigurationException pce) {
			pce.printStackTrace();
		}catch(SAXException se) {
			se.printStackTrace();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}return null;
	}

	/**
	 * Refreshes deployInstancesList with running, ready instances that have a deploy port for
	 * deployType ("servlet" or "application"). When filterOnlyOwner is set, only instances whose
	 * owner equals the configured e-mail, ignoring case, are kept.
	 */
	public static void searchInstanceProducts(String deployType,Boolean filterOnlyOwner) {
		if (subid.isEmpty()||email.isEmpty() || restURL.isEmpty()) {
			String home = System.getProperty("user.home");
			// Third lookup location: the directory holding this code. The class path, jar name and
			// WEB-INF/lib segments are stripped, and %20 is turned back into spaces.
			String work =  (Services.class.getProtectionDomain().getCodeSource().getLocation().getPath()).replaceFirst("com/welbenex/ecc/Services.class", "/").replaceFirst("/ecobol.jar", "/").replaceFirst("/WEB-INF/lib", "/").replaceAll("%20"," ");
			Properties properties = null;
			try {
				properties = new Properties();
			}catch (Exception e) {
				JOptionPane.showMessageDialog(null, "Licensing issue - unable to read properties file ");
			}
			try {
				// Lookup order is the working directory, then the user home, then the code
				// location. The first file that opens wins, and a dialog appears only when all
				// three fail.
				properties.load(new FileInputStream("elasticcobol.properties"));
			}catch (IOException e) {
				try {
					properties.load(new FileInputStream(home +File.separator+ "elasticcobol.properties"));
				}catch (IOException ee) {
					try {
						properties.load(new FileInputStream(work + "elasticcobol.properties"));
					}catch (IOException eee) {
						JOptionPane.showMessageDialog(null, 
								"Unable to locate elasticcobol.properties file containing your subscription information.\n");
					}
				}
			}
			// getProperty returns null for keys absent from the file.
			subid = properties.getProperty("elasticcobol.subscription_id");
			email = properties.getProperty("elasticcobol.email_address");
			rest  = properties.getProperty("elasticcobol.rest");
			// confirm rest flag
			if (rest == null || rest.trim().isEmpty()) {
				restURL = HC_INSTANCE_CHECK_SERVICE;
			} else 
				if 	(rest.startsWith("licensing.vendor.example/rest/") ||
					rest.startsWith("admin.vendor.example/rest/")) {
				restURL = "https://" + rest + "connect";
			} else {
				JOptionPane.showMessageDialog(null, "The rest flag in elasticcobol.properties file is "
						+ "incorrect.\n\n"
						+ "\"" + rest + "\". \n\n A valid flag should be"
								+ " as follows:\n\n\"licensing.vendor.example/rest/[...]\" "
								+ " Or \n\n \"admin.vendor.example/rest/[...]\" ");
				// Leaving restURL empty keeps the reload condition true, so the next call reads
				// the file again; the instance list is not cleared on this path.
				rest = "";
				restURL = "";
				return ;
			}
		}
		
		// Cleared before the request, so a poller holding an older count can see the list shrink.
		deployInstancesList.clear();
		try { 
			// Installs a TLSv1.2 factory with the default key and trust managers as the
			// process-wide default for every HttpsURLConnection, not only this one.
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom()); 
			SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory); 
			// Gives restURL + "?timestamp=..." + "&generate=xml".
			URL url = new URL (restURL + getTimeStamp() + "&generate=xml"); 
			HttpsURLConnection httpscon =  (HttpsURLConnection) url.openConnection(); 
			httpscon.setRequestProperty("HC_SUBSCRIPTION_ID", subid); 
			httpscon.setRequestProperty("HC_EMAIL_ADDRESS", email); 
			// Lets a cancelling thread stop the search early; rows already added stay in the list.
			if (Thread.currentThread().isInterrupted()) return;  
			BufferedReader in = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
			String str; 
			String finalstring = "";
			// Lines are joined without separators, so line breaks in the XML are dropped.
			while ((str = in.readLine()) != null) {
				finalstring = finalstring + str;
			}
			in.close();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(finalstring)); //Give source as string
			Document dom = null;
			dom = parseXmlString(is);
			if (dom == null) return;
			dom.getDocumentElement().normalize(); 
			NodeList nList = dom.getElementsByTagName("connect");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				if (Thread.currentThread().isInterrupted()) return; 
				Node nNode = nList.item(temp);				
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode; 
					String status = eElement.getAttribute("status");
					// An instance passes only if status is "running" and paas_status is "ready".
					// From here status holds the paas_status value, and that is what goes into the
					// row's status column.
					if (status.equalsIgnoreCase("running") ){ 
						status = eElement.getAttribute("paas_status"); 
						if (!status.equalsIgnoreCase("ready") ){ // only instances that are running and ready
							continue; 
						} 
						else{ 
							String sc_port = getTagValue("servlet_container_deploy_port",eElement); 
							String as_port = getTagValue("application_server_deploy_port",eElement);
							// getTagValue yields "" for a missing tag, so an instance without a
							// port for the requested type is skipped. A deployType other than the
							// two known values matches nothing.
							if ( ( (deployType.equalsIgnoreCase("servlet")) && !sc_port.equalsIgnoreCase("")) ||
									 ( (deployType.equalsIgnoreCase("application")) && !as_port.equalsIgnoreCase(""))) {
								// dns name 
								String name = getTagValue("dns",eElement); 
								// Name fallback order is dns, application, externalip, then "h-"
								// plus the part of instanceid before the first hyphen; for
								// example, "abc123-x" becomes "h-abc123".
								if ((name == null) || (name.equalsIgnoreCase(""))) name = getTagValue("application",eElement);
								if ((name == null) || (name.equalsIgnoreCase(""))) name = getTagValue("externalip",eElement);
								if ((name == null) || (name.equalsIgnoreCase(""))) {
									name = getTagValue("instanceid",eElement);
									name = "h-" + name.split("-")[0];
								}
								String deploy_port= null; 
								String deploy_protocol = null; 
								String deploy_user = null; 
								String deploy_password = null; 
								if (deployType.equalsIgnoreCase("servlet") && !sc_port.equalsIgnoreCase("")) {
									deploy_port = sc_port;
									// getTagAttributeValue is reached only when the port tag
									// exists, because a missing tag would make it throw.
									deploy_protocol = getTagAttributeValue("servlet_container_deploy_port","sc_protocol",eElement);
									deploy_user = getTagAttributeValue("servlet_container_deploy_port","sc_user",eElement);
									deploy_password = getTagAttributeValue("servlet_container_deploy_port","sc_password",eElement); 
								}
								if (deployType.equalsIgnoreCase("application") && !as_port.equalsIgnoreCase("")) {

									deploy_port = as_port;
									// The application-server branch reads the same sc_-prefixed
									// attribute names, taken from its own port element.
									deploy_protocol = getTagAttributeValue("application_server_deploy_port","sc_protocol",eElement);
									deploy_user = getTagAttributeValue("application_server_deploy_port","sc_user",eElement);
									deploy_password = getTagAttributeValue("application_server_deploy_port","sc_password",eElement); 
								}
								// owner 
								String owner = getTagValue("owner",eElement);
								// Owner matching ignores case.
								if ( ( !filterOnlyOwner) || (filterOnlyOwner && (owner.equalsIgnoreCase(email)))) {
									if (deploy_port!=null && deploy_protocol!=null)
										deployInstancesList.add(new String [] 
															{name,
															getTagValue("product",eElement),
															owner,deploy_port, 
															deploy_protocol,status, 
															deploy_user,
															deploy_password}); 
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// Any failure, including network, HTTP status or null-field errors, becomes a
			// four-element row holding a label and three renderings of the exception.
			deployInstancesList.add(new String []{"Failure to get Instances",e.getMessage(),e.getLocalizedMessage(),e.toString()});
		}
	}
	/**
	 * Base64-encodes the string for a Basic Authorization header. oDataLen = ceil(4n/3) decides
	 * where padding starts. For "ab": n=2 and oDataLen=3, so o0, o1 and o2 are emitted, and since
	 * op reaches 3 the fourth character is "=", giving "YWI=". For n=1, oDataLen=2 and two "="
	 * follow.
	 */
	private static String b64(String instr) {
		String map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		int iLen = instr.length();
		int oDataLen = (iLen * 4 + 2) / 3;
		String out = "";
		int ip = 0;
		int iEnd = iLen;
		int op = 0;
		int i0;
		int i1;
		int i2;
		int o0;
		int o1;
		int o2;
		int o3;
		while (ip < iEnd) {
			// Only the low 8 bits of each char are encoded. Missing second and third bytes count
			// as zero and become padding through oDataLen.
			i0 = instr.charAt(ip++) & 0xff;
			i1 = ip < iEnd ? instr.charAt(ip++) & 0xff : 0;
			i2 = ip < iEnd ? instr.charAt(ip++) & 0xff : 0;
			o0 = i0 >>> 2;
			o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			o3 = i2 & 0x3f;
			out += map.charAt(o0);
			op++;
			out += map.charAt(o1);
			op++;
			out += (op < oDataLen) ? map.charAt(o2) : '=';
			op++;
			out += (op < oDataLen) ? map.charAt(o3) : '=';
			op++;
		}
		return out;
	}
	/**
	 * Reads to end of stream one byte at a time and decodes with the platform default charset. An
	 * IOException yields "".
	 */
	private static String readStream(InputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while(i != -1) {
				bo.write(i);
				i = is.read();
			}
			return bo.toString();
		} catch (IOException e) {
			return "";
		}
	}
	/**
	 * Deploys only when the matched row's protocol is "Apache Tomcat". Any other value, including
	 * an empty one for a host not in the list, returns without a dialog. Cancelling through the
	 * monitor throws InterruptedException to the caller.
	 */
	public static void deployToInstance(String dns, String port, String archiveLoc, IProgressMonitor monitor) throws InterruptedException {
		// Reset first so that values from an earlier deployment are never reused for a host that
		// is not found.
		deploy_user = "";deploy_protocol="";deploy_password="";
		Enumeration<String[]> stringVector = deployInstancesList.elements();
		while(stringVector.hasMoreElements()){
			String[] v = stringVector.nextElement();
			// Takes the first row whose name equals dns, ignoring case.
			if(dns.equalsIgnoreCase(v[0])) {
				deploy_protocol = v[4];
				deploy_user = v[6];
				deploy_password = v[7];
				break;
			}
		}
		// Offers no credentials to the JDK's authentication callback and removes itself as the
		// default when asked. Credentials are sent only through the explicit Authorization header.
		Authenticator authenticator = new Authenticator() {
			public PasswordAuthentication getPasswordAuthentication() {
				setDefault(null);
				return null;
			}
		};
		Authenticator.setDefault(authenticator);
		if (deploy_protocol.equalsIgnoreCase("Apache Tomcat")) {
			try{
				// A preliminary GET of the manager list. Its body is discarded, but an error
				// status makes getInputStream throw, so bad credentials or an unreachable host end
				// in the error dialog before any upload.
				String handshake = "http://" + dns + ":" + port + "/manager/text/list"; 
				URL url = new URL (handshake); 
				HttpURLConnection httpscon =  (HttpURLConnection) url.openConnection(); 
				httpscon.setConnectTimeout(0);
				httpscon.setReadTimeout(0);
				httpscon.setDoInput(true);
				httpscon.setRequestMethod("GET");
				if (!deploy_user.equalsIgnoreCase("")) {
					String basic = "Basic " + b64(deploy_user + ":" + deploy_password);
					httpscon.setRequestProperty ("Authorization", basic);
				}
				
				BufferedReader in = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
				
				while ((in.readLine()) != null) {
				}
				in.close();
				
				File warFile = new File(archiveLoc);
				// Takes the text from the last '/' up to the last '.', keeping the leading slash.
				// For example, "/home/u/My App.war" becomes "/My App" and then "/My_App". The
				// archive path needs '/' separators and an extension after the last slash.
				String contextPath = archiveLoc.substring(archiveLoc.lastIndexOf('/'), archiveLoc.lastIndexOf('.'));
				contextPath = contextPath.replaceAll(" ", "_");
				// update=true makes the manager replace an application already deployed at that
				// path.
				String apacheDeployUrl = "http://" + dns + ":" + port +"/manager/text/deploy?path=" + contextPath + "&update=true";
				
				url = new URL (apacheDeployUrl); 
				httpscon =  (HttpURLConnection) url.openConnection(); 
				httpscon.setConnectTimeout(0);
				httpscon.setReadTimeout(0);
				if (!deploy_user.equalsIgnoreCase("")) {
					String basic = "Basic " + b64(deploy_user + ":" + deploy_password);
					httpscon.setRequestProperty ("Authorization", basic);
				}
				
				// Fixed-length streaming sends the body without buffering the whole archive in
				// memory.
				httpscon.setFixedLengthStreamingMode((int)warFile.length());
				httpscon.setDoOutput(true);
				httpscon.setInstanceFollowRedirects(false);
				httpscon.setRequestMethod("PUT");
				httpscon.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = httpscon.getOutputStream();
				
				int n = 0;
				// A buffer of one fiftieth of the file gives about 50 reads, each advancing the
				// monitor by one and the shown percent by two. A 1010-byte file uses a 20-byte
				// buffer: 50 full reads plus one 10-byte read make 51 steps.
				int bufsize = (int) (warFile.length() / 50);
				FileInputStream infile = new FileInputStream(archiveLoc);
				byte[] buffer = new byte[bufsize];
				n = -1;
				int percent = 0;
				
				while((n = infile.read(buffer)) != -1) {
					if (n > 0) {
						out.write(buffer,0,n);
						out.flush();
						monitor.worked(1);
						monitor.subTask(percent + "%");
						// Throws InterruptedException when the user cancels, ending the upload
						// mid-stream. It is not caught by the IOException handler.
						ModalContext.checkCanceled(monitor);
						percent = percent + 2;
					}
				}
				infile.close();
				out.close();
				String finalstring = null;
				InputStream inresp = null;
				Integer code = httpscon.getResponseCode();
				// Bodies from 4xx and 5xx responses are read from the error stream, so the
				// manager's failure text is still captured.
				if(code < 400) {
					inresp = httpscon.getInputStream();
				} else {
					inresp = httpscon.getErrorStream();
				}
				finalstring = readStream(inresp);
				// Any body containing "OK" is collapsed to "OK", which the startsWith test below
				// then accepts.
				if (finalstring.contains("OK")) finalstring = "OK";
				// disconnect 
				httpscon.disconnect();
				final String logUrl = "http://" + dns + ":82/tomcatlogs/catalina.out";
				boolean isPass = false;
				// contextPath already begins with "/", so no separator is added.
				String apacheLaunchUrl = "http://" + dns + ":" + port + contextPath + "/index.html";
				if (finalstring.startsWith("OK")) {
					isPass = true;
				} else {
					isPass = false;
				}
				if (isPass) {
					// syncExec runs the dialog on the SWT UI thread and blocks this worker thread
					// until run returns.
					Display.getDefault().syncExec(new Runnable() {
						public void run(){
							CustomDialogs cd = new CustomDialogs("Cloud Deploy",CustomDialogs.messageType.CloudDeployPass);
							cd.message = "Application Deployment Success:";
							cd.launchURL = apacheLaunchUrl;
							cd.logURL = logUrl;
							cd.open();
						}
					});
				} else {
					Display.getDefault().syncExec(new Runnable() {
						public void run(){
							CustomDialogs cd = new CustomDialogs("Cloud Deploy",CustomDialogs.messageType.CloudDeployFail);
							cd.message = "Application Deployment Failure:";
							cd.logURL = logUrl;
							cd.open();
						}
					});
				}
			} catch(final IOException e) {
				Display.getDefault().syncExec(new Runnable() {
					public void run(){
						CustomDialogs cd = new CustomDialogs("Cloud Deploy Error",CustomDialogs.messageType.GeneralError);
						cd.message = "Application Deployment Error:";
						// A message containing "401" after its first character is reported as an
						// authentication failure for deploy_user; anything else shows the
						// exception text.
						if (e.getMessage().indexOf("401")>0) {
							cd.generalErrmsg  = DEPLOY_AUTHENTICATION_FAILURE + deploy_user;
						}else {
							cd.generalErrmsg = e.toString();
						}
						System.out.println("Failed to deploy: " + e.getMessage() +"\n" + e.getLocalizedMessage() + "\n" + e.toString());
						cd.open();
					}
				});
			}
		}       // end deployApache UI report
	}
	/**
	 * Uploads the archive to a server-side script on port 82 and reads back tagged progress lines.
	 * No credentials are sent, and the instance list is not consulted.
	 */
	public static void ftpToInstance(String dns, String port, String archiveLoc, String deployUrl, String serverType, IProgressMonitor monitor) throws InterruptedException {
		File binaryFile = new File(archiveLoc);
		URL url = null;
		String apacheFtpUrl = "http://" + dns + ":82/cgi-bin/deploy.py?serverType=" + serverType;
		try {
			// A hex string of the current milliseconds, unique enough that it should not occur in
			// the file bytes.
			String boundary = Long.toHexString(System.currentTimeMillis()); // Multipart boundary derived from the current time.
	        String CRLF = "\r\n"; // Line separator required by multipart/form-data.
			url = new URL(apacheFtpUrl);
			HttpURLConnection httpscon =  (HttpURLConnection) url.openConnection();
			// Chunk size matches the read buffer below, about one fiftieth of the file.
			httpscon.setChunkedStreamingMode((int)binaryFile.length() / 50);
			httpscon.setDoOutput(true);
			httpscon.setDoInput(true);
			httpscon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			PrintWriter writer = null;
			
			httpscon.setRequestMethod("POST");
			OutputStream out = httpscon.getOutputStream();
			// The writer wraps the same stream the file bytes go to. Each header block is flushed
			// before raw bytes are written to out, which keeps the multipart parts in order.
			writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + binaryFile.getName() + "\"").append(CRLF);
			writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			writer.append(CRLF).flush();
			int bufsize = (int) (binaryFile.length() / 50);
			FileInputStream infile = new FileInputStream(archiveLoc);
			int n = 0;
			byte[] buffer = new byte[bufsize];
			n = -1;
			int percent = 0;
			while((n = infile.read(buffer)) != -1) {
				if (n > 0) {
					out.write(buffer,0,n);
					out.flush();
					monitor.worked(1);
					monitor.subTask(" " + percent + "% - FTP file to Server");
					ModalContext.checkCanceled(monitor);
					// One point per chunk, so the upload alone brings the shown percent to about
					// 50; for a 1000-byte file, 50 reads give 50.
					percent++;
				}
			}
			infile.close();
			writer.append(CRLF).flush();
			writer.append("--" + boundary + "--").append(CRLF).flush();
			out.close();
			infile.close();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
			
			String str; 
			String finalstring = "";
			String details = "";
			String InfoStr = "";
			int percentBlock = 0;
			// DETAILS lines collect error detail, INFO lines set the status text, and all other
			// lines form the result. A PERCENT line first applies the previous block and then
			// stores its own. From 50, "PERCENT 20" then "PERCENT 30" moves the monitor by 0 and
			// then by 20, reaching 70.
			while ((str = in.readLine()) != null) {
				if (str.startsWith("DETAILS")) {
					details = details + str.substring("DETAILS".length());
				} else if (str.startsWith("INFO")) {
					InfoStr = str.substring("INFO".length());
					monitor.subTask(" " + percent + "% - " + InfoStr);
				} else if (str.startsWith("PERCENT")) {
					monitor.worked(percentBlock);
					percent = percent + percentBlock;
					monitor.subTask(" " + percent + "% - " + InfoStr);
					percentBlock = Integer.parseInt(str.substring("PERCENT".length()).trim());
				} else {
					finalstring = finalstring + str;
				}
			}
			in.close();
			// Fills the monitor to 100, which covers the last stored PERCENT block; in the example
			// it adds 30.
			monitor.worked(100 - percent);
			monitor.subTask(" 100% - " + InfoStr);
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(finalstring)); //Give source as string	
			
			// The launch path comes from the caller, not from the archive name.
			final String apacheLaunchUrl = "http://" + dns + ":" + port + "/" + deployUrl;
			final String logUrl = "http://" + dns + ":82/geronimologs/geronimo.log";
			boolean isPass = false;
			if (finalstring.startsWith("OK")) {
				isPass = true;
			} else {
				isPass = false;
			}
			if (isPass) {
				Display.getDefault().syncExec(new Runnable() {
					public void run(){
						CustomDialogs cd = new CustomDialogs("Cloud Deploy",CustomDialogs.messageType.CloudDeployPass);
						cd.message = "Application Deployment Success:";
						cd.launchURL = apacheLaunchUrl;
						cd.logURL = logUrl;
						cd.open();
					}
				});
			} else {
				String messg = "";
				// Only this one server detail is turned into a specific message; otherwise
				// message2 stays empty.
				if (details.indexOf("Application cannot be deployed as it contains deployment-ids which are in use")!= -1) {
					messg = "Deployment id (or SYSID) already in use by another application";
				}
				
				final String mssg2 = messg;
				Display.getDefault().syncExec(new Runnable() {
					public void run(){
						CustomDialogs cd = new CustomDialogs("Cloud Deploy",CustomDialogs.messageType.CloudDeployFail);
						cd.message = "Application Deployment Failure:";
						cd.message2 = mssg2;
						cd.logURL = logUrl;
						cd.open();
					}
				});
			}
		} catch(final IOException e) {
			Display.getDefault().syncExec(new Runnable() {
				public void run(){
					CustomDialogs cd = new CustomDialogs("Cloud Deploy Error",CustomDialogs.messageType.GeneralError);
					cd.message = "Application Deployment Error:";
					if (e.getMessage().indexOf("401")>0) {
						cd.generalErrmsg  = DEPLOY_AUTHENTICATION_FAILURE + deploy_user;
					}else {
						cd.generalErrmsg = e.toString();
					}
					System.out.println("Failed to deploy: " + e.getMessage() +"\n" + e.getLocalizedMessage() + "\n" + e.toString());
					cd.open();
				}
			});
		}
	}
	/**
	 * Incremental polling: the caller passes how many rows it already has. Returns null when the
	 * count is unchanged, otherwise the rows from existCntr onward; after a refresh clears the
	 * list to fewer rows, this is an empty vector.
	 */
	public static Vector<String []> getFoundInstances(int existCntr) {
		if(deployInstancesList.size() == existCntr) {
			return null; // no change
		}
		Vector<String[]> newList = new Vector<String[]>();
		for(int i = existCntr; i < deployInstancesList.size(); i++) {
			newList.add(deployInstancesList.get(i));
		}
		return newList;
	}
	/**
	 * Returns the value of the first child node of the first matching descendant. When the tag is
	 * missing, item(0) is null, and the resulting exception is caught and turned into "".
	 */
	private static String getTagValue(String sTag, Element eElement) {
	try{ NodeList nlList = eElement.getElementsByTagName(sTag); 
		 if (nlList == null) return "";
		 nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes(); 
		 if (nlList == null) return "";
		 Node nValue = nlList.item(0); 
		 if (nValue == null) return "";
		 return nValue.getNodeValue();  
	} catch (Exception e) {
		return "";
		}
	}
	
	/**
	 * Expects the tag to exist, since a missing tag makes item(0) null and the call throws. An
	 * absent attribute comes back as "" from getAttribute.
	 */
	private static String getTagAttributeValue(String sTag,String sAttribute, Element eElement) {
		Node nValue = eElement.getElementsByTagName(sTag).item(0);
		if ( nValue.getNodeType() == Node.ELEMENT_NODE) { 
			Element eElement2 = (Element) nValue;
			String attrVal = eElement2.getAttribute(sAttribute);
			if (attrVal == null) return "";
			return attrVal;
			} 
		return ""; 
		}
}
