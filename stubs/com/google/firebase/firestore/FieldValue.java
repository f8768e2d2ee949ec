// Stand-in for com.google.firebase.firestore.FieldValue: markers that DocumentReference.set of the
// in-memory FirebaseFirestore stand-in applies (remove a field, add to a number).
package com.google.firebase.firestore;

public final class FieldValue {
    final boolean isDelete;
    final long incrementBy;

    private FieldValue(boolean isDelete, long incrementBy) {
        this.isDelete = isDelete;
        this.incrementBy = incrementBy;
    }

    public static FieldValue delete() {
        return new FieldValue(true, 0);
    }

    /** A missing or non-number field becomes l; a Long or Double field grows by l. */
    public static FieldValue increment(long l) {
        return new FieldValue(false, l);
    }
}
