/*
 * Runs the shared store check of WebApp on an app whose indexStore is
 * quararix.index.store.RamStore, then expects the reported index directory to be missing or empty.
 */
package quararix.index;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class RamStoreTest {
    @Test
    public void ramStoreKeepsTheIndexLikeDiskStore() throws Exception {
        WebApp app = new WebApp("quararix.index.store.RamStore");
        app.assertStoreKeepsTheIndex();
        // nothing of the index is on disk
        String indexDir = (String) app.result("getIndexDirectory", "[]");
        assertFalse(new File(indexDir).exists() && new File(indexDir).list().length > 0);
        app.stop();
    }
}
