/*
 * Stand-in for the proxy class that Realm's annotation processor generates for
 * app.ui.TextNumberRecord (Realm's Android library does not load on a desktop JVM): it holds the
 * persisted fields, under the names the queries use.
 */
package io.realm;

import app.ui.TextNumberRecord;
import io.realm.internal.RealmObjectProxy;

/**
 * One city with its province: state_id, state_name, city_id, city_name.
 */
public class app_ui_TextNumberRecordRealmProxy extends TextNumberRecord implements RealmObjectProxy {

    private int state_id;
    private String state_name;
    private int city_id;
    private String city_name;

    @Override
    public String readName() {
        return city_name;
    }

    @Override
    public void writeName(String name) {
        city_name = name;
    }

    @Override
    public int readCount() {
        return city_id;
    }

    @Override
    public void writeCount(int count) {
        city_id = count;
    }

    @Override
    public String readTag() {
        return state_name;
    }

    @Override
    public void writeTag(String tag) {
        state_name = tag;
    }

    @Override
    public int readLevel() {
        return state_id;
    }

    @Override
    public void writeLevel(int level) {
        state_id = level;
    }
}
