/*
 * Tests the index service over HTTP against one web app with its shipped settings. Each call posts
 * a method name and a JSON array of parameters, and the reply carries a retCode and a result. Each
 * test starts from an emptied index. Added documents go through the queued commands, so tests wait
 * for the command thread before they search.
 */
package quararix.index;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quararix.index.WebApp.ids;
import static quararix.index.WebApp.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The calls over HTTP, with the shipped settings (DiskStore). */
public class IndexServletTest {
    /**
     * Started once for the whole class, so index state carries from one test to the next until
     * cleanIndex resets it.
     */
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // A null store class keeps the shipped settings, whereas ACEFileStoreTest names a store
        // class here.
        app = new WebApp(null);
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    @Before
    public void cleanIndex() throws Exception {
        // The status check right after shows that cleanIndex has taken effect by the time it
        // answers.
        app.result("cleanIndex", "[]");
        assertEquals("EMPTY", app.result("getIndexStatus", "[]"));
    }

    @Test
    public void formFieldsAndMultipartReachTheMethod() throws Exception {
        app.addAndWait("[{'id':'f1','name':'form','type':'表单'}]");
        // The same call sent as form fields and as multipart must reach the method alike.
        assertEquals("form", app.post("searchDocumentById", "['f1']").getJSONObject("result").get("name"));
        assertEquals("form", app.postMultipart("searchDocumentById", "['f1']").getJSONObject("result").get("name"));
        // multipart fields are UTF-8
        assertEquals(asList("f1"), ids(app.postMultipart("searchByFieldValue", "['type','表单']").get("result")));
    }

    @Test
    public void errorsAnswerTheirCodeMessageAndDetail() throws Exception {
        // An unknown service answers UNKOWN_ERROR with a detail that starts with the service name
        // and a stack trace that names QuararixException.
        JSONObject reply = app.post("NoSuchService", "getIndexStatus", "[]");
        assertEquals("UNKOWN_ERROR", reply.get("retCode"));
        assertEquals("application/json; charset=UTF-8", app.contentType);
        assertEquals("未知错误", reply.get("result"));
        assertTrue(reply.getString("detail").startsWith("NoSuchService"));
        assertTrue(reply.getString("stackTrace").contains("QuararixException"));
        reply = app.post("noSuchMethod", "[]");
        assertEquals("METHOD_NAME_ERROR", reply.get("retCode"));
        assertEquals("noSuchMethod", reply.get("detail"));
        // No parameters for a one-parameter method is a count error.
        assertEquals("PARAM_COUNT_ERROR", app.post("searchDocumentById", "[]").get("retCode"));
        // 'x' is not a number, and 1.5 has a fraction, so neither converts to the int start.
        assertEquals("PARAM_TYPE_ERROR", app.post("searchByKeywords", "['a',null,null,'x',10]").get("retCode"));
        assertEquals("PARAM_TYPE_ERROR", app.post("searchByKeywords", "['a',null,null,1.5,10]").get("retCode"));
        // A plain string where a document is expected is a type error.
        assertEquals("PARAM_TYPE_ERROR", app.post("searchByReferenced", "['d1',null,false]").get("retCode"));
        assertEquals("PARAM_TYPE_ERROR", app.post("setReindexing", "['yes']").get("retCode"));
        // An unknown constant name inside the command object is a type error too.
        assertEquals("PARAM_TYPE_ERROR", app.post("addCommand", "[{'indexCommandType':'NO_SUCH'}]").get("retCode"));
        // -1 converts but is refused as a start value, which gives a different code from the type
        // errors.
        assertEquals("PARAMETER_VALUE_INVALID", app.post("searchByKeywords", "['a',null,null,-1,10]").get("retCode"));
        assertEquals("未知错误", app.post("getIndexStatus", "not json").get("retCode"));
    }

    @Test
    public void addedDocumentsAreFoundAfterTheCommandThreadsNextBatch() throws Exception {
        // These two calls only queue the documents; waiting for a4 also covers a1 to a3, which
        // were queued before it.
        app.result("addDocument", "[{'id':'a1','name':'one','type':'A'}]");
        app.result("addDocuments", "[[{'id':'a2','name':'two','type':'A'},{'id':'a3','name':'three','type':'A'}]]");
        app.addAndWait("[{'id':'a4','name':'four','type':'A'}]");
        assertEquals(asList("a1", "a2", "a3", "a4"), ids(app.result("searchByFieldValue", "['type','A']")));
        assertEquals("AVAILABLE", app.result("getIndexStatus", "[]"));
    }

