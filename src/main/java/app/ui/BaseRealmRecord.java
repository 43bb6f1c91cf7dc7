/*
 * Realm model base whose public accessors only forward to abstract read and write pairs that
 * subclasses implement: group maps to size, id to limit and name to label. The getters and setters
 * keep no state of their own. Each value lives behind its abstract pair, so a change to this
 * mapping changes which stored field every caller reads or writes.
 */
package app.ui;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public abstract class BaseRealmRecord extends RealmObject {

    /**
     * realm$injectObjectContext() runs only when this object is a Realm proxy. A directly
     * constructed instance skips the call.
     */
    public BaseRealmRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public abstract int readSize();

    public abstract void writeSize(int size);

    public abstract int readLimit();

    public abstract void writeLimit(int limit);

    public abstract String readLabel();

    public abstract void writeLabel(String label);


    public int getGroup() {
        return this.readSize();
    }

    public void setGroup(int group) {
        this.writeSize(group);
    }

    public int getId() {
        return this.readLimit();
    }

    public void setId(int id) {
        this.writeLimit(id);
    }

    public String getName() {
        return this.readLabel();
    }

    public void setName(String name) {
        this.writeLabel(name);
    }
}
