/*
 * Drives the web app the way a container would. The constructor points config, database and file
 * store at folders under dir through system properties, reads the listener and servlet classes
 * from web.xml, and starts them on a Mockito ServletContext that serves files of src/main/webapp.
 * Each request is a mocked HttpServletRequest passed through send, which captures the answer's
 * body and content type; post and postMultipart send the fields className, methodName and params,
 * and result asserts retCode 0. Queued commands take effect later, so addAndWait and waitFor poll
 * searches until the change shows; stop hands contextDestroyed to the listener.
 */
package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mockito.ArgumentCaptor;
import org.w3c.dom.Element;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Test helper: the web app started as web.xml joins it, in folders of its own, with a servlet
 * context, requests and responses that the test makes.
 */
public class WebApp {
    /**
     * Relative to the working directory; resource paths are appended as they come, so they must
     * start with a slash, as "/WEB-INF/web.xml" gives src/main/webapp/WEB-INF/web.xml.
     */
    static final String WEB_APP = "src/main/webapp";

    final File dir;
    /**
     * Built by reflection from web.xml and initialized before the servlet is created, in the order
     * a container uses.
     */
    private final ServletContextListener listener;
    private final HttpServlet servlet;
    /** The content type of the last answer. */
    String contentType;

    /** Starts the web app with the shipped settings, indexStore set to the class when one is given. */
    public WebApp(final String indexStore) throws Exception {
        // Each call gets a fresh temp folder, so apps made this way share no index, database or
        // store files.
        this(indexStore, Files.createTempDirectory("quararix").toFile());
    }

