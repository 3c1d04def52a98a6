/*
 * Unlike Realm, which stores every supported field type in its own file format, only String fields
 * reach the JSON file here, so after a restart other fields hold whatever the no-argument
 * constructor gives them.
 */
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realm database, which runs only on a device: it keeps the objects of each
 * RealmObject class in memory and writes their String fields as JSON to default.realm in the
 * app's files folder on every commit, so stored objects outlast a restart.
 */
public class Realm {
    private static final Map<String, Map<String, List<RealmObject>>> STORES = new HashMap<>();
    private final File file;
    private final Map<String, List<RealmObject>> objects;

    private Realm(File file, Map<String, List<RealmObject>> objects) {
        this.file = file;
        this.objects = objects;
    }

    public static Realm getInstance(Context context) {
        File file = new File(context.getFilesDir(), "default.realm");
        synchronized (STORES) {
            Map<String, List<RealmObject>> objects = STORES.get(file.getAbsolutePath());
            if (objects == null) {
                objects = load(file);
                STORES.put(file.getAbsolutePath(), objects);
            }
            return new Realm(file, objects);
        }
    }

    /**
     * Empty and unchecked: unlike Realm, which throws when objects are created or changed outside
     * a write transaction, this stub accepts changes at any time, and commitTransaction writes
     * whatever the shared store holds.
     */
    public void beginTransaction() {
    }

    /** The objects stay shared in memory, so an instance holds nothing of its own to release. */
    public void close() {
    }

    public void commitTransaction() {
        synchronized (STORES) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, List<RealmObject>> entry : objects.entrySet()) {
                    JSONArray array = new JSONArray();
                    for (RealmObject object : entry.getValue()) {
                        JSONObject record = new JSONObject();
                        for (Field field : stringFields(object.getClass())) {
                            record.put(field.getName(), field.get(object));
                        }
                        array.put(record);
                    }
                    json.put(entry.getKey(), array);
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException | IOException | IllegalAccessException e) {
                throw new IllegalStateException("Realm commit failed", e);
            }
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (STORES) {
                list(clazz.getName()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (STORES) {
            return new ArrayList<>((List<E>) list(clazz.getName()));
        }
    }

    void remove(List<? extends RealmObject> found, Class<?> clazz) {
        synchronized (STORES) {
            list(clazz.getName()).removeAll(found);
        }
    }

    private List<RealmObject> list(String className) {
        List<RealmObject> list = objects.get(className);
        if (list == null) {
            list = new ArrayList<>();
            objects.put(className, list);
        }
        return list;
    }

    static List<Field> stringFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getType() == String.class) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Map<String, List<RealmObject>> load(File file) {
        Map<String, List<RealmObject>> objects = new HashMap<>();
        if (!file.exists()) {
            return objects;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String className = names.next();
                Class<?> clazz = Class.forName(className);
                JSONArray array = json.getJSONArray(className);
                List<RealmObject> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    RealmObject object = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    JSONObject record = array.getJSONObject(i);
                    for (Field field : stringFields(clazz)) {
                        field.set(object, record.isNull(field.getName()) ? null : record.getString(field.getName()));
                    }
                    list.add(object);
                }
                objects.put(className, list);
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Realm file unreadable: " + file, e);
        }
        return objects;
    }
}
