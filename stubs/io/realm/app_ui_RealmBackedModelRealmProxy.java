/*
 * Stand-in for the proxy class that Realm's annotation processor generates for
 * app.ui.RealmBackedModel (Realm's Android library does not load on a desktop JVM): it holds the
 * model's one persisted field.
 */
package io.realm;

import app.ui.RealmBackedModel;
import io.realm.internal.RealmObjectProxy;

/**
 * A cached province; the app only counts these rows.
 */
public class app_ui_RealmBackedModelRealmProxy extends RealmBackedModel implements RealmObjectProxy {

    private int state_id;
}
