/*
 * Stand-in for the app's REST backend, which can't be had here: a small HTTP server on this machine
 * (the JDK's HttpServer and Jackson) that answers the app's calls under /api/v1 from the in-memory
 * state of State.kt and the seed content of seed.json, and serves the media files, the uploaded files,
 * the password reset pages and the privacy page.
 * In-process: `Backend.start(port = 0)` gives `baseUrl`, then `stop()`. Command: main with the port.
 */
package be.cyvarix.ucm.backend

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The body decides how handle writes the response: a ByteArray goes out as is, a String as its
 * UTF-8 bytes, and anything else (maps, lists, null) is serialized to JSON by writer. type becomes
 * the Content-Type header.
 */
class Reply(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")
/**
 * Thrown anywhere below handle to end a request early; handle catches it and sends the carried
 * reply unchanged, which is how the 401, 403, 404 and 422 answers leave the handlers.
 */
class Fail(val reply: Reply) : Exception()
/**
 * One section of a multipart body; filename is null for plain fields, which is how form and the
 * upload handlers tell fields from files.
 */
class Part(val name: String, val filename: String?, val type: String?, val data: ByteArray) {
    val text get() = String(data, Charsets.UTF_8)
}

/**
 * Page size for page(): with 25 items, page 2 holds items 11 to 20 and reports next_page 3.
 */
private const val PAGE = 10
/**
 * Every timestamp the API returns is formatted in UTC, so the offset always reads "+0000", as in
 * "…T18:00:00.000+0000".
 */
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC)
/**
 * Writes responses and builds text nodes; request bodies are read with State.mapper instead.
 */
private val writer = ObjectMapper()

/**
 * linkedMapOf keeps the pairs in the order given, so JSON keys come out in the order the builders
 * list them; a repeated key keeps its last value.
 */
fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*pairs)
/**
 * Null gives null, so optional times serialize as JSON null.
 */
fun time(i: Instant?) = i?.let { TIME.format(it) }
/**
 * A plain date is sent as its midnight in UTC.
 */
fun time(d: LocalDate?) = d?.let { TIME.format(it.atStartOfDay(ZoneOffset.UTC)) }
/**
 * Seed times must be ISO instants with an offset or "Z"; a malformed one throws, which handle
 * turns into a 500.
 */
fun seedTime(s: String): Instant = Instant.parse(s)
fun day(i: Instant): LocalDate = i.atZone(ZoneOffset.UTC).toLocalDate()
/**
 * A missing key and an explicit JSON null both give null; numbers and booleans come back as their
 * text.
 */
fun JsonNode.str(key: String): String? = get(key)?.takeUnless { it.isNull }?.asText()

/**
 * Takes the first ten characters as an ISO date, so a full timestamp yields its date; shorter
 * strings, null and unparsable dates give null.
 */
fun parseDate(s: String?): LocalDate? = s?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** Times as the app writes them: "yyyy-MM-dd'T'HH:mm:ss.SSSZ" (also "GMT+01:00", "Z", "+01:00"), epoch ms or a plain date. */
fun parseTime(s: String?): Instant? {
    // The literal text "null" counts as absent, as form fields may carry it.
    if (s.isNullOrBlank() || s == "null") return null
    // An all-digit string is read as epoch milliseconds before any pattern is tried.
    s.toLongOrNull()?.let { return Instant.ofEpochMilli(it) }
    // Patterns are tried in order and the first that parses returns at once; a failing one throws
    // ParseException, which runCatching swallows so the next is tried.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ")) {
        runCatching { return SimpleDateFormat(pattern, Locale.ENGLISH).parse(s).toInstant() }
    }
    // Last resort: a plain date becomes its midnight in UTC; anything else gives null.
    return parseDate(s)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()
}

/**
 * Built once per exchange in handle, before the state lock is taken; parsing of the JSON body, the
 * multipart parts and the signed-in user waits until a handler asks for them.
 */
class Req(val ex: HttpExchange, private val st: State) {
    val method: String = ex.requestMethod.uppercase()
    /**
     * The raw path is split before decoding, so an encoded slash stays inside its segment instead
     * of splitting it.
     */
    private val all = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    /**
     * Paths under /api/v1 go to the API routes, all others to pages().
     */
    val api = all.size >= 2 && all[0] == "api" && all[1] == "v1"
    /** The path below /api/v1, empty segments dropped, so "//auth/sign_up" is "auth/sign_up". */
    val segs = if (api) all.drop(2) else all
    val query = decodeForm(ex.requestURI.rawQuery)
    /**
     * The body stream can be read only once, so it is read here eagerly and the lazy fields below
     * work from these bytes.
     */
    val body: ByteArray = ex.requestBody.use { it.readBytes() }
    private val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
    /**
     * A "locale" header wins over Accept-Language even when it isn't German; only a value starting
     * with "de" gives German, anything else, a missing header included, gives French.
     */
    val locale = if ((ex.requestHeaders.getFirst("locale") ?: ex.requestHeaders.getFirst("Accept-Language") ?: "").startsWith("de")) "de" else "fr"

    /**
     * Malformed JSON throws JsonProcessingException on first access, answered 400 by handle; an
     * empty body gives MissingNode, so path() and str() simply find nothing.
     */
    val json: JsonNode by lazy { if (body.isEmpty()) MissingNode.getInstance() else State.mapper.readTree(body) }
    /**
     * The boundary is the text after "boundary=" with surrounding quotes removed; a body that
     * isn't multipart has no parts.
     */
    val parts: List<Part> by lazy { if (contentType.startsWith("multipart/")) parseMultipart(body, contentType.substringAfter("boundary=").trim('"')) else listOf() }
    val form: Map<String, String> by lazy {
        // For multipart bodies only parts without a filename count as fields; otherwise the body
        // is read as URL-encoded form data. A repeated name keeps its last value.
        if (contentType.startsWith("multipart/")) parts.filter { it.filename == null }.associate { it.name to it.text }
        else decodeForm(String(body, Charsets.UTF_8))
    }
    /**
     * The Authorization header may carry the token bare or after "Bearer "; an unknown token, or
     * one whose user is gone, gives null rather than an error.
     */
    val userOrNull: User? by lazy { ex.requestHeaders.getFirst("Authorization")?.let { st.tokens[it.removePrefix("Bearer ").trim()] }?.let { st.users[it] } }
    /**
     * Handlers that need a signed-in user read this, which ends the request with 401 when there is
     * none.
     */
    val user: User get() = userOrNull ?: throw Fail(Reply(401, obj("error" to st.message("unauthorized", locale))))

