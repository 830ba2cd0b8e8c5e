/*
 * Drives the app under Robolectric with a stack of ActivityControllers that follows the app's
 * task. launch pushes a controller. settle pumps the main looper, launches the app's own started
 * intents, records all other intents in outside and pops finished activities. Each person-like
 * action finds a view by id name or text across the activity and dialog windows, acts on it, then
 * settles so the app's reaction is on screen. The backend starts lazily once per JVM, and its URL
 * is set as a system property before the app first runs.
 */
package be.cyvarix.ucm

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.BaseColumns
import android.provider.CalendarContract
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import be.cyvarix.ucm.backend.Backend
import be.cyvarix.ucm.backend.Baby
import be.cyvarix.ucm.backend.Pregnancy
import be.cyvarix.ucm.backend.State
import be.cyvarix.ucm.backend.User
import be.cyvarix.ucm.fcm.MyFirebaseMessagingService
import be.cyvarix.ucm.features.account.TokenInfos
import be.cyvarix.ucm.network.ApiRetriever
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.firebase.messaging.RemoteMessage
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime

/**
 * Uses the app as a person would, for the tests and the start command: starts it from the manifest's
 * launcher activity, follows the activities it starts and finishes, types, clicks, goes back, and tells
 * what the screen shows. The backend stand-in runs in this process; a system property points the app at it.
 */
class AppDriver {
    val app = RuntimeEnvironment.getApplication()

    init {
        // As on a device, the public folders (Pictures, Documents) lie in the external storage that file providers share.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
    }
    /**
     * Controllers of the app's own activities, with the bottom of the task first; the last one is
     * the top activity that every action works on.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    val activity: Activity get() = stack.last().get()
    /** Intents the app sent outside itself (browser, share, calendar...). */
    val outside = mutableListOf<Intent>()

    /**
     * The order matters: the backend and its URL property must exist, and the session and event
     * bus must be cleared, before the launcher activity is created, so nothing from an earlier run
     * reaches the new screens.
     */
    fun start(): AppDriver {
        backend // up before the app first reads its server URL
        ApiRetriever.tokenInfos = null // a start is a new process: a session comes from the stored keys only
        // and has a new event bus: one kept from an earlier test holds that test's screens, which take sticky events
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        // a thread that an earlier test's app left running may have put its session back just after it was cleared
        if (TokenInfos.fromKeyStore(app) == null) ApiRetriever.tokenInfos = null
        return this
    }

