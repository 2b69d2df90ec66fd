/*
 * Wraps a Lucene Document as an IDocument, reading its stored fields by name. Id, name, alias,
 * desc and content can be overridden through setters. Each of their getters returns the override
 * when it holds non-blank text and otherwise falls back to the stored field. docOrder holds a
 * position supplied by the caller.
 */
package quararix.index;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class IndexDocument implements IDocument {
    private static final long serialVersionUID = 1L;
    private Document doc;
    private int docOrder;
    private String id;
    private String name;
    private String alias;
    private String desc;
	private String content;

    public IndexDocument(Document doc) {
        // Without an explicit position, docOrder is -1.
        this(doc, -1);
    }

    public IndexDocument(Document doc, int docOrder) {
        this.doc = doc;
        this.docOrder = docOrder;
    }

    public String getId() {
    	// A blank override counts as unset, so after setId("  ") this still returns the document's
    	// id field.
    	return containsValue(id) ? id : doc.get("id") ;
    }

    public String getName() {
    	return containsValue(name) ? name : doc.get("name");
    }

    public String getAlias() {
    	return containsValue(alias) ? alias : doc.get("alias");
    }

    public String getDesc() {
    	return containsValue(desc) ? desc: doc.get("desc");
    }

    public String getContent() {
    	return containsValue(content) ? content: doc.get("content");
    }

    /**
     * Fields from here on have no override and are always read directly from the document.
     */
    public String getFlag() {
        return doc.get("flag");
    }

    public String getPath() {
        return doc.get("path");
    }

    /**
     * Collects every stored value of the multi-valued refid field, in field order. Returns null,
     * not an empty list, when the field is absent.
     */
    public List<String> getRefid() {
        Field[] fields = doc.getFields("refid");
        if (fields != null && fields.length > 0) {
            int len = fields.length;
            List<String> rtn = new ArrayList<String>();
            for (int i = 0; i < len; i++) {
                rtn.add(fields[i].stringValue());
            }
            return rtn;
        }
        return null;
    }

    /**
     * Same rule as getRefid, applied to the affid field.
     */
    public List<String> getAffid() {
        Field[] fields = doc.getFields("affid");
        if (fields != null && fields.length > 0) {
            int len = fields.length;
            List<String> rtn = new ArrayList<String>();
            for (int i = 0; i < len; i++) {
                rtn.add(fields[i].stringValue());
            }
            return rtn;
        }
        return null;
    }

    public String getType() {
        return doc.get("type");
    }

    public String getLastModified() {
        return doc.get("lastModified");
    }

    public String getExtended() {
        return doc.get("extended");
    }
    
    public void setDocOrder(int docOrder) {
        this.docOrder = docOrder;
    }

    public int getDocOrder() {
        return docOrder;
    }
    
    public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Trims before testing, so whitespace-only strings are treated like null.
	 */
	private boolean containsValue(String s) {
		return s != null && !"".equals(s.trim()) ;
	}
}