    /**
     * Matches the method and the exact number of segments, "*" standing for any one segment:
     * at("GET", "articles", "*") takes articles/12 but neither articles nor articles/12/x.
     */
    fun at(m: String, vararg pattern: String) = method == m && segs.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == segs[it] }
    /**
     * A segment that isn't a number gives 404, the same answer as an unknown id.
     */
    fun id(i: Int): Long = segs[i].toLongOrNull() ?: throw notFound()
    fun notFound() = Fail(Reply(404, obj("error" to st.message("not_found", locale))))
    fun part(name: String) = parts.firstOrNull { it.name == name }
    fun field(name: String) = form[name]?.takeUnless { it == "null" }

    companion object {
        /**
         * "a=1&b&&c=" gives a→"1", b→"" and c→""; empty pairs are dropped, and URLDecoder turns
         * "+" into a space.
         */
        fun decodeForm(s: String?): Map<String, String> = (s ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
            val delimiter = "--$boundary".toByteArray()
            val parts = mutableListOf<Part>()
            var pos = indexOf(body, delimiter, 0)
            while (pos >= 0) {
                val start = pos + delimiter.size
                // "--" right after a delimiter marks the closing delimiter, so the loop ends
                // there.
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
                // The part's data runs from after the blank line to the CRLF preceding the next
                // delimiter; that CRLF belongs to the delimiter, not to the data.
                val next = if (headersEnd < 0) -1 else indexOf(body, "\r\n".toByteArray() + delimiter, headersEnd + 4)
                // A part lacking a header end or a following delimiter is truncated, so parsing
                // stops and keeps the parts found so far.
                if (next < 0) break
                val headers = String(body, start, headersEnd - start, Charsets.UTF_8).lines()
                val disposition = headers.firstOrNull { it.startsWith("content-disposition", true) } ?: ""
                // The word boundary keeps "filename=" from being read as the name, since
                // "filename" has no boundary before its "name".
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val type = headers.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim()
                if (name != null) parts += Part(name, filename, type, body.copyOfRange(headersEnd + 4, next))
                // Skips the CRLF so the next search starts at the delimiter itself.
                pos = next + 2
            }
            return parts
        }

        private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
            // Byte-by-byte search; when target is longer than what remains, the range is empty and
            // -1 is returned.
            outer@ for (i in from..data.size - target.size) {
                for (j in target.indices) if (data[i + j] != target[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/** Field errors, answered as {"errors": {field: [messages]}} (422), the shape the app's Error reads. */
class Errors(private val st: State, private val locale: String) {
    /**
     * Keeps fields in the order errors were added; a field may collect several messages.
     */
    private val map = linkedMapOf<String, MutableList<String>>()
    /**
     * The message is looked up in the request's locale when added, not when raised.
     */
    fun add(field: String, key: String) { map.getOrPut(field) { mutableListOf() } += st.message(key, locale) }
    fun check(field: String, ok: Boolean, key: String) { if (!ok) add(field, key) }
    /**
     * Does nothing when every check passed, so handlers call it after all checks and before
     * changing any state.
     */
    fun raise() { if (map.isNotEmpty()) throw Fail(Reply(422, obj("errors" to map))) }
}

/**
 * Serves every request through handle, which runs each handler while holding the lock on state, so
 * the four pool threads never touch the in-memory data at the same time; media caches the drawn
 * pictures.
 */
class Backend private constructor(private val server: HttpServer, val state: State) {
    /**
     * Reads the bound port, so it gives the real one even when the server was started with port 0.
     */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    private val st = state
    private val seed = state.seed
    private val media = mutableMapOf<String, ByteArray>()

    /**
     * Stops at once without waiting for exchanges in progress; the cast holds because start always
     * installs a thread pool.
     */
    fun stop() {
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        // Errors while building the request or handling it all become a reply, so every exchange
        // gets an answer.
        val reply = try {
            val r = Req(ex, st)
            // One lock for all requests: handlers read and change several maps of st in one go and
            // rely on no other request running meanwhile.
            synchronized(st) { if (r.api) api(r) else pages(r) }
        } catch (f: Fail) {
            f.reply
        } catch (e: JsonProcessingException) {
            Reply(400, obj("error" to e.originalMessage))
        } catch (e: Exception) {
            // Unexpected errors are printed and answered 500 with the exception's text.
            e.printStackTrace()
            Reply(500, obj("error" to e.toString()))
        }
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> writer.writeValueAsBytes(b)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        // With the JDK server a length of -1 means no body, while 0 would mean a chunked one, so
        // an empty reply is sent as -1.
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // Closing the body stream completes the exchange.
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(body: Any?) = Reply(200, body)
    private fun created(body: Any?) = Reply(201, body)
    private fun errors(r: Req) = Errors(st, r.locale)
    private fun Text?.t(r: Req) = l(r.locale)

    /**
     * Routes are tried top to bottom and the first match wins; anything unmatched gives 404.
     * Routes reading r.user answer 401 without a token, while those using userOrNull also serve
     * anonymous callers.
     */
    private fun api(r: Req): Reply = when {
        r.at("POST", "auth", "sign_up") -> signUp(r)
        r.at("POST", "auth", "sign_in") -> signIn(r)
        r.at("POST", "auth", "facebook") -> signInFacebook(r)
        r.at("GET", "users", "check_email") -> checkEmail(r)
        r.at("PUT", "users") -> updateUser(r)
        r.at("GET", "opt-ins") -> ok(obj("opt_ins" to seed.optIns.map { optInJson(it, r.userOrNull) }))
        // Both routes share one handler, which reads the third segment to tell accept from
        // decline.
        r.at("POST", "opt-ins", "*", "accept") || r.at("POST", "opt-ins", "*", "decline") -> answerOptIn(r)
        r.at("GET", "categories") -> categories(r)
        r.at("GET", "articles") -> articles(r)
        r.at("GET", "articles", "*") -> ok(articleJson(r, seed.articles.firstOrNull { it.id == r.id(1) } ?: throw r.notFound()))
        r.at("GET", "advantages") -> ok(page(r, "advantages", seed.advantages) { advantageJson(r, it) })
        r.at("GET", "advantages", "*") -> ok(advantageJson(r, seed.advantages.firstOrNull { it.id == r.id(1) } ?: throw r.notFound()))
        r.at("GET", "checklists") -> ok(page(r, "checklists", seed.checklists) { checklistJson(r, it) })
        r.at("GET", "checklists", "*") -> ok(checklistJson(r, checklist(r)))
        r.at("POST", "checklists", "*", "checklist_elements") -> createElement(r)
        r.at("PUT", "checklists", "*", "checklist_elements", "*") -> updateElement(r)
        r.at("DELETE", "checklists", "*", "checklist_elements", "*") -> deleteElement(r)
        r.at("GET", "partners") -> partners(r)
        r.at("GET", "partners", "*") -> ok(partnerJson(r, seed.partners.firstOrNull { it.id == r.id(1) } ?: throw r.notFound(), null))
        r.at("GET", "promotional_contents") -> ok(obj("promotional_contents" to seed.promotions.map { promotionJson(r, it, null) }))
        r.at("GET", "promotional_contents", "*") -> ok(promotionJson(r, seed.promotions.firstOrNull { it.id == r.id(1) } ?: throw r.notFound(), null))
        r.at("GET", "progress_data", "*") -> progressData(r)
        r.at("PUT", "user_progress_data", "*") -> updateMeasures(r)
        r.at("POST", "user_progress_data", "*", "image") -> addMeasuresImage(r)
        r.at("GET", "pregnancies") -> ok(obj("pregnancies" to st.pregnanciesOf(r.user).map(::pregnancyJson)))
        r.at("POST", "pregnancies") -> savePregnancy(r, null)
        r.at("GET", "pregnancies", "*") -> ok(pregnancyJson(pregnancy(r)))
        r.at("PUT", "pregnancies", "*") -> savePregnancy(r, pregnancy(r))
        // Deleting a pregnancy also removes its babies and cleans up the notes and events that
        // named them.
        r.at("DELETE", "pregnancies", "*") -> { deletePregnancy(pregnancy(r)); ok(obj("success" to true)) }
        r.at("PUT", "babies", "*") -> updateBaby(r)
        r.at("DELETE", "babies", "*") -> deleteBaby(r)
        r.at("GET", "babies", "*", "timeline") -> timeline(r)
        r.at("POST", "notes") -> saveNote(r, null)
        r.at("GET", "notes", "*") -> ok(noteJson(note(r), "past"))
        r.at("PUT", "notes", "*") -> saveNote(r, note(r))
        // Also drops the note's uploaded file, so its /uploads path answers 404 afterwards.
        r.at("DELETE", "notes", "*") -> { note(r).let { st.notes.remove(it.id); it.media?.let { m -> st.uploads.remove(m.path) } }; ok(obj("success" to true)) }
        r.at("POST", "events") -> saveEvent(r, null)
        r.at("GET", "events", "*") -> event(r).let { ok(eventJson(it, distance(it.start))) }
        r.at("PUT", "events", "*") -> saveEvent(r, event(r))
        r.at("DELETE", "events", "*") -> { st.events.remove(event(r).id); ok(obj("success" to true)) }
        r.at("POST", "push", "register") -> registerPush(r)
        r.at("POST", "contact") -> contact(r)
        r.at("POST", "forms") -> form(r)
        else -> throw r.notFound()
    }

    // region account

    private fun userJson(u: User) = obj(
        "id" to u.id, "email" to u.email, "firstname" to u.firstname, "lastname" to u.lastname, "zipcode" to u.zipcode,
        "country_code" to u.countryCode, "user_birthdate" to u.birthdate?.toString(), "phone_number" to u.phoneNumber,
        "professional_status" to u.professionalStatus, "facebook_user_id" to u.facebookUserId,
        "pregnancies" to st.pregnanciesOf(u).map(::pregnancyJson)
    )

    /**
     * Each sign-in issues a new token; earlier tokens of the same user stay valid, as nothing here
     * removes tokens.
     */
    private fun session(u: User): Reply {
        val token = st.newToken()
        st.tokens[token] = u.id
        return ok(obj("user" to userJson(u), "email" to u.email, "auth_token" to token))
    }

    private fun isEmail(s: String?) = s != null && Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(s.trim())

    /** Checks the profile fields of a sign-up or an update ([self] is the user being updated). */
    private fun checkProfile(j: JsonNode, self: User?, e: Errors) {
        val email = j.str("email")?.trim()
        // Email is required; when given it must also be well formed and unused by another account,
        // and both of those errors can appear together.
        e.check("email", !email.isNullOrEmpty(), "email_required")
        if (!email.isNullOrEmpty()) {
            e.check("email", isEmail(email), "email_invalid")
            // Identity comparison lets an update keep its own address while any other account's
            // match counts as taken.
            e.check("email", st.userByEmail(email).let { it == null || it === self }, "email_taken")
        }
        e.check("firstname", !j.str("firstname").isNullOrBlank(), "firstname_required")
        e.check("lastname", !j.str("lastname").isNullOrBlank(), "lastname_required")
        // Optional fields are checked only when sent and not null.
        j.str("professional_status")?.let { e.check("professional_status", it in PROFESSIONAL_STATUSES, "invalid_value") }
        j.str("user_birthdate")?.let { e.check("user_birthdate", parseDate(it) != null, "invalid_value") }
    }

    private fun checkNewPassword(j: JsonNode, e: Errors) {
        // No password sent means no password checks, so these run only when one is being set or
        // changed.
        val password = j.str("password") ?: return
        e.check("password", password.length >= 4, "password_short")
        j.str("password_confirmation")?.let { e.check("password_confirmation", it == password, "password_mismatch") }
    }

    /**
     * Must run only after checkProfile and raise have passed, as it asserts a non-null email.
     */
    private fun applyProfile(u: User, j: JsonNode) {
        u.email = j.str("email")!!.trim()
        u.firstname = j.str("firstname")?.trim()
        u.lastname = j.str("lastname")?.trim()
        // Optional fields change only when their key is present: an omitted key keeps the old
        // value, an explicit null clears it.
        if (j.has("zipcode")) u.zipcode = j.str("zipcode")
        if (j.has("country_code")) u.countryCode = j.str("country_code")
        if (j.has("user_birthdate")) u.birthdate = parseDate(j.str("user_birthdate"))
        if (j.has("phone_number")) u.phoneNumber = j.str("phone_number")
        if (j.has("professional_status")) u.professionalStatus = j.str("professional_status")
        // A null facebook_user_id leaves the stored one as it was.
        if (j.has("facebook_user_id")) j.str("facebook_user_id")?.let { u.facebookUserId = it }
    }

    /**
     * Answers for ids not in the seed are ignored; a missing "accepted" counts as declined, and a
     * missing opt_ins node changes nothing.
     */
    private fun applyOptIns(u: User, answers: JsonNode) = answers.forEach { a ->
        val id = a.path("id").asLong()
        if (seed.optIns.any { it.id == id }) u.optIns[id] = a.path("accepted").asBoolean(false)
    }

    private fun signUp(r: Req): Reply {
        val j = r.json.path("user")
        // The Facebook token may be sent at the top level or inside "user".
        val facebookToken = r.json.str("facebook_token") ?: j.str("facebook_token")
        val e = errors(r)
        checkProfile(j, null, e)
        // A Facebook sign-up needs no password but must carry a token no account uses yet.
        if (facebookToken == null) checkNewPassword(j, e)
        else e.check("facebook_token", st.users.values.none { it.facebookToken == facebookToken }, "facebook_taken")
        // All checks run before anything is stored, so a rejected sign-up leaves no user behind.
        e.raise()
        // Without a password and without Facebook the server makes one, which the app signs in with.
        val generated = if (j.str("password") == null && facebookToken == null) st.newToken().take(10) else null
        // Facebook accounts get a null password here and so can't use the password sign-in.
        val u = User(st.newId(), j.str("email")!!.trim(), j.str("password") ?: generated)
        applyProfile(u, j)
        u.facebookToken = facebookToken
        st.users[u.id] = u
        applyOptIns(u, r.json.path("opt_ins"))
        // A presumed birth date creates a first pregnancy with children_number babies, 1 by
        // default and kept within 1 to 8: 0 gives 1, 12 gives 8. An unparsable date creates
        // nothing.
        parseDate(j.str("presumed_birthdate"))?.let { presumed ->
            val p = Pregnancy(st.newId(), u.id, presumed)
            st.pregnancies[p.id] = p
            repeat(j.path("children_number").asInt(1).coerceIn(1, 8)) { newBaby(r, p, null, null) }
        }
        // The generated password is returned in this reply only.
        return created(obj("user" to userJson(u).apply { if (generated != null) put("password_generated", generated) }))
    }

    private fun signIn(r: Req): Reply {
        // Sign-in reads form fields, not JSON.
        val u = st.userByEmail(r.field("login") ?: "")
        val password = r.field("password")
        // An unknown email, an account without a password and a wrong password all get the same
        // 401.
        if (u == null || u.password == null || u.password != password) throw Fail(Reply(401, obj("error" to st.message("bad_credentials", r.locale))))
        return session(u)
    }

    private fun signInFacebook(r: Req): Reply {
        val token = r.field("facebook_token")
        // A missing token matches nobody, so it ends in 401 too.
        val u = st.users.values.firstOrNull { token != null && it.facebookToken == token }
            ?: throw Fail(Reply(401, obj("error" to st.message("facebook_unknown", r.locale))))
        return session(u)
    }

    private fun checkEmail(r: Req): Reply {
        val email = r.query["email"]?.trim()
        // Always 200: the outcome is in "success", with the localized reason when false.
        val problem = when {
            !isEmail(email) -> "email_invalid"
            // The signed-in caller's own address doesn't count as taken; email is non-null here
            // because isEmail rejects null.
            st.userByEmail(email!!).let { it != null && it !== r.userOrNull } -> "email_taken"
            else -> null
        }
        return ok(if (problem == null) obj("success" to true) else obj("success" to false, "error" to st.message(problem, r.locale)))
    }

    private fun updateUser(r: Req): Reply {
        val u = r.user
        val j = r.json.path("user")
        val e = errors(r)
        // The whole profile is checked on every update, so email, firstname and lastname must be
        // sent each time.
        checkProfile(j, u, e)
        if (j.str("password") != null) {
            // The current password is demanded only when the account has one, so an account
            // without a password can set its first one without it.
            if (u.password != null) e.check("current_password", j.str("current_password") == u.password, "current_password_wrong")
            checkNewPassword(j, e)
        }
        e.raise()
        applyProfile(u, j)
        j.str("password")?.let { u.password = it }
        applyOptIns(u, r.json.path("opt_ins"))
        return ok(obj("user" to userJson(u)))
    }

    /**
     * accepted is null when there is no user or the user never answered that opt-in.
     */
    private fun optInJson(o: SOptIn, u: User?) = obj("id" to o.id, "title_fr" to o.title["fr"], "title_de" to o.title["de"], "accepted" to u?.optIns?.get(o.id))

    private fun answerOptIn(r: Req): Reply {
        val o = seed.optIns.firstOrNull { it.id == r.id(1) } ?: throw r.notFound()
        // Only "accept" or "decline" reach here, so anything but "accept" is a decline.
        r.user.optIns[o.id] = r.segs[2] == "accept"
        return ok(optInJson(o, r.user))
    }

    private fun registerPush(r: Req): Reply {
        val token = r.field("token") ?: ""
        errors(r).apply { check("token", token.isNotBlank(), "required") }.raise()
        // A device token belongs to the account last signed in on that device.
        st.users.values.forEach { it.pushTokens.remove(token) }
        r.user.pushTokens += token
        println("Push token for ${r.user.email}: $token")
        return ok(obj("success" to true))
    }

    // endregion
    // region content

    private fun <T> page(r: Req, key: String, list: List<T>, toJson: (T) -> Any?): Map<String, Any?> {
        // A missing, non-numeric or below-1 page gives page 1. With 25 items, page 3 drops 20 and
        // returns 5, and next_page is null since 25 is not above 30.
        val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return obj(key to list.drop((page - 1) * PAGE).take(PAGE).map(toJson), "page" to page,
            "next_page" to if (list.size > page * PAGE) page + 1 else null)
    }

    private fun categoryName(r: Req, id: Long?) = seed.categories.firstOrNull { it.id == id }?.name.t(r)

    private fun categories(r: Req): Reply {
        // last_sync_ts is in epoch milliseconds; only categories updated strictly after it are
        // returned, and without a usable value all are.
        val since = r.query["last_sync_ts"]?.toLongOrNull()
        val list = seed.categories.filter { since == null || seedTime(it.updatedAt).toEpochMilli() > since }
        return ok(obj("categories" to list.map {
            // The seed holds one time per category, so created_at and updated_at are both that
            // time.
            obj("id" to it.id, "name" to it.name.t(r), "active" to true, "parent_id" to it.parentId, "created_at" to time(seedTime(it.updatedAt)),
                "updated_at" to time(seedTime(it.updatedAt)), "deleted_at" to null, "disabled_at" to null)
        }))
    }

    private fun articles(r: Req): Reply {
        val category = r.query["category_id"]?.toLongOrNull()
        // Matches either the main or the sub category.
        val list = seed.articles.filter { category == null || it.categoryId == category || it.subCategoryId == category }
            .sortedWith(compareByDescending<SArticle> { it.updatedAt }.thenBy { it.id })
        return ok(page(r, "articles", list) { articleJson(r, it) })
    }

    /**
     * The path pages() serves through mediaFile.
     */
    private fun image(group: String, id: Any) = "/media/$group/$id.png"

    /**
     * Spread into the JSON builders: with a URL the item is an image whose medium size is that
     * same URL; without one every media field is null. media_video is always null.
     */
    private fun mediaFields(url: String?, name: String?) = arrayOf("media" to url, "media_name" to name,
        "media_type" to url?.let { "image" }, "media_medium" to url, "media_video" to null)

    /**
     * distance is set only when the article is shown inside a timeline.
     */
    private fun articleJson(r: Req, a: SArticle, distance: String? = null) = obj(
        "id" to a.id, "title" to a.title.t(r), "title_fr" to a.title["fr"], "teaser" to a.teaser.t(r), "body" to a.body.t(r),
        "week_number_or_baby_age" to a.week, "category" to categoryName(r, a.categoryId), "sub_category" to categoryName(r, a.subCategoryId),
        "category_id" to a.categoryId, "sub_category_id" to a.subCategoryId, "active" to true, "timeline" to a.timeline,
        "created_at" to time(seedTime(a.createdAt)), "updated_at" to time(seedTime(a.updatedAt)), "deleted_at" to null, "disabled_at" to null,
        "source_medium" to image("articles", a.id), "distance_type" to distance, *mediaFields(image("articles", a.id), "${a.id}.png")
    )

    private fun advantageJson(r: Req, a: SAdvantage) = obj(
        "id" to a.id, "title" to a.title.t(r), "teaser" to a.teaser.t(r), "body" to a.body.t(r),
        "start_date" to time(st.today().plusDays(a.startDays)), "end_date" to time(st.today().plusDays(a.endDays)),
        "created_at" to time(st.today().plusDays(a.startDays)), "updated_at" to time(st.today().plusDays(a.startDays)), "deleted_at" to null,
        "distance_type" to null, *mediaFields(image("advantages", a.id), "${a.id}.png")
    )

    private fun promotionJson(r: Req, p: SPromotion, distance: String?): Map<String, Any?> {
        // Publication starts publicationStartDays from today and lasts publicationDays days.
        val start = st.today().plusDays(p.publicationStartDays)
        // An event starts at 18:00 UTC on its day; with eventStartDays 3 and no eventHours it runs
        // from 18:00 to 19:00 three days from today.
        val eventStart = p.eventStartDays?.let { st.today().plusDays(it).atTime(18, 0).toInstant(ZoneOffset.UTC) }
        return obj("id" to p.id, "title" to p.title.t(r), "title_fr" to p.title["fr"], "teaser" to p.teaser.t(r), "body" to p.body.t(r),
            "content_type" to p.contentType, "created_at" to time(start), "updated_at" to time(start),
            "publication_start_date" to time(start), "publication_end_date" to time(start.plusDays(p.publicationDays)),
            "event_place" to p.eventPlace, "event_start_date" to time(eventStart),
            "event_end_date" to time(eventStart?.plus(p.eventHours ?: 1, ChronoUnit.HOURS)), "distance_type" to distance)
    }

    // endregion
    // region checklists

    private fun checklist(r: Req) = seed.checklists.firstOrNull { it.id == r.id(1) } ?: throw r.notFound()

    /**
     * One shape for seed and personal elements; personal marks the ones the user created.
     */
    private fun elementJson(checklistId: Long, id: Long, body: String?, bodyFr: String?, checked: Boolean, personal: Boolean, created: Instant, updated: Instant) =
        obj("id" to id, "checklist_id" to checklistId, "checked" to checked, "body" to body, "body_fr" to bodyFr, "personal" to personal,
            "created_at" to time(created), "updated_at" to time(updated), "deleted_at" to null)

    /**
     * Seed elements are shared, so a user's checkmark lives in st.ticks under (user id, element
     * id); anonymous callers and unticked elements read false. Both times are the checklist's.
     */
    private fun seedElementJson(r: Req, c: SChecklist, e: SElement, u: User?) = elementJson(c.id, e.id, e.body.t(r), e.body["fr"],
        u?.let { st.ticks[it.id to e.id] } ?: false, false, seedTime(c.updatedAt), seedTime(c.updatedAt))

    /**
     * A personal element has one text, sent as both body and body_fr.
     */
    private fun personalJson(r: Req, e: Element) = elementJson(e.checklistId, e.id, e.body, e.body, e.checked, true, e.createdAt, e.updatedAt)

    private fun checklistJson(r: Req, c: SChecklist): Map<String, Any?> {
        val u = r.userOrNull
        // Seed elements come first, then the caller's own personal ones; anonymous callers get
        // seed elements only, as every personal element is stored with its creator's id.
        return obj("id" to c.id, "title" to c.title.t(r), "title_fr" to c.title["fr"], "teaser" to c.teaser.t(r),
            "created_at" to time(seedTime(c.updatedAt)), "updated_at" to time(seedTime(c.updatedAt)), "deleted_at" to null,
            "start_date" to null, "end_date" to null,
            "elements" to c.elements.map { seedElementJson(r, c, it, u) } +
                st.elements.values.filter { it.checklistId == c.id && it.userId == u?.id }.map { personalJson(r, it) })
    }

    private fun elementInput(r: Req): Pair<Boolean?, String?> {
        val j = r.json.path("checklist_element")
        // checked is null when the key is absent, so an update can change the text without
        // touching the checkmark.
        return (if (j.has("checked")) j.path("checked").asBoolean() else null) to j.str("body")?.trim()
    }

    private fun createElement(r: Req): Reply {
        val c = checklist(r)
        val (checked, body) = elementInput(r)
        errors(r).apply { check("body", !body.isNullOrEmpty(), "required") }.raise()
        // New elements start unchecked unless checked was sent.
        val e = Element(st.newId(), c.id, r.user.id, body!!, checked ?: false, Instant.now())
        st.elements[e.id] = e
        return created(personalJson(r, e))
    }

    private fun updateElement(r: Req): Reply {
        val c = checklist(r)
        val (checked, body) = elementInput(r)
        // An element of another user or another checklist isn't treated as personal, so the
        // request falls through to the seed lookup below.
        val personal = st.elements[r.id(3)]?.takeIf { it.checklistId == c.id && it.userId == r.user.id }
        if (personal != null) {
            checked?.let { personal.checked = it }
            // An empty body leaves the text unchanged.
            body?.takeIf { it.isNotEmpty() }?.let { personal.body = it }
            personal.updatedAt = Instant.now()
            return ok(personalJson(r, personal))
        }
        // For seed elements only the checkmark can change, stored per user; a body is ignored.
        val element = c.elements.firstOrNull { it.id == r.id(3) } ?: throw r.notFound()
        checked?.let { st.ticks[r.user.id to element.id] = it }
        return ok(seedElementJson(r, c, element, r.user))
    }

    private fun deleteElement(r: Req): Reply {
        val c = checklist(r)
        val personal = st.elements[r.id(3)]?.takeIf { it.checklistId == c.id && it.userId == r.user.id }
        if (personal == null) {
            // Seed elements can't be deleted, which gives 403, unlike an unknown id, which gives
            // 404.
            if (c.elements.any { it.id == r.id(3) }) throw Fail(Reply(403, obj("error" to st.message("element_not_personal", r.locale))))
            throw r.notFound()
        }
        st.elements.remove(personal.id)
        return ok(obj("success" to true))
    }

    // endregion
    // region partners

    private fun km(a: Pair<Double, Double>, lat: Double, lon: Double): Double {
        // Haversine distance on a sphere of radius 6371 km; min keeps asin's argument from
        // rounding above 1. Points one degree of latitude apart come out at about 111.2 km.
        val rad = Math.PI / 180
        val h = sin((lat - a.first) * rad / 2).pow(2) + cos(a.first * rad) * cos(lat * rad) * sin((lon - a.second) * rad / 2).pow(2)
        return 2 * 6371.0 * asin(min(1.0, sqrt(h)))
    }

    private fun partners(r: Req): Reply {
        val lat = r.query["lat"]?.toDoubleOrNull()
        val lon = r.query["lon"]?.toDoubleOrNull()
        val zipcode = r.query["zipcode"]
        // Coordinates win when both lat and lon are valid numbers; otherwise the zipcode is used;
        // with neither there is no origin.
        val origin = when {
            lat != null && lon != null -> lat to lon
            zipcode != null -> {
                val zip = zipcode.trim().toIntOrNull()
                // A zipcode that isn't an integer ends in 422.
                errors(r).apply { check("zipcode", zip != null, "invalid_value") }.raise()
                // The postcode is placed where the partners with that postcode are, or else the ones whose postcode is closest.
                val closest = seed.partners.minOf { abs(it.zipcode - zip!!) }
                val near = seed.partners.filter { abs(it.zipcode - zip!!) == closest }
                // For zipcode 1050 with partners at 1040 and 1060 but none at 1050, both are 10
                // away, so the origin is the average of their coordinates.
                near.map { it.lat }.average() to near.map { it.lon }.average()
            }
            else -> null
        }
        // Nearest first; without an origin every distance counts as 0 and the stable sort keeps
        // the seed order.
        val list = seed.partners.map { it to origin?.let { o -> km(o, it.lat, it.lon) } }.sortedBy { it.second ?: 0.0 }
        return ok(obj("partners" to list.map { partnerJson(r, it.first, it.second) }))
    }

    private fun partnerJson(r: Req, p: SPartner, distance: Double?): Map<String, Any?> {
        val c = seed.partnerCategories.first { it.id == p.categoryId }
        // distance is rounded to one decimal, 3.46 km giving 3.5, and is 0.0 when there is no
        // origin.
        return obj("id" to p.id, "name" to p.name, "street" to p.street, "street_number" to p.streetNumber, "zipcode" to p.zipcode,
            "locality" to p.locality, "category" to obj("id" to c.id, "name" to c.name.t(r), "image_url" to image("partner_categories", c.id), "short_name" to c.shortName.t(r)),
            "email" to p.email, "active" to true, "lat" to p.lat, "lon" to p.lon, "phone_number" to p.phoneNumber, "business_hours" to p.businessHours,
            "creative_user_id" to null, "modification_user_id" to null, "deactivation_user_id" to null, "disabled_at" to null,
            "created_at" to null, "updated_at" to null, "distance" to (distance?.let { Math.round(it * 10) / 10.0 } ?: 0.0))
    }

    // endregion
    // region pregnancies and babies

    private fun babyJson(b: Baby) = obj("id" to b.id, "firstname" to b.firstname, "birthdate" to b.birthdate?.toString())

    /**
     * 280 days, 40 weeks, before the presumed birth; null when there is no presumed date.
     */
    private fun pregnancyStart(p: Pregnancy) = p.presumedBirthdate?.minusDays(280)

    private fun pregnancyJson(p: Pregnancy): MutableMap<String, Any?> {
        val babies = st.babiesOf(p)
        // children_number is the count of stored babies; end_date is the earliest birth date among
        // them, or the presumed date while none is born.
        return obj("id" to p.id, "presumed_birthdate" to p.presumedBirthdate?.toString(), "children_number" to babies.size,
            "start_date" to pregnancyStart(p)?.toString(), "end_date" to (babies.mapNotNull { it.birthdate }.minOrNull() ?: p.presumedBirthdate)?.toString(),
            "babies" to babies.map(::babyJson))
    }

    /**
     * Another user's pregnancy gives 404, the same as an unknown id.
     */
    private fun pregnancy(r: Req) = st.pregnancies[r.id(1)]?.takeIf { it.userId == r.user.id } ?: throw r.notFound()
    /**
     * A baby belongs to the caller through its pregnancy; any other case gives 404.
     */
    private fun baby(r: Req) = st.babies[r.id(1)]?.takeIf { st.pregnancies[it.pregnancyId]?.userId == r.user.id } ?: throw r.notFound()

    /** A baby given no name gets one, numbered from the second on, as the app shows babies by name. */
    private fun newBaby(r: Req, p: Pregnancy, name: String?, birthdate: LocalDate?): Baby {
        // others counts the babies already stored: with two there, the new one's default name ends
        // in " 3".
        val others = st.babiesOf(p).size
        val default = st.message("baby_name", r.locale) + if (others == 0) "" else " ${others + 1}"
        // A blank name counts as none. The baby is stored before it is returned.
        return Baby(st.newId(), p.id, name?.trim()?.takeIf { it.isNotEmpty() } ?: default, birthdate).also { st.babies[it.id] = it }
    }

    private fun savePregnancy(r: Req, existing: Pregnancy?): Reply {
        val j = r.json.path("pregnancy")
        // A sent key replaces the date, even with null or an unparsable value; an omitted key
        // keeps the existing one.
        val presumed = if (j.has("presumed_birthdate")) parseDate(j.str("presumed_birthdate")) else existing?.presumedBirthdate
        val given = j.path("babies")
        errors(r).apply {
            // A pregnancy needs a presumed date or at least one sent baby with a valid birth date.
            check("presumed_birthdate", presumed != null || given.any { parseDate(it.str("birthdate")) != null }, "presumed_birthdate_required")
        }.raise()
        val p = existing ?: Pregnancy(st.newId(), r.user.id, presumed).also { st.pregnancies[it.id] = it }
        p.presumedBirthdate = presumed
        // An array of babies is the full list: listed babies of this pregnancy are updated, other
        // entries become new babies, and stored babies not listed are removed. Without an array
        // the babies stay as they are.
        if (given.isArray) {
            val kept = given.mapNotNull { b ->
                val known = st.babies[b.path("id").asLong()]?.takeIf { it.pregnancyId == p.id }
                known?.apply {
                    // The name is replaced on every listed baby, so one sent without a name loses
                    // it; the birth date changes only when its key is present.
                    firstname = b.str("firstname")?.trim()?.takeIf { it.isNotEmpty() }
                    if (b.has("birthdate")) birthdate = parseDate(b.str("birthdate"))
                } ?: newBaby(r, p, b.str("firstname"), parseDate(b.str("birthdate")))
            }
            // Removal goes through removeBaby so notes and events naming these babies are cleaned
            // up.
            st.babiesOf(p).filter { it !in kept }.forEach(::removeBaby)
        }
        // Pads with unnamed babies up to children_number, capped at 8 and at least 1, but never
        // removes any: one baby with children_number 3 gains two, three babies with
        // children_number 1 stay three.
        val count = j.path("children_number").asInt(0).coerceAtMost(8)
        while (st.babiesOf(p).size < count.coerceAtLeast(1)) newBaby(r, p, null, null)
        return if (existing == null) created(pregnancyJson(p)) else ok(pregnancyJson(p))
    }

    /** Removes a baby from the notes and events that name it; those left with no baby go too. */
    private fun removeBaby(b: Baby) {
        st.babies.remove(b.id)
        // The side effect drops the baby from every note naming it; a note goes only when that
        // leaves it with none. A note on babies 3 and 7 keeps 7 when 3 is removed; a note on 3
        // alone is deleted.
        st.notes.values.removeIf { n -> n.babyIds.contains(b.id).also { if (it) n.babyIds = n.babyIds - b.id } && n.babyIds.isEmpty() }
        st.events.values.removeIf { e -> e.babyIds.contains(b.id).also { if (it) e.babyIds = e.babyIds - b.id } && e.babyIds.isEmpty() }
    }

    private fun deletePregnancy(p: Pregnancy) {
        // Babies go first, so their notes and events are cleaned up before the pregnancy
        // disappears.
        st.babiesOf(p).forEach(::removeBaby)
        st.pregnancies.remove(p.id)
    }

    private fun updateBaby(r: Req): Reply {
        val b = baby(r)
        val j = r.json.path("baby")
        // Only keys that are present change; a blank or null name clears it.
        if (j.has("firstname")) b.firstname = j.str("firstname")?.trim()?.takeIf { it.isNotEmpty() }
        if (j.has("birthdate")) b.birthdate = parseDate(j.str("birthdate"))
        return ok(babyJson(b))
    }

    private fun deleteBaby(r: Req): Reply {
        val b = baby(r)
        removeBaby(b)
        // Removing the last baby of a pregnancy removes the pregnancy as well.
        st.pregnancies[b.pregnancyId]?.takeIf { st.babiesOf(it).isEmpty() }?.let { st.pregnancies.remove(it.id) }
        return ok(obj("success" to true))
    }

    // endregion
    // region notes and events

    /** The babies a note or event is about: a pregnancy's babies (pregnancy_id) or the listed ones ("3, 7"). */
    private fun linkedBabies(r: Req, pregnancyId: String?, babies: JsonNode?): Pair<List<Long>, Long?> {
        // A pregnancy_id of the caller's own pregnancy wins over any babies list: the item is then
        // about all its babies and keeps the pregnancy id; an unknown or foreign id falls through
        // to the list.
        pregnancyId?.toLongOrNull()?.let { id -> st.pregnancies[id]?.takeIf { it.userId == r.user.id }?.let { return st.babiesOf(it).map { b -> b.id } to id } }
        val ids = when {
            babies == null || babies.isNull -> listOf()
            // Accepts a JSON array of ids or of objects with an id, or a text such as "3, 7",
            // whose non-numeric entries are skipped.
            babies.isArray -> babies.map { if (it.isObject) it.path("id").asLong() else it.asLong() }
            else -> babies.asText().split(',').mapNotNull { it.trim().toLongOrNull() }
        }
        // Duplicates, unknown ids and other users' babies are dropped; if none is left the request
        // ends in 422.
        val own = ids.distinct().filter { id -> st.babies[id]?.let { st.pregnancies[it.pregnancyId]?.userId == r.user.id } == true }
        errors(r).apply { check("babies", own.isNotEmpty(), "baby_required") }.raise()
        return own to null
    }

    private fun note(r: Req) = st.notes[r.id(1)]?.takeIf { it.userId == r.user.id } ?: throw r.notFound()
    private fun event(r: Req) = st.events[r.id(1)]?.takeIf { it.userId == r.user.id } ?: throw r.notFound()

    private fun upload(dir: String, part: Part): Upload {
        // Directory parts are cut off and characters other than letters, digits, dot, underscore
        // and dash become "_": "C:\pics\my photo.jpg" is stored as "my_photo.jpg".
        val name = (part.filename ?: "file").substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^A-Za-z0-9._-]"), "_")
        // A generic octet-stream type is replaced by a guess from the file name when one exists.
        val type = part.type?.takeUnless { it == "application/octet-stream" } ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        // The path includes the directory, so a file of the same name for the same item replaces
        // the earlier one.
        return Upload("/uploads/$dir/$name", name, type, part.data).also { st.uploads[it.path] = it }
    }

    private fun fileFields(f: Upload?): Array<Pair<String, Any?>> {
        // Image and video files report "image" or "video" with the matching medium or video path;
        // other types report their full type and no medium. Without a file every field is null.
        val kind = f?.type?.substringBefore('/')
        return arrayOf("media" to f?.path, "media_name" to f?.name, "media_type" to if (kind == "image" || kind == "video") kind else f?.type,
            "media_medium" to f?.path?.takeIf { kind == "image" }, "media_video" to f?.path?.takeIf { kind == "video" })
    }

    /**
     * Babies that no longer exist are skipped.
     */
    private fun noteJson(n: Note, distance: String?) = obj(
        "id" to n.id, "content" to n.content, "babies" to n.babyIds.mapNotNull { st.babies[it] }.map(::babyJson),
        "pregnancy" to n.pregnancyId?.let { st.pregnancies[it] }?.let(::pregnancyJson),
        "created_at" to time(n.createdAt), "updated_at" to time(n.updatedAt), "distance_type" to distance, *fileFields(n.media)
    )

    private fun saveNote(r: Req, existing: Note?): Reply {
        // Notes arrive as form fields, plain or multipart, not as JSON.
        val content = r.field("note[content]")?.trim()
        errors(r).apply { check("content", !content.isNullOrEmpty(), "content_required") }.raise()
        // Babies are checked before the note is created, so a rejected save stores nothing; the
        // form text takes the text branch of linkedBabies.
        val (babies, pregnancyId) = linkedBabies(r, r.field("note[pregnancy_id]"), r.field("note[babies]")?.let { writer.nodeFactory.textNode(it) })
        val n = existing ?: Note(st.newId(), r.user.id, Instant.now()).also { st.notes[it.id] = it }
        n.content = content
        n.babyIds = babies
        n.pregnancyId = pregnancyId
        n.updatedAt = Instant.now()
        val file = r.part("media")?.takeIf { it.filename != null }
        // A new file replaces the old one, and delete_media "true" without a file removes it;
        // otherwise the attachment is kept.
        if (file != null || r.field("note[delete_media]") == "true") {
            n.media?.let { st.uploads.remove(it.path) }
            n.media = file?.let { upload("notes/${n.id}", it) }
        }
        // 201 for a new note, 200 for an update; a saved note is always reported as "present".
        return (if (existing == null) ::created else ::ok)(obj("note" to noteJson(n, "present")))
    }

    private fun eventJson(e: Event, distance: String?) = obj(
        "id" to e.id, "title" to e.title, "event_start_date" to time(e.start), "event_end_date" to time(e.end), "place" to e.place,
        "all_day" to e.allDay, "calendar_record_id" to e.calendarRecordId, "babies" to e.babyIds.mapNotNull { st.babies[it] }.map(::babyJson),
        "pregnancy" to e.pregnancyId?.let { st.pregnancies[it] }?.let(::pregnancyJson),
        "created_at" to time(e.createdAt), "updated_at" to time(e.updatedAt), "distance_type" to distance
    )

    /**
     * Compares the instant's UTC day with today: earlier days are "past", today "present", later
     * days "future".
     */
    private fun distance(i: Instant) = day(i).compareTo(st.today()).let {
        if (it < 0) "past" else if (it == 0) "present" else "future"
    }

    private fun saveEvent(r: Req, existing: Event?): Reply {
        val j = r.json.path("event")
        val title = j.str("title")?.trim()
        val start = parseTime(j.str("event_start_date"))
        val end = parseTime(j.str("event_end_date"))
        errors(r).apply {
            check("title", !title.isNullOrEmpty(), "title_required")
            check("event_start_date", start != null, "start_required")
            // end may be omitted, but when both are given it must not precede start; an equal end
            // passes.
            check("event_end_date", end == null || start == null || !end.isBefore(start), "end_before_start")
        }.raise()
        val (babies, pregnancyId) = linkedBabies(r, j.str("pregnancy_id"), j.get("babies"))
        val e = existing ?: Event(st.newId(), r.user.id, Instant.now()).also { st.events[it.id] = it }
        e.title = title
        // Non-null here, as the start check above raised otherwise.
        e.start = start!!
        e.end = end
        e.place = j.str("place")?.trim()?.takeIf { it.isNotEmpty() }
        e.allDay = j.path("all_day").asBoolean(false)
        // A non-numeric calendar_record_id is stored as null.
        e.calendarRecordId = j.str("calendar_record_id")?.toLongOrNull()
        e.babyIds = babies
        e.pregnancyId = pregnancyId
        e.updatedAt = Instant.now()
        return (if (existing == null) ::created else ::ok)(obj("event" to eventJson(e, distance(e.start))))
    }

    // endregion
    // region weeks

    /** A week of a pregnancy (from its first day) or of a baby's life (from birth), with its dates. */
    inner class Weeks(val stage: String, val origin: LocalDate) {
        /**
         * stage names an entry of the seed's progress table, whose first and last bound the week
         * numbers.
         */
        val seedWeeks: SProgress = seed.progress.getValue(stage)
        /**
         * Whole weeks since origin, counted from the stage's first week and clamped to its range:
         * with first 1 and an origin 10 days ago, floorDiv gives 1 and the week is 2. A future
         * origin gives a negative count and clamps to first.
         */
        val current = (seedWeeks.first + Math.floorDiv(ChronoUnit.DAYS.between(origin, st.today()), 7L).toInt()).coerceIn(seedWeeks.first, seedWeeks.last)
        /**
         * Week first starts on origin, each later week seven days further.
         */
        fun from(week: Int): LocalDate = origin.plusWeeks((week - seedWeeks.first).toLong())
        /** The first and last weeks also hold whatever falls before or after the range. */
        fun holds(week: Int, day: LocalDate) = (week == seedWeeks.first || !day.isBefore(from(week))) && (week == seedWeeks.last || day.isBefore(from(week + 1)))
        /**
         * Relative to the current week, not to the requested one.
         */
        fun distance(week: Int) = if (week < current) "past" else if (week == current) "present" else "future"
    }

    private fun measuresFor(u: User?, progressId: Long) = u?.let { st.measures[it.id to progressId] }

    private fun growth(p: SProgress, week: Int): Pair<Double, Double> {
        // Rows are read as [week, cm, grams] and interpolated linearly; weeks outside the table
        // take the nearest end row.
        val rows = p.growth.sortedBy { it[0] }
        val below = rows.lastOrNull { it[0] <= week } ?: rows.first()
        val above = rows.firstOrNull { it[0] >= week } ?: rows.last()
        // With rows [10, 3, 10] and [14, 8, 50], week 12 gives f = 0.5, so 5.5 cm and 30 g; an
        // exact row gives f = 0.
        val f = if (above[0] == below[0]) 0.0 else (week - below[0]) / (above[0] - below[0])
        return (below[1] + f * (above[1] - below[1])) to (below[2] + f * (above[2] - below[2]))
    }

    private fun progressJson(r: Req, stage: String, week: Int, u: User?, babies: List<Baby>, weeks: Weeks?, light: Boolean): Map<String, Any?> {
        val p = seed.progress.getValue(stage)
        // A progress id is idBase plus the week, which progressStage reverses.
        val id = p.idBase + week
        val (cm, grams) = growth(p, week)
        // Under 1 cm the size is in whole millimetres, else centimetres with one decimal, in
        // French number format: 0.3 gives "3 mm", 12.34 gives "12,3 cm".
        val size = if (cm < 1) String.format(Locale.FRANCE, "%.0f mm", cm * 10) else String.format(Locale.FRANCE, "%.1f cm", cm)
        // Under 10 g one decimal, under 1000 g whole grams, else kilograms with two decimals: 1234
        // gives "1,23 kg".
        val weight = if (grams < 10) String.format(Locale.FRANCE, "%.1f g", grams) else if (grams < 1000) String.format(Locale.FRANCE, "%.0f g", grams) else String.format(Locale.FRANCE, "%.2f kg", grams / 1000)
        fun fill(t: Text) = t.t(r)?.replace("{week}", "$week")?.replace("{size}", size)?.replace("{weight}", weight)
        val m = measuresFor(u, id)
        val picture = m?.image?.path
        // Without Weeks, as in plain progress lookups, there are no dates and no distance.
        val from = weeks?.from(week)
        // light only sets should_mask_growing_informations; the figures are still sent. Each
        // measure item gets id m.id × 10 + its index and a baby_number from 1, and the user's own
        // picture replaces the stage's.
        return obj("id" to id, "title" to fill(p.title), "teaser" to fill(p.teaser), "body" to fill(p.body), "distance_type" to weeks?.distance(week),
            "week_number" to week, "baby_age" to (stage == "baby"), "baby_size" to size, "baby_weight" to weight,
            "babies" to babies.mapNotNull { it.firstname }, "growing_label" to null, "should_mask_growing_informations" to light,
            "start_date" to time(from), "end_date" to time(from?.plusDays(6)), "created_at" to time(from), "updated_at" to time(from), "deleted_at" to null,
            "user_image" to picture?.let { obj("medium" to it, "thumb" to it, "high" to it) },
            "user_progress_data" to (m?.items ?: listOf()).mapIndexed { i, item ->
                obj("id" to m!!.id * 10 + i, "baby_size" to item["baby_size"], "baby_weight" to item["baby_weight"],
                    "mother_weight" to item["mother_weight"], "co_parent_weight" to item["co_parent_weight"], "baby_number" to i + 1)
            },
            *mediaFields(picture ?: image("progress", stage), picture?.substringAfterLast('/') ?: "$stage.png"))
    }

    /**
     * Finds the stage whose id range holds the id: with idBase 1000 and weeks 1 to 40, ids 1001 to
     * 1040.
     */
    private fun progressStage(id: Long) = seed.progress.entries.firstOrNull { (_, p) -> id - p.idBase in p.first..p.last }

    private fun progressData(r: Req): Reply {
        val (stage, p) = progressStage(r.id(1)) ?: throw r.notFound()
        // Answers anonymous callers too, with no babies and no dates.
        return ok(progressJson(r, stage, (r.id(1) - p.idBase).toInt(), r.userOrNull, listOf(), null, false))
    }

    private fun updateMeasures(r: Req): Reply {
        progressStage(r.id(1)) ?: throw r.notFound()
        // Measures are created on first use for this user and progress id.
        val m = st.measures.getOrPut(r.user.id to r.id(1)) { Measures(st.newId()) }
        // The items replace earlier ones entirely; only the four known keys are kept, as text.
        m.items = r.json.path("items").map { item ->
            listOf("baby_size", "baby_weight", "mother_weight", "co_parent_weight").mapNotNull { k -> item.str(k)?.let { k to it } }.toMap()
        }
        return ok(obj("user_progress_data" to m.items))
    }

    private fun addMeasuresImage(r: Req): Reply {
        progressStage(r.id(1)) ?: throw r.notFound()
        val part = r.part("source")?.takeIf { it.filename != null }
        errors(r).apply { check("source", part != null, "required") }.raise()
        val m = st.measures.getOrPut(r.user.id to r.id(1)) { Measures(st.newId()) }
        // A new picture replaces the old upload.
        m.image?.let { st.uploads.remove(it.path) }
        m.image = upload("progress/${m.id}", part!!)
        return created(obj("user_image" to m.image!!.path.let { obj("medium" to it, "thumb" to it, "high" to it) }))
    }

    /**
     * One week of the chosen baby's timeline: the week's progress entry, its articles and promotions
     * (left out in light mode, which also masks the growth figures), and the user's notes and events
     * of those days. An unborn baby follows its pregnancy's weeks, a born one its age in weeks.
     */
    private fun timeline(r: Req): Reply {
        val u = r.user
        val baby = baby(r)
        // getValue holds because baby() already checked that the pregnancy exists and belongs to
        // the caller.
        val p = st.pregnancies.getValue(baby.pregnancyId)
        val light = r.query["light_mode"] == "true"
        val born = baby.birthdate != null
        // Born babies count from birth, unborn ones from the pregnancy's start; a pregnancy
        // without presumed date starts today.
        val origin = (if (born) baby.birthdate else pregnancyStart(p)) ?: st.today()
        val weeks = Weeks(if (born) "baby" else "pregnancy", origin)
        val s = weeks.seedWeeks
        // A requested week outside the stage's range is clamped into it; without one the current
        // week is shown.
        val week = (r.query["week"]?.toIntOrNull() ?: weeks.current).coerceIn(s.first, s.last)
        // A born baby's timeline is its own; before birth it covers all babies of the pregnancy.
        val babies = if (born) listOf(baby) else st.babiesOf(p)
        val ids = babies.map { it.id }
        val distance = weeks.distance(week)
        fun post(type: String, item: Any?) = obj("content_type" to type, type to item, "distance_type" to distance)
        // The progress entry always comes first, then articles, promotions, events and notes in
        // that order, each post carrying the shown week's distance.
        val posts = mutableListOf(post("progress_data", progressJson(r, weeks.stage, week, u, babies, weeks, light)))
        if (!light) {
            seed.articles.filter { it.timeline && it.stage == weeks.stage && it.week == week }.forEach { posts += post("article", articleJson(r, it, distance)) }
            // A promotion belongs to the week in which its publication starts.
            seed.promotions.filter { weeks.holds(week, st.today().plusDays(it.publicationStartDays)) }.forEach { posts += post("promotional_content", promotionJson(r, it, distance)) }
        }
        // The caller's events and notes naming any of these babies and falling in the week, each
        // kind sorted by time; an event counts by its start day, a note by its creation day.
        st.events.values.filter { e -> e.userId == u.id && e.babyIds.any { it in ids } && weeks.holds(week, day(e.start)) }
            .sortedBy { it.start }.forEach { posts += post("event", eventJson(it, distance)) }
        st.notes.values.filter { n -> n.userId == u.id && n.babyIds.any { it in ids } && weeks.holds(week, day(n.createdAt)) }
            .sortedBy { it.createdAt }.forEach { posts += post("note", noteJson(it, distance)) }
        // The pregnancy's week_number is the current week even when another is shown;
        // previous_page and next_page are null at the ends of the range.
        return ok(obj("posts" to posts, "babies" to babies.map(::babyJson), "pregnancy" to pregnancyJson(p).apply { put("week_number", weeks.current) },
            "week" to week, "previous_page" to (week - 1).takeIf { it >= s.first }, "next_page" to (week + 1).takeIf { it <= s.last }))
    }

    // endregion
    // region services

    private fun contact(r: Req): Reply {
        val j = r.json
        val e = errors(r)
        // Each of the five fields is required, with its own message key such as
        // "subject_required".
        listOf("subject", "firstname", "lastname", "email", "message").forEach { e.check(it, !j.str(it).isNullOrBlank(), "${it}_required") }
        // The address format is checked only when one was given, so a missing address doesn't also
        // get email_invalid.
        j.str("email")?.takeIf { it.isNotBlank() }?.let { e.check("email", isEmail(it), "email_invalid") }
        e.raise()
        val id = st.newId()
        // Anonymous messages are accepted with user_id null; the record holds the listed fields,
        // null where absent.
        st.contacts += obj("id" to id, "user_id" to r.userOrNull?.id, "received_at" to time(Instant.now())) +
            listOf("subject", "firstname", "lastname", "country_code", "zipcode", "email", "phone_number", "message").map { it to j.str(it) }
        return created(obj("success" to true, "id" to id))
    }

    private fun form(r: Req): Reply {
        val type = r.field("form[form_type_id]")?.toIntOrNull()
        // Invalid JSON gives null rather than a 400, so it ends in the 422 below.
        val content = runCatching { State.mapper.readTree(r.field("form[content]") ?: "") }.getOrNull()
        errors(r).apply {
            check("form_type_id", type in 1..4, "invalid_value")
            check("content", content != null && content.isArray && content.size() > 0, "required")
        }.raise()
        val id = st.newId()
        // Only parts named like "files[0][file]" with a file name are stored, under this form's
        // id.
        val files = r.parts.filter { it.filename != null && Regex("""files\[\d+]\[file]""").matches(it.name) }.map { upload("forms/$id", it).path }
        val form = obj("id" to id, "user_id" to r.user.id, "name" to r.field("form[name]"), "form_type_id" to type, "content" to content,
            "files" to files, "created_at" to time(Instant.now()))
        st.forms += form
        return created(obj("form" to form))
    }

    // endregion
    // region pages and files

    private fun html(r: Req, title: String, body: String, code: Int = 200) = Reply(code,
        "<!DOCTYPE html><html lang=\"${r.locale}\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>$title</title></head><body><h1>$title</h1>$body</body></html>", "text/html; charset=utf-8")

    private fun pages(r: Req): Reply {
        val m = { key: String -> st.message(key, r.locale) }
        val s = r.segs
        return when {
            // Paths here are not under /api/v1, so segs holds the whole path.
            r.at("GET", "users", "password", "new") -> html(r, m("reset_title"),
                "<p>${m("reset_intro")}</p><form method=\"post\" action=\"/users/password\"><label>${m("reset_email")} " +
                    "<input type=\"email\" name=\"email\" required></label> <button type=\"submit\">${m("reset_send")}</button></form>")
            r.at("POST", "users", "password") -> {
                // An unknown address gets the same page as a known one.
                st.userByEmail(r.field("email") ?: "")?.let { u ->
                    val token = st.newToken().also { st.resetTokens[it] = u.id }
                    // No mail can leave this machine: the reset link goes to the server's output.
                    println("Password reset for ${u.email}: $baseUrl/users/password/edit?reset_password_token=$token")
                }
                html(r, m("reset_title"), "<p>${m("reset_sent")}</p>")
            }
            r.at("GET", "users", "password", "edit") -> {
                // Only a known token shows the form, which carries the token back in a hidden
                // field.
                val token = r.query["reset_password_token"]?.takeIf { it in st.resetTokens } ?: return html(r, m("reset_title"), "<p>${m("reset_invalid")}</p>", 404)
                html(r, m("reset_title"), "<form method=\"post\" action=\"/users/password/update\"><input type=\"hidden\" name=\"reset_password_token\" value=\"$token\">" +
                    "<p><label>${m("reset_password")} <input type=\"password\" name=\"password\" required></label></p>" +
                    "<p><label>${m("reset_confirmation")} <input type=\"password\" name=\"password_confirmation\" required></label></p>" +
                    "<button type=\"submit\">${m("reset_save")}</button></form>")
            }
            r.at("POST", "users", "password", "update") -> {
                val u = st.resetTokens[r.field("reset_password_token") ?: ""]?.let { st.users[it] } ?: return html(r, m("reset_title"), "<p>${m("reset_invalid")}</p>", 404)
                val password = r.field("password") ?: ""
                // Same rules as the API: at least four characters and a matching confirmation.
                val problem = if (password.length < 4) "password_short" else if (password != r.field("password_confirmation")) "password_mismatch" else null
                if (problem != null) return html(r, m("reset_title"), "<p>${m(problem)}</p><p><a href=\"javascript:history.back()\">&larr;</a></p>", 422)
                u.password = password
                // Removes every reset token of the user, so the used link and any older ones stop
                // working.
                st.resetTokens.values.removeIf { it == u.id }
                html(r, m("reset_title"), "<p>${m("reset_done")}</p>")
            }
            // Serves static_pages/privacy_<lang> from the seed's "privacy" page; a language
            // missing there gives 404.
            r.method == "GET" && s.size == 2 && s[0] == "static_pages" && s[1].startsWith("privacy_") -> {
                val lang = s[1].removePrefix("privacy_")
                val text = seed.pages["privacy"]?.get(lang) ?: throw r.notFound()
                Reply(200, "<!DOCTYPE html><html lang=\"$lang\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>$text</body></html>", "text/html; charset=utf-8")
            }
            // The decoded segments are joined back into the path uploads were stored under.
            r.method == "GET" && s.firstOrNull() == "uploads" -> st.uploads["/" + s.joinToString("/")]?.let { Reply(200, it.bytes, it.type) } ?: throw r.notFound()
            r.method == "GET" && s.size == 3 && s[0] == "media" -> mediaFile(s[1], s[2].removeSuffix(".png"))?.let { Reply(200, it, "image/png") } ?: throw r.notFound()
            else -> throw r.notFound()
        }
    }

    /** The seed's pictures, drawn here as one solid shape in the colour the seed gives them. */
    private fun mediaFile(group: String, id: String): ByteArray? {
        // Articles and advantages are drawn as rectangles, progress stages and partner categories
        // as circles; an unknown group has no colour.
        val (color, circle) = when (group) {
            "articles" -> seed.articles.firstOrNull { "${it.id}" == id }?.color to false
            "advantages" -> seed.advantages.firstOrNull { "${it.id}" == id }?.color to false
            "progress" -> seed.progress[id]?.color to true
            "partner_categories" -> seed.partnerCategories.firstOrNull { it.id == id }?.color to true
            else -> null to false
        }
        // An unknown group or id gives null, answered with 404.
        color ?: return null
        // Each picture is drawn once and then served from the cache.
        return media.getOrPut("$group/$id") { if (circle) png(96, 96, color, true) else png(480, 270, color, false) }
    }

    private fun png(w: Int, h: Int, color: String, circle: Boolean): ByteArray {
        // The colour is read as hex after an optional "#": "#FF8800" gives 0xFF, 0x88 and 0x00
        // through the shifts below.
        val rgb = color.removePrefix("#").toInt(16)
        val pixels = ByteArrayOutputStream()
        val radius = min(w, h) / 2.0
        for (y in 0 until h) {
            // Every row starts with one byte before its pixels, as PNG rows do.
            pixels.write(0)
            for (x in 0 until w) {
                // A pixel is inside when its centre lies within the circle centred on the image;
                // rectangles are filled entirely.
                val inside = !circle || (x + 0.5 - w / 2.0).pow(2) + (y + 0.5 - h / 2.0).pow(2) <= radius * radius
                // Four bytes per pixel: the three colour bytes, then 0xFF inside the shape and 0
                // outside.
                pixels.write(byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), if (inside) -1 else 0))
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        // Each chunk is its length, its type, its data and a CRC32 computed over type and data.
        fun chunk(type: String, bytes: ByteArray) {
            data.writeInt(bytes.size)
            val typed = type.toByteArray() + bytes
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 6, 0, 0, 0)) } }.toByteArray())
        // The rows are compressed by DeflaterOutputStream, which is closed so all data is flushed.
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> pixels.writeTo(d) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // endregion

    companion object {
        /**
         * The only values accepted for professional_status.
         */
        private val PROFESSIONAL_STATUSES = setOf("independent", "employee", "job_seeker", "student", "other")

        /** Starts a fresh server (empty users, the seed content) on 127.0.0.1; port 0 takes a free one. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): Backend {
            // Binds to the loopback address only.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val backend = Backend(server, State.load())
            server.createContext("/") { backend.handle(it) }
            // Daemon threads don't keep the JVM alive.
            server.executor = Executors.newFixedThreadPool(4) { Thread(it, "backend").apply { isDaemon = true } }
            server.start()
            return backend
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // The first argument is the port, 3000 without one; a non-numeric argument throws.
            val backend = start(args.firstOrNull()?.toInt() ?: 3000)
            println("Backend stand-in at ${backend.baseUrl}")
            // Joining the current thread never returns, keeping the process alive while the daemon
            // threads serve.
            Thread.currentThread().join()
        }
    }
}