    /** Starts the web app in the folder, whose cfg/Index-quararix-index is the index folder. */
    public WebApp(final String indexStore, File dir) throws Exception {
        this.dir = dir;
        // These properties are JVM-wide: another WebApp repoints them, and stop leaves them set.
        System.setProperty("quararix.config.dir", new File(dir, "cfg").getPath());
        System.setProperty("hibernate.connection.url", "jdbc:h2:" + new File(dir, "db").getAbsolutePath());
        System.setProperty("ace.store.dir", new File(dir, "ace").getPath());
        ServletContext context = mock(ServletContext.class);
        when(context.getContextPath()).thenReturn("/quararix-index");
        // Any resource is read from WEB_APP; a missing path or a folder yields null, as
        // getResourceAsStream does for absent resources.
        when(context.getResourceAsStream(anyString())).thenAnswer(call -> {
            File file = new File(WEB_APP + call.getArgument(0));
            if (!file.isFile())
                return null;
            // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the
            // string round trip whatever their real encoding.
            String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
            // The class is inserted right after each indexStore=, so a line indexStore= with
            // nothing after it becomes indexStore=quararix.index.store.RamStore.
            if (indexStore != null)
                text = text.replace("indexStore=", "indexStore=" + indexStore);
            return new ByteArrayInputStream(text.getBytes("ISO-8859-1"));
        });
        // web.xml is read from disk, not through the context, and only the first listener-class
        // and the first servlet-class are used.
        Element webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(WEB_APP, "WEB-INF/web.xml")).getDocumentElement();
        listener = (ServletContextListener) newInstance(webXml, "listener-class");
        listener.contextInitialized(new ServletContextEvent(context));
        servlet = (HttpServlet) newInstance(webXml, "servlet-class");
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        // The config hands the servlet the same mocked context the listener was initialized with.
        servlet.init(config);
    }

    private static Object newInstance(Element webXml, String tag) throws Exception {
        // The named class needs a public no-argument constructor; Class.newInstance passes on
        // whatever that constructor throws.
        return Class.forName(webXml.getElementsByTagName(tag).item(0).getTextContent().trim()).newInstance();
    }

    public void stop() {
        // The event passed is null, so a listener that reads its event in contextDestroyed would
        // throw here.
        listener.contextDestroyed(null);
    }

    public String get() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        return send(request);
    }

    /** Calls an IndexService method with form fields; params is JSON, with ' for ". */
    public JSONObject post(String methodName, String params) throws Exception {
        return post("IndexService", methodName, params);
    }

    public JSONObject post(String className, String methodName, String params) throws Exception {
        final Map<String, String> fields = fields(className, methodName, params);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("POST");
        // Any parameter name is looked up among the three fields; other names come back null.
        when(request.getParameter(anyString())).thenAnswer(call -> fields.get(call.getArgument(0)));
        return JSONObject.fromObject(send(request));
    }

    /** Calls an IndexService method with a multipart/form-data body. */
    public JSONObject postMultipart(String methodName, String params) throws Exception {
        // Each field becomes one part opened by --XyZ, and the body ends with --XyZ--; this
        // boundary must match the content type below and must not occur inside a value.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields("IndexService", methodName, params).entrySet())
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
                    .append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        final ByteArrayInputStream in = new ByteArrayInputStream(body.append("--XyZ--\r\n").toString().getBytes("UTF-8"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("POST");
        when(request.getContentType()).thenReturn("multipart/form-data; boundary=XyZ");
        // On a fresh ByteArrayInputStream, available() is the whole body length in bytes, which is
        // the value Content-Length needs.
        when(request.getContentLength()).thenReturn(in.available());
        when(request.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() {
                // Returns -1 after the last byte, which tells the servlet the body is over.
                return in.read();
            }
        });
        return JSONObject.fromObject(send(request));
    }

    private static Map<String, String> fields(String className, String methodName, String params) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("className", className);
        fields.put("methodName", methodName);
        // Single quotes become double quotes, so ['s1'] reaches the servlet as ["s1"]; an
        // apostrophe inside a value turns into a quote as well.
        fields.put("params", params.replace('\'', '"'));
        return fields;
    }

    /**
     * The servlet's output is collected in a byte buffer and decoded as UTF-8.
     */
    private String send(HttpServletRequest request) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }
        });
        servlet.service(request, response);
        ArgumentCaptor<String> type = ArgumentCaptor.forClass(String.class);
        // verify expects exactly one setContentType call per request, so a servlet that sets it
        // never or twice fails here.
        verify(response).setContentType(type.capture());
        contentType = type.getValue();
        return out.toString("UTF-8");
    }

    /** The result of a call that must succeed. */
    public Object result(String methodName, String params) throws Exception {
        JSONObject reply = post(methodName, params);
        // retCode must equal the Integer 0 as JSON-lib parses it; the whole reply becomes the
        // failure message.
        assertEquals(reply.toString(), 0, reply.get("retCode"));
        // opt gives null when the reply has no result key.
        return reply.opt("result");
    }

    /** Queues ADD_DOCUMENT with the documents and waits until the command thread has synced them. */
    public void addAndWait(String documents) throws Exception {
        command("ADD_DOCUMENT", documents);
        // Despite its name, lastId is the id of the first document in the list, s1 for the
        // two-document add in assertStoreKeepsTheIndex, and only that document is checked before
        // returning.
        final String lastId = JSONArray.fromObject(documents.replace('\'', '"')).getJSONObject(0).getString("id");
        waitFor(() -> found(lastId));
    }

    public void command(String type, String documents) throws Exception {
        // The documents go unquoted into the documnetList value of one command object, which is
        // the single argument of addCommand.
        result("addCommand", "[{'indexCommandType':'" + type + "','documnetList':" + documents + "}]");
    }

    public boolean found(String id) throws Exception {
        // A reply without a result key counts as not found, whatever its retCode.
        return post("searchDocumentById", "['" + id + "']").has("result");
    }

    /** The sorted IDs of the documents of a result. */
    public static List<String> ids(Object documents) {
        List<String> ids = new ArrayList<String>();
        for (Object document : (JSONArray) documents)
            ids.add(((JSONObject) document).getString("id"));
        // Sorting makes comparisons independent of the order in which hits come back.
        Collections.sort(ids);
        return ids;
    }

    /** Waits for a batch of the command thread, which starts up to 5 s after a command. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 200 ms and fails with "timed out" after 20 s; an exception from the
        // condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The deadline is checked only after a false result, so a condition that is already
            // true returns without sleeping.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /** A store's job: documents added over POST are found, deleted ones are gone, the status is right. */
    public void assertStoreKeepsTheIndex() throws Exception {
        // The status goes EMPTY in a new app, AVAILABLE after the add, and back to EMPTY once
        // CLEAN_INDEX has removed the last document.
        assertEquals("EMPTY", result("getIndexStatus", "[]"));
        addAndWait("[{'id':'s1','name':'stored one','type':'S'},{'id':'s2','name':'stored two','type':'S'}]");
        assertEquals("AVAILABLE", result("getIndexStatus", "[]"));
        // Both documents contain the keyword stored, so the sorted hit ids must be exactly s1 and
        // s2.
        assertEquals(ids(JSONArray.fromObject("[{'id':'s1'},{'id':'s2'}]")), ids(result("searchByKeywords", "['stored',null,null,0,10]")));
        // DELETE_DOCUMENT needs only each document's id.
        command("DELETE_DOCUMENT", "[{'id':'s1'}]");
        waitFor(() -> !found("s1"));
        assertEquals(Collections.singletonList("s2"), ids(result("searchByKeywords", "['stored',null,null,0,10]")));
        // CLEAN_INDEX takes an empty list and still removes s2, the only document left.
        command("CLEAN_INDEX", "[]");
        waitFor(() -> !found("s2"));
        assertEquals("EMPTY", result("getIndexStatus", "[]"));
    }
}
