/*
 * Stand-in for the proxy class that Realm's annotation processor generates for
 * app.ui.BaseRealmRecord (Realm's Android library does not load on a desktop JVM): it holds the
 * persisted fields, under the names the queries use.
 */
package io.realm;

import app.ui.BaseRealmRecord;
import io.realm.internal.RealmObjectProxy;

/**
 * An ad category: its id, the id of its parent group (0 at the root) and its name.
 */
public class app_ui_BaseRealmRecordRealmProxy extends BaseRealmRecord implements RealmObjectProxy {

    private int id;
    private int group;
    private String name;

    @Override
    public int readSize() {
        return group;
    }

    @Override
    public void writeSize(int size) {
        group = size;
    }

    @Override
    public int readLimit() {
        return id;
    }

    @Override
    public void writeLimit(int limit) {
        id = limit;
    }

    @Override
    public String readLabel() {
        return name;
    }

    @Override
    public void writeLabel(String label) {
        name = label;
    }
}
