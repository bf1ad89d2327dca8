/*
 * Files the page hands over (blob: and data: downloads): save writes them to Downloads/OrderAudit,
 * notes them in the tray and tells the activity with a content Uri from the app's FileProvider;
 * open shows a Uri in whatever app takes its type.
 */
package pk.torteno.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

object Files {
    const val AUTHORITY = "pk.torteno.app.files"

    fun save(act: MainActivity, name: String, mime: String, bytes: ByteArray) {
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/OrderAudit")
        dir.mkdirs()
        val f = File(dir, name)
        f.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(act, AUTHORITY, f)
        Notifier.saved(act, name, uri, mime)
        act.runOnUiThread { act.fileSaved(name, uri, mime) }
    }

    /** True when an app took the Uri. */
    fun open(act: Activity, uri: Uri, mime: String): Boolean = try {
        act.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    } catch (e: ActivityNotFoundException) { false }
}
