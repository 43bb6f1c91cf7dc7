/*
 * Base for Realm models. When constructed as a Realm proxy, it injects that proxy's object
 * context.
 */
package app.ui;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public abstract class RealmBackedModel extends RealmObject {
    public RealmBackedModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
}
