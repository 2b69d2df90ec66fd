package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The database of the modules, through Hibernate: the connection comes from hibernate.properties,
 * where system properties of the same names override it. Hibernate creates no table; the modules'
 * upgrade tasks do.
 */
public class DAOModule {
    private static final Logger log = Logger.getLogger(DAOModule.class);
    /**
     * One instance holds the one session factory.
     */
    private static DAOModule instance = new DAOModule();

    /**
     * Keeps the order of adding and drops a class added twice.
     */
    private final Set<Class<?>> pojoClasses = new LinkedHashSet<Class<?>>();
    private SessionFactory sessionFactory;

    public static DAOModule getInstance() {
        return instance;
    }

    /** Maps an annotated class; a module adds its classes before it first uses the database. */
    public synchronized void addPOJOClass(Class<?> pojoClass) {
        // Read only when the session factory is first built; classes added after that are never
        // mapped.
        pojoClasses.add(pojoClass);
    }

    /**
     * Synchronized, so concurrent first calls build only one factory.
     */
    private synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            Configuration configuration = new Configuration();
            for (Class<?> pojoClass : pojoClasses)
                configuration.addAnnotatedClass(pojoClass);
            sessionFactory = configuration.buildSessionFactory();
        }
        return sessionFactory;
    }

    /** Runs work in a transaction of a session of its own. */
    <R> R execute(Function<Session, R> work) {
        Session session = getSessionFactory().openSession();
        Transaction tx = session.beginTransaction();
        try {
            R result = work.apply(session);
            tx.commit();
            return result;
        } finally {
            // Still active only when work or the commit threw; the rollback runs and the exception
            // propagates.
            if (tx.isActive())
                tx.rollback();
            // The session is closed whether or not the work succeeded.
            session.close();
        }
    }

    /**
     * Runs the upgrade tasks of the package (see UpgradeTask) past the version that
     * t_module_version keeps for it, and keeps the version that each task reaches. The chain stops
     * where no task follows or where one fails.
     */
    public void upgrade(final String taskPackage) {
        // The tasks use the session's JDBC connection, so the version rows commit in this one
        // transaction once the chain stops.
        execute(session -> {
            session.doWork(conn -> runUpgradeTasks(conn, taskPackage));
            return null;
        });
    }

    private void runUpgradeTasks(Connection conn, String taskPackage) throws SQLException {
        // The upper-cased product name must be a DBType constant, such as "H2"; any other database
        // throws IllegalArgumentException.
        DBType type = DBType.valueOf(conn.getMetaData().getDatabaseProductName().toUpperCase());
        // The version table is created only on first use.
        if (!UpgradeHelper.isTableExists(conn, "t_module_version")) {
            PreparedStatement create = conn.prepareStatement(UpgradeHelper.getCreateSQL(type, "t_module_version",
                    new String[] { "c_module", "c_version" }, new ValueType[] { ValueType.STRING, ValueType.STRING },
                    new boolean[] { false, false }, new String[] { "c_module" }));
            create.executeUpdate();
            create.close();
        }
        PreparedStatement select = conn.prepareStatement("select c_version from t_module_version where c_module = ?");
        select.setString(1, taskPackage);
        ResultSet rs = select.executeQuery();
        // Null means the module has never run, so the chain starts at UpgradeTask_New.
        String version = rs.next() ? rs.getString(1) : null;
        select.close();
        while (true) {
            UpgradeTask task;
            try {
                // Version "1.2" looks for taskPackage + ".UpgradeTask_1_2".
                task = (UpgradeTask) Class.forName(taskPackage + ".UpgradeTask_"
                        + (version == null ? "New" : version.replace('.', '_'))).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // No class for this version means the module is current.
                return;
            } catch (ReflectiveOperationException e) {
                // A task class that exists but cannot be built is an error, not the end of the
                // chain.
                throw new IllegalStateException(e);
            }
            // The version stays where it was; versions that earlier tasks reached still commit.
            if (!task.doUpgrade(conn, type))
                return;
            // Version is null only on the first pass, so the first task inserts the row and later
            // tasks update it.
            PreparedStatement save = conn.prepareStatement(version == null
                    ? "insert into t_module_version (c_version, c_module) values (?, ?)"
                    : "update t_module_version set c_version = ? where c_module = ?");
            save.setString(1, task.getNewVersion());
            save.setString(2, taskPackage);
            save.executeUpdate();
            save.close();
            // The next class is looked up by this version, so each task must move the version on.
            version = task.getNewVersion();
            log.info("Module '" + taskPackage + "' upgraded to " + version);
        }
    }
}
