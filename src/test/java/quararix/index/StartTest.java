/*
 * Builds a one-document Lucene index in a new temp folder, then starts the web app from web.xml on
 * that folder. It checks that a GET answers "Test OK" and that document w1 is found by id. Last,
 * it takes the thread named IndexCmdExecutor, stops the app, and expects that thread to end within
 * five seconds.
 */
package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

public class StartTest {
    @Test
    public void startedAsWebXmlJoinsItTheServletAnswersGetAndStoppingEndsTheCommandThread() throws Exception {
        // the index folder holds an index but no read copy, as an interrupted sync leaves it
        File dir = Files.createTempDirectory("quararix").toFile();
        // This is the index path WebApp derives from its dir, and the create flag true writes a
        // new index there.
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(dir, "cfg/Index-quararix-index")),
                new ContentStandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
        Document document = new Document();
        document.add(new Field("id", "w1", Field.Store.YES, Field.Index.NOT_ANALYZED));
        writer.addDocument(document);
        writer.close();
        // Null keeps the shipped indexStore setting, so the app runs with the store its own
        // resources name.
        WebApp app = new WebApp(null, dir);
        assertEquals("Test OK", app.get());
        assertTrue(app.found("w1"));
        // The thread is looked up while the app still runs; if no thread has that name, cmdThread
        // stays null and the join below throws.
        Thread cmdThread = null;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("IndexCmdExecutor"))
                cmdThread = thread;
        app.stop();
        // join returns after at most 5000 ms whether or not the thread ended, so isAlive decides
        // the outcome.
        cmdThread.join(5000);
        assertFalse(cmdThread.isAlive());
    }
}
