/*
 * Checks HariFiles through the module's calls on a temporary folder holding b.txt, A.txt, c.txt
 * and an empty zfolder. It covers ordering with the limit, describing a file and a missing path,
 * the error for listing a file, and hasAllFiles against the app-op mode.
 */
package expo.modules.harilive

import android.app.AppOpsManager
import android.os.Process
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HariFilesTest : HostTest() {
  /**
   * Each file holds its own name as text, so b.txt is 5 bytes long, as describe asserts.
   */
  private val folder = Files.createTempDirectory("hari").toFile().apply {
    for (name in listOf("b.txt", "A.txt", "c.txt")) File(this, name).writeText(name)
    File(this, "zfolder").mkdir()
  }

  @Test
  fun listFilesGivesFoldersFirstThenNamesUpToTheLimit() {
    // The limit is passed as a Double, as JS sends it; 3 of the 4 entries means c.txt is cut.
    val list = JSONArray(call("listFiles", folder.path, 3.0) as String)
    // zfolder comes first as the only directory, and case-insensitive order puts A.txt before
    // b.txt.
    assertEquals(listOf("zfolder", "A.txt", "b.txt"), (0 until list.length()).map { list.getJSONObject(it).getString("name") })
    assertEquals(true, list.getJSONObject(0).getBoolean("directory"))
  }

  @Test
  fun describeAndItsErrors() {
    val file = JSONObject(call("describe", "$folder/b.txt") as String)
    assertEquals(5L, file.getLong("size"))
    assertEquals(false, file.getBoolean("directory"))
    assertNull(call("describe", "$folder/missing"))
    val error = assertThrows(IllegalArgumentException::class.java) { call("listFiles", "$folder/b.txt", 3.0) }
    assertEquals("Not a folder: $folder/b.txt", error.message)
  }

  @Test
  fun hasAllFilesFollowsTheGrantedState() {
    val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
    for ((mode, granted) in listOf(AppOpsManager.MODE_IGNORED to false, AppOpsManager.MODE_ALLOWED to true)) {
      // The mode is set for this app's uid and package, and hasAllFiles must follow each mode in
      // turn.
      appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, mode)
      assertEquals(granted, call("hasAllFiles"))
    }
  }
}
