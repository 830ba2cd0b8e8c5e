package be.cyvarix.ucm

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import be.cyvarix.ucm.backend.Backend
import be.cyvarix.ucm.backend.Baby
import be.cyvarix.ucm.backend.Pregnancy
import be.cyvarix.ucm.backend.State
import be.cyvarix.ucm.backend.User
import be.cyvarix.ucm.network.ApiRetriever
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
    private val stack = mutableListOf<ActivityController<out Activity>>()
    val activity: Activity get() = stack.last().get()
    /** Intents the app sent outside itself (browser, share, calendar...). */
    val outside = mutableListOf<Intent>()

    fun start(): AppDriver {
        backend // up before the app first reads its server URL
        ApiRetriever.tokenInfos = null // a start is a new process: a session comes from the stored keys only
        // and has a new event bus: one kept from an earlier test holds that test's screens, which take sticky events
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return settle()
    }

    private fun launch(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) close(stack.removeLast())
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
        val state = backend.state
        synchronized(state) {
            val user = User(state.newId(), email, password).apply { firstname = "Anna"; lastname = "Peeters"; zipcode = "1000"; countryCode = "BE" }
            state.users[user.id] = user
            val pregnancy = Pregnancy(state.newId(), user.id, state.today().plusWeeks(weeksLeft))
            state.pregnancies[pregnancy.id] = pregnancy
            val baby = Baby(state.newId(), pregnancy.id, "Bébé", null)
            state.babies[baby.id] = baby
            state.prepare(pregnancy)
        }
        if (stack.isEmpty()) start()
        click("login_button").type("login_edittext", email).type("password_edittext", password)
        click("login_button", 1000)
        return until { activity.javaClass.simpleName != "LoginActivity" }.settle(1000)
    }

    /**
     * Runs the main looper, its clock going on as the real one does (so delayed work runs), and waits
     * for the work the app hands to other threads; follows activities.
     */
    fun settle(millis: Long = 600): AppDriver {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            while (true) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.packageName == app.packageName) launch(next) else outside += next
            }
            // An activity that finished under the top one (e.g. the login screen after opening the main one) leaves the stack.
            stack.dropLast(1).filter { it.get().isFinishing }.forEach { stack.remove(it); if (!it.get().isDestroyed) it.destroy() }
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
        val end = System.currentTimeMillis() + max
        while (!done() && System.currentTimeMillis() < end) settle(100)
        if (!done()) throw AssertionError("not reached in $max ms; on screen:\n${screen()}")
        return this
    }

    /** The windows on screen, the top one last: the activity, then the dialogs shown over it. */
    fun windows(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) root.getChildAt(i).takeIf { onCurrentPage(it) }?.let { yieldAll(views(it)) }
    }

    private fun idName(view: View) =
        if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** A shown view by its id name or, failing that, by its shown text, in the top window first. */
    fun find(key: String): View = windows().asReversed().asSequence()
        .flatMap { w -> views(w).filter { it.isShown && idName(it) == key } + views(w).filter { it.isShown && it is TextView && it.text.toString() == key } }
        .firstOrNull() ?: throw AssertionError("no view '$key' on screen:\n${screen()}")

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
        val texts = (0 until spinner.count).map { (spinner.adapter.getDropDownView(it, null, spinner) as TextView).text.toString() }
        spinner.setSelection(texts.indexOf(text).also { if (it < 0) throw AssertionError("no '$text' in $key: $texts") })
        settle(wait)
    }

    fun type(key: String, text: String) = apply { (find(key) as EditText).setText(text); settle(100) }

    /**
     * Clicks the view, or its nearest clickable parent (nothing happens if it is disabled); a list row that
     * only its list listens to gets a tap.
     */
    fun click(key: String, wait: Long = 600) = apply {
        var view: View? = find(key)
        while (view != null && !view.isClickable && view.parent !is RecyclerView && view.parent !is AdapterView<*>) view = view.parent as? View
        val list = view?.parent
        when {
            view == null -> find(key).performClick()
            view.isClickable -> if (view.isEnabled) view.performClick()
            list is RecyclerView -> tap(list, view)
            list is AdapterView<*> -> list.performItemClick(view, list.getPositionForView(view), 0)
        }
        settle(wait)
    }

    /** A finger's tap in the middle of a list's row: down, then up. */
    private fun tap(list: RecyclerView, row: View) {
        val (x, y) = row.left + row.width / 2f to row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * action, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
    }

    /** Answers the last intent the app sent outside for a result (a file picker...), as that other app would. */
    fun answer(data: Intent, resultCode: Int = Activity.RESULT_OK) = apply {
        shadowOf(activity).receiveResult(outside.last { it.action != PERMISSIONS }, resultCode, data)
        settle()
    }

    /** Answers the app's last permission request as a person would in the system dialog: all granted or all denied. */
    fun permit(granted: Boolean = true) = apply {
        val request = outside.lastOrNull { it.action == PERMISSIONS } ?: throw AssertionError("no permission asked")
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        outside.remove(request)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        settle()
    }

    fun back() = apply {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else activity.onBackPressed()
        settle()
    }

    /** The texts on screen, one line a view: "id-name: text", or "id-name: [hint]" for an empty field. */
    fun screen(): String = windows().flatMap { w -> views(w).filter { it.isShown && it is TextView && (it.text.isNotBlank() || it is EditText) } }
        .joinToString("\n") { val t = it as TextView; "  ${idName(t) ?: "-"}: ${if (t.text.isBlank()) "[${t.hint ?: ""}]" else t.text.toString().replace('\n', ' ')}" }

    fun shows(text: String) = screen().contains(text)

    /** Draws the activity, then the dialogs over it, into a PNG. */
    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (w in windows()) {
            canvas.save()
            canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private var users = 0
        private const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        /** The adapter position of a pager's page, which the pager keeps in its layout parameters. */
        private val pagePosition = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

        /** One backend for the whole run; AppConstants reads the property when the app first calls it. */
        val backend: Backend by lazy {
            Backend.start(0).also { System.setProperty("ucm.server_url", it.baseUrl) }
        }
    }
}
