// Stand-in for Realm's io.realm.RealmChangeListener: the callback interface only.
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
