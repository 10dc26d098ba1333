// Stand-in for androidx.core's FileProvider (not on Maven Central): getUriForFile alone,
// over the <cache-path> roots that the provider's meta-data names.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    /**
     * Gives null here; the real FileProvider gives a MIME type guessed from the file extension.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Deletes nothing and gives 0 here, whereas the real FileProvider deletes the file behind the
     * URI.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")!!
            val path = file.canonicalPath
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG || xml.name != "cache-path") continue
                val root = File(context.cacheDir, xml.getAttributeValue(null, "path") ?: "").canonicalPath
                if (path.startsWith("$root/")) {
                    val name = xml.getAttributeValue(null, "name")
                    return Uri.parse("content://$authority/$name/" + Uri.encode(path.substring(root.length + 1), "/"))
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
