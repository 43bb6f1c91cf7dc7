/*
 * Stand-in for Realm's io.realm.RealmQuery (Realm's Android library does not load on a desktop
 * JVM): conditions on the stored objects of one model class, matched on the fields of its proxy.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A query on one model class. Field names are those of the persisted fields of the model's
 * generated proxy (for example "state_id" on io.realm.app_ui_TextNumberRecordRealmProxy).
 */
public class RealmQuery<E extends RealmObject> {

    final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String distinctFieldName;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    /** Keeps only the first object of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        distinctFieldName = fieldName;
        return this;
    }

    /** The matching objects; the results follow later changes to the store. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The first matching object, or null if none matches. */
    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored objects that match now, in the order they were created. */
    List<E> run() {
        synchronized (Realm.TABLES) {
            List<E> found = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (RealmObject object : Realm.table(clazz)) {
                boolean matches = true;
                for (int i = 0; i < fieldNames.size() && matches; i++) {
                    matches = Objects.equals(valueOf(object, fieldNames.get(i)), values.get(i));
                }
                if (matches && (distinctFieldName == null || seen.add(valueOf(object, distinctFieldName)))) {
                    found.add(clazz.cast(object));
                }
            }
            return found;
        }
    }

    private static Object valueOf(RealmObject object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in "
                    + object.getClass().getSuperclass().getSimpleName(), e);
        }
    }
}
