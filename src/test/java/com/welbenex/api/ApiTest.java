/*
 * Integration tests that push HTTP requests through an in-memory Jersey application and check
 * status codes, returned entities and what is left in EBP's queues, initiators and data library. A
 * one-time setup builds a temporary home, points ebp.home and ebp.datalib at it, writes
 * ebp.properties and reloads the configuration before the handler is created. Teardown removes the
 * recorded jobs and restores the properties. Each request goes through call, which fakes the
 * container login and an optional Basic header, and entity unwraps the body. Job tests start from
 * spoolJob and file tests from catalogedFile, each with a name of its own.
 */
package com.welbenex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.api.controller.SecurityInfo;
import com.welbenex.api.dto.Initiator;
import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.SecurityInfoDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.NumberOfRecordsDTO;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ecc.IRAC;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.pgm.COBOLFile;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API as Jersey joins it (AppConfig: binder, AuthenticationFilter, controllers), driven
 * in memory by Jersey's ApplicationHandler against EBP's job queues and a data library in a
 * temporary EBP home.
 */
class ApiTest {

    /**
     * Shared by every test; created once in start, after the configuration is written.
     */
    private static ApplicationHandler app;
    /**
     * Temporary EBP home holding spool, jcl, data and ebp.properties;
     * pathOutsideDataLibraryRefused also writes secret.txt here.
     */
    private static Path home;
    private static Path data;
    /**
     * ebp.home as it was before the tests (null if unset), put back in stop.
     */
    private static String oldHome;
    /**
     * Ids of every job made by spoolJob, removed from both EBP queues in stop.
     */
    private static final List<Integer> jobIds = new java.util.ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("ebp-api");
        data = Files.createDirectories(home.resolve("data"));
        Files.createDirectories(home.resolve("spool"));
        // the DEST library of the spool files
        Files.writeString(Files.createDirectories(home.resolve("jcl")).resolve("PRT1"), "");
        // Read before it is overwritten, so stop can restore it.
        oldHome = System.getProperty("ebp.home");
        System.setProperty("ebp.home", home.toString());
        System.setProperty("ebp.datalib", data.toString());
        // Security is on by default; securityInfo turns it off briefly and back on.
        settings("yes");
        // Built only after the properties and the reloaded configuration are in place.
        app = new ApplicationHandler(new AppConfig());
    }

    @AfterAll
    static void stop() {
        // Each recorded job is dropped from both queues, whatever state its test left it in.
        for (Integer id : jobIds) {
            EBP.inputQueue.remove(id);
            EBP.outputQueue.remove(id);
        }
        if (oldHome == null) {
            System.clearProperty("ebp.home");
        } else {
            System.setProperty("ebp.home", oldHome);
        }
        System.clearProperty("ebp.datalib");
        // Reloads both configurations so the restored properties take effect.
        EBP.ReloadConfig();
        JCLJobInterpreter.reloadConfig();
    }

    @AfterEach
    void racOff() {
        // Tests that need RAC install a proxy in this static field; clearing it keeps later tests
        // on the container login alone.
        EBP.OurRAC = null;
    }

    /**
     * Writes ebp.properties in the temporary home and reloads EBP and the JCL interpreter, so the
     * given apisecurity value ("yes" or "no") applies to the next request.
     */
    private static void settings(String apiSecurity) throws Exception {
        Properties p = new Properties();
        p.setProperty("ebp.outputspool", home.resolve("spool").toString());
        p.setProperty("ebp.apisecurity", apiSecurity);
        // The first JCL library is the jcl directory, which holds the empty PRT1 member.
        p.setProperty("ebp.jcllib.0", home.resolve("jcl").toString());
        try (java.io.Writer w = Files.newBufferedWriter(home.resolve("ebp.properties"))) {
            p.store(w, null);
        }
        EBP.ReloadConfig();
        JCLJobInterpreter.reloadConfig();
    }

    /** A call after the container's BASIC login of an ADMIN (web.xml), with RAC's credentials of user, if any. */
    private static ContainerResponse call(String method, String path, String user, String body) throws Exception {
        return call(method, path, user, body, login("ebpadmin", "ADMIN"));
    }

    /** The container's login of a user in one role. */
    private static SecurityContext login(String user, String role) {
        // getUserPrincipal returns a principal named user, isUserInRole is true only for role,
        // isSecure is false, and every other method returns null.
        return (SecurityContext) Proxy.newProxyInstance(SecurityContext.class.getClassLoader(), new Class<?>[] { SecurityContext.class },
                (p, m, a) -> m.getName().equals("getUserPrincipal") ? (java.security.Principal) () -> user
                        : m.getName().equals("isUserInRole") ? role.equals(a[0]) : m.getName().equals("isSecure") ? false : null);
    }

    /**
     * login may be null, which sends a request with no container login at all.
     */
    private static ContainerResponse call(String method, String path, String user, String body, SecurityContext login) throws Exception {
        ContainerRequest request = new ContainerRequest(URI.create("http://localhost/api/"),
                URI.create("http://localhost/api/" + path), method, login, new MapPropertiesDelegate());
        if (user != null) {
            // The password is always "secret": for user "bob" the header carries the Base64 of
            // "bob:secret". The fake RAC from rac() reads only the user name.
            request.header(HttpHeaders.AUTHORIZATION,
                    "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            // Spool submissions carry raw lines; every other body is sent as JSON.
            request.header(HttpHeaders.CONTENT_TYPE, path.startsWith("spool") ? "application/octet-stream" : "application/json");
            request.setEntityStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        }
        // apply returns a future, and get blocks until the response is complete.
        return app.apply(request).get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T entity(ContainerResponse response) {
        Object entity = response.getEntity();
        // Lists arrive wrapped in GenericEntity. The unchecked cast fails only where the caller
        // assigns the result to the wrong type.
        return (T) (entity instanceof GenericEntity ? ((GenericEntity<?>) entity).getEntity() : entity);
    }

    /** A finished spool job (POST /api/spool/submit) of the given name; its job id. */
    private static int spoolJob(String name) throws Exception {
        // PRT1 is the member created in start; the list class is A.
        ContainerResponse response = call("POST", "spool/submit?destination=PRT1&lstclass=A&lstjobName=" + name, null,
                "LINE 1 OF " + name + "\n");
        // no DEST dispatcher program is configured: the spool job stands, its dispatch is refused
        assertEquals(400, response.getStatus());
        assertEquals("No DEST dispatch implementation found", response.getEntity());
        // Exactly one job may carry the name, so every test passes a name no other test uses.
        List<JobInput> jobs = EBP.getJobInputList(ji -> ji.getJobName().equals(name));
        assertEquals(1, jobs.size());
        // Recorded before returning, so stop removes the job even if the test fails later.
        jobIds.add(jobs.get(0).getJobId());
        return jobs.get(0).getJobId();
    }

    /** A role-checking RAC: "admin" is in group ADMIN, "bob" only in group USER. */
    private static IRAC rac() {
        return (IRAC) Proxy.newProxyInstance(IRAC.class.getClassLoader(), new Class<?>[] { IRAC.class }, (proxy, m, args) -> {
            switch (m.getName()) {
            case "IsRACon":
                return true;
            case "Authenticate":
            case "GetGroupsForUser":
                // Any user other than "admin" (in any case) falls into USER, so "bob" is
                // authenticated but is not an admin.
                return ((String) args[0]).equalsIgnoreCase("admin") ? Arrays.asList("ADMIN") : Arrays.asList("USER");
            case "Authorize":
            case "Setup":
                return true;
            default:
                return null;
            }
        });
    }

    @Test
    void spoolSubmitAndFind() throws Exception {
        spoolJob("SPLFIND");
        ContainerResponse found = call("GET", "spool/find?jobName=SPLFIND&type=LST&msgclass=A", null, null);
        String path = entity(found);
        assertTrue(path.endsWith(".SPLFIND.CICS.txt"), path);
        // The found file holds exactly the submitted body, newline included.
        assertEquals("LINE 1 OF SPLFIND\n", Files.readString(Path.of(path)));
    }

    @Test
    void jobListWithFilters() throws Exception {
        int id = spoolJob("JOBLIST");
        // The spool job is already TERMINATED in the LST queue, so it appears under that status
        // and not among QUEUED jobs.
        List<JobInList> jobs = entity(call("GET", "job?name=JOBLIST&status=TERMINATED", null, null));
        assertEquals(1, jobs.size());
        assertEquals(id, jobs.get(0).getId());
        assertEquals(JobInList.StatusEnum.TERMINATED, jobs.get(0).getStatus());
        assertEquals("LST", jobs.get(0).getQueue());
        List<JobInList> queued = entity(call("GET", "job?name=JOBLIST&status=QUEUED", null, null));
        assertTrue(queued.isEmpty());
    }

    @Test
    void jobDetailsAndPreview() throws Exception {
        int id = spoolJob("JOBDETL");
        JobDetails details = entity(call("GET", "job/" + id + "/details", null, null));
        assertEquals("JOBDETL", details.getName());
        assertEquals("STEP0001", details.getSteps().get(0).getName());
        // The only step holds one file, CICS, the same name that ends the path in
        // spoolSubmitAndFind.
        assertEquals(Collections.singletonList("CICS"), details.getSteps().get(0).getFiles());
        assertEquals("LST", details.getQueues().get(0).getName());
        String preview = entity(call("GET", "job/" + id + "/preview?step=STEP0001&file=CICS", null, null));
        // The preview is the file text without its trailing newline.
        assertEquals("LINE 1 OF JOBDETL", preview);
    }

    @Test
    void startHoldPurge() throws Exception {
        int id = spoolJob("JOBACTS");
        // hold applies to queued jobs only
        assertEquals(404, call("POST", "job/" + id + "/hold", null, null).getStatus());
        // Starting the finished job puts it back in the queue, where hold then applies.
        assertEquals(201, call("POST", "job/" + id + "/start", null, null).getStatus());
        assertTrue(EBP.getJobInputById(id, false).isQueued());
        assertEquals(201, call("POST", "job/" + id + "/hold", null, null).getStatus());
        assertTrue(EBP.getJobInputById(id, false).isHeld());
        assertEquals(201, call("POST", "job/" + id + "/purge", null, null).getStatus());
    }

    @Test
    void classChange() throws Exception {
        int id = spoolJob("JOBCLAS");
        // a finished job keeps its class
        assertEquals(400, call("PUT", "job/" + id + "/B/H/0", null, null).getStatus());
        call("POST", "job/" + id + "/start", null, null);
        // The path segments are class, disposition and a trailing 0. Once the job is queued, class
        // B with disposition K is accepted.
        assertEquals(201, call("PUT", "job/" + id + "/B/K/0", null, null).getStatus());
        JobInput ji = EBP.getJobInputById(id, false);
        assertEquals("B", ji.getClassName());
    }

    @Test
    void unknownDispositionRefusedWithoutChange() throws Exception {
        int id = spoolJob("JOBDISP");
        call("POST", "job/" + id + "/start", null, null);
        JobInput ji = EBP.getJobInputById(id, false);
        String jobClass = ji.getClassName();
        assertEquals(400, call("PUT", "job/" + id + "/B/X/0", null, null).getStatus());
        // The class is read from the object fetched before the refused request.
        assertEquals(jobClass, ji.getClassName());
    }

    @Test
    void unknownJobIs404() throws Exception {
        // Start, download and details each answer 404 for an id that is not in EBP's queues.
        assertEquals(404, call("POST", "job/987654/start", null, null).getStatus());
        assertEquals(404, call("GET", "job/987654/downloadfile/?step=S&file=F", null, null).getStatus());
        assertEquals(404, call("GET", "job/987654/details", null, null).getStatus());
    }

    @Test
    void initiatorsListStartStop() throws Exception {
        // Starts a real initiator of class APITEST; its id is then found by that class.
        EBP.startInitiator("APITEST", 1, null, null, null);
        com.welbenex.ebp.Initiator ebpInit = EBP.getAllInitiators().stream()
                .filter(i -> i.getClassName().equals("APITEST")).findFirst().get();
        int id = ebpInit.getInitiatorId();
        try {
            assertEquals(201, call("POST", "initiator/" + id + "/STOP", null, null).getStatus());
            // status re-reads the list through GET initiator after each action.
            assertEquals(Initiator.StatusEnum.STOPPED, status(id));
            assertEquals(201, call("POST", "initiator/" + id + "/START", null, null).getStatus());
            assertEquals(Initiator.StatusEnum.RUNNING, status(id));
            assertEquals(400, call("POST", "initiator/" + id + "/PAUSE", null, null).getStatus());
        } finally {
            // Always stopped and unregistered, so the initiator does not outlive the test.
            EBP.suspendExecution(ebpInit);
            EBP.runningInitiators.remove(id);
        }
    }

    private static Initiator.StatusEnum status(int id) throws Exception {
        List<Initiator> list = entity(call("GET", "initiator", null, null));
        // get() throws if the id is missing from the list.
        return list.stream().filter(i -> i.getId() == id).findFirst().get().getStatus();
    }

    @Test
    void withoutAdminRoleRefused() throws Exception {
        EBP.OurRAC = rac();
        // With RAC on, no Authorization header gives 401, a USER-only member gives 403 and the
        // ADMIN group gives 200. The container login is ADMIN in all three cases.
        assertEquals(401, call("GET", "jobclass", null, null).getStatus());
        assertEquals(403, call("GET", "jobclass", "bob", null).getStatus());
        assertEquals(200, call("GET", "jobclass", "admin", null).getStatus());
    }

    @Test
    void withRacOffTheContainerLoginDecides() throws Exception {
        // No container login gives 401; a login only in role USER gives 403.
        assertEquals(401, call("GET", "jobclass", null, null, null).getStatus());
        assertEquals(403, call("GET", "jobclass", null, null, login("ebpuser", "USER")).getStatus());
    }

    @Test
    void securityInfo() throws Exception {
        // With apisecurity off, the endpoint reports security off and still lists /api/job among
        // its URL patterns.
        settings("no");
        try {
            SecurityInfoDTO off = entity(call("GET", "securityinfo", null, null));
            assertFalse(off.getIsSecurityOn());
            assertTrue(off.getUrlPatterns().contains("/api/job"));
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests with security
            // off.
            settings("yes");
        }
        String webXml = "<web-app><security-constraint><web-resource-collection><url-pattern>/api/*</url-pattern>"
                + "</web-resource-collection><auth-constraint><role-name>ADMIN</role-name></auth-constraint></security-constraint>"
                + "<security-constraint><web-resource-collection><url-pattern>/config</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>OPER</role-name></auth-constraint></security-constraint></web-app>";
        // The proxy serves the web.xml string above for any getResourceAsStream call and returns
        // null for every other method.
        WebXmlParser.setServletContext((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getResourceAsStream")
                        ? new ByteArrayInputStream(webXml.getBytes(StandardCharsets.UTF_8)) : null));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRemoteUser") ? "admin" : null);
        EBP.OurRAC = rac();
        // Every HttpHeaders method returns a new empty map, so no header reaches the controller.
        HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpHeaders.class }, (p, m, a) -> new javax.ws.rs.core.MultivaluedHashMap<String, String>());
        // Calls the controller directly, outside Jersey, with RAC installed and security back on.
        SecurityInfoDTO on = (SecurityInfoDTO) new SecurityInfo().securityinfo(headers, request).getEntity();
        assertTrue(on.getIsSecurityOn());
        assertEquals("admin", on.getUserName());
        assertEquals(Arrays.asList("/api/*"), on.getUrlPatterns());
    }

    /** A cataloged fixed-length file of 3 records of 4 bytes in the data library. */
    private static void catalogedFile(String name) throws Exception {
        String path = data.resolve(name).toString();
        DCB dcb = DCBFactory.getInstance(name, path, true);
        dcb.setLrecl(4);
        dcb.setRecordMinimum(4);
        dcb.setRecordMaximum(4);
        dcb.setRecordFormat(DCB.RecordFormat.F);
        dcb.setOrientation(DCB.Orientation.NONINDEXED);
        // Saved and unlocked before a fresh DCB loads the same entry from the path.
        dcb.saveDCB();
        dcb.unlockDCB();
        DCB loaded = DCBFactory.getInstance();
        loaded.setDatasetNamePath(path);
        loaded.loadDCB(false);
        // Records are written with no separators, so the file holds AAAABBBBCCCC, twelve bytes.
        COBOLFile file = new COBOLFile(loaded);
        file.open(COBOLFile.Mode.WRITE);
        for (String record : new String[] { "AAAA", "BBBB", "CCCC" }) {
            file.write(record.getBytes(StandardCharsets.US_ASCII));
        }
        file.close();
    }

    @Test
    void filesListCopyRecordsDownloadSave() throws Exception {
        catalogedFile("RECS");
        Files.writeString(data.resolve("note.txt"), "old");

        // An empty JSON body lists the root of the data library.
        GetFilesResponseDTO list = entity(call("POST", "file", null, "{}"));
        assertTrue(list.getFiles().stream().anyMatch(f -> f.getName().equals("RECS")));

        assertEquals(200, call("POST", "file/copyFile", null, "{\"oldPath\":\"RECS\",\"newPath\":\"RECS2\"}").getStatus());
        assertTrue(Files.exists(data.resolve("RECS2")));

        NumberOfRecordsDTO count = entity(call("POST", "file/getNumberOfRecords", null, "{\"filePath\":\"RECS\"}"));
        assertEquals(3, count.getNumberOfRecords());

        // start is zero-based and rowNumber one-based: start 1 with size 1 returns the second
        // record, BBBB, as row 2.
        DownloadFileResponseDTO block = entity(call("POST", "file/downloadFile", null, "{\"filePath\":\"RECS\",\"start\":1,\"size\":1}"));
        assertEquals(1, block.getRecords().size());
        assertEquals("BBBB", block.getRecords().get(0).getRecord());
        assertEquals(2, block.getRecords().get(0).getRowNumber());

        // row 2 becomes "XYZW" (hex digits 5/8 5/9 5/A 5/7), the other rows stay
        String save = "{\"filePath\":\"RECS\",\"records\":[{\"rowNumber\":2,\"record\":\"XYZW\",\"subRows\":"
                + "[{\"record\":\"5555\"},{\"record\":\"89A7\"}]}]}";
        // The first sub-row carries the high hex digits and the second the low ones; for example,
        // X is 0x58, giving 5 and 8.
        assertEquals(200, call("POST", "file/saveFileRecordsWithPagination", null, save).getStatus());
        // Without start or size, every record is returned.
        DownloadFileResponseDTO all = entity(call("POST", "file/downloadFile", null, "{\"filePath\":\"RECS\"}"));
        assertEquals(Arrays.asList("AAAA", "XYZW", "CCCC"),
                all.getRecords().stream().map(r -> r.getRecord()).collect(java.util.stream.Collectors.toList()));

        String drop = "{\"filePath\":\"RECS2\",\"records\":[{\"rowNumber\":1,\"record\":\"AAAA\"},{\"rowNumber\":2,\"record\":\"BBBB\",\"deleted\":true}]}";
        // Here the listed rows become the whole file: row 2 is deleted, and row 3 is gone too
        // because it is not listed, leaving only AAAA.
        assertEquals(200, call("POST", "file/saveFileRecords", null, drop).getStatus());
        assertEquals("AAAA", Files.readString(data.resolve("RECS2")));

        // fileContent replaces the file's text as it is.
        assertEquals(200, call("POST", "file/saveFile", null, "{\"filePath\":\"note.txt\",\"fileContent\":\"new\"}").getStatus());
        assertEquals("new", Files.readString(data.resolve("note.txt")));
    }

    @Test
    void purgeAllPurgesTheFinishedJobsOfTheName() throws Exception {
        int id = spoolJob("JOBPALL");
        // purgeall takes the job name, not an id, and removes the finished job from the input
        // list.
        assertEquals(201, call("DELETE", "job/JOBPALL/purgeall", null, null).getStatus());
        assertTrue(EBP.getJobInputList(ji -> ji.getJobId() == id).isEmpty());
    }

    @Test
    void saveWithAHiddenRowKeepsTheEditOfTheNextRow() throws Exception {
        catalogedFile("HIDN");
        // row 1 is hidden, row 2 becomes "XYZW"
        String save = "{\"filePath\":\"HIDN\",\"hiddenRows\":[1],\"records\":[{\"rowNumber\":2,\"record\":\"XYZW\",\"subRows\":"
                + "[{\"record\":\"5555\"},{\"record\":\"89A7\"}]}]}";
        assertEquals(200, call("POST", "file/saveFileRecordsWithPagination", null, save).getStatus());
        // Row 1 stays AAAA and the edit lands on row 2, not shifted by the hidden row.
        assertEquals("AAAAXYZWCCCC", Files.readString(data.resolve("HIDN")));
    }

    @Test
    void replaceAllKeepsTheHexOfNonPrintableBytes() throws Exception {
        catalogedFile("HEXR");
        byte[] bytes = Files.readAllBytes(data.resolve("HEXR"));
        // The first record becomes the bytes 41 41 41 01.
        bytes[3] = 0x01; // "AAA" and a non-printable byte
        Files.write(data.resolve("HEXR"), bytes);
        DownloadFileResponseDTO found = entity(call("POST", "file/downloadFile", null, "{\"filePath\":\"HEXR\",\"start\":0,\"searchFile\":"
                + "{\"search\":\"*AAA*\",\"replace\":\"XYZ\",\"replaceAll\":true}}"));
        // The non-printable byte shows as a dot, while its hex digits 0 and 1 stay in the sub-rows
        // after the replacement.
        assertEquals("XYZ.", found.getRecords().get(0).getRecord());
        assertEquals("5550", found.getRecords().get(0).getSubRows().get(0).getRecord());
        assertEquals("89A1", found.getRecords().get(0).getSubRows().get(1).getRecord());
    }

    @Test
    void pathOutsideDataLibraryRefused() throws Exception {
        // secret.txt sits in the home, one level above the data library.
        Files.writeString(home.resolve("secret.txt"), "secret");
        ContainerResponse response = call("POST", "file/downloadFile", null, "{\"filePath\":\"../secret.txt\"}");
        assertEquals(400, response.getStatus());
        assertTrue(((String) response.getEntity()).contains("outside the data library"));
        assertEquals(400, call("POST", "file/copyFile", null, "{\"oldPath\":\"../secret.txt\",\"newPath\":\"s.txt\"}").getStatus());
        // The refused copy creates nothing.
        assertFalse(Files.exists(data.resolve("s.txt")));
        ContainerResponse listing = call("POST", "file", null, "{\"relativePath\":\"../..\"}");
        // Listing two levels up answers 500, with the same message.
        assertEquals(500, listing.getStatus());
        assertTrue(((String) listing.getEntity()).contains("outside the data library"));
    }
}