    @Test
    public void searchesHighlightFilterByTypeAndPage() throws Exception {
        // k3 matches apple only in its content, and k4 does not match at all.
        app.addAndWait("[{'id':'k1','name':'red apple','type':'FRUIT'},{'id':'k2','name':'green apple','type':'FRUIT'},"
                + "{'id':'k3','name':'pie','content':'baked apple','type':'FOOD'},{'id':'k4','name':'pear','type':'FRUIT'}]");
        JSONArray hits = (JSONArray) app.result("searchByKeywords", "['apple',null,null,0,10]");
        assertEquals(asList("k1", "k2", "k3"), ids(hits));
        // Each hit marks the match with <b>, the tag SearchHTMLFormatter writes, in its name or
        // its content.
        for (Object hit : hits)
            assertTrue(hit.toString(), (((JSONObject) hit).getString("name") + ((JSONObject) hit).getString("content")).contains("<b>apple</b>"));
        // '+' keeps only FOOD hits and '-' drops them.
        assertEquals(asList("k3"), ids(app.result("searchByKeywords", "['apple',['FOOD'],'+',0,10]")));
        assertEquals(asList("k1", "k2"), ids(app.result("searchByKeywords", "['apple',['FOOD'],'-',0,10]")));
        // Pages of 2 from start 0 and start 2 split the three hits 2 and 1; the union check shows
        // they cover all three without overlap, and order within pages is not asserted.
        List<String> firstPage = ids(app.result("searchByKeywords", "['apple',null,null,0,2]"));
        List<String> secondPage = ids(app.result("searchByKeywords", "['apple',null,null,2,2]"));
        assertEquals(2, firstPage.size());
        assertEquals(1, secondPage.size());
        assertEquals(new TreeSet<String>(asList("k1", "k2", "k3")), union(firstPage, secondPage));
        // The first element is the hit count as text: k1 and k2 are the FRUIT documents that match
        // apple.
        assertEquals("2", ((JSONArray) app.result("presearch", "['apple',['FRUIT'],'+']")).get(0));
        assertEquals("pear", ((JSONObject) app.result("searchDocumentById", "['k4']")).get("name"));
        assertEquals(asList("k1", "k2", "k4"), ids(app.result("searchByFieldValue", "['type','FRUIT']")));
    }

    @Test
    public void referenceSearchesFollowRefidAffidContentAndNames() throws Exception {
        // t1 is a BASETABLE whose affid lists f1; v1 and x1 name orders in their content; r2
        // refers to r1, which refers to t1; c1 names t1 in its content.
        app.addAndWait("[{'id':'t1','name':'orders','type':'BASETABLE','affid':['f1']},"
                + "{'id':'v1','name':'view','content':'select from orders','type':'TEXT_BUSINESS_VIEW'},"
                + "{'id':'x1','name':'other','content':'orders','type':'BASEVIEW'},"
                + "{'id':'r1','name':'ref','type':'X','refid':['t1']},{'id':'r2','name':'ref2','type':'Y','refid':['r1']},"
                + "{'id':'c1','name':'mention','content':'see t1','type':'X'},{'id':'f1','name':'part','type':'X'}]");
        // a document that a search returns works again as a parameter
        String t1 = app.post("searchDocumentById", "['t1']").getString("result");
        // c1 names t1's id in its content, f1 is in t1's affid, r1 lists t1 in its refid, and v1
        // is a business view whose content names the table; x1 also names it but, being a
        // BASEVIEW, is not returned.
        assertEquals(asList("c1", "f1", "r1", "v1"), ids(app.result("searchByReferenced", "[" + t1 + ",null,false]")));
        // Recursion adds r2, which refers to r1.
        assertEquals(asList("c1", "f1", "r1", "r2", "v1"), ids(app.result("searchByReferenced", "[" + t1 + ",null,true]")));
        // The type filter applies only to the results: r2 is still reached through r1, which is
        // type X.
        assertEquals(asList("r2"), ids(app.result("searchByReferenced", "[" + t1 + ",['Y'],true]")));
        // Referring-to follows refid the other way: r2 to r1, then recursively r1 to t1; an object
        // holding only the id serves as the source.
        assertEquals(asList("r1"), ids(app.result("searchReferringTo", "[{'id':'r2'},null,false]")));
        assertEquals(asList("r1", "t1"), ids(app.result("searchReferringTo", "[{'id':'r2'},null,true]")));
        assertEquals(asList("t1"), ids(app.result("searchReferringTo", "[{'id':'r2'},['BASETABLE'],true]")));
    }

    @Test
    public void deletesAndCleansTakeDocumentsOut() throws Exception {
        // m1 has flag 1, so it is a manual document.
        app.addAndWait("[{'id':'d1','name':'one','type':'D'},{'id':'d2','name':'two','type':'D'},{'id':'d3','name':'three','type':'D'},"
                + "{'id':'d4','name':'four','type':'D'},{'id':'m1','name':'manual','type':'D','flag':'1'}]");
        app.result("deleteDocument", "['d1']");
        // One delete of d2 plus 1024 missing ids asks for 1025 clauses, more than Lucene's default
        // limit of 1024, and the call must still work.
        StringBuilder moreThanTheClauseLimit = new StringBuilder("[[{'id':'d2'}");
        for (int i = 0; i < 1024; i++)
            moreThanTheClauseLimit.append(",{'id':'x").append(i).append("'}");
        app.result("deleteDocuments", moreThanTheClauseLimit.append("]]").toString());
        app.result("commit", "[]");
        // Commands run on the command thread, so the test polls until d3 is gone.
        app.command("DELETE_DOCUMENT", "[{'id':'d3'}]");
        waitFor(() -> !app.found("d3"));
        // d1, d2 and d3 are deleted, leaving only d4 and m1.
        assertEquals(asList("d4", "m1"), ids(app.result("searchByFieldValue", "['type','D']")));
        assertEquals(true, app.result("cleanManualIndex", "[]"));
        app.command("CLEAN_INDEX", "[]");
        waitFor(() -> !app.found("d4"));
        // After CLEAN_INDEX nothing is left, so the status is EMPTY again.
        assertEquals("EMPTY", app.result("getIndexStatus", "[]"));
    }

