package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's query: equality on String fields, ANDed, then findAll.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Field names are checked only when findAll runs, whereas Realm rejects an unknown field name
     * as soon as equalTo is called.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new String[]{fieldName, value});
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        try {
            for (E object : realm.all(clazz)) {
                boolean matches = true;
                for (String[] condition : conditions) {
                    Field field = clazz.getDeclaredField(condition[0]);
                    field.setAccessible(true);
                    Object value = field.get(object);
                    matches &= condition[1] == null ? value == null : condition[1].equals(value);
                }
                if (matches) {
                    found.add(object);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown field in query on " + clazz.getName(), e);
        }
        return new RealmResults<>(realm, clazz, found);
    }
}
