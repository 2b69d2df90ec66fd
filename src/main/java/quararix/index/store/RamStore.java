/*
 * Supplies a new in-memory Lucene directory on each call and ignores indexDir, so index contents
 * last only as long as that object.
 */
package quararix.index.store;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

/**
 * 
 * @ClassName: RamStore
 * @Description: 内存存储实现
 * 
 */
public class RamStore implements IStore {

	@Override
	public Directory createDirectory(String indexDir) throws IOException {
		return new RAMDirectory();
	}

	@Override
	public boolean ensureMakeDir(String dir) {
		return true;
	}

}
