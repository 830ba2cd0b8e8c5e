/*
 * Builds and sends the app's backend requests on one shared OkHttp client. Each public method
 * turns model objects into a JSON body, form parameters or a multipart body, then passes a
 * relative path and a callback to request extension functions on that client. Results come back
 * through the callback, except in getPregnancies, which blocks and returns the response itself.
 * Some requests read Realm first: categories to add a last-sync timestamp, and notes to avoid
 * re-sending an unchanged media file. Multipart bodies come from getBuilderFromJson, which
 * flattens a JSON object into form parts.
 */
package be.cyvarix.ucm.network

import android.content.Context
import android.webkit.MimeTypeMap
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.extensions.delete
import be.cyvarix.ucm.extensions.emptyRequest
import be.cyvarix.ucm.extensions.get
import be.cyvarix.ucm.extensions.postJsonObject
import be.cyvarix.ucm.extensions.postParams
import be.cyvarix.ucm.extensions.postRequestBody
import be.cyvarix.ucm.extensions.putJsonObject
import be.cyvarix.ucm.extensions.putRequestBody
import be.cyvarix.ucm.extensions.request
import be.cyvarix.ucm.extensions.toJsonArray
import be.cyvarix.ucm.features.account.TokenInfos
import be.cyvarix.ucm.features.account.settings.isAcceptAllItem
import be.cyvarix.ucm.features.services.contact.ContactForm
import be.cyvarix.ucm.features.services.forms.Form
import be.cyvarix.ucm.models.ArticleCategory
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Consent
import be.cyvarix.ucm.models.Event
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import io.realm.Realm
import io.realm.Sort
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object ApiRetriever {
    /**
     * Read from the key store when the object is first initialised, so UCM.context() must be
     * usable by then; it is a var, so it can be reassigned later, and no use of it is shown in
     * this object.
     */
    var tokenInfos: TokenInfos? = TokenInfos.fromKeyStore(UCM.context())

    /**
     * Built lazily on the first request and then shared by every call; all three timeouts are 30
     * seconds, and full request and response bodies are logged only when UCM.DEBUG is set.
     */
    val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        if (UCM.DEBUG) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(loggingInterceptor)
        }
        builder.build()
    }

    /**
     * Each consent becomes {"id", "accepted"} in opt_ins, with a null accepted sent as false;
     * facebook_token is added only when the user carries one.
     */
    fun signup(user: User, consents: List<Consent>, callback: Callback) {
        val jsonObject = JSONObject()
        jsonObject.put("user", user.toJson())
        jsonObject.put("opt_ins", consents.toJsonArray {
            JSONObject().put("id", it.id).put("accepted", it.accepted ?: false)
        })
        user.facebookToken?.let {
            jsonObject.put("facebook_token", it)
        }
        client.postJsonObject("auth/sign_up", jsonObject.toString(), callback)
    }

    /**
     * A fresh random device_id is generated on every call, so two logins from the same install
     * send different ids; parameters are listed as alternating name and value.
     */
    fun login(email: String, password: String, callback: Callback) {
        client.postParams("auth/sign_in", listOf(
                "login", email,
                "password", password,
                "device_id", UUID.randomUUID().toString()
        ), callback)
    }

    fun loginWithFacebook(accessToken: String, callback: Callback) {
        client.postParams("auth/facebook", listOf(
                "facebook_token", accessToken
        ), callback)
    }

    /**
     * Unlike signup, the accept-all entry is filtered out, so only individual consents are sent,
     * and no facebook token is included.
     */
    fun editProfile(user: User, consents: List<Consent>, callback: Callback) {
        val jsonObject = JSONObject()
        jsonObject.put("user", user.toJson())
        jsonObject.put("opt_ins", consents.filterNot { it.isAcceptAllItem }.toJsonArray {
            JSONObject().put("id", it.id).put("accepted", it.accepted ?: false)
        })
        client.putJsonObject("users", jsonObject.toString(), callback)
    }

    /**
     * Finds the category with the newest updatedAt; if there is none, or its timestamp is null,
     * the query is empty and a full list is requested.
     */
    fun getArticlesCategories(callback: Callback) {
        val realm = Realm.getDefaultInstance()
        val categoryEntityList = realm.where(ArticleCategory::class.java)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst()
        // Date.time is in epoch milliseconds, so a category updated at 1700000000000 gives
        // "categories?last_sync_ts=1700000000000".
        val lastSyncTs = categoryEntityList?.updatedAt?.let { "?last_sync_ts=${it.time}" } ?: ""
        client.get("categories" + lastSyncTs, callback)
        // The Realm instance is closed only after the request path has been built from the query
        // result.
        realm.close()
    }

    fun getArticles(articleCategory: ArticleCategory? = null, page: Int, callback: Callback) {
        // category_id is appended only when a category with a non-null id is given, e.g. page 2
        // and category 5 give "articles?page=2&category_id=5".
        client.get("articles?page=$page" + if (articleCategory?.id != null) "&category_id=${articleCategory.id}" else "", callback)
    }

    fun getArticle(id: Long, callback: ResponseCallback) {
        client.get("articles/$id", callback)
    }

    fun getCheckLists(page: Int, callback: ResponseCallback) {
        client.get("checklists?page=$page", callback)
    }

    fun getCheckList(id: Long, callback: ResponseCallback) {
        client.get("checklists/$id", callback)
    }

    /**
     * Sends {"checklist_element": {"checked", "body"}} as a POST; updateCheckListElement sends the
     * same shape as a PUT to the element's own path.
     */
    fun createCheckListElement(checkListId: Long, checked: Boolean, body: String, callback: ResponseCallback) {
        val jsonObject = JSONObject()
        val checkListElement = JSONObject()
        checkListElement.put("checked", checked)
        checkListElement.put("body", body)
        jsonObject.put("checklist_element", checkListElement)
        client.postJsonObject("checklists/$checkListId/checklist_elements", jsonObject.toString(), callback)
    }

    fun updateCheckListElement(checkListId: Long, checkListElementId: Long, checked: Boolean, body: String, callback: ResponseCallback) {
        val jsonObject = JSONObject()
        val checkListElement = JSONObject()
        checkListElement.put("checked", checked)
        checkListElement.put("body", body)
        jsonObject.put("checklist_element", checkListElement)
        client.putJsonObject("checklists/$checkListId/checklist_elements/$checkListElementId", jsonObject.toString(), callback)
    }

    fun deleteCheckListElement(checkListId: Long, checkListElementId: Long, callback: ResponseCallback) {
        client.delete("checklists/$checkListId/checklist_elements/$checkListElementId", callback)
    }

    fun getAdvantages(page: Int, callback: ResponseCallback) {
        client.get("advantages?page=$page", callback)
    }

    fun getAdvantage(id: Long, callback: ResponseCallback) {
        client.get("advantages/$id", callback)
    }

    fun getPartners(page: Int, callback: ResponseCallback) {
        client.get("partners?page=$page", callback)
    }

    /**
     * Overloaded with the coordinate version below; both query the same partners endpoint and
     * differ only in the query parameters.
     */
    fun getNearestPartners(zipcode: String, callback: Callback) {
        client.get("partners?zipcode=$zipcode", callback)
    }

    fun getNearestPartners(lat: Double, lon: Double, callback: Callback) {
        client.get("partners?lat=$lat&lon=$lon", callback)
    }

    fun createEvent(event: Event, callback: ResponseCallback) {
        val jsonObject = JSONObject()
        jsonObject.put("event", event.toJson())
        client.postJsonObject("events", jsonObject.toString(), callback)
    }

    fun editEvent(event: Event, callback: ResponseCallback) {
        val jsonObject = JSONObject()
        jsonObject.put("event", event.toJson())
        client.putJsonObject("events/${event.id}", jsonObject.toString(), callback)
    }

    fun deleteEvent(event: Event, responseCallback: ResponseCallback) {
        client.delete("events/${event.id}", responseCallback)
    }

    /**
     * Creation is a POST to notes and editing is a PUT to notes/{id}; both use the multipart body
     * from sendNoteMultipart.
     */
    fun createNote(note: Note, callback: ResponseCallback) {
        val multipartBuilder = sendNoteMultipart(note)
        client.postRequestBody("notes", multipartBuilder.build(), callback)
    }

    fun editNote(note: Note, callback: ResponseCallback) {
        val multipartBuilder = sendNoteMultipart(note)
        client.putRequestBody("notes/${note.id}", multipartBuilder.build(), callback)
    }

    fun deleteNote(note: Note, responseCallback: ResponseCallback) {
        client.delete("notes/${note.id}", responseCallback)
    }

    /**
     * Only the first attached file is considered, and its media value is used as a local file
     * path.
     */
    fun sendNoteMultipart(note: Note): MultipartBody.Builder {
        val ucmFile = note.files.getOrNull(0)
        val jsonObject = JSONObject().put("note", note.toJson())
        val multipartBuilder = getBuilderFromJson(jsonObject)
        val id = note.id
        // The stored note is copied out of Realm so its fields stay readable after use closes the
        // instance.
        val storedNote = Realm.getDefaultInstance().use {
            it.where(Note::class.java).equalTo("id", id).findFirst()?.let { note ->
                it.copyFromRealm(note)
            }
        }
        // Only upload the media when it differs from the locally stored note
        if (ucmFile != null && (storedNote == null || storedNote.media != ucmFile.media)) {
            val file = File(ucmFile.media)
            // Editing only the text of a note whose media path is unchanged adds no media part, so
            // the file is not uploaded again.
            multipartBuilder.addFormDataPart("media", file.name, file.asRequestBody())
        }
        return multipartBuilder
    }

    fun registerForPushes(token: String, responseCallback: ResponseCallback) {
        client.postParams("push/register", listOf(
                "token", token
        ), responseCallback)
    }

    fun createOrUpdatePregnancy(pregnancy: Pregnancy, responseCallback: ResponseCallback) {
        val jsonObject = JSONObject()
        jsonObject.put("pregnancy", pregnancy.toJson())
        // An id of 0 marks a pregnancy not yet known to the server, so it is created with a POST;
        // any other id updates it with a PUT.
        if (pregnancy.id == 0L) {
            client.postJsonObject("pregnancies", jsonObject.toString(), responseCallback)
        } else {
            client.putJsonObject("pregnancies/${pregnancy.id}", jsonObject.toString(), responseCallback)
        }
    }

    fun getPregnancy(pregnancy: Pregnancy, callback: ResponseCallback) {
        client.get("pregnancies/${pregnancy.id}", callback)
    }

    /**
     * Runs synchronously on the calling thread, so on Android it must not be called from the main
     * thread. Any exception is swallowed and null is returned, and a non-null response must be
     * closed by the caller.
     */
    fun getPregnancies(): Response? {
        var response: Response? = null
        try {
            response = client.request("pregnancies", "GET", null).execute()
        } catch (e: Exception) {
        }
        return response
    }

    fun deletePregnancy(pregnancy: Pregnancy, responseCallback: ResponseCallback) {
        client.delete("pregnancies/${pregnancy.id}", responseCallback)
    }

    fun updateBaby(baby: Baby, callback: ResponseCallback) {
        // When birthdate is null, nothing is sent and the callback is never invoked.
        baby.birthdate?.let {
            val jsonObject = JSONObject()
            val babyJson = JSONObject()
            // The English locale keeps the yyyy-MM-dd digits ASCII whatever the device language
            // is.
            babyJson.put("birthdate", SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(it))
            babyJson.put("firstname", baby.name)
            jsonObject.put("baby", babyJson)
            client.putJsonObject("babies/${baby.id}", jsonObject.toString(), callback)
        }
    }

    fun deleteBaby(baby: Baby, callback: ResponseCallback) {
        client.delete("babies/${baby.id}", callback)
    }

    fun getProgressData(id: Long?, callback: ResponseCallback) {
        client.get("progress_data/$id", callback)
    }

    fun customizeProgressData(id: Long?, babyWeight: String?, babySize: String?, momWeight: String?, dadWeigth: String?, callback: ResponseCallback) {
        val jsonObject = JSONObject()
        // The server receives a single-element items array; with org.json, putting a null value
        // removes the key, so weights or sizes left null are omitted rather than sent as null.
        jsonObject.put("items", JSONArray().put(JSONObject()
                .put("baby_size", babySize)
                .put("baby_weight", babyWeight)
                .put("co_parent_weight", dadWeigth)
                .put("mother_weight", momWeight)))
        client.putJsonObject("user_progress_data/$id", jsonObject.toString(), callback)
    }

    fun addProgressDataImage(id: Long?, imagePath: String, callback: ResponseCallback) {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val file = File(imagePath)
        // The part is named source, uses the full path as its filename, and has no explicit media
        // type.
        multipartBuilder.addFormDataPart("source", imagePath, file.asRequestBody())
        client.postRequestBody("user_progress_data/$id/image", multipartBuilder.build(), callback)
    }

    fun sendContactForm(contactForm: ContactForm, responseCallback: ResponseCallback) {
        // Serialized through JsonParser.mMapper rather than org.json, so the field names come from
        // that mapper's view of ContactForm.
        client.postJsonObject("contact", JsonParser.mMapper.writeValueAsString(contactForm), responseCallback)
    }

    fun sendForm(context: Context, form: Form, responseCallback: ResponseCallback) {
        val formBuilder = getBuilderFromJson(form.toJSON(context))
        form.ucmFile?.media?.let {
            val file = File(it)
            // The suffix starts at the last dot, and coerceAtLeast(0) makes a name without a dot
            // use the whole name. For "scan.jpg" the suffix is ".jpg", so getMimeType is
            // consulted, and an unknown extension leaves an empty type, which gives no content
            // type.
            var type = file.name.substring(file.name.lastIndexOf(".").coerceAtLeast(0))
            if (type != ".pdf") {
                type = getMimeType(file.absolutePath) ?: ""
            }
            formBuilder.addFormDataPart("files[0][file]", file.name, file.asRequestBody(type.toMediaTypeOrNull()))
        }
        client.postRequestBody("forms", formBuilder.build(), responseCallback)
    }

    // Flattens nested JSON objects into "key[subKey]" form parts
    private fun getBuilderFromJson(jsonObject: JSONObject): MultipartBody.Builder {
        // Only one level is flattened: for {"note": {"title": "A", "pinned": true}}, the parts are
        // note[title]=A and note[pinned]=true. At the top level, values that are neither objects
        // nor strings, such as numbers, booleans or arrays, are dropped. A JSONException stops the
        // loop, and the parts built so far are returned.
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        try {
            val values = jsonObject.keys()
            while (values.hasNext()) {
                val key = values.next()
                val value = jsonObject.get(key)
                if (value is JSONObject) {
                    for (objectKey in value.keys()) {
                        if (value.get(objectKey) is String) {
                            multipartBuilder.addFormDataPart(key + "[" + objectKey + "]", value.get(objectKey) as String)
                        } else {
                            multipartBuilder.addFormDataPart(key + "[" + objectKey + "]", value.get(objectKey).toString())
                        }
                    }
                } else if (value is String) {
                    multipartBuilder.addFormDataPart(key, value)
                }
            }
        } catch (e: JSONException) {
        }
        return multipartBuilder
    }

    fun getConsents(callback: ResponseCallback) {
        client.get("opt-ins", callback)
    }

    fun acceptConsent(consent: Consent, callback: ResponseCallback) {
        // Sends a POST with an empty body and enqueues it directly on the client instead of going
        // through the request helpers.
        client.newCall(client.emptyRequest("opt-ins/${consent.id}/accept", "POST")).enqueue(callback)
    }

    fun declineConsent(consent: Consent, callback: ResponseCallback) {
        client.newCall(client.emptyRequest("opt-ins/${consent.id}/decline", "POST")).enqueue(callback)
    }

    /**
     * Returns null when the path has no extension that MimeTypeMap recognises; sendForm then falls
     * back to an empty type.
     */
    fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

}
