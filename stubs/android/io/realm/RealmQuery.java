// Stand-in for Realm's io.realm.RealmQuery: filters a snapshot of one class's stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    /**
     * Each filter here removes rows from a fixed list; Realm queries the live table.
     */
    public RealmQuery<E> isNull(String fieldName) {
        rows.removeIf(o -> Realm.value(o, fieldName) != null);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        rows.removeIf(o -> !Objects.equals(Realm.value(o, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(rows));
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return rows.size();
    }
}
