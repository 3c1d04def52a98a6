/*
 * Realm object holding one RepID string as its primary key, unique per stored object.
 */
package com.calteto.reps.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class OldRepIDs extends RealmObject {
    @PrimaryKey
    private String RepID;
    public String getRepID() { return RepID; }
    public void setRepID(String repID) { RepID = repID; }
}
