// Stand-in for com.google.firebase.database.GenericTypeIndicator: names the type that
// DataSnapshot.getValue of the in-memory FirebaseDatabase stand-in returns (a HashMap for a node
// with children).
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
