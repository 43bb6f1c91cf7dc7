/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy (Realm's Android library does not load
 * on a desktop JVM): the interface of the proxy classes that Realm generates for each model.
 */
package io.realm.internal;

/**
 * Implemented by the generated proxy of each model class (io.realm.app_ui_…RealmProxy).
 */
public interface RealmObjectProxy {

    /**
     * Called by the model constructors. The stand-in's objects live in the one in-memory store
     * that created them, so there is no context to inject.
     */
    default void realm$injectObjectContext() {
    }
}
