/*
 * Maps one row of table t_index_file, keyed by file name, holding when a stored index file was
 * last written; ACEFileHelper creates, stamps and deletes these rows.
 */
package quararix.index.store.ace;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "t_index_file")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class ACEFile implements Serializable {

	private static final long serialVersionUID = -6829710610440636987L;

	String fileName;

	Date lastModifyTime;

	/**
	 * The annotations sit on the getters, so the persistence provider uses property access, and
	 * new mappings must also go on getters.
	 */
	@Id
	@Column(name = "c_filename")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Column(name = "c_lastmodifytime")
	public Date getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Date lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

}
