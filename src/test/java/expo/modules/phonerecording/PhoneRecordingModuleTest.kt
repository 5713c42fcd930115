/*
 * Checks the module's functions by calling them by name through PhoneRecordingHost.start on a
 * Robolectric application, as the Expo runtime would. Each test writes its own input files into
 * the app's files or cache directory, and sets any install permission on the shadow package
 * manager first. appendFile checks read the returned length and the joined bytes. publishAudio
 * checks read the Downloads row and its contents back through the content resolver. installApk
 * checks read the returned status and the intent that the shadow application recorded.
 */
package expo.modules.phonerecording

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore.Downloads
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhoneRecordingModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Arguments go by position, and the builder casts args[0], args[1] and so on, so each list must
   * have the exact arity of the function it calls.
   */
  private val call = PhoneRecordingHost.start(app)

  private fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

  /**
   * A null existingUri asks for a new Downloads entry; the returned map carries "uri" and
   * "folder".
   */
  private fun publish(path: String, existingUri: String?) =
    call("publishAudio", listOf(path, "rec.aac", existingUri)) as Map<*, *>

  /**
   * Yields display name, relative path and IS_PENDING as strings, then the body as text, so index
   * 3 is always the file content.
   */
  private fun entry(uri: String): List<String> {
    val columns = arrayOf(Downloads.DISPLAY_NAME, Downloads.RELATIVE_PATH, Downloads.IS_PENDING)
    val row = app.contentResolver.query(Uri.parse(uri), columns, null, null, null)!!.use { c ->
      c.moveToFirst()
      List(columns.size) { c.getString(it) }
    }
    return row + app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes().decodeToString() }
  }

  @Test
  fun appendFileJoinsChunksAndSkipsMissingOrEmptyOnes() {
    val dest = File(app.filesDir, "rec.aac")
    assertEquals(3L, call("appendFile", listOf("file:${dest.path}", "file://${file("a.bin", "abc").path}")))
    // A %20 in the source path still finds "b c.bin", so the length is 3 + 2 = 5.
    assertEquals(5L, call("appendFile", listOf(dest.path, file("b c.bin", "de").path.replace(" ", "%20"))))
    // Empty and missing sources add nothing, so the length stays at 5.
    assertEquals(5L, call("appendFile", listOf(dest.path, file("empty.bin", "").path)))
    assertEquals(5L, call("appendFile", listOf(dest.path, "${app.filesDir}/missing.bin")))
    assertEquals("abcde", dest.readText())
  }

  @Test
  fun publishAudioWritesThenOverwritesItsDownloadsEntryOrMakesANewOneWhenItsRowIsGone() {
    val rec = file("rec.aac", "first take")
    val first = publish(rec.path, null)
    val uri = first["uri"] as String
    assertEquals("Download/Демо Диктофон", first["folder"])
    // An IS_PENDING of "0" shows the entry was finished, not left pending.
    assertEquals(listOf("rec.aac", "Download/Демо Диктофон", "0", "first take"), entry(uri))
    rec.writeText("second")
    // Passing the stored uri returns the same map and overwrites the bytes in place.
    assertEquals(first, publish(rec.path, uri))
    assertEquals("second", entry(uri)[3])
    // Once the row is deleted, the stale uri yields a different, fresh entry.
    app.contentResolver.delete(Uri.parse(uri), null, null)
    val fresh = publish(rec.path, uri)["uri"] as String
    assertNotEquals(uri, fresh)
    assertEquals("second", entry(fresh)[3])
  }

  @Test
  fun publishAudioRefusesAnEmptyRecording() {
    val error = assertThrows(CodedException::class.java) { publish(file("rec.aac", "").path, null) }
    assertEquals("Local recording file is empty", error.message)
  }

  @Test
  fun publishAudioBeforeApi29WritesAPlainFile() {
    // Forcing SDK_INT to 28 takes the path without MediaStore, which writes a file under the
    // public Downloads folder and returns a file: uri.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val result = publish(file("rec.aac", "take").path, null)
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val out = File(downloads, "Демо Диктофон/rec.aac")
    assertEquals(Uri.fromFile(out).toString(), result["uri"])
    assertEquals("take", out.readText())
  }

  private fun installApk(size: Int, askPermission: Boolean): Any? {
    // Only the size matters here, so the bytes are all zeros.
    val apk = File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(size)) }
    return call("installApk", listOf(apk.path, askPermission))
  }

  @Test
  fun installApkRefusesAnUpdateUnder100000Bytes() {
    // 99999 bytes is refused while 100000 passes in the tests below, which puts the limit at
    // 100000.
    val error = assertThrows(CodedException::class.java) { installApk(99999, true) }
    assertEquals("Файл обновления не найден", error.message)
  }

  @Test
  fun installApkWithoutPermissionOpensTheSettingOnlyWhenAsked() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Without permission, both calls return "need_permission", but only askPermission = true opens
    // the settings screen.
    assertEquals("need_permission", installApk(100000, false))
    assertNull(shadowOf(app).nextStartedActivity)
    assertEquals("need_permission", installApk(100000, true))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:ru.privilin.voice"), listOf(intent.action, intent.dataString))
  }

  @Test
  fun installApkWithPermissionOpensTheInstallerOnTheProviderUri() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("started", installApk(100000, true))
    val intent = shadowOf(app).nextStartedActivity
    // The installer gets a content uri whose path maps the cache directory, plus a read grant so
    // it can open the file.
    val uri = "content://ru.privilin.voice.apkprovider/cache/update.apk"
    assertEquals(listOf(Intent.ACTION_VIEW, uri, "application/vnd.android.package-archive", true),
      listOf(intent.action, intent.dataString, intent.type, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0))
  }
}
