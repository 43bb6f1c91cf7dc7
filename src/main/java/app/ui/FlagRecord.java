package app.ui;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model whose accessors delegate to abstract read and write methods. The parent id (level)
 * has a write method but no read method here, so setParentId has no matching getter.
 */
public abstract class FlagRecord extends RealmObject {

    /**
     * realm$injectObjectContext() runs only for Realm proxy instances. A plain instance skips the
     * call.
     */
    public FlagRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public abstract int readCount();

    public abstract void writeCount(int count);

    public abstract String readName();

    public abstract void writeName(String name);

    public abstract String readTag();

    public abstract void writeTag(String tag);

    public abstract void writeLevel(int level);

    public abstract boolean readActive();

    public abstract void writeActive(boolean active);

    public int getId() {
        return this.readCount();
    }

    public void setId(int id) {
        this.writeCount(id);
    }

    public String getName() {
        return this.readName();
    }

    public void setName(String name) {
        this.writeName(name);
    }

    public String getTitle() {
        return this.readTag();
    }

    public void setTitle(String title) {
        this.writeTag(title);
    }

    public void setParentId(int parentId) {
        this.writeLevel(parentId);
    }

    public boolean isTag() {
        return this.readActive();
    }

    public void setTag(boolean tag) {
        this.writeActive(tag);
    }
}
