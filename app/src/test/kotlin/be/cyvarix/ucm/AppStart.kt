package be.cyvarix.ucm

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The start command (`./start`, see the README): the app from its launcher activity, driven by plain
 * steps, one a line, from the file in -Dsteps. After each step it prints the texts on screen and writes a
 * PNG of the screen to the folder in -Dshots. Steps:
 *   type <view id> <text>     click <view id or shown text>     back     wait <seconds>
 * A bottom navigation item is clicked by its id (menu_articles...). A typed {today+N} (or -N) is the day N days
 * from today, as the app's date fields take it (dd/MM/yyyy). Not named *Test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        println("backend: ${AppDriver.backend.baseUrl}")
        val shots = File(System.getProperty("shots") ?: "shots")
        val driver = AppDriver().start()
        show(driver, 0, "start", shots)
        File(System.getProperty("steps")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEachIndexed { i, step ->
                val words = step.split(" ", limit = 3)
                try {
                    when (words[0]) {
                        "type" -> driver.type(words[1], dated(words.getOrElse(2) { "" }))
                        "click" -> driver.click(step.substringAfter(' '))
                        "back" -> driver.back()
                        "wait" -> driver.settle((words.getOrElse(1) { "1" }.toDouble() * 1000).toLong())
                        else -> println("unknown step: $step")
                    }
                } catch (e: Throwable) {
                    println("step failed: ${e.message}")
                }
                show(driver, i + 1, step, shots)
            }
    }

    private fun dated(text: String) = Regex("""\{today([+-]\d+)}""").replace(text) {
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + it.groupValues[1].toLong() * 86_400_000))
    }

    private fun show(driver: AppDriver, n: Int, step: String, shots: File) {
        val file = File(shots, "%02d.png".format(n))
        driver.screenshot(file)
        println("> $step\n[${driver.activity.javaClass.simpleName}] $file\n${driver.screen()}")
        driver.outside.forEach { println("  opened outside the app: ${it.action} ${it.dataString ?: ""}") }
        driver.outside.clear()
    }
}
