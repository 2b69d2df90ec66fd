package quararix.index;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * The standard analyzer, as of Lucene 2.9, for every field of the index.
 */
public class ContentStandardAnalyzer extends StandardAnalyzer {
    public ContentStandardAnalyzer() {
        // The version fixes the tokenizing rules, so searches match what was indexed.
        super(Version.LUCENE_29);
    }
}
