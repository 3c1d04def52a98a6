/*
 * Realm object holding one QSOID string as its primary key, so stored QSOIDs are unique.
 */
package com.calteto.reps.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class OldQSOIDs extends RealmObject {
    @PrimaryKey
    private String QSOID;
    public String getQSOID() { return QSOID; }
    public void setQSOID(String QSOID) { this.QSOID = QSOID; }
}
