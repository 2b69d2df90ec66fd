/*
 * Data access object for ACEFile rows keyed by file name, handed out as one lazily created shared
 * instance over the DAOModule.
 */
package quararix.index.store.ace;

import quararix.repository.AbstractReportDAO;
import quararix.repository.DAOModule;

public class ACEFileDAO extends AbstractReportDAO<ACEFile, String> {
	private static ACEFileDAO instance = null;

	public static ACEFileDAO getInstance() {
		if (instance == null)
			instance = new ACEFileDAO();
		return instance;
	}

	protected ACEFileDAO() {
		super(DAOModule.getInstance());
	}

}
