package quararix.index.store;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * 
 * @ClassName: IStore
 * @Description: 存储接口
 * 
 */
public interface IStore {
	/**
	 * 根据索引目录创建文件目录对象
	 */
	Directory createDirectory(String indexDir) throws IOException;
	
	/**
	 * 根据索引目录创建文件目录
	 */
	boolean ensureMakeDir(String dir);
}
