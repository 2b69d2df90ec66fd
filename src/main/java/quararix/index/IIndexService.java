package quararix.index;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;

/**
 * The calls of the index service.
 */
public interface IIndexService {
    /**
     * The folder is written to the settings file, and the service then works there.
     */
    void setIndexDirectory(String indexDir) throws IOException;

    String getIndexDirectory() throws IOException;

    /**
     * REINDEXING while a rebuild runs; searches then fail with REBUILD_INDEX_IS_RUNNING.
     */
    IndexStatus getIndexStatus();

    /** Keyword search; filterType "+" keeps the listed types, "-" drops them. */
    List<IDocument> searchByKeywords(String keywords, List<String> filters, String filterType,
            int start, int size) throws IOException, InvalidTokenOffsetsException;

    /** The hit count and the search time in milliseconds, as text. */
    List<String> presearch(String keywords, List<String> filters, String filterType) throws IOException;

    /** The documents that refer to srcDoc. */
    List<IDocument> searchByReferenced(IDocument srcDoc, List<String> filters, boolean recursive)
            throws IOException;

    /** The documents that srcDoc refers to. */
    List<IDocument> searchReferringTo(IDocument srcDoc, List<String> filters, boolean recursive)
            throws IOException;

    List<IDocument> searchByFieldValue(String fieldName, String fieldValue) throws IOException;

    void commit() throws IOException;

    /**
     * Takes out the manual documents, those flagged "1".
     */
    boolean cleanManualIndex() throws IOException;

    /**
     * Only queues the command, so its effect shows once the command thread has carried it out.
     */
    void addCommand(IIndexCommand indexCommand) throws InterruptedException;
}
