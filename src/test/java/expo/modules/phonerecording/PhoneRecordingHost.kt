package expo.modules.phonerecording

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host example (see README): does the Expo runtime's part, calling the functions listed in `-Dcalls`. */
@RunWith(RobolectricTestRunner::class)
class PhoneRecordingHost {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(System.getProperty("allowInstalls").toBoolean())
    val call = start(app)
    for (line in System.getProperty("calls", "").lines().filter { it.isNotBlank() }) {
      val name = line.trim().substringBefore(' ')
      val json = JSONArray(line.substringAfter(name).replace("\$files", "${Uri.fromFile(app.filesDir)}").replace("\$cache", "${Uri.fromFile(app.cacheDir)}"))
      val args = List(json.length()) { i -> json.get(i).takeIf { it != JSONObject.NULL } }
      val result = try { call(name, args) } catch (e: Exception) { "error: ${e.message}" }
      println("$name -> $result")
      generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  started ${it.action} ${it.data} ${it.type}") }
    }
  }

  companion object {
    /** Creates the module on the app's context, as the runtime does, and calls its functions by name. */
    fun start(context: Context): (String, List<Any?>) -> Any? {
      val functions = PhoneRecordingModule().apply { appContext = AppContext(context) }.definition().functions
      return { name, args -> functions.getValue(name)(args) }
    }
  }
}
