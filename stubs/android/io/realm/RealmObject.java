// Stand-in for Realm's io.realm.RealmObject: base class of stored objects; the stand-in reads their fields by reflection.
package io.realm;

public abstract class RealmObject {
}
