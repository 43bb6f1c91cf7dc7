package app.ui;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model using the same delegating pattern: city name, city id, state name and state id are
 * read and written only through the abstract pairs (name, count, tag and level).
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


    public String getCityName() {
        return this.readName();
    }

    public void setCityName(String cityName) {
        this.writeName(cityName);
    }

    public int getCityId() {
        return this.readCount();
    }

    public void setCityId(int cityId) {
        this.writeCount(cityId);
    }

    public String getStateName() {
        return this.readTag();
    }

    public void setStateName(String stateName) {
        this.writeTag(stateName);
    }

    public int getStateId() {
        return this.readLevel();
    }

    public void setStateId(int stateId) {
        this.writeLevel(stateId);
    }
}
