/*
 * Replays a file of steps on an AppDriver. Each line's first word selects a driver call or sets
 * fields on LoginManager or Reprint; a failing step is reported and the run goes on. After every
 * step, the screen is shot and printed. Calendar events and outside intents are printed once each
 * through printed, while notification and driver carry state from one step to the next.
 */
package be.cyvarix.ucm

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.recyclerview.widget.RecyclerView
import com.facebook.login.LoginManager
import com.github.ajalt.reprint.core.Reprint
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * The start command (`./start`, see the README): the app from its launcher activity, driven by plain
 * steps, one a line, from the file in -Dsteps. After each step it prints the texts on screen and writes a
 * PNG of the screen to the folder in -Dshots. Steps for the person: type, click, back, wait, scroll; steps
 * for the phone and the services outside the app: permit, pick, date, at, push, tap notification, facebook,
 * finger, link, restart (the README tells each). A view id may end in #N: the N-th view with that id.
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
        // Registered before the first start, so every calendar write of the app lands in this
        // provider and can be printed after each step.
        val calendar = Robolectric.setupContentProvider(AppDriver.Calendar::class.java, CalendarContract.AUTHORITY)
        var driver = AppDriver().start()
        // The last push's notification, kept for a later tap step; a push that shows none sets it
        // back to null.
        var notification: Notification? = null
        show(driver, 0, "start", shots)
        // Lines are trimmed, and blank and #-comment lines are dropped before numbering, so i, and
        // with it the shot numbers, count steps and not file lines.
        File(System.getProperty("steps")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEachIndexed { i, step ->
                val words = step.split(" ")
                // Everything after the first space, spaces kept, for steps that take a whole key,
                // path or URL; a one-word step gets itself back.
                val rest = step.substringAfter(' ')
                // A failing step only prints its message; the run goes on and the screen is still
                // shown.
                try {
                    // type keeps spaces in its text, and an absent text clears the field. wait
                    // takes seconds, fractions allowed, with 1 by default. date expands {today±N}
                    // and reads dd/MM/yyyy plus an optional HH:mm time. "push token" passes a
                    // token; any other push takes a content type, a content id and a title made of
                    // the remaining words. facebook takes an email, a first name and the rest as
                    // the last name. Unknown words are printed, not failed.
                    when (words[0]) {
                        "type" -> driver.type(words[1], dated(step.split(" ", limit = 3).getOrElse(2) { "" }))
                        "click" -> driver.click(rest)
                        "back" -> driver.back()
                        "wait" -> driver.settle((words.getOrElse(1) { "1" }.toDouble() * 1000).toLong())
                        "scroll" -> (driver.find(words[1]) as RecyclerView).scrollToPosition(words[2].toInt()).also { driver.settle() }
                        "permit" -> driver.permit(words[1] == "yes")
                        "pick" -> driver.answer(Intent().setData(Uri.fromFile(File(rest).absoluteFile)))
                        "date" -> driver.date(words[1], LocalDate.parse(dated(words[2]), DateTimeFormatter.ofPattern("dd/MM/yyyy")), words.getOrNull(3)?.let(LocalTime::parse))
                        "at" -> driver.at(words[1].toDouble(), words[2].toDouble()).settle()
                        "push" -> if (words[1] == "token") driver.pushToken(words[2])
                            else notification = driver.push(step.split(" ", limit = 4)[3], "content_type" to words[1], "content_id" to words[2])
                                .also { println("  notification: ${it?.extras?.getString(Notification.EXTRA_TITLE) ?: "none shown"}") }
                        "tap" -> driver.tap(notification ?: throw AssertionError("no notification shown"))
                        "facebook" -> LoginManager.account = LoginManager.Account("fb-${words[1]}", words[1],
                            JSONObject().put("email", words[1]).put("first_name", words[2]).put("last_name", words.drop(3).joinToString(" ")))
                        "finger" -> { Reprint.hardwarePresent = true; Reprint.fingerprintEnrolled = true; Reprint.nextScanRecognized = words[1] == "yes" }
                        "link" -> driver.tapLink(rest)
                        "restart" -> driver = AppDriver().start()
                        else -> println("unknown step: $step")
                    }
                } catch (e: Throwable) {
                    println("step failed: ${e.message}")
                }
                show(driver, i + 1, step, shots)
                // printed.add is true only the first time an event is seen, so each event is
                // printed once, right after the step that wrote it.
                calendar.events.values.filter { printed.add(it) }.forEach { row ->
                    val (start, end) = listOf(CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND).map { Date(row.getAsLong(it)) }
                    println("  on the phone's calendar: ${row.getAsString(CalendarContract.Events.TITLE)}, $start to $end")
                }
            }
    }

    /** What the app sent outside or wrote to the calendar, printed once (the answering steps read it later). */
    private val printed = mutableSetOf<Any>()

    /**
     * {today+3} becomes the date 3 × 86,400,000 ms from now, in dd/MM/yyyy, and {today-1} is
     * yesterday; text without the pattern comes back unchanged.
     */
    private fun dated(text: String) = Regex("""\{today([+-]\d+)}""").replace(text) {
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + it.groupValues[1].toLong() * 86_400_000))
    }

    private fun show(driver: AppDriver, n: Int, step: String, shots: File) {
        // Two-digit names keep the shots in step order up to 99; step 7 writes 07.png.
        val file = File(shots, "%02d.png".format(n))
        driver.screenshot(file)
        println("> $step\n[${driver.activity.javaClass.simpleName}] $file\n${driver.screen()}")
        driver.outside.filter { printed.add(it) }.forEach {
            println("  opened outside the app: ${it.action} ${it.dataString ?: it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString() ?: ""}")
        }
    }
}
