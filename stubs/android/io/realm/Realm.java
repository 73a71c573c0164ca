// Stand-in for Realm's io.realm.Realm: keeps the objects of each configuration in memory (shared by
// all instances of the process) and writes them as JSON to the configuration's file after every
// transaction; the first getInstance of a process reads that file back.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Unlike Realm, objects handed out or stored are plain copies made through Gson rather than live
 * managed objects, and no instance checks which thread uses it.
 */
public class Realm {

    static Context context;

    // One store per file; every access to a store holds this lock.
    private static final Map<File, Map<Class<?>, List<Object>>> STORES = new HashMap<>();

    // Dates are kept as milliseconds so they load back exactly.
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            out.value(date.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong());
        }
    }.nullSafe()).create();

    private final File file;
    private final Map<Class<?>, List<Object>> data;
    private boolean closed;

    private Realm(File file, Map<Class<?>, List<Object>> data) {
        this.file = file;
        this.data = data;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(configuration.file, STORES.computeIfAbsent(configuration.file, Realm::load));
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        synchronized (STORES) {
            return new RealmQuery<>(new ArrayList<>((List<E>) (List<?>) data.getOrDefault(clazz, new ArrayList<>())));
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    // Stores a copy of each object, in place of the stored one with the same primary key if any.
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            E stored = copy(object);
            List<Object> rows = data.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            // A class with no @PrimaryKey field leaves key null, so every object is appended.
            // Realm instead throws IllegalArgumentException for such a class and requires an open
            // write transaction, which this stub does not check.
            String key = primaryKey(object.getClass());
            int at = -1;
            for (int i = 0; key != null && i < rows.size(); i++) {
                if (Objects.equals(value(rows.get(i), key), value(stored, key))) {
                    at = i;
                }
            }
            if (at < 0) {
                rows.add(stored);
            } else {
                rows.set(at, stored);
            }
            managed.add(stored);
        }
        return managed;
    }

    // Saves when the transaction ends normally; otherwise reloads the last saved state and rethrows.
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (STORES) {
            boolean saved = false;
            try {
                transaction.execute(this);
                save();
                saved = true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                if (!saved) {
                    data.clear();
                    data.putAll(load(file));
                }
            }
        }
    }

    // Runs at once on the calling thread; a failure goes to onError instead of being thrown.
    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        // Realm runs the transaction on a background thread and returns a task to cancel it; here
        // nothing is returned.
        try {
            executeTransaction(transaction);
        } catch (Throwable error) {
            onError.onError(error);
        }
    }

    public void close() {
        // Only this instance is marked, and copyFromRealm and copyToRealmOrUpdate skip checkOpen,
        // whereas Realm throws on any use of a closed instance.
        closed = true;
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnError {

            void onError(Throwable error);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void save() throws IOException {
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, List<Object>> entry : data.entrySet()) {
            root.add(entry.getKey().getName(), GSON.toJsonTree(entry.getValue()));
        }
        Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<Class<?>, List<Object>> load(File file) {
        Map<Class<?>, List<Object>> data = new HashMap<>();
        if (!file.exists()) {
            return data;
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                List<Object> rows = new ArrayList<>();
                for (JsonElement row : entry.getValue().getAsJsonArray()) {
                    rows.add(GSON.fromJson(row, clazz));
                }
                data.put(clazz, rows);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    private static String primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field.getName();
            }
        }
        return null;
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }
}
