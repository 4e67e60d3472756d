/*
 * Command-line client that manages cloud applications through a REST service and also deploys or
 * removes archives on running servers. main takes the mode from the first argument, collects the
 * option/value pairs that follow, loads subscription settings from a properties file, and
 * dispatches to one handler per mode. The handlers send HTTPS requests, authenticating with either
 * Basic credentials or subscription headers, parse the XML replies with a shared DOM helper, and
 * print the results. State passes between calls through static fields. Lookups such as
 * CheckVolumes, CheckInstances, getProducts and getPlatformInfo leave ids, product rows and
 * snapshot ids that startApp, stopApp, createVolume and deleteVolume read later, so the order of
 * calls in main matters.
 */
import com.welbenex.ecc.Services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All state and all methods are static. A run handles one mode, and many paths end the JVM with
 * System.exit(0).
 */
public class heirloomcli {

	/**
	 * Printed by showUsage, which exits right afterwards. The mode and option strings listed here
	 * are the ones main compares against.
	 */
	static String Usage = "Usage: \n"
			+ "\n"
			+ "     java -jar hcli.jar [options] [args] \n"
			+ "\n"
			+ "     1)List Applications:\n"
			+ "       java -jar hcli.jar -list --type apps    \n"
			+ "                                  --user <userName>    \n"
			+ "                                  --password <password> \n"
			+ "\n"
			+ "     2)List Products:\n"
			+ "       java -jar hcli.jar -list --type platforms    \n"
			+ "                                  --user <userName>   \n"
			+ "                                  --password <password> \n"
			+ "\n"
			+ "     3)Create Application:\n"
			+ "       java -jar hcli.jar -create --productid \n"
			+ "                                    --name <App Name>\n"
			+ "                                    --user <userName>    \n"
			+ "                                    --password <password> \n"
			+ "        Where productid is the product ID number obtained using option[3]\n"
			+ "\n"
			+ "     4)Start Application:\n"
			+ "       java -jar hcli.jar -start  --name <App Name>\n"
			+ "                                    --user <userName>    \n"
			+ "                                    --password <password> \n"
			+ "\n"
			+ "     5)Stop Application:\n"
			+ "       java -jar hcli.jar -stop  --name <App Name>\n"
			+ "                                    --user <userName>    \n"
			+ "                                    --password <password> \n"
			+ "\n"
			+ "     6)Delete Application:\n"
			+ "       java -jar hcli.jar -delete --name <App Name>\n"
			+ "                                    --user <userName>    \n"
			+ "                                    --password <password> \n"
			+ "\n"
			+ "     7)Deploy Web/Enterprise Application:\n"
			+ "       java -jar hcli.jar -deploy --server <server>\n"
			+ "                                    --port <xxxx>\n"
			+ "                                    --file < file location>\n"
			+ "\n"
			+ "     8)UnDeploy Web/Enterprise  Application:\n"
			+ "       java -jar hcli.jar -undeploy --server <server>\n"
			+ "                                      --port <xxxx> \n"
			+ "                                      --name <Web/Enterprise Application name>";

	/**
	 * Subscription id read by licenseLookUp. It is sent as a request header to the connect
	 * endpoint and as a query parameter when a volume is created.
	 */
	static String subid = "";
	/**
	 * Email address from the properties file. It is sent as a header and printed as the owner of
	 * each volume that getVolumes lists.
	 */
	static String email = "";
	/**
	 * Host name or address given with --server. getWARAppSecurity compares it with each running
	 * entry's DNS name and external IP.
	 */
	static String server = "";
	/**
	 * Value of --port. Only 8082 and 8080 select a deploy or undeploy path.
	 */
	static String port;
	static String file;
	static String appname;
	static String rest = "";
	static String restURL;
	/**
	 * Names of the entries printed by getInstances. getVolumes skips volumes whose tag is in this
	 * list, so the list must be built first.
	 */
	static Vector<String> nameList;
	/**
	 * Running number shared by getInstances and getVolumes, so the combined listing is numbered
	 * without restarting.
	 */
	static int cntr = 0;
	// Vectors for holding product info
	private static Vector<String[]> productList;
	/**
	 * Basic authentication credentials for the REST service, filled by checkUserPassword.
	 */
	private static String user = "";
	private static String password = "";
	static String mode;
	static Vector<String> argsList;
	static String type;
	/**
	 * Deploy credentials and protocol name that getWARAppSecurity copies from the connect reply.
	 * The port 8080 deploy and undeploy paths read them afterwards.
	 */
	static String deploy_user;
	static String deploy_password;
	static String deploy_protocol;
	/**
	 * Product id from --productid in create mode. It is matched against column 0 of productList
	 * and sent as the product parameter.
	 */
	static String prodid = null;

	public static final String DEPLOY_AUTHENTICATION_FAILURE = "Authentication failure against server while attempting to deploy/undeploy. User=>";
	/**
	 * Volume value of the platform found by getPlatformInfo, sent as the snapshot parameter by
	 * createVolume.
	 */
	static String platformSnapID = "";
	/**
	 * CheckVolumes overwrites both fields for each volume it visits. When it returns true they
	 * hold the matching volume's id and product, which deleteVolume and startApp use.
	 */
	static String volumeID, product = "";
	/**
	 * Set by CheckInstances the same way. On a match it holds the matching instance id, which
	 * stopApp puts in its URL.
	 */
	static String instanceID = "";

