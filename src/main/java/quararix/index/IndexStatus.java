package quararix.index;

public enum IndexStatus {
    /** The index directory is missing or the index cannot be opened. */
    INVALID,
    EMPTY,
    AVAILABLE,
    /**
     * A rebuild is running; searches are refused until it ends.
     */
    REINDEXING
}
