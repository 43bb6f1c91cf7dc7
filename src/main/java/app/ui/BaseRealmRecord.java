package app.ui;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model whose getters and setters only delegate to the abstract read and write methods that
 * a subclass supplies.
 */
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


    public int getSize() {
        return this.readSize();
    }

    public void setSize(int size) {
        this.writeSize(size);
    }

    public int getLimit() {
        return this.readLimit();
    }

    public void setLimit(int limit) {
        this.writeLimit(limit);
    }

    public String getLabel() {
        return this.readLabel();
    }

    public void setLabel(String label) {
        this.writeLabel(label);
    }
}
