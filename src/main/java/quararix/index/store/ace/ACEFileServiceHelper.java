/*
 * Wraps a platform binary store service, reached by reflection, behind four methods that take a
 * file name and turn every failure into a logged IOException. The constructor resolves the factory
 * and service classes and their methods once and obtains one service object, all held by the
 * single eagerly created instance. ACEDirectory, ACEInputStream and ACEOutputStream go through it
 * for each existence check, read, write and delete of file content, while ACEFileHelper keeps the
 * matching table rows.
 */
package quararix.index.store.ace;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ACEFileServiceHelper {

	private static final Logger log = Logger.getLogger(ACEFileServiceHelper.class);

	private static ACEFileServiceHelper instance = new ACEFileServiceHelper();

	public static ACEFileServiceHelper getInstance() {
		return instance;
	}

	/**
	 * These handles are set only by the constructor and only read afterwards; they stay null from
	 * the first lookup that failed onward.
	 */
	Class storeServiceFactoryClass = null;
	Method getStoreServiceMethod = null;
	Class storeServiceClass = null;
	Method isFileExistMethod = null;
	Method deleteFileMethod = null;
	Method getBinaryFileMethod = null;
	Method saveBinaryFileMethod = null;

	private Object storeServiceObject = null;

	/**
	 * Reflection is used to reach the platform store API, so the class loads without that library
	 * present. If setup fails, the error is logged and each later call logs and throws an
	 * IOException.
	 */
	private ACEFileServiceHelper() {
		try {
			// 通过反射调用ACE文件存储接口
			storeServiceFactoryClass = Class.forName("com.alibaba.appengine.api.store.StoreServiceFactory");
			getStoreServiceMethod = storeServiceFactoryClass.getMethod("getStoreService");
			storeServiceClass = Class.forName("com.alibaba.appengine.api.store.StoreService");
			isFileExistMethod = storeServiceClass.getMethod("isFileExist", String.class);
			deleteFileMethod = storeServiceClass.getMethod("deleteFile", String.class);
			getBinaryFileMethod = storeServiceClass.getMethod("getBinaryFile", String.class);
			saveBinaryFileMethod = storeServiceClass.getMethod("saveBinaryFile", byte[].class, String.class);
			// getStoreService is static, so invoke takes null as its target.
			storeServiceObject = getStoreServiceMethod.invoke(null);
		} catch (Exception e) {
			log.error("ACEFileServiceHelper init error:", e);
		}
	}

	public boolean isFileExist(String fileName) throws IOException {
		try {
			// On any failure, including a missing store, this throws, so callers see the real
			// error.
			return (Boolean) isFileExistMethod.invoke(storeServiceObject, fileName);
		} catch (Exception e) {
			log.error("isFileExist error:", e);
			throw new IOException("isFileExist error: " + fileName, e);
		}
	}

	public void deleteFile(String fileName) throws IOException {
		try {
			deleteFileMethod.invoke(storeServiceObject, fileName);
		} catch (Exception e) {
			log.error("deleteFile error:", e);
			throw new IOException("deleteFile error: " + fileName, e);
		}
	}

	public byte[] getBinaryFile(String fileName) throws IOException {
		try {
			// The whole file content comes back as one array; fileLength and ACEInputStream both
			// load it entirely.
			return (byte[]) getBinaryFileMethod.invoke(storeServiceObject, fileName);
		} catch (Exception e) {
			log.error("getBinaryFile error:", e);
			throw new IOException("getBinaryFile error: " + fileName, e);
		}
	}

	public void saveBinaryFile(byte[] b, String fileName) throws IOException {
		try {
			// Arguments must keep the bytes-then-name order of the signature resolved in the
			// constructor, or invoke throws and this becomes an IOException.
			saveBinaryFileMethod.invoke(storeServiceObject, b, fileName);
		} catch (Exception e) {
			log.error("saveBinaryFile error:", e);
			throw new IOException("saveBinaryFile error: " + fileName, e);
		}
	}

}
