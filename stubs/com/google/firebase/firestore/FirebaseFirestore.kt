// Stand-in for Cloud Firestore, whose server can't be had here and whose SDK no registry serves:
// an in-process document store with only the members the project calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    /** The stored documents: collection name to document id to fields. */
    val documents = ConcurrentHashMap<String, MutableMap<String, Map<String, Any>>>()

    fun collection(collectionPath: String) =
        CollectionReference(documents.getOrPut(collectionPath) { ConcurrentHashMap() })

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val documents: MutableMap<String, Map<String, Any>>) {
    fun document(documentPath: String) = DocumentReference(documents, documentPath)
}

class DocumentReference internal constructor(
    private val documents: MutableMap<String, Map<String, Any>>,
    private val id: String
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(documents[id]))

    fun set(data: Map<String, Any>): Task<Void?> {
        documents[id] = HashMap(data)
        return Tasks.forResult(null)
    }
}

/** A missing document has no data; a missing field, or one of another type, reads as null. */
class DocumentSnapshot internal constructor(val data: Map<String, Any>?) {
    fun getBoolean(field: String) = data?.get(field) as? Boolean

    fun getLong(field: String) = (data?.get(field) as? Number)?.toLong()

    fun getString(field: String) = data?.get(field) as? String
}
