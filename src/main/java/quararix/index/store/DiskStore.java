/*
 * Opens a file-system Lucene directory at the given path and creates that path on disk when it is
 * missing.
 */
package quararix.index.store;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import quararix.index.util.Utils;

/**
 * 
 * @ClassName: DiskStore
 * @Description: 磁盘存储实现
 * 
 */
public class DiskStore implements IStore {
	
	@Override
	public Directory createDirectory(String indexDir) throws IOException {
		// Set JVM-wide on every call and before open, naming the native OS file lock factory
		// class.
		System.setProperty("org.apache.lucene.store.FSDirectoryLockFactoryClass", "org.apache.lucene.store.NativeFSLockFactory");
		File path = new File(indexDir);
		return FSDirectory.open(path);
	}

	@Override
	public boolean ensureMakeDir(String dir) {
		if (dir == null)
			return false;
		if (!Utils.isDirExists(dir)) {
			try {
				// mkdirs returns false when the path could not be fully created, and that result
				// is passed back.
				return new File(dir).mkdirs();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

}