	/**
	 * Dispatches on args[0]. Each branch reads its options, validates them, and calls the handlers
	 * in an order that fills the shared fields the next call needs. An unknown mode or a missing
	 * required option ends in showUsage.
	 */
	public static void main(String[] args) {
		// showUsage exits, so args[0] is never read from an empty array below.
		if (args.length == 0) {
			showUsage();
		}
		argsList = new Vector();

		// Starts at 1 because args[0] is the mode. The remaining arguments form one list in which
		// each option is followed by its value.
		for (int i = 1; i < args.length; i++) {
			// Option names are lowercased so "--User" and "--user" match. Values keep their case,
			// so a password or application name is passed exactly as typed.
			if (args[i].startsWith("--")) {
				argsList.add((args[i]).toLowerCase());
			} else
				argsList.add(args[i]);
		}

		// Runs before any mode so that rest, subid and email are ready for every request.
		licenseLookUp();
		int indx = 0;
		mode = args[0];
		if (mode.compareToIgnoreCase("-list") == 0) {
			checkUserPassword();
			// This lookup pattern repeats below: the value is the element right after the option.
			// An option given last, or an absent option, yields an empty string. Example: "-list
			// --type apps" gives argsList ["--type","apps"], index 0, and type "apps".
			indx = argsList.indexOf("--type");
			if (indx != -1) {
				type = (indx + 1 < argsList.size()) ? argsList
						.elementAt(indx + 1) : "";
			} else {
				type = "";
			}
			// The apps listing needs productList filled first, because getInstances and getVolumes
			// look up titles and architectures in it. getInstances must also run before getVolumes
			// to build nameList.
			if (type.equalsIgnoreCase("apps")) {
				getProducts(false);
				getInstances();
				getVolumes();

			} else {
				if (type.equalsIgnoreCase("platforms")) {
					getProducts(true);

				} else {
					showUsage();
				}
			}
		} else {
			if (mode.compareToIgnoreCase("-create") == 0) {
				checkUserPassword();
				indx = argsList.indexOf("--productid");
				if (indx != -1) {
					prodid = (indx + 1 < argsList.size()) ? argsList
							.elementAt(indx + 1) : "";
				} else {
					prodid = "";
				}
				indx = argsList.indexOf("--name");
				if (indx != -1) {
					appname = (indx + 1 < argsList.size()) ? argsList
							.elementAt(indx + 1) : "";
				} else {
					appname = "";
				}
				// getProducts(false) fills productList with rows of id, title, architecture and
				// image guid. getProductInfo(0, prodid) then matches on the id column, and row[3],
				// the image guid, becomes the platform id passed on below.
				getProducts(false);
				String[] row = getProductInfo(0, prodid);
				if (appname.isEmpty()) {
					System.out.println("Application name cannot be blank");
					System.exit(0);
				}
				if (row == null) {
					System.out.println("Invalid product id specififed");
					System.exit(0);
				}
				// A volume whose tag equals the name, ignoring case, counts as an existing
				// application.
				if (CheckVolumes(appname)) {
					System.out.println("Application Name already exists.");
					System.exit(0);
				}
				// getPlatformInfo sets platformSnapID, which createVolume sends, so this call must
				// come first.
				getPlatformInfo(row[3]);
				createVolume();
			} else {

				if (mode.compareToIgnoreCase("-start") == 0) {
					checkUserPassword();
					indx = argsList.indexOf("--name");
					if (indx != -1) {
						appname = (indx + 1 < argsList.size()) ? argsList
								.elementAt(indx + 1) : "";
					} else {
						appname = "";
					}
					if (appname.isEmpty()) {
						System.out.println("Application name cannot be blank");
						System.exit(0);
					}
					// On success CheckVolumes also leaves product set to the matching volume's
					// product, which startApp puts in its request. This check must therefore stay
					// before startApp.
					if (!CheckVolumes(appname)) {
						System.out.println("Application does not exist.");
						System.exit(0);
					}
					// An instance tagged with this name means the application is already running.
					if (CheckInstances(appname)) {
						System.out.println("Application is already running.");
						System.exit(0);
					}

					startApp();

				} else {
					if (mode.compareToIgnoreCase("-stop") == 0) {
						checkUserPassword();
						indx = argsList.indexOf("--name");
						if (indx != -1) {
							appname = (indx + 1 < argsList.size()) ? argsList
									.elementAt(indx + 1) : "";
						} else {
							appname = "";
						}
						if (appname.isEmpty()) {
							System.out
									.println("Application name cannot be blank");
							System.exit(0);
						}
						// On success CheckInstances leaves instanceID set to the matching
						// instance, which is the id stopApp deletes.
						if (!CheckInstances(appname)) {
							System.out.println("Application does not exist");
							System.exit(0);
						}
						stopApp();

					} else {
						if (mode.compareToIgnoreCase("-delete") == 0) {
							checkUserPassword();
							indx = argsList.indexOf("--name");
							if (indx != -1) {
								appname = (indx + 1 < argsList.size()) ? argsList
										.elementAt(indx + 1) : "";
							} else {
								appname = "";
							}
							if (appname.isEmpty()) {
								System.out
										.println("Application name cannot be blank");
								System.exit(0);
							}
							// On success volumeID holds the matching volume's id, which
							// deleteVolume removes.
							if (!CheckVolumes(appname)) {
								System.out.println("Application does not exist.");
								System.exit(0);
							}
							deleteVolume();
							
						} else {
							// Deploy and undeploy skip checkUserPassword. The 8080 path gets its
							// deploy credentials from getWARAppSecurity, which authenticates with
							// the subscription headers.
							if ((mode.compareToIgnoreCase("-deploy") != 0)
									&& (mode.compareToIgnoreCase("-undeploy") != 0)) {
								showUsage();
							} else {
								indx = argsList.indexOf("--server");
								if (indx != -1) {
									server = (indx + 1 < argsList.size()) ? argsList
											.elementAt(indx + 1) : "";
								} else {
									server = "";
								}
								indx = argsList.indexOf("--port");
								if (indx != -1) {
									port = (indx + 1 < argsList.size()) ? argsList
											.elementAt(indx + 1) : "";
								} else {
									port = "";
								}
								indx = argsList.indexOf("--file");
								if (indx != -1) {
									file = (indx + 1 < argsList.size()) ? argsList
											.elementAt(indx + 1) : "";
								} else {
									file = "";
								}
								indx = argsList.indexOf("--name");
								if (indx != -1) {
									appname = (indx + 1 < argsList.size()) ? argsList
											.elementAt(indx + 1) : "";
								} else {
									appname = "";
								}

								// Deploy needs server, port and file. Undeploy needs server, port
								// and name. Missing any of them ends in showUsage.
								if (((mode.compareToIgnoreCase("-deploy") == 0)
										&& ((server.isEmpty()) || (port
										.isEmpty()) || (file.isEmpty())))
										|| ((mode.compareToIgnoreCase("-undeploy") == 0)
												&& ((server.isEmpty())
												|| (port.isEmpty()) || (appname
												.isEmpty())))) {
									showUsage();
								}
								if (mode.compareToIgnoreCase("-deploy") == 0) {
									deployToServer();
								} else {
									undeployFromServer();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both --user and --password must be present, otherwise usage is shown and the program exits.
	 * A flag given last gets an empty value.
	 */
	private static void checkUserPassword() {
		if ((argsList.contains("--user")) && (argsList.contains("--password"))) {
			int indx = argsList.indexOf("--user");
			if (indx != -1) {
				user = (indx + 1 < argsList.size()) ? argsList
						.elementAt(indx + 1) : "";
			} else {
				user = "";
			}
			indx = argsList.indexOf("--password");
			if (indx != -1) {
				password = (indx + 1 < argsList.size()) ? argsList
						.elementAt(indx + 1) : "";
			} else
				password = "";
		} else {
			showUsage();
		}
	}

	/**
	 * Chooses the transfer by port: 8082 uploads through the remote script, and 8080 fetches
	 * deploy credentials and then uses the manager interface. Any other port does nothing after
	 * the file check.
	 */
	public static void deployToServer() {
		File f = new File(file);
		// A missing file is reported and the method returns before any network call.
		if (!f.exists()) {
			System.out.println("\n\nError:File \"" + file
					+ "\" does not exist. Exiting..");
			return;
		}
		if (port.compareToIgnoreCase("8082") == 0) {
			ftpToInstance(server, port, file, "geronimo");
		}
		if (port.compareToIgnoreCase("8080") == 0) {
			getWARAppSecurity(server, port);
			deployToInstance(server, port, file);
		}

	}

	/**
	 * Uses the same port choice as deployToServer. 8082 removes the app through the remote script,
	 * and 8080 uses the manager interface after fetching credentials.
	 */
	public static void undeployFromServer() {
		if (port.compareToIgnoreCase("8082") == 0) {
			undeployFromInstance(server, port, appname, "geronimo");

		}
		if (port.compareToIgnoreCase("8080") == 0) {
			getWARAppSecurity(server, port);
			undeployFromApache(server, port, appname);
		}
	}

	/**
	 * Undeploys through the servlet container's text manager. An authenticated list request checks
	 * access first, then an undeploy request is sent for the context path /appName. Nothing
	 * happens unless getWARAppSecurity recorded the protocol name compared below.
	 */
	public static void undeployFromApache(String deployURL, String deployPort,
			String appName) {
		HttpURLConnection conn = null;

		// The default authenticator answers any challenge with null and then clears itself.
		// Credentials therefore come only from the explicit Basic header, and a rejected request
		// surfaces as an IOException.
		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				Authenticator.setDefault(null);
				return null;
			}
		});

		String hostDeployURL = "http://" + deployURL + ":" + deployPort
				+ "/manager/text/undeploy?path=/" + appName;

		// If deploy_protocol differs or was never set, nothing is sent and nothing is printed.
		if ("Apache Tomcat".equalsIgnoreCase(deploy_protocol)) {
			try {

				// The list reply is read and discarded. The request exists to fail early with an
				// IOException, such as a 401, before the undeploy is sent.
				String listURL = "http://" + deployURL + ":" + deployPort
						+ "/manager/text/list";

				URL obj = new URL(listURL);
				conn = (HttpURLConnection) obj.openConnection();
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				// An empty deploy_user sends both requests without an Authorization header.
				if (!deploy_user.equalsIgnoreCase("")) {
					conn.setRequestProperty("Authorization",
							"Basic "
									+ b64(deploy_user + ":" + deploy_password));
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String inputLine;
				String ret = "";
				while ((inputLine = reader.readLine()) != null) {

				}
				reader.close();

				conn = (HttpURLConnection) new URL(hostDeployURL)
						.openConnection();
				if (!deploy_user.equalsIgnoreCase("")) {
					conn.setRequestProperty("Authorization",
							"Basic "
									+ b64(deploy_user + ":" + deploy_password));
				}
				reader = new BufferedReader(new InputStreamReader(conn
						.getInputStream()));

				while ((inputLine = reader.readLine()) != null) {
					ret = ret + inputLine;
				}
				reader.close();
				InputSource source = new InputSource();
				source.setCharacterStream(new StringReader(ret));
				// A newline is inserted before every "OK -" and "FAIL -", so each status starts
				// its own line and success means the reply begins with "\nOK". Example: "OK -
				// Undeployed application at context path /shop" becomes "\nOK - Undeployed ...".
				String er = "\nOK -";
				String uer = "\nFAIL -";
				ret = ret.replaceAll("OK -", er).replaceAll("FAIL -", uer);
				System.out.println(ret);
				if (ret.startsWith("\nOK")) {
					System.out.println("Application undeployed.\n\n");
				} else
					System.out.println("Application undeploy failed.\n\n");
			} catch (IOException e) {
				// The status code is detected only by finding "401" past the first character of
				// the exception message. The general failure text is printed either way.
				if (e.getMessage().indexOf("401") > 0)
					System.out
							.println("Authentication failure against server while attempting to deploy/undeploy. User=>"
									+ deploy_user);
				System.out.println("Failed to deploy: " + e.getMessage() + "\n"
						+ e.getLocalizedMessage() + "\n" + e.toString());
			}
		}
	}

	/**
	 * Asks the remote deploy script on port 82 to remove appName for the given server type;
	 * deployPort is not used in the URL. Each reply line is sorted into printed info, details, or
	 * the status string.
	 */
	public static void undeployFromInstance(String deployURL,
			String deployPort, String appName, String serverType) {
		String boundary = null;
		String hostDeployURL = "http://" + deployURL + ":"
				+ 82 
				+ "/cgi-bin/deploy.py?serverType=" + serverType
				+ "&undeployApp=" + appName;

		try {
			URL u = new URL(hostDeployURL);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String inputLine, data = "", details = "";
			// DETAILS lines add their text from the first '-' onward to details. INFO lines are
			// printed from the first '-'. Every other line joins data, whose "OK" prefix decides
			// success.
			while ((inputLine = reader.readLine()) != null) {
				if (inputLine.startsWith("DETAILS"))
					details = details
							+ inputLine.substring(inputLine.indexOf('-'));
				else if (inputLine.startsWith("INFO"))
					System.out.println(inputLine.substring(inputLine
							.indexOf('-')));
				else
					data = data + inputLine;
			}

			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(data));

			if (data.startsWith("OK")) {
				// Splits on the literal characters backslash-r backslash-n inside the text, not on
				// real line breaks, which readLine has already removed. If that yields one piece,
				// it retries on a literal backslash-n. Example: "-a\r\n-b" written with literal
				// backslashes prints as the two lines "-a" and "-b".
				String[] lines = details.split("\\\\r\\\\n");
				if (lines.length == 1) {
					lines = details.split("\\\\n");
				}

				for (int i = 0; i < lines.length; ++i) {
					// Literal backslash-t sequences are shown as four spaces.
					System.out.println(lines[i].replaceAll("\\\\t", "    "));
				}
			} else {
				String[] lines = details.split("\\\\r\\\\n");
				if (lines.length == 1) {
					lines = details.split("\\\\n");
				}

				for (int i = 0; i < lines.length; ++i) {
					System.out.println(lines[i].replaceAll("\\\\t", "    "));
				}
			}

			// The details are printed on both outcomes. Only this final message depends on data
			// starting with "OK".
			if (data.startsWith("OK"))
				System.out.println("\n\nApplication undeployed.\n\n");
			else
				System.out.println("\n\nApplication undeployment failed ");
		} catch (IOException e) {
			if (e.getMessage().indexOf("401") > 0)
				System.out
						.println("Authentication failure against server while attempting to deploy/undeploy. User=>"
								+ deploy_user);
			System.out.println("Failed to deploy: " + e.getMessage() + "\n"
					+ e.getLocalizedMessage() + "\n" + e.toString());
		}

	}

	/**
	 * Uploads the file as a multipart form field named binaryFile to the remote deploy script on
	 * port 82. It then reads the reply in the same DETAILS/INFO/status format as
	 * undeployFromInstance. deployPort appears only in the printed address.
	 */
	public static void ftpToInstance(String deployURL, String deployPort,
			String srvrFileName, String serverType) {
		File uploadFile = new File(srvrFileName);

		String boundary = null;
		String hostDeployURL = "http://" + deployURL + ":"
				+ (82 )
				+ "/cgi-bin/deploy.py?serverType=" + serverType;

		try {
			// The boundary is the current time in hex, so it differs between runs.
			boundary = Long.toHexString(System.currentTimeMillis());
			String CRLF = "\r\n";

			HttpURLConnection connection = (HttpURLConnection) new URL(hostDeployURL).openConnection();

			// The chunk length is about one fiftieth of the file size. For files under 50 bytes
			// this is zero, and HttpURLConnection then uses its default chunk length.
			connection.setChunkedStreamingMode((int) uploadFile.length() / 50);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			OutputStream output = null;

			connection.setRequestMethod("POST");
			output = connection.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(output,
					"UTF-8"), true);

			// The part header ends with an empty line. The writer is flushed before the raw file
			// bytes go straight to output, so the header reaches the stream first.
			writer.append("--" + boundary).append(CRLF);
			writer.append(
					"Content-Disposition: form-data; name=\"binaryFile\"; filename=\""
							+ uploadFile.getName() + "\"").append(CRLF);
			writer.append(
					"Content-Type: "
							+ URLConnection
									.guessContentTypeFromName(uploadFile
											.getName())).append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			writer.append(CRLF).flush();
			// A buffer of one fiftieth of the file gives about fifty reads, and each read adds 2
			// to the percentage shown. Example: 1,000,000 bytes gives 20,000-byte reads and
			// printed values 0, 2 … 98. A size that is not a multiple of the buffer adds one short
			// final read.
			int BUFFER_SIZE = (int) (uploadFile.length() / 50);
			FileInputStream fileInputStream = null;
			byte[] buffer;
			fileInputStream = new FileInputStream(srvrFileName);

			buffer = new byte[BUFFER_SIZE];
			int bytes = -1;
			int ind = 0;
			while ((bytes = fileInputStream.read(buffer)) != -1) {

				if (bytes > 0) {
					output.write(buffer, 0, bytes);
					output.flush();
					// The leading carriage return rewrites the same console line. Each value shown
					// is the count before that read's increment.
					System.out.print("\r" + "- FTP file to Server-"
							+ (ind) + "% completed");
					ind = ind + 2;
				}
			}
			System.out.println(" ");
			fileInputStream.close();

			// The CRLF after the file data and the closing boundary with a trailing "--" end the
			// multipart body. output is closed only after both, so the request is complete before
			// the reply is read.
			writer.append(CRLF).flush();

			writer.append("--" + boundary + "--").append(CRLF).flush();

			output.close();
			fileInputStream.close();

			// Reading the input stream finishes sending the request and waits for the reply.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String inputLine, data = "", details = "";
			while ((inputLine = reader.readLine()) != null) {
				if (inputLine.startsWith("DETAILS"))
					details = details
							+ inputLine.substring(inputLine.indexOf('-'));
				else if (inputLine.startsWith("INFO"))
					System.out.println(inputLine.substring(inputLine
							.indexOf('-')));
				else
					data = data + inputLine;
			}

			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(data));
		
			String deployedURL = "http://" + deployURL + ":" + deployPort;
			if (data.startsWith("OK")) {
				String[] lines = details.split("\\\\r\\\\n");
				if (lines.length == 1) {
					lines = details.split("\\\\n");
				}
				for (int i = 0; i < lines.length; ++i) {
					System.out.println(lines[i].replaceAll("\\\\t", "    "));
				}
			} else {
				String[] lines = details.split("\\\\r\\\\n");
				if (lines.length == 1) {
					lines = details.split("\\\\n");
				}
				for (int i = 0; i < lines.length; ++i) {
					System.out.println(lines[i].replaceAll("\\\\t", "    "));
				}
			}

			if (data.startsWith("OK"))
				System.out.println("\n\nApplication successfully deployed to:\n\n"+deployedURL);
			else
				System.out.println("\n\nApplication deployment failure to:\n\n"+deployURL +":"+deployPort);
		} catch (IOException e) {
			if (e.getMessage().indexOf("401") > 0)
				System.out
						.println("Authentication failure against server while attempting to deploy/undeploy. User=>"
								+ deploy_user);
			System.out.println("Failed to deploy: " + e.getMessage() + "\n"
					+ e.getLocalizedMessage() + "\n" + e.toString());
		}

	}

	/**
	 * Deploys a web archive through the servlet container's text manager. A list request checks
	 * access, then the file is sent with PUT to a deploy path derived from its name, with
	 * update=true. Nothing happens unless getWARAppSecurity recorded the expected protocol name.
	 */
	public static void deployToInstance(String deployURL, String deployPort,
			String srvrFileName) {

		HttpURLConnection conn = null;

		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				Authenticator.setDefault(null);
				return null;
			}
		});

		if ("Apache Tomcat".equalsIgnoreCase(deploy_protocol)) {
			try {

				String deployURLFormatted = "http://" + deployURL + ":"
						+ deployPort + "/manager/text/list";

				URL obj = new URL(deployURLFormatted);
				conn = (HttpURLConnection) obj.openConnection();
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				if (!deploy_user.equalsIgnoreCase("")) {
					conn.setRequestProperty("Authorization",
							"Basic "
									+ b64(deploy_user + ":" + deploy_password));
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String inputLine;
				String ret = "";
				while ((inputLine = reader.readLine()) != null) {

				}
				reader.close();

				// Backslashes become slashes so the file name can be found after the last '/' for
				// either path style, and that name needs a '.' for the context cut. Example:
				// C:\apps\shop.war becomes C:/apps/shop.war, giving context /shop and the query
				// path=/shop&update=true.
				srvrFileName = srvrFileName.replaceAll("\\\\", "/");
				File uploadFile = new File(srvrFileName);
				String context = "/" + srvrFileName.substring(
						srvrFileName.lastIndexOf('/') + 1,
						srvrFileName.lastIndexOf('.'));
				deployURLFormatted = "http://" + deployURL + ":" + deployPort
						+ "/manager/text/deploy?path="
						+ context + "&update=true";

				conn = (HttpURLConnection) new URL(deployURLFormatted)
						.openConnection();
				if (!deploy_user.equalsIgnoreCase("")) {
					conn.setRequestProperty("Authorization",
							"Basic "
									+ b64(deploy_user + ":" + deploy_password));
				}
				// Fixed-length streaming declares the file size as the body length, so exactly
				// that many bytes must be written before the stream is closed.
				conn.setFixedLengthStreamingMode((int) uploadFile.length());
				conn.setDoOutput(true);
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");

				OutputStream output = conn.getOutputStream();
				// Uses the same one-fiftieth buffer and 2-per-read progress display as the upload
				// to port 82.
				int BUFFER_SIZE = (int) (uploadFile.length() / 50);
				FileInputStream fileInputStream = null;
				byte[] buffer;
				fileInputStream = new FileInputStream(srvrFileName);
				buffer = new byte[BUFFER_SIZE];
				int bytes = -1;
				int ind = 0;
				while ((bytes = fileInputStream.read(buffer)) != -1) {

					if (bytes > 0) {
						output.write(buffer, 0, bytes);
						output.flush();
						System.out.print("\r" + "- FTP file to Server-"
								+ (ind) + "% completed");
						ind = ind + 2;
					}
				}
				System.out.println(" ");
				fileInputStream.close();

				output.close();
				fileInputStream.close();

				// Reading the reply completes the PUT. A 401 or other error status is thrown here
				// as an IOException.
				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));

				while ((inputLine = reader.readLine()) != null) {
					ret = ret + inputLine;
				}
				reader.close();
				InputSource source = new InputSource();
				source.setCharacterStream(new StringReader(ret));
				String er = "\nOK -";
				String uer = "\nFAIL -";
				ret = ret.replaceAll("OK -", er).replaceAll("FAIL -", uer);
				System.out.println(ret);
				// Host, port and the derived context are joined into the printed address, with a
				// trailing slash.
				String deployedURL = "http://" + deployURL + ":" + deployPort
						+ context + "/";

				if (ret.startsWith("\nOK")) {
					System.out.println("Application successfully deployed to:\n\n" + deployedURL + "\n\n");
				} else
					System.out.println("Application deploy failed.\n\n");
			} catch (IOException e) {
				if (e.getMessage().indexOf("401") > 0)
					System.out
							.println("Authentication failure against server while attempting to deploy/undeploy. User=>"
									+ deploy_user);
				System.out.println("Failed to deploy: " + e.getMessage() + "\n"
						+ e.getLocalizedMessage() + "\n" + e.toString());
			}
		}

	}

	/**
	 * Fetches the connect listing using the subscription headers. For the running entry whose DNS
	 * name or external IP equals ec2_host, it copies user, password and protocol from a deploy
	 * port tag's attributes into the deploy fields. Errors are printed and leave those fields
	 * unchanged.
	 */
	private static void getWARAppSecurity(String ec2_host, String port) {
		try {
			URL url = null;
			HttpsURLConnection con = null;

			// getTimeStamp supplies the leading "?", so generate=xml is joined with "&".
			String connectURL = "https://" + rest + "connect" + getTimeStamp()
					+ "&generate=xml";

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setRequestProperty("HC_SUBSCRIPTION_ID", subid);
			con.setRequestProperty("HC_EMAIL_ADDRESS", email);

			// Connect and read are each limited to 30 seconds, so an unreachable service fails
			// instead of hanging.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {
				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;

			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("connect");
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;

						String status = eElement.getAttribute("status");
						String dns = getTagValue("dns", eElement);
						String ip = getTagValue("externalip", eElement);

						String tm = "";

						// Entries that are not running, or that belong to another host, are
						// skipped. If no entry matches, the deploy fields keep their previous
						// values, possibly null.
						if (status.equalsIgnoreCase("running")) {

							if (ec2_host.equalsIgnoreCase(dns)
									|| ec2_host.equalsIgnoreCase(ip)) {

								tm = "";
								// If the servlet container port text equals the given port, that
								// tag's attributes are used. Otherwise the application server port
								// tag supplies them under the same attribute names. The break
								// stops the search at the first matching host.
								if (getTagValue(
										"servlet_container_deploy_port",
										eElement).equalsIgnoreCase(port)) {
									deploy_user = getTagAttributeValue(
											"servlet_container_deploy_port",
											"sc_user", eElement);
									deploy_password = getTagAttributeValue(
											"servlet_container_deploy_port",
											"sc_password", eElement);
									deploy_protocol = getTagAttributeValue(
											"servlet_container_deploy_port",
											"sc_protocol", eElement);

									break;
								} else {
									deploy_user = getTagAttributeValue(
											"application_server_deploy_port",
											"sc_user", eElement);
									deploy_password = getTagAttributeValue(
											"application_server_deploy_port",
											"sc_password", eElement);
									deploy_protocol = getTagAttributeValue(
											"application_server_deploy_port",
											"sc_protocol", eElement);
									break;
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			System.out.println("\nFailure to obtain Web Security Indormation:\n"
					+ e.getMessage() + e.getLocalizedMessage() + e.toString());
		}

	}

	/**
	 * Every caller relies on this method never returning.
	 */
	private static void showUsage() {
		System.out.println(Usage);
		System.exit(0);
	}

	/**
	 * Current time in UTC as yyyy-MM-dd'T'HH:mm:ss, returned after "?timestamp=". It starts each
	 * request's query string, and further parameters follow with "&".
	 */
	private static String getTimeStamp() {
		Date now = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

		return "?timestamp=" + sdfDate.format(now);
	}

	/**
	 * Loads subscription id, email address and REST prefix from a properties file. It tries the
	 * working directory, then the home directory, then the directory the Services class was loaded
	 * from. If none loads, a dialog reports it, subid and email stay null, and rest falls back to
	 * the default below.
	 */
	private static void licenseLookUp() {
		String userDir = System.getProperty("user.home");
		String sep = File.separator;
		String jarPath = Services.class.getProtectionDomain()
				.getCodeSource().getLocation().getPath();
		// Turns the class location into its directory. The class path inside the package, a jar
		// name, or a WEB-INF/lib suffix is replaced by "/", and encoded spaces are restored.
		jarPath = jarPath.replaceFirst(
				"com/welbenex/ecc/Services.class", "/").replaceFirst(
				"/ecobol.jar", "/").replaceFirst("/WEB-INF/lib", "/")
				.replaceAll("%20", " ");
		Properties properties = null;
		try {
			properties = new Properties();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Licensing issue - unable to read properties file ");
		}
		try {
			properties.load(new FileInputStream("elasticcobol" + ".properties"));
		} catch (IOException e) {
			try {
				properties.load(new FileInputStream(userDir + sep
						+ "elasticcobol" + ".properties"));
			} catch (IOException d) {
				try {
					properties.load(new FileInputStream(jarPath
							+ "elasticcobol" + ".properties"));
				} catch (IOException c) {
					JOptionPane
							.showMessageDialog(
									null,
									("Unable to locate "
											+ "elasticcobol"
											+ ".properties"
											+ " file containing your subscription information.\n"
											+ ""));
				}
			}
		}
		subid = properties.getProperty("elasticcobol" + ".subscription_id");
		email = properties.getProperty("elasticcobol" + ".email_address");
		rest = properties.getProperty("elasticcobol" + ".rest");

		// A blank or missing value falls back to a built-in address reduced to host and path.
		// Removing "connect" and the scheme leaves a prefix that ends in "/".
		if (rest == null || (rest.trim()).isEmpty()) {
			rest = "https://paas.cloudvendor.example/rest/2018-01-01/connect";
			rest = rest.replaceAll("connect", "");
			rest = rest.replaceAll("https://", "");
		} else {
			// A configured value must start with one of two accepted host prefixes. Anything else
			// is reported and rest is emptied, so later request URLs carry no service host.
			if (!(rest.startsWith("licensing.cloudvendor.example/rest/") || rest
					.startsWith("admin.cloudvendor.example/rest/"))) {
				System.out
						.println("The rest flag in elasticcobol.properties file is incorrect.\n\n"
								+ "\""
								+ rest
								+ "\". \n\n A valid flag should be as follows:\n\n"
								+ "\"licensing.cloudvendor.example/rest/[...]\""
								+ "  Or \n\n " + "\"admin.cloudvendor.example/rest/[...]\" ");
				rest = "";
			}
		}

	}

	/**
	 * Parses the reply text into a DOM. Any setup, syntax or read error is printed and null is
	 * returned, and callers treat null as nothing to process.
	 */
	private static Document parseXmlString(InputSource xmlString) {

		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			// keep the parser from resolving external entities and DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			db = dbf.newDocumentBuilder();

			doc = db.parse(xmlString);

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return doc;
	}

	/**
	 * Returns the text of the first child of the first descendant named sTag. If the tag is
	 * absent, item(0) is null and the resulting exception, like any other, yields an empty string;
	 * an element with no children also yields an empty string.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		try {
			if (eElement.getElementsByTagName(sTag) == null) {
				return "";
			}
			NodeList nl = eElement.getElementsByTagName(sTag).item(0)
					.getChildNodes();
			if (nl == null) {
				return "";
			}
			Node nValue = nl.item(0);
			if (nValue == null) {
				return "";
			}
			return nValue.getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns attribute att of the first descendant named tag. A missing attribute gives the empty
	 * string from getAttribute. A missing tag leaves nNode null, and the NullPointerException
	 * reaches the caller's catch block.
	 */
	private static String getTagAttributeValue(String tag, String att,
			Element eElement) {

		Node nNode = eElement.getElementsByTagName(tag).item(0);
		if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			Element e1Element = (Element) nNode;
			String nValue = e1Element.getAttribute(att);
			if (nValue == null) {
				return "";
			}
			return nValue;
		}
		return "";
	}

	/**
	 * Base64-encodes a string with the standard alphabet for Basic Authorization headers. Each
	 * character is taken as one byte through & 0xff, so characters above 255 lose their high bits.
	 */
	private static String b64(String input) {
		String uue = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		int n = input.length();
		// count of encoded characters before '=' padding starts
		int limit = (n * 4 + 2) / 3;
		String result = "";
		int i = 0, j = 0;

		// Each round takes three bytes, using 0 for missing ones, and emits four 6-bit indices. j
		// counts the characters emitted, so the third and fourth become '=' once j reaches limit.
		// Example: "ab" has n=2 and limit 3; bytes 97, 98, 0 give indices 24, 22, 8, then '=',
		// producing "YWI=".
		while (i < n) {
			int b1 = input.charAt(i++) & 0xff;
			int b2 = (i < n) ? input.charAt(i++) & 0xff : 0;
			int b3 = (i < n) ? input.charAt(i++) & 0xff : 0;
			result = result + uue.charAt(b1 >>> 2);
			j++;
			result = result + uue.charAt((b1 & 3) << 4 | b2 >>> 4);
			result = result
					+ ((++j < limit) ? uue.charAt((b2 & 0xf) << 2 | b3 >>> 6) : "=");
			result = result
					+ ((++j < limit) ? uue.charAt(b3 & 0x3f) : "=");
			j++;
		}

		return result;
	}

	/**
	 * Fetches the product catalog. With print true it writes a numbered list; otherwise it
	 * rebuilds productList for lookups through getProductInfo. The list is replaced before the
	 * request, so a failure leaves it empty.
	 */
	public static void getProducts(boolean print) {

		// Create Products Vector
		productList = new Vector();

		// The display numbering starts at 1 and counts only element nodes.
		int i = 1;

		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "product"
					+ getTimeStamp() + "&expanded=True";
			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {
				ret = ret + inputLine;
			}
			reader.close();
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			// A null document means the parse failed and its error was already printed, so nothing
			// is listed and productList stays empty.
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();
				NodeList nList = xmlDoc.getElementsByTagName("product");
				if (print) {
					System.out
							.println("\nProduct# \tProduct Details");
					System.out
							.println("\n-------- \t---------------");
				}
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;

						if (print) {
							String archType = getTagValue("architecture",
									eElement);

							System.out.println(
											"\n["
													+ i
													+ "]   \t\tProductID:"
													+ getTagValue(
															"productid",
															eElement)
													+ "\n   \t\tProductTitle:"
													+ getTagValue(
															"productTitle",
															eElement)
													+ (archType.isEmpty() ? ""
															: "\t("
																	+ archType
																	+ ")")
													+ "\n   \t\tPeriod:"
													+ getTagValue("period",
															eElement));
						} else {
							// Row layout relied on by getProductInfo callers: [0] product id, [1]
							// title, [2] architecture, [3] cloud image guid.
							productList.add(new String[] {
									getTagValue("productid", eElement),
									getTagValue("productTitle", eElement),
									getTagValue("architecture", eElement),
									getTagValue("cloud_image_guid", eElement) });

						}
						++i;
					}

				}
			}
		} catch (Exception ex) {
			System.out.println("\nFailure to get Products:\n" + ex.getMessage()
					+ ex.getLocalizedMessage() + ex.toString());
		}
	}

	/**
	 * Returns true when an instance's tag equals appname, ignoring case. instanceID is set for
	 * every instance visited, so a true result leaves the matching id and a false result leaves
	 * the last one seen. Any failure prints a message and exits.
	 */
	public static boolean CheckInstances(String appname) {

		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "instance"
					+ getTimeStamp() + "&expanded=True";

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {

				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("instance");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						instanceID = getTagValue("id", eElement);
						if (appname.equalsIgnoreCase(getTagValue("tag",
								eElement))) {
							return true;
						}
					}

				}

			}
			return false;
		} catch (Exception ex) {
			System.out.println("\nFailure to get Check Instances:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
			System.exit(0);

		}
		// Java requires a return statement here because it cannot tell that System.exit never
		// returns.
		return true;
	}

	/**
	 * Requests a new instance with PUT for the product that CheckVolumes left in the product
	 * field, tagged with appname. A reply scope other than "started" prints a failure, and each
	 * returned instance id is printed.
	 */
	public static void startApp() {
		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "instance"
					+ getTimeStamp() + "&product=" + product + "&tag=" + appname;

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setRequestMethod("PUT");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {

				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("instanceresponse");
				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						// The empty branch means success prints nothing here; the id lines below
						// confirm the start.
						if (eElement.getAttribute("scope").equalsIgnoreCase(
								"started")) {
						} else {
							System.out.println("Failure to start Application");
						}
					}
				}
				
				xmlDoc.getDocumentElement().normalize();

				nList = xmlDoc.getElementsByTagName("instance");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						String hndl = "";
						String doma = getTagValue("id", eElement);
						System.out.println("Started Application " + appname
								+ " with id :" + doma);
					}
				}
				// Returns after the first parsed reply. Without a document it falls out silently.
				return;

			}
		} catch (Exception ex) {
			System.out.println("\nFailure to get Start Instances:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
			System.exit(0);

		}
	}

	/**
	 * Deletes the instance whose id CheckInstances stored in instanceID, then checks the reply for
	 * scope "deleted" and prints each returned instance's status.
	 */
	public static void stopApp() {
		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "instance/"
					+ instanceID + getTimeStamp();

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setRequestMethod("DELETE");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {

				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("instanceresponse");
				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						if (eElement.getAttribute("scope").equalsIgnoreCase(
								"deleted")) {
						} else {
							System.out.println("Failure to stop Application");
						}
					}
				}
				
				xmlDoc.getDocumentElement().normalize();

				nList = xmlDoc.getElementsByTagName("instance");
				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						String hndl = "";
						String doma = getTagValue("status", eElement);
						System.out.println("Application Status:" + doma);
	
					}
				}
				return;

			}
		} catch (Exception ex) {
			System.out.println("\nFailure to get Stop Instances:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
			System.exit(0);

		}
	}

	/**
	 * Works like CheckInstances but over volumes. It returns true on a tag match, leaving volumeID
	 * and product set from the matching volume, and exits on any failure.
	 */
	public static boolean CheckVolumes(String appname) {

		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "volume"
					+ getTimeStamp() + "&expanded=True";

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {

				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("volume");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						volumeID = getTagValue("id", eElement);
						product = getTagValue("product", eElement);
						if (appname.equalsIgnoreCase(getTagValue("tag",
								eElement))) {
							return true;
						}
					}

				}

			}
			return false;
		} catch (Exception ex) {
			System.out.println("\nFailure to get Check Volumes:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
			System.exit(0);

		}
		return true;
	}

	/**
	 * Prints the volumes that getInstances did not already list, continuing the shared counter.
	 * Title and architecture come from productList by product id. status is always the fixed "Not
	 * in Use", so the address and DNS parts are never added.
	 */
	public static void getVolumes() {

		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "volume"
					+ getTimeStamp() + "&expanded=True";

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {

				ret = ret + inputLine;
			}
			reader.close();
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("volume");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						String status = "Not in Use";

						String doma = getTagValue("tag", eElement);

						// nameList comes from getInstances. If getInstances has not run, nameList
						// is null, and the exception is caught and printed below.
						if (nameList.contains(doma)) {
						} else {
							cntr = cntr + 1;
							String[] row = getProductInfo(
									0,
									getTagValue("product",
											eElement));
							String archType = row == null ? "" : row[2];
							String prodTitle = row == null ? "" : row[1];

							System.out.println(
											"\n["
													+ cntr
													+ "]\t"
													+ "Name:"
													+ doma
													+ "\n\tProduct:"
													+ prodTitle
													+ (archType.isEmpty() ? ""
															: "\t("
																	+ archType
																	+ ")")
													+ "\n\tStatus:"
													+ status
													+ (status
															.compareToIgnoreCase("running") == 0 ? "\n\tIP Address:"
															+ getTagValue("externalip", eElement)
															: "")
													+ (status
															.compareToIgnoreCase("running") == 0 ? "\n\tDNS:"
															+ getTagValue(
																	"dns",
																	eElement)
															: "") + "\n\tOwner:"
													+ email);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("\nFailure to get Volumes:\n" + ex.getMessage()
					+ ex.getLocalizedMessage() + ex.toString());
		}

	}

	/**
	 * Fetches the platform with the given id and stores its volume value in platformSnapID; with
	 * several platform elements, the last one wins. It also empties productList, so getProductInfo
	 * finds nothing afterwards.
	 */
	public static void getPlatformInfo(String prodid) {

		// Create Products Vector
		productList = new Vector();

		try {
			URL url = null;
			HttpsURLConnection con = null;

			String connectURL = "https://" + rest
					+ "platform/" + prodid
					+ getTimeStamp() + "&expanded=True";

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {
				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("platform");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						platformSnapID = getTagValue("volume", eElement);
					}

				}
			}
		} catch (Exception ex) {
			System.out.println("\nFailure to get Platform Snap ID:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
		}
	}

	/**
	 * Lists connect entries using the subscription headers instead of Basic credentials. It prints
	 * name, product, status and, for running entries, address, DNS and the deploy ports with their
	 * protocols. It creates nameList fresh, adds each printed name to it, and keeps advancing
	 * cntr.
	 */
	public static void getInstances() {

		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "connect" + getTimeStamp()
					+ "&generate=xml";

			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();
			con.setRequestProperty("HC_SUBSCRIPTION_ID", subid);
			con.setRequestProperty("HC_EMAIL_ADDRESS", email);

			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoInput(true);
			con.setRequestMethod("GET");
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {
				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			nameList = new Vector();
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("connect");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						String status = eElement.getAttribute("status");
						String domain = getTagValue("application", eElement);
						++cntr;

						// Matches the entry's product value against column 1, the product titles,
						// not the ids. Column 2 supplies the architecture shown in parentheses.
						String[] rows = getProductInfo(
								1,
								getTagValue("product", eElement));
						String sol = rows == null ? "" : rows[2];
						String solutionOwner = null;
						String connectSolution = null;
						String sysName = null;
						String ipAddr = null;

						String port1 = getTagValue(
								"servlet_container_deploy_port", eElement);
						String port2 = getTagValue(
								"application_server_deploy_port", eElement);
						// A protocol attribute is read only when the port text is present, because
						// getTagAttributeValue throws on an absent tag. The application server
						// port reads as_protocol rather than sc_protocol.
						String port1Type = (port1.isEmpty()) ? null
								: getTagAttributeValue(
										"servlet_container_deploy_port",
										"sc_protocol", eElement);
						String port2Type = (port2.isEmpty()) ? null
								: getTagAttributeValue(
										"application_server_deploy_port",
										"as_protocol", eElement);

						System.out.println(
								"\n["
										+

										cntr
										+

										"]\t"
										+ "Name:"
										+ domain
										+ "\n\tProduct:"
										+ getTagValue("product", eElement)
										+ (sol.isEmpty() ? "" : "\t("
												+ sol + ")")
										+ "\n\tStatus:"
										+ status
										+ (status
												.compareToIgnoreCase("running") == 0 ? "\n\tIP Address:"
												+ getTagValue("externalip",
														eElement)
												: "")
										+ (status
												.compareToIgnoreCase("running") == 0 ? "\n\tDNS:"
												+ getTagValue("dns", eElement)
												: "")
										+ (status
												.compareToIgnoreCase("running") == 0 ? (port1 != null)
												&& (port1Type != null) ? "\n\tServlet Deployment:"
												+ port1Type
												+ " ["
												+ port1
												+ "]"
												: ""
												: "")
										+ (status
												.compareToIgnoreCase("running") == 0 ? (port2 != null)
												&& (port2Type != null) ? "\n\tApplication Deployment:"
												+ port2Type
												+ " ["
												+ port2
												+ "]"
												: ""
												: "") + "\n\tOwner:"
										+ getTagValue("owner", eElement));
						nameList.add(domain);
					}
				}
			}
			con.disconnect();
		} catch (Exception ex) {
			System.out.println("\nFailure to get Instances:\n" + ex.getMessage()
					+ ex.getLocalizedMessage() + ex.toString());
		}

	}

	/**
	 * Creates the application's volume with PUT, passing product id, subscription id, the snapshot
	 * from getPlatformInfo, and appname as its tag. A reply scope other than "new" prints a
	 * failure, and each returned volume id is printed.
	 */
	public static void createVolume() {
		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "volume"
					+ getTimeStamp() + "&product=" + prodid
					+ "&subscription_id=" + subid + "&iaas_snap="
					+ platformSnapID + "&tag=" + appname;
			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("PUT");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {
				ret = ret + inputLine;
			}
			reader.close();

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();

				NodeList nList = xmlDoc.getElementsByTagName("volumeresponse");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						if (eElement.getAttribute("scope").equalsIgnoreCase(
								"new")) {
						} else {
							System.out.println("Failure to create Application");
						}
					}
				}
				
				xmlDoc.getDocumentElement().normalize();

				nList = xmlDoc.getElementsByTagName("volume");
				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						String hndl = "";
						String doma = getTagValue("id", eElement);
						System.out.println("\nCreated Application " + appname
								+ " with id :" + doma);
					}
				}
			}

		} catch (Exception ex) {
			System.out.println("\nFailure to get Create Volumes:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
		}

	}

	/**
	 * Deletes the volume whose id CheckVolumes left in volumeID. It reports success only when the
	 * reply scope is "deleted".
	 */
	public static void deleteVolume() {
		try {
			URL url = null;
			HttpsURLConnection con = null;
			String connectURL = "https://" + rest + "volume/"
					+ volumeID + getTimeStamp();
			url = new URL(connectURL);
			con = (HttpsURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("DELETE");
			con.setRequestProperty("Authorization", "Basic "
					+ b64(user + ":" + password));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			String ret = "";
			while ((inputLine = reader.readLine()) != null) {

				ret = ret + inputLine;
			}
			reader.close();
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(ret));
			Document xmlDoc = null;
			xmlDoc = parseXmlString(source);
			if (xmlDoc != null) {
				xmlDoc.getDocumentElement().normalize();
				NodeList nList = xmlDoc.getElementsByTagName("volumeresponse");

				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						if (eElement.getAttribute("scope").equalsIgnoreCase(
								"deleted")) {
							System.out.println("Application Deleted");
						} else
							System.out.println("Application Deletion Failure");

					}

				}
			}

		} catch (Exception ex) {
			System.out.println("\nFailure to get Delete Volumes:\n"
					+ ex.getMessage() + ex.getLocalizedMessage() + ex.toString());
		}

	}

	/**
	 * Searches productList linearly by column attr, ignoring case, and returns the first matching
	 * row or null. value must not be null, and an empty productList always gives null.
	 */
	private static String[] getProductInfo(int attr, String value) {
		for (String[] product : productList) {
			if (value.equalsIgnoreCase(product[attr])) {
				return product;
			}
		}
		return null;
	}

}
