/*
 * Stand-in for Realm's io.realm.RealmResults (Realm's Android library does not load on a desktop
 * JVM): the objects a query found, kept up to date with the store.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The results of a query. Like Realm's, they are live: after a change to the store they show the
 * objects that match then.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private int version = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        synchronized (Realm.TABLES) {
            if (version != Realm.version) {
                rows = query.run();
                version = Realm.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Removes these objects from the store; true if there were any. */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.TABLES) {
            List<E> deleted = rows();
            Realm.table(query.clazz).removeAll(deleted);
            Realm.version++;
            return !deleted.isEmpty();
        }
    }
}
