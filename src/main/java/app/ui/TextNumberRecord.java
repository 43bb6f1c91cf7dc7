package app.ui;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model using the same delegating pattern: name, count, tag and level are read and written
 * only through the abstract pairs.
 */
public abstract class TextNumberRecord extends RealmObject {
    /**
     * realm$injectObjectContext() runs only when this object is a Realm proxy. A directly
     * constructed instance skips it.
     */
    public TextNumberRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public abstract String readName();

    public abstract void writeName(String name);

    public abstract int readCount();

    public abstract void writeCount(int count);

    public abstract String readTag();

    public abstract void writeTag(String tag);

    public abstract int readLevel();

    public abstract void writeLevel(int level);


    public String getName() {
        return this.readName();
    }

    public void setName(String name) {
        this.writeName(name);
    }

    public int getCount() {
        return this.readCount();
    }

    public void setCount(int count) {
        this.writeCount(count);
    }

    public String getTag() {
        return this.readTag();
    }

    public void setTag(String tag) {
        this.writeTag(tag);
    }

    public int getLevel() {
        return this.readLevel();
    }

    public void setLevel(int level) {
        this.writeLevel(level);
    }
}
