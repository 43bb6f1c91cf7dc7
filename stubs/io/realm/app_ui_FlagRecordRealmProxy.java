/*
 * Stand-in for the proxy class that Realm's annotation processor generates for app.ui.FlagRecord
 * (Realm's Android library does not load on a desktop JVM): it holds the persisted fields, under
 * the names the queries use.
 */
package io.realm;

import app.ui.FlagRecord;
import io.realm.internal.RealmObjectProxy;

/**
 * A price category or price tag: its id, its parent's id (0 at the root), whether it is a tag,
 * its name and a second text (a title or an image address, as the writer gives it).
 */
public class app_ui_FlagRecordRealmProxy extends FlagRecord implements RealmObjectProxy {

    private int id;
    private int parent_id;
    private boolean tag;
    private String name;
    private String title;

    @Override
    public int readCount() {
        return id;
    }

    @Override
    public void writeCount(int count) {
        id = count;
    }

    @Override
    public String readName() {
        return name;
    }

    @Override
    public void writeName(String name) {
        this.name = name;
    }

    @Override
    public String readTag() {
        return title;
    }

    @Override
    public void writeTag(String tag) {
        title = tag;
    }

    @Override
    public void writeLevel(int level) {
        parent_id = level;
    }

    @Override
    public boolean readActive() {
        return tag;
    }

    @Override
    public void writeActive(boolean active) {
        tag = active;
    }
}
