/*
 * Exposes three async calls to JS: appendFile concatenates one local file onto another,
 * publishAudio copies a finished recording into a public Downloads subfolder, and installApk hands
 * an APK to the system installer. Every incoming path goes through toFile first, which strips a
 * file scheme and percent-decodes it. installApk takes no lock. On API 29+ publishing goes through
 * MediaStore, with IS_PENDING set to 1 while the bytes are written and cleared afterwards. Older
 * versions copy straight into the public directory.
 */
package expo.modules.phonerecording

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Appends recording chunks, copies a finished recording into the
 * Downloads/Демо Диктофон folder (via MediaStore on API 29+, as a plain file
 * before that) and launches APK installs.
 *
 * All file IO in publishAudio / appendFile runs under `ioLock`, so concurrent
 * JS calls are serialized.
 */
class PhoneRecordingModule : Module() {
  private val ioLock = Any()

  override fun definition() = ModuleDefinition {
    Name("PhoneRecording")

    AsyncFunction("appendFile") { destPath: String, srcPath: String ->
      synchronized(ioLock) {
        val dest = toFile(destPath)
        val src = toFile(srcPath)
        // An absent or empty source leaves dest untouched and is not an error. The call still
        // returns dest's current length, e.g. 4096 if dest already held 4096 bytes.
        if (src.exists() && src.length() > 0L) {
          dest.parentFile?.mkdirs()
          // Append mode adds the chunk after the existing bytes instead of replacing them, and
          // creates dest if it is absent.
          FileOutputStream(dest, true).use { out ->
            FileInputStream(src).use { input -> input.copyTo(out) }
          }
        }
        dest.length()
      }
    }

    AsyncFunction("publishAudio") { path: String, displayName: String, existingUri: String? ->
      // Failures are reported to JS as CodedException.
      synchronized(ioLock) {
        val src = toFile(path)
        if (!src.exists() || src.length() == 0L) {
          throw CodedException("Local recording file is empty")
        }
        val ctx = appContext.reactContext
          ?: throw CodedException("App context lost")
        val resolver = ctx.contentResolver

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val downloadsPath = Environment.DIRECTORY_DOWNLOADS + "/Демо Диктофон"
          // Only a content: URI from an earlier publish is reused. A null or file: value falls
          // through to a fresh insert.
          var uri: Uri? = existingUri?.takeIf { it.startsWith("content:") }?.let { Uri.parse(it) }
          // Reuse the previously-published entry and overwrite its bytes.
          if (uri != null) {
            // Setting IS_PENDING back to 1 hides the existing entry while its bytes are rewritten.
            val pending = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 1) }
            // resolver.update() returns 0 if the row no longer exists. Treat
            // that as "no reusable slot" and fall through to a fresh insert.
            val rows = resolver.update(uri, pending, null, null)
            if (rows == 0) uri = null
          }
          if (uri == null) {
            val cv = ContentValues().apply {
              put(MediaStore.Downloads.DISPLAY_NAME, displayName)
              put(MediaStore.Downloads.MIME_TYPE, "audio/aac")
              put(MediaStore.Downloads.RELATIVE_PATH, downloadsPath)
              put(MediaStore.Downloads.IS_PENDING, 1)
            }
            uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv)
              ?: throw CodedException("Не удалось создать файл в Загрузках")
          }
          // Mode "wt" truncates before writing, so a shorter recording leaves no tail of the
          // previous bytes.
          resolver.openOutputStream(uri, "wt").use { out ->
            if (out == null) throw CodedException("Не удалось записать файл в Загрузки")
            FileInputStream(src).use { it.copyTo(out) }
          }
          // Clearing IS_PENDING makes the entry visible. SIZE is taken from the local source,
          // whose whole content was just copied.
          val done = ContentValues().apply {
            put(MediaStore.Downloads.IS_PENDING, 0)
            put(MediaStore.Downloads.SIZE, src.length())
          }
          resolver.update(uri, done, null, null)
          // Both branches return the same map shape. Only the uri scheme differs: content: here,
          // file: in the branch below.
          mapOf("uri" to uri.toString(), "folder" to "Download/Демо Диктофон")
        } else {
          val downloads = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Демо Диктофон")
          if (!downloads.exists() && !downloads.mkdirs()) {
            throw CodedException("Не удалось создать папку в Загрузках")
          }
          val outFile = File(downloads, displayName)
          // overwrite = true replaces an earlier file with the same displayName instead of
          // failing.
          src.copyTo(outFile, overwrite = true)
          mapOf("uri" to Uri.fromFile(outFile).toString(), "folder" to "Download/Демо Диктофон")
        }
      }
    }

    AsyncFunction("installApk") { path: String, askPermission: Boolean ->
      val ctx = appContext.reactContext
        ?: throw CodedException("App context lost")
      val src = toFile(path)
      // A file of 99999 bytes gets the same error as a missing file.
      if (!src.exists() || src.length() < 100000L) {
        throw CodedException("Файл обновления не найден")
      }

      // canRequestPackageInstalls exists from API 26 on, so older versions skip the permission
      // check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (!ctx.packageManager.canRequestPackageInstalls()) {
          if (askPermission) {
            val permIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
              data = Uri.parse("package:${ctx.packageName}")
              flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(permIntent)
          }
          // Without permission the call returns "need_permission" whether or not the settings
          // screen was opened.
          return@AsyncFunction "need_permission"
        }
      }

      // getUriForFile fails unless the app declares a FileProvider with this authority whose paths
      // cover src.
      val authority = "${ctx.packageName}.apkprovider"
      val uri = FileProvider.getUriForFile(ctx, authority, src)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI. NEW_TASK is required because ctx
        // is not an Activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
      }
      ctx.startActivity(intent)
      "started"
    }
  }

  /**
   * Resolves a JS-supplied path (file://, file:, or plain absolute) to a local
   * File, decoding percent-encoded sequences.
   */
  private fun toFile(path: String): File {
    val rawPath = when {
      path.startsWith("file://") -> path.removePrefix("file://")
      path.startsWith("file:") -> path.removePrefix("file:")
      else -> path
    }
    // Decoding turns percent escapes back into characters, e.g. "/x/my%20rec.aac" becomes "/x/my
    // rec.aac".
    return File(Uri.decode(rawPath))
  }
}
