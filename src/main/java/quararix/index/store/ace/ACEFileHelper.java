/*
 * Keeps the table of stored file names and their last-modified times in step with the binary
 * store, through ACEFileDAO; ACEDirectory and ACEOutputStream call it after each change.
 */
package quararix.index.store.ace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ACEFileHelper {

	private static ACEFileHelper instance = new ACEFileHelper();

	private ACEFileHelper() {

	}

	public static ACEFileHelper getInstance() {
		return instance;
	}

	public void addFile(String fileName) {
		updateFile(fileName);
	}

	public void deleteFile(String fileName) {
		ACEFileDAO.getInstance().deleteById(fileName);
	}

	/**
	 * Loads the row, or builds one when none exists, then stamps the current time and saves, so an
	 * unknown name is created instead of failing.
	 */
	public void updateFile(String fileName) {
		ACEFile file = ACEFileDAO.getInstance().load(fileName);

		if (file == null) {
			file = new ACEFile();
			file.fileName = fileName;
		}

		file.lastModifyTime = new Date(System.currentTimeMillis());

		ACEFileDAO.getInstance().save(file);
	}

	public Date getLastModifyTime(String fileName) {
		ACEFile file = ACEFileDAO.getInstance().load(fileName);
		// An unknown name gives null, which ACEDirectory turns into -1.
		if (file != null)
			return file.lastModifyTime;
		else
			return null;

	}

	public List<String> listFile() {
		List<String> rtn = new ArrayList<String>();
		List<ACEFile> fileList = ACEFileDAO.getInstance().findAll();
		for (ACEFile file : fileList)
			rtn.add(file.fileName);
		return rtn;
	}

}
