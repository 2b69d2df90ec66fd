package quararix.index;

import java.util.List;

/**
 * A command that IndexService queues and its command thread carries out.
 */
public interface IIndexCommand {
    /**
     * The type decides which of the two values below is read.
     */
    IndexCommandType getIndexCommandType();

    /** The number that REBUILD_INDEX_COUNT carries. */
    int getIntValue();

    /** The documents that ADD_DOCUMENT, DELETE_DOCUMENT and REBUILD_INDEX carry. */
    List<IDocument> getDocumnetList();
}
