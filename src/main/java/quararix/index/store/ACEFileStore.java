/*
 * Supplies an IStore backed by ACEDirectory, which keeps files in a platform store service and a
 * database table, so ensureMakeDir has nothing to create.
 */
package quararix.index.store;

import java.io.IOException;

import org.apache.lucene.store.Directory;

import quararix.index.store.ace.ACEDirectory;

/**
 * 
 * @ClassName: ACEFileStore
 * @Description: ACE文件存储实现
 * 
 */
public class ACEFileStore implements IStore {

	@Override
	public Directory createDirectory(String indexDir) throws IOException {
		return new ACEDirectory();
	}

	@Override
	public boolean ensureMakeDir(String dir) {
		return true;
	}

}
