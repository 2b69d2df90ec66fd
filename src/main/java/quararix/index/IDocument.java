package quararix.index;

import java.io.Serializable;
import java.util.List;

/**
 * A document of the index. Each getter names the index field that holds its value.
 */
public interface IDocument extends Serializable {
    /**
     * Other documents name this one by its ID in their refid and affid lists.
     */
    String getId();

    String getName();

    String getAlias();

    String getDesc();

    String getContent();

    /** "1" marks a manual document, which an automatic one of the same ID does not replace. */
    String getFlag();

    String getPath();

    /** The IDs of the documents that this one refers to. */
    List<String> getRefid();

    /** The IDs of the documents that belong to this one. */
    List<String> getAffid();

    String getType();

    /**
     * The time is kept as text, like every other field.
     */
    String getLastModified();

    String getExtended();

    /** The document's number in the index that it was read from, or -1. */
    int getDocOrder();
}