    private fun launch(intent: Intent) {
        // An intent with FLAG_ACTIVITY_CLEAR_TASK first empties the stack from the top down, as
        // clearing the task does on a phone.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) close(stack.removeLast())
        // The covered activity is paused and stopped but kept, so that when the new top finishes,
        // settle can restart and resume it.
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    private fun close(controller: ActivityController<out Activity>) {
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * A new user of the backend, expecting one baby in [weeksLeft] weeks ([prepare] may then change what
     * the server holds: names, births, more babies), logged in through the login screen: the app is then
     * on MainActivity.
     */
    fun signIn(email: String = "parent${++users}@example.be", password: String = "secret1", weeksLeft: Long = 20,
               prepare: State.(Pregnancy) -> Unit = {}): AppDriver {
        // The new user, pregnancy and baby are linked by ids from state.newId(). prepare runs
        // last, under the same lock, so it sees all three and can change them before the app reads
        // anything.
        val state = backend.state
        synchronized(state) {
            val user = User(state.newId(), email, password).apply { firstname = "Anna"; lastname = "Peeters"; zipcode = "1000"; countryCode = "BE" }
            state.users[user.id] = user
            // The due date is weeksLeft weeks after the backend's today; the default of 20 puts it
            // 140 days ahead.
            val pregnancy = Pregnancy(state.newId(), user.id, state.today().plusWeeks(weeksLeft))
            state.pregnancies[pregnancy.id] = pregnancy
            val baby = Baby(state.newId(), pregnancy.id, "Bébé", null)
            state.babies[baby.id] = baby
            state.prepare(pregnancy)
        }
        if (stack.isEmpty()) start()
        // login_button is clicked once before the fields are typed and once after them; the second
        // click settles for 1000 ms.
        click("login_button").type("login_edittext", email).type("password_edittext", password)
        click("login_button", 1000)
        return until { activity.javaClass.simpleName != "LoginActivity" }.settle(1000)
    }

    /**
     * Runs the main looper, its clock going on as the real one does (so delayed work runs), and waits
     * for the work the app hands to other threads; follows activities.
     */
    fun settle(millis: Long = 600): AppDriver {
        // Each round moves the main looper's clock 20 ms forward, handles started and finished
        // activities, then sleeps 20 ms of real time so other threads can progress. The do-while
        // runs at least one round even for millis 0, and 600 ms allows at most 30 rounds.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            while (true) {
                val next = shadowOf(app).nextStartedActivity ?: break
                // Started intents are drained in order. One that names an activity of this package
                // is launched onto the stack; any other, including an implicit one with no
                // component, is only recorded in outside.
                if (next.component?.packageName == app.packageName) launch(next) else outside += next
            }
            // An activity that finished under the top one (e.g. the login screen after opening the main one) leaves the stack.
            stack.dropLast(1).filter { it.get().isFinishing }.forEach { stack.remove(it); if (!it.get().isDestroyed) it.destroy() }
            // When the top finishes, the activity under it is restarted and resumed. The loop
            // repeats while the uncovered one is finishing too, but it never removes the last
            // activity.
            while (stack.size > 1 && stack.last().get().isFinishing) {
                close(stack.removeLast())
                stack.last().restart().resume()
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return this
    }

    /** Settles until [done] holds, at most [max] ms (a loaded machine answers slowly), else fails showing the screen. */
    fun until(max: Long = 20_000, done: AppDriver.() -> Boolean): AppDriver {
        // done is checked before each 100 ms settle and once more after the deadline, so a
        // condition that turns true in the last round still passes.
        val end = System.currentTimeMillis() + max
        while (!done() && System.currentTimeMillis() < end) settle(100)
        if (!done()) throw AssertionError("not reached in $max ms; on screen:\n${screen()}")
        return this
    }

    /** The dialogs showing, leaving out those of a finished or destroyed activity, as the phone removes them. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { d ->
        var c = d.context
        // Unwraps the dialog's context down to its Activity; a dialog whose context leads to no
        // activity is kept for as long as it is showing.
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        d.isShowing && (c as? Activity)?.let { it.isFinishing || it.isDestroyed } != true
    }

    /** The windows on screen, the top one last: the activity, then the dialogs shown over it. */
    fun windows(): List<View> = listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }

    /**
     * Walks the tree depth first, each parent before its children, and skips the whole subtree of
     * any ViewPager page that is not the current one.
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) root.getChildAt(i).takeIf { onCurrentPage(it) }?.let { yieldAll(views(it)) }
    }

    /**
     * A view with no id, or with an id that has no resource name, gives null instead of throwing.
     */
    private fun idName(view: View) =
        if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** A shown view by its id name or, failing that, by its shown text, in the top window first; "id#N": the N-th one. */
    fun find(key: String): View {
        // Splits a trailing #N off the key: "save_button#2" gives the name save_button and n 2,
        // and a plain key gives n 1. The match is greedy, so only the last #digits count.
        val (name, n) = Regex("(.+)#(\\d+)").matchEntire(key)?.destructured?.let { (k, i) -> k to i.toInt() } ?: (key to 1)
        // Windows are searched top first, and within a window id matches come before text matches,
        // so n counts the top window's id matches, then its text matches, then those of the window
        // beneath.
        return windows().asReversed().asSequence()
            .flatMap { w -> views(w).filter { it.isShown && idName(it) == name } + views(w).filter { it.isShown && it is TextView && it.text.toString() == name } }
            .drop(n - 1).firstOrNull() ?: throw AssertionError("no view '$key' on screen:\n${screen()}")
    }

    /**
     * False for a side page that a ViewPager keeps laid out beside its current one (by the page's position, as
     * the pages' offsets change when the pager is rebuilt).
     */
    private fun onCurrentPage(view: View): Boolean {
        val pager = view.parent as? ViewPager ?: return true
        val params = view.layoutParams as ViewPager.LayoutParams
        return params.isDecor || pagePosition.getInt(params) == pager.currentItem
    }

    /** Picks the entry that shows [text] in the spinner [key], as a tap in its drop-down list does. */
    fun select(key: String, text: String, wait: Long = 600) = apply {
        val spinner = find(key) as Spinner
        // Each entry's drop-down view is built without a view to recycle and read as a TextView,
        // so the adapter's drop-down rows must be TextViews.
        val texts = (0 until spinner.count).map { (spinner.adapter.getDropDownView(it, null, spinner) as TextView).text.toString() }
        // An absent text fails with the list of entries found; a found one is selected by its
        // index, and settle gives the selection listener its turn.
        spinner.setSelection(texts.indexOf(text).also { if (it < 0) throw AssertionError("no '$text' in $key: $texts") })
        settle(wait)
    }

    fun type(key: String, text: String) = apply { (find(key) as EditText).setText(text); settle(100) }

    /**
     * Clicks the view, or its nearest clickable parent (nothing happens if it is disabled); a list row that
     * only its list listens to gets a tap; the + menu's frame, its button (the last one it holds).
     */
    fun click(key: String, wait: Long = 600) = apply {
        var view: View? = find(key).let { if (it is FloatingActionMenu) it.children.last { b -> b is FloatingActionButton } else it }
        // Climbs from the found view until it reaches a clickable view, or a direct child of a
        // RecyclerView or AdapterView, which is then taken as the list row.
        while (view != null && !view.isClickable && view.parent !is RecyclerView && view.parent !is AdapterView<*>) view = view.parent as? View
        val list = view?.parent
        when {
            view == null -> find(key).performClick()
            view.isClickable -> if (view.isEnabled) view.performClick()
            // A row that is not clickable itself gets a real down-and-up touch, so whatever touch
            // handling the RecyclerView has sees it.
            list is RecyclerView -> tap(list, view)
            list is AdapterView<*> -> list.performItemClick(view, list.getPositionForView(view), 0)
        }
        settle(wait)
    }

    /** A finger's tap in the middle of a list's row: down, then up. */
    private fun tap(list: RecyclerView, row: View) {
        // The row's left and top are in the list's coordinates, which is what the list's
        // dispatchTouchEvent takes; a row at top 200 and 100 high is tapped at y 250.
        val (x, y) = row.left + row.width / 2f to row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the down is stamped at time and the up 50 ms
            // later.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * action, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
    }

    /** Answers the last intent the app sent outside for a result (a file picker...), as that other app would. */
    fun answer(data: Intent, resultCode: Int = Activity.RESULT_OK) = apply {
        // Answers the most recent outside intent that is not a permission request; outside.last
        // throws when permission requests are all the app has sent.
        shadowOf(activity).receiveResult(outside.last { it.action != PERMISSIONS }, resultCode, data)
        settle()
    }

    /** Answers the app's last permission request as a person would in the system dialog: all granted or all denied. */
    fun permit(granted: Boolean = true) = apply {
        val request = outside.lastOrNull { it.action == PERMISSIONS } ?: throw AssertionError("no permission asked")
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // The shadow application's permissions are changed first, so a later permission check
        // agrees with the result delivered here.
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The request leaves outside so that it is answered only once; a later permit then finds
        // an earlier request, if there is one.
        outside.remove(request)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        settle()
    }

    /** A finger's tap on the date field [key], then [day] and [time] chosen in its pickers (null: what they show). */
    fun date(key: String, day: LocalDate? = null, time: LocalTime? = null) = apply {
        val now = SystemClock.uptimeMillis()
        // Both events carry one timestamp and land at (1, 1) in the field's own coordinates; the
        // touch must open a DatePickerDialog, because the latest dialog is cast to one next.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) find(key).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
        // DatePickerDialog counts months from 0, so a LocalDate in March (monthValue 3) is set as
        // month 2 before OK is clicked.
        settle(100)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { day?.let { updateDate(it.year, it.monthValue - 1, it.dayOfMonth) } }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        // With a time, the dialog opened after the date is taken to be a TimePickerDialog and
        // answered with OK; without one, no time dialog is touched.
        if (time != null) (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(time.hour, time.minute) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
    }

    /** The phone's location services know where it is. */
    fun at(lat: Double, lon: Double) = apply {
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
    }

    /** A push titled [title] with [data] arrives from the push service: the notification it shows, if any. */
    fun push(title: String, vararg data: Pair<String, String?>): Notification? {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        manager.cancelAll()
        val bundle = Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", title); data.forEach { putString(it.first, it.second) } }
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        // Waits up to 3 s for a notification; timing out is not a failure and just leaves none, so
        // null is returned.
        runCatching { until(3000) { shadowOf(manager).size() > 0 } }
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    /** The push service hands the app a new token. */
    fun pushToken(token: String) = apply { Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken(token); settle() }

    fun tap(notification: Notification) = apply { notification.contentIntent.send(); settle() }

    /** The link to [url] in the HTML content shown, tapped: the web view hands it to its client. */
    fun tapLink(url: String) = apply {
        val web = find("contentWebView") as WebView
        if (!shadowOf(web).lastLoadDataWithBaseURL.data.contains("href=\"$url\"")) throw AssertionError("no link to $url in the content shown")
        // The client's String overload is called directly, as the web view does when a link is
        // followed; what happens next is up to the app's client.
        @Suppress("DEPRECATION") shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        settle()
    }

    fun back() = apply {
        val dialog = dialogs().lastOrNull()
        if (dialog != null) dialog.onBackPressed() else activity.onBackPressed()
        settle()
    }

    /** The texts on screen, one line a view: "id-name: text", or "id-name: [hint]" for an empty field. */
    fun screen(): String = windows().flatMap { w -> views(w).filter { it.isShown && it is TextView && (it.text.isNotBlank() || it is EditText) } }
        .joinToString("\n") { val t = it as TextView; "  ${idName(t) ?: "-"}: ${if (t.text.isBlank()) "[${t.hint ?: ""}]" else t.text.toString().replace('\n', ' ')}" }

    /**
     * Matches anywhere in screen()'s lines, id names and hints included, so shows("login") is true
     * whenever an EditText named login_edittext is on screen.
     */
    fun shows(text: String) = screen().contains(text)

    /** Draws the activity, then the dialogs over it, into a PNG. */
    fun screenshot(file: File) {
        val root = activity.window.decorView
        // The activity's decor view sets the picture size, at least 1 by 1 pixel, because
        // createBitmap rejects a zero size before layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (w in windows()) {
            canvas.save()
            // Each window is centred on the activity; a dialog 900 pixels wide over an activity
            // 1080 pixels wide is drawn 90 pixels in.
            canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The phone's calendar: one calendar, and the events and reminders written to it. */
    class Calendar : ContentProvider() {
        val events = linkedMapOf<Long, ContentValues>()
        val reminders = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(BaseColumns._ID)).apply { addRow(arrayOf(3L)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            if (uri == CalendarContract.Reminders.CONTENT_URI) uri.also { reminders += values!! }
            else ContentUris.withAppendedId(uri, 100L + events.size + reminders.size).also { events[ContentUris.parseId(it)] = values!! }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) =
            events[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
        override fun getType(uri: Uri): String? = null
    }

    companion object {
        private var users = 0
        private const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        /** The adapter position of a pager's page, which the pager keeps in its layout parameters. */
        private val pagePosition = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

        /** One backend for the whole run; AppConstants reads the property when the app first calls it. */
        val backend: Backend by lazy {
            // Started on first use and kept for the whole JVM; the property is set right away,
            // before any start launches the app.
            Backend.start(0).also { System.setProperty("ucm.server_url", it.baseUrl) }
        }
    }
}
