// Stand-in for Android's MediaStore provider, which Robolectric lacks: it keeps the Downloads rows
// that are inserted, and their files, in a folder of its own. Register it under the authority
// MediaStore.AUTHORITY ("media").
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
  private val rows = HashMap<Long, ContentValues>()
  private var nextId = 1L
  private val folder by lazy { File(context!!.filesDir.parentFile, "media-store").apply { mkdirs() } }

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = nextId++
    rows[id] = ContentValues(values ?: ContentValues())
    return ContentUris.withAppendedId(uri, id)
  }

  /**
   * The selection and its args are ignored here: only the id at the end of the uri picks the row.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    val row = rows[ContentUris.parseId(uri)] ?: return 0
    values?.let(row::putAll)
    return 1
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val id = ContentUris.parseId(uri)
    File(folder, "$id").delete()
    return if (rows.remove(id) != null) 1 else 0
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val id = ContentUris.parseId(uri)
    if (id !in rows) throw FileNotFoundException("No row $uri")
    return ParcelFileDescriptor.open(File(folder, "$id"), ParcelFileDescriptor.parseMode(mode))
  }

  override fun getType(uri: Uri) = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

  /**
   * Every query gives null in this stub, unlike Android's MediaStore, which answers with a Cursor.
   */
  override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
}
