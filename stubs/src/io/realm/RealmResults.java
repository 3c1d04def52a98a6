package io.realm;

import java.util.List;

/**
 * Stand-in for Realm's query results: size, and clear, which deletes the found objects from the
 * Realm.
 */
public class RealmResults<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> found;

    RealmResults(Realm realm, Class<E> clazz, List<E> found) {
        this.realm = realm;
        this.clazz = clazz;
        this.found = found;
    }

    public int size() {
        return found.size();
    }

    public void clear() {
        realm.remove(found, clazz);
        found.clear();
    }
}
