package quararix.index;

import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * Marks the terms that a search matched with an HTML tag.
 */
public class SearchHTMLFormatter extends SimpleHTMLFormatter {
    public SearchHTMLFormatter() {
        // A matched term then reads like "red <b>apple</b>" in name or content.
        super("<b>", "</b>");
    }
}
