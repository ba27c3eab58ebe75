/*
 * Firestore operation kinds whose lowercase value labels diagnostic JSON and messages.
 */
package com.example.data

enum class FirestoreOperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
