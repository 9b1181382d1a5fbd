// Stand-in for Firebase Storage (Google's service cannot be had here): a working replacement on a
// local folder, the system property "firebase.storage.dir" or by default <files dir>/firebase-storage.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class FirebaseStorage private constructor() {
    internal val folder: File
        get() = System.getProperty("firebase.storage.dir")?.let { File(it) }
            ?: File(FirebaseApp.getInstance().applicationContext.filesDir, "firebase-storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    fun getReferenceFromUrl(url: String): StorageReference =
        reference.child(Uri.parse(url).path ?: "")

    companion object {

        @JvmStatic
        fun getInstance(): FirebaseStorage =
            FirebaseApp.getInstance().component(FirebaseStorage::class.java) { FirebaseStorage() }
    }
}

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    val name: String
        get() = path.substringAfterLast('/')

    private val file: File
        get() = File(storage.folder, path)

    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    val downloadUrl: Task<Uri>
        get() = complete { Uri.fromFile(existing()) }

    val metadata: Task<StorageMetadata>
        get() = complete { StorageMetadata(null, existing().lastModified()) }

    fun getFile(destination: File): FileDownloadTask = FileDownloadTask().also { task ->
        task.run { existing().copyTo(destination, overwrite = true); FileDownloadTask.TaskSnapshot() }
    }

    fun putStream(stream: InputStream): UploadTask = putStream(stream, StorageMetadata(null, 0))

    // The metadata is ignored, so a later metadata read gives a null content type; Firebase stores
    // the given type with the object.
    fun putStream(stream: InputStream, metadata: StorageMetadata): UploadTask = UploadTask().also { task ->
        task.run {
            file.parentFile?.mkdirs()
            stream.use { input -> file.outputStream().use { input.copyTo(it) } }
            UploadTask.TaskSnapshot(this)
        }
    }

    fun putFile(uri: Uri): UploadTask = putFile(uri, StorageMetadata(null, 0))

    fun putFile(uri: Uri, metadata: StorageMetadata): UploadTask =
        putStream(FirebaseApp.getInstance().applicationContext.contentResolver.openInputStream(uri)!!, metadata)

    private fun existing(): File = file.takeIf { it.isFile } ?: throw StorageException("Object does not exist at location: $path")

    private fun <T> complete(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        mainHandler.post {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}

class StorageMetadata internal constructor(val contentType: String?, val updatedTimeMillis: Long) {
    class Builder {
        var contentType: String? = null

        fun setContentType(type: String?): Builder = apply { contentType = type }

        fun build(): StorageMetadata = StorageMetadata(contentType, 0)
    }
}

fun storageMetadata(init: StorageMetadata.Builder.() -> Unit): StorageMetadata =
    StorageMetadata.Builder().apply(init).build()

class StorageException(message: String) : Exception(message)

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

class FileDownloadTask internal constructor() : StorageTask<FileDownloadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor()
}

class UploadTask internal constructor() : StorageTask<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(val storage: StorageReference)
}
