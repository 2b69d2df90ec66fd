package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * The rows of one mapped class T, with primary keys of type ID; each call runs in a transaction
 * of its own.
 */
public abstract class AbstractReportDAO<T, ID extends Serializable> {
    private final DAOModule module;
    private final Class<T> pojoClass;

    @SuppressWarnings("unchecked")
    protected AbstractReportDAO(DAOModule module) {
        this.module = module;
        // T is read from the subclass's extends clause, so only a direct subclass naming concrete
        // types works, as in extends AbstractReportDAO<Report, Long>. A type variable there throws
        // ClassCastException.
        this.pojoClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** The row with the ID, or null where there is none. */
    public T load(final ID id) {
        return module.execute(session -> session.get(pojoClass, id));
    }

    /** Inserts the row, or updates the row with its ID. */
    public void save(final T pojo) {
        // merge copies the state onto a managed instance; pojo itself is not attached.
        module.execute(session -> session.merge(pojo));
    }

    public void deleteById(final ID id) {
        module.execute(session -> {
            // Loading first makes a missing ID a no-op rather than an error.
            T pojo = session.get(pojoClass, id);
            if (pojo != null)
                session.delete(pojo);
            return null;
        });
    }

    public List<T> findAll() {
        // An HQL query by the class's full name.
        return module.execute(session -> session.createQuery("from " + pojoClass.getName(), pojoClass).list());
    }
}
