/*
 * Stand-in for Realm's io.realm.Realm, whose Android library does not load on a desktop JVM: it
 * keeps the objects in memory for the life of the process, in one store that every instance
 * shares. As in Realm, each thread has one open instance, counted up by getDefaultInstance() and
 * down by close(), and a closed instance can't be used.
 */
package io.realm;

import java.io.Closeable;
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
public class Realm implements Closeable {

    /** Each thread's open instance. */
    private static final ThreadLocal<Realm> OPEN = new ThreadLocal<>();

    /** Runs the transactions given to executeTransactionAsync, one after another. */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    /** The store; its lock is the store's lock. */
    static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();

    /** Goes up with every change, so that results know when to look again. */
    static int version;

    /** The getDefaultInstance() calls on this thread not yet closed. */
    private int references;

    public static Realm getDefaultInstance() {
        Realm realm = OPEN.get();
        if (realm == null) {
            realm = new Realm();
            OPEN.set(realm);
        }
        realm.references++;
        return realm;
    }

    /** Closes this thread's instance once every getDefaultInstance() has been closed. */
    @Override
    public void close() {
        if (references > 0 && --references == 0) {
            OPEN.remove();
        }
    }

    public boolean isClosed() {
        return references == 0;
    }

    private void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /**
     * Makes a new object of the model's generated proxy class (for app.ui.Model,
     * io.realm.app_ui_ModelRealmProxy) and stores it.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        E object;
        try {
            String proxy = "io.realm." + clazz.getName().replace('.', '_') + "RealmProxy";
            object = clazz.cast(Class.forName(proxy).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " is not part of the schema", e);
        }
        synchronized (TABLES) {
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
        checkOpen();
        synchronized (TABLES) {
            Map<Class<?>, List<RealmObject>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : TABLES.entrySet()) {
                before.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                TABLES.clear();
                TABLES.putAll(before);
                version++;
                throw e;
            }
        }
    }

    /** Runs the transaction on a background thread, in that thread's own instance. */
    public void executeTransactionAsync(Transaction transaction) {
        checkOpen();
        ASYNC.execute(() -> {
            try (Realm realm = getDefaultInstance()) {
                realm.executeTransaction(transaction);
            }
        });
    }

    /** The stored objects of one model class; callers hold the store's lock. */
    static List<RealmObject> table(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    /**
     * The work of one write transaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }
}