    @Test
    public void manualDocumentsAreKeptOverAutomaticOnesUntilCleaned() throws Exception {
        app.addAndWait("[{'id':'m1','name':'manual','flag':'1','type':'M'}]");
        // An automatic document with the ID of the manual m1 must not replace it; adding m2 and
        // waiting makes sure this queued m1 has been handled first.
        app.result("addDocument", "[{'id':'m1','name':'automatic','type':'M'}]");
        app.addAndWait("[{'id':'m2','name':'automatic','type':'M'}]");
        assertEquals("manual", ((JSONObject) app.result("searchDocumentById", "['m1']")).get("name"));
        // Once the manual m1 is removed, an automatic m1 is accepted.
        app.command("CLEAN_MANUAL_INDEX", "[]");
        waitFor(() -> !app.found("m1"));
        app.addAndWait("[{'id':'m1','name':'automatic','type':'M'}]");
        assertEquals(asList("m1", "m2"), ids(app.result("searchByKeywords", "['automatic',null,null,0,10]")));
    }

    @Test
    public void rebuildReportsProgressAndRefusesSearchesWhileItRuns() throws Exception {
        app.command("REBUILD_INDEX_BEGIN", "[]");
        // The expected count is 2 and one document is rebuilt, so progress reads 1 of 2, which is
        // 50.
        app.result("addCommand", "[{'indexCommandType':'REBUILD_INDEX_COUNT','intValue':2}]");
        app.command("REBUILD_INDEX", "[{'id':'b1','name':'rebuilt','type':'B'}]");
        waitFor(() -> ((Number) app.result("getRebuildIndexProgress", "[]")).doubleValue() == 50);
        assertEquals("REINDEXING", app.result("getIndexStatus", "[]"));
        // Searches are refused while the rebuild runs.
        assertEquals("REBUILD_INDEX_IS_RUNNING", app.post("searchByKeywords", "['rebuilt',null,null,0,10]").get("retCode"));
        app.command("REBUILD_INDEX_END", "[]");
        waitFor(() -> "AVAILABLE".equals(app.result("getIndexStatus", "[]")));
        // After REBUILD_INDEX_END progress reads 100, and the rebuilt document is searchable.
        assertEquals(100, ((Number) app.result("getRebuildIndexProgress", "[]")).intValue());
        assertEquals(asList("b1"), ids(app.result("searchByKeywords", "['rebuilt',null,null,0,10]")));
        // setReindexing alone blocks searches in the same way, and clearing it lets them through.
        app.result("setReindexing", "[true]");
        assertEquals("REBUILD_INDEX_IS_RUNNING", app.post("searchDocumentById", "['b1']").get("retCode"));
        app.result("setReindexing", "[false]");
        assertTrue(app.found("b1"));
    }

    @Test
    public void setIndexDirectorySavesTheFolderAndTheServiceWorksThere() throws Exception {
        assertTrue(((String) app.result("getIndexDirectory", "[]")).endsWith("Index-quararix-index"));
        String moved = new File(app.dir, "moved").getPath();
        app.result("setIndexDirectory", "['" + moved + "']");
        assertEquals(moved, app.result("getIndexDirectory", "[]"));
        String settings = new String(Files.readAllBytes(new File(app.dir, "cfg/quararix.properties").toPath()), "ISO-8859-1");
        // The key is the web app's part from CommonUtil.getConfigKeyName, so context path
        // /quararix-index with name indexDir gives quararix-index.indexDir.
        assertTrue(settings, settings.contains("quararix-index.indexDir=" + moved));
        // The new folder starts with no index.
        assertEquals("EMPTY", app.result("getIndexStatus", "[]"));
        app.addAndWait("[{'id':'n1','name':'moved','type':'N'}]");
        // Once a document is written, the index in the new folder shows segments.gen in its read
        // subfolder.
        assertTrue(asList(new File(moved, "read").list()).contains("segments.gen"));
    }

    /**
     * The sorted union of both pages, so the paging test can check that together they cover every
     * hit.
     */
    private static Set<String> union(List<String> first, List<String> second) {
        Set<String> union = new TreeSet<String>(first);
        union.addAll(second);
        return union;
    }
}
