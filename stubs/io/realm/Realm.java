/*
 * Stand-in for Realm's io.realm.Realm, whose Android library does not load on a desktop JVM: it
 * keeps the objects in memory for the life of the process, in one store that every
 * getDefaultInstance() shares.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store: the objects of each model class in the order they were created. Transactions run
 * one at a time under the store's lock, as Realm's write transactions do.
 */
public class Realm {

    private static final Realm DEFAULT = new Realm();

    /** Runs the transactions given to executeTransactionAsync, one after another. */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    /** Goes up with every change, so that results know when to look again. */
    int version;

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Makes a new object of the model's generated proxy class (for app.ui.Model,
     * io.realm.app_ui_ModelRealmProxy) and stores it.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            String proxy = "io.realm." + clazz.getName().replace('.', '_') + "RealmProxy";
            object = clazz.cast(Class.forName(proxy).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " is not part of the schema", e);
        }
        synchronized (this) {
            table(clazz).add(object);
            version++;
        }
        return object;
    }

    /**
     * Runs the transaction. If it throws, the objects it created are dropped and the ones it
     * deleted come back, and the exception goes on to the caller.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (this) {
            Map<Class<?>, List<RealmObject>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                before.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                tables.clear();
                tables.putAll(before);
                version++;
                throw e;
            }
        }
    }

    /** Runs the transaction on a background thread. */
    public void executeTransactionAsync(Transaction transaction) {
        ASYNC.execute(() -> executeTransaction(transaction));
    }

    /** The stored objects of one model class; callers hold the store's lock. */
    List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    /**
     * The work of one write transaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }
}
