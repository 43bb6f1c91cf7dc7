/*
 * Stand-in for Realm's io.realm.RealmObject (Realm's Android library does not load on a desktop
 * JVM): the base class of the app's model classes.
 */
package io.realm;

/**
 * Base of every model class that Realm stores. Realm keeps the objects of the subclasses'
 * generated proxies (see Realm#createObject).
 */
public abstract class RealmObject {
}
