package quararix.index.store.ace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * File bytes live in the remote store, while names and modify times live in the t_index_file
 * table, so the two can disagree.
 */
public class ACEDirectory extends Directory implements Serializable {
	private static final long serialVersionUID = 1L;

	public ACEDirectory() {
		// A single-instance lock only guards writers inside this JVM.
		setLockFactory(new SingleInstanceLockFactory());
	}

	@Override
	public final synchronized String[] list() {

		ensureOpen();
		// The listing comes from the table, not from the remote store.
		List<String> fileNameList = ACEFileHelper.getInstance().listFile();
		String[] rtn = new String[fileNameList.size()];
		fileNameList.toArray(rtn);
		return rtn;
	}

	@Override
	public final boolean fileExists(String name) throws IOException {

		ensureOpen();
		// Existence is checked in the remote store, not in the table.
		return ACEFileServiceHelper.getInstance().isFileExist(name);
	}

	/**
	 * Returns the time the named file was last modified.
	 */
	@Override
	public final long fileModified(String name) throws IOException {

		ensureOpen();
		Date d = ACEFileHelper.getInstance().getLastModifyTime(name);
		// A file with no table row reports -1.
		if (d != null)
			return d.getTime();
		else
			return -1;
	}

	/**
	 * Set the modified time of an existing file to now.
	 */
	@Override
	public void touchFile(String name) throws IOException {
		ensureOpen();
		ACEFileHelper.getInstance().updateFile(name);
	}

	/**
	 * Returns the length in bytes of a file in the directory.
	 */
	@Override
	public final long fileLength(String name) throws IOException {

		ensureOpen();

		// The length is found by fetching the whole file, so it costs a full read.
		if (ACEFileServiceHelper.getInstance().isFileExist(name)) {
			byte[] b = ACEFileServiceHelper.getInstance().getBinaryFile(name);
			return b.length;
		} else
			throw new FileNotFoundException(name);

	}

	/**
	 * Removes an existing file in the directory.
	 */
	@Override
	public synchronized void deleteFile(String name) throws IOException {

		ensureOpen();
		if (ACEFileServiceHelper.getInstance().isFileExist(name)) {
			// The blob is removed, then the table row.
			ACEFileServiceHelper.getInstance().deleteFile(name);
			ACEFileHelper.getInstance().deleteFile(name);
		} else
			throw new FileNotFoundException(name);
	}

	/** Renames an existing file in the directory. */
	@Override
	public final synchronized void renameFile(String from, String to) throws IOException {

		ensureOpen();

		// The rename is a copy followed by a delete, so it is not atomic; the table rows follow.
		if (ACEFileServiceHelper.getInstance().isFileExist(from)) {
			byte[] b = ACEFileServiceHelper.getInstance().getBinaryFile(from);
			ACEFileServiceHelper.getInstance().saveBinaryFile(b, to);
			ACEFileHelper.getInstance().addFile(to);
			ACEFileServiceHelper.getInstance().deleteFile(from);
			ACEFileHelper.getInstance().deleteFile(from);
		} else
			throw new FileNotFoundException(from);

	}

	/**
	 * Returns a stream writing the file with the given name.
	 */
	@Override
	public IndexOutput createOutput(String name) throws IOException {
		ensureOpen();

		// Nothing is stored until flush or close.
		return new ACEOutputStream(name);
	}

	@Override
	public IndexInput openInput(String name) throws IOException {
		ensureOpen();
		if (fileExists(name))
			return new ACEInputStream(name);
		else
			throw new FileNotFoundException(name);
	}

	@Override
	public void close() {
	}

}
