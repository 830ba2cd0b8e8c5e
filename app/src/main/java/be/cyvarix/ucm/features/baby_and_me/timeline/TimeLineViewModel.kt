/*
 * Drives a baby timeline screen: it picks a pregnancy and baby from the current user, Realm and
 * SharedPrefs, then fetches that baby's timeline one week-page at a time through the inner
 * TimelineLoader. loadData or reload feed selectBabies, which resets pagination, stores the chosen
 * ids in SharedPrefs and calls fetchTimeLine. The response callback parses posts into
 * TimeLineEntry objects, saves events and notes to Realm, and publishes entries, babies, the
 * current week and the pregnancy. It also records the neighbouring week numbers, which loadNext
 * and loadPrevious use to request further pages after a short delay.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.os.Handler

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Event
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.PromotionalContent
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.Error
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

import io.realm.Realm

import org.json.JSONObject

import timber.log.Timber

class TimeLineViewModel : ViewModel() {

    // output
    var pregnancy: Pregnancy? = null
    /**
     * Set by selectBabies, then replaced by the babies list that comes back with every timeline
     * response.
     */
    val selectedBabies: MutableLiveData<List<Baby>?> = MutableLiveData()
    val currentWeek: MutableLiveData<Int> = MutableLiveData()
    /**
     * Posted true when there is no pregnancy or the baby list is empty, and false as soon as any
     * timeline response succeeds.
     */
    var emptyData = MutableLiveData<Boolean>()
    val firstBaby: Baby?
        get() = selectedBabies.value?.firstOrNull()

    // logic
    var objectsLoader = TimelineLoader()
    /**
     * Reset to true whenever the selection changes or reload falls back to a default pregnancy,
     * and set to false by loadMore, so only the first page of a selection carries true.
     */
    var autoScrollWeekNumber: Boolean = true

    inner class TimelineLoader : ObjectsLoader<TimeLineEntry>() {

        /**
         * Week sent with the next request; null asks the server for its default page.
         */
        var weekToLoad: Int? = null
        /**
         * Together with loadingPrevious this is tri-state: both null means a first page, otherwise
         * exactly one is true to mark the direction being paged.
         */
        var loadingNext: Boolean? = null
        var loadingPrevious: Boolean? = null
        var previousWeek: Int? = null
        var nextWeek: Int? = null

        /**
         * Forward paging wins: previousWeek is only used once nextWeek has become null.
         */
        fun loadOther() {
            when {
                nextWeek != null -> loadNext()
                previousWeek != null -> loadPrevious()
            }
        }

        fun loadNext() {
            weekToLoad = nextWeek
            loadingNext = true
            loadingPrevious = false
            this@TimeLineViewModel.loadMore()
        }

        fun loadPrevious() {
            weekToLoad = previousWeek
            loadingPrevious = true
            loadingNext = false
            this@TimeLineViewModel.loadMore()
        }

        /**
         * Example: base "babies/5/timeline?light_mode=true" with weekToLoad 12 gives
         * "babies/5/timeline?light_mode=true&week=12"; a path without "?" gets "?week=12", and a
         * null week leaves the path unchanged.
         */
        override fun transformPath(basePath: String): String {
            return weekToLoad?.let { week: Int ->
                basePath + "${if (basePath.contains("?")) "&" else "?"}week=$week"
            } ?: basePath
        }

        /**
         * Returning every field to null makes the next response act as a first page, so both
         * neighbouring weeks are read again.
         */
        override fun resetPagination() {
            weekToLoad = null
            previousWeek = null
            nextWeek = null
            loadingNext = null
            loadingPrevious = null
        }
    }

    fun loadData() {
        // Prefers an unborn pregnancy that has a presumed birthdate and at least one baby, and
        // otherwise falls back to the user's first pregnancy.
        pregnancy = User.currentUser()?.pregnancies?.firstOrNull { !it.isBorn && it.presumedBirthdate != null  && it.babies.isNotEmpty() }
            ?: User.currentUser()?.pregnancies?.firstOrNull()

        var storedBabySelected = false

        if (SharedPrefs.selectedBabyId != 0L) {
            // Kept open: the managed baby is handed on to the selection
            val realm = Realm.getDefaultInstance()
            val baby = realm.where(Baby::class.java)
                .equalTo("id", SharedPrefs.selectedBabyId)
                .findFirst()
            if (baby != null) {
                // This overwrites the default choice even when no pregnancy contains the stored
                // baby; pregnancy then becomes null and emptyData is posted below.
                pregnancy = realm.where(Pregnancy::class.java).equalTo("babies.id", baby.id).findFirst()
                baby.pregnancy = pregnancy
                if (pregnancy?.isBorn == true) {
                    storedBabySelected = true
                    selectBabies(listOf(baby))
                }
            }
        }
        // For an unborn pregnancy, a stored baby is not selected alone; all of its babies are
        // selected instead.
        if (pregnancy != null && !storedBabySelected) {
            selectBabies(pregnancy?.babies)
            pregnancy?.babies?.forEach { baby ->
                baby.pregnancy = pregnancy
            }
        } else if (pregnancy == null) {
            emptyData.postValue(true)
        }
    }

    fun reload(pregnancy: Pregnancy? = null, autoScrollWeekNumber: Boolean = true) {
        objectsLoader.resetPagination()

        this.autoScrollWeekNumber = autoScrollWeekNumber

        // The also block runs only when no pregnancy was passed, so falling back to a default
        // always forces auto-scroll back on, even if the fallback is null.
        val pregnancy = pregnancy ?: (Pregnancy.currentPregnancy() ?: User.currentUser()?.pregnancies?.firstOrNull()).also { this.autoScrollWeekNumber = true }

        if (pregnancy != null) {
            selectBabies(pregnancy.babies)
        } else {
            emptyData.postValue(true)
            this.pregnancy = null
        }
    }

    fun selectBabies(babies: List<Baby>?) {
        objectsLoader.resetPagination()

        // List equality compares elements, so posting an equal list does not count as a change of
        // selection.
        if (selectedBabies.value != babies) {
            autoScrollWeekNumber = true
        }
        if (selectedBabies.value == null) {
            selectedBabies.postValue(babies)
        }
        if (babies?.isEmpty() == true) {
            selectedBabies.postValue(babies)
            emptyData.postValue(true)
        } else {
            babies?.let { babies ->
                val baby = babies.firstOrNull { baby -> baby.id == SharedPrefs.selectedBabyId }
                    ?: babies[0]

                // The stored id decides which baby the next loadData or selectBabies picks, and it
                // survives across calls.
                SharedPrefs.selectedBabyId = baby.id
                SharedPrefs.selectedPregnancyId = baby.pregnancy?.id

                fetchTimeLine(baby)
            }
        }
    }

    fun loadMore() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, normally the main thread.
        Handler().postDelayed({
            selectedBabies.value?.firstOrNull()?.let { baby ->
                autoScrollWeekNumber = false
                fetchTimeLine(baby)
            }
        }, 200)
    }

    fun fetchTimeLine(baby: Baby) {
        // While a fetch is in flight further calls are dropped rather than queued, which is why
        // the 404 branch clears loading before retrying.
        if (!objectsLoader.loading) {
            objectsLoader.fetch(
                "babies/${baby.id}/timeline?light_mode=${SharedPrefs.lightMode}",
                ResponseCallback({ success: String ->
                    emptyData.postValue(false)
                    val tempResults: MutableList<TimeLineEntry> = mutableListOf()

                    Timber.d("Received result, start parsing")

                    val json = JSONObject(success)
                    val timeLineJson = json.getJSONArray("posts")

                    for (x in 0 until timeLineJson.length()) {
                        val timeLineJsonOb = timeLineJson.getJSONObject(x)
                        val contentType = timeLineJsonOb.getString("content_type")
                        // Unknown content types map to null and are skipped, so only five post
                        // kinds ever reach the result list.
                        val resultType: Class<*>? = when (contentType) {
                            "article" ->
                                Article::class.java
                            "promotional_content" ->
                                PromotionalContent::class.java
                            "note" ->
                                Note::class.java
                            "event" ->
                                Event::class.java
                            "progress_data" ->
                                ProgressData::class.java
                            else ->
                                null
                        }

                        resultType?.let {
                            val timeLineEntry = JsonParser.objectFromJson(timeLineJsonOb, contentType!!, it) as TimeLineEntry?
                            timeLineEntry?.let { timeLineEntry ->
                                timeLineEntry.distanceType = timeLineJsonOb.getString("distance_type")
                                tempResults.add(timeLineEntry)
                            }
                        }
                    }

                    // Only events and notes are written to Realm; articles, promotional content
                    // and progress data are published but never stored.
                    Realm.getDefaultInstance().use { realm: Realm ->
                        realm.executeTransaction { transactionRealm ->
                            transactionRealm.insertOrUpdate(tempResults.filterIsInstance<Event>())
                            transactionRealm.insertOrUpdate(tempResults.filterIsInstance<Note>())
                        }
                    }

                    Timber.d("Finished Receiving result, post result")

                    val babies = JsonParser.listFromJsonArrayIterated(json.getJSONArray("babies"), Baby::class.java)

                    objectsLoader.postSuccessResult(tempResults)

                    selectedBabies.postValue(babies)

                    try {
                        json.getJSONObject("pregnancy").run {
                            currentWeek.postValue(getInt("week_number"))

                            // The parsed pregnancy only supplies its id; the published value is a
                            // detached copy of the Realm record with that id, or null if Realm has
                            // none.
                            JsonParser.objectFromJson(toString(), Pregnancy::class.java)?.let { pregnancy ->
                                this@TimeLineViewModel.pregnancy = Realm.getDefaultInstance().use { realm ->
                                    realm.where(Pregnancy::class.java).equalTo("id", pregnancy.id).findFirst()?.let { dbPregnancy ->
                                        realm.copyFromRealm(dbPregnancy)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A missing or malformed pregnancy object ends the callback here, so
                        // previousWeek and nextWeek keep their old values.
                        return@ResponseCallback
                    }
                    try {
                        // previousWeek is refreshed on a first page (null) or while paging
                        // backward, and stays as it is while paging forward; a JSON null ends
                        // backward paging.
                        if (objectsLoader.loadingPrevious == null || objectsLoader.loadingPrevious == true) {
                            objectsLoader.previousWeek =  if (json.get("previous_page") != JSONObject.NULL) json.getInt("previous_page") else null
                        }
                        // While paging backward, loadingNext is false, so the callback returns
                        // here and nextWeek keeps the value from earlier pages.
                        if (objectsLoader.loadingNext != null && objectsLoader.loadingNext != true) {
                            return@ResponseCallback
                        }
                        objectsLoader.nextWeek = if (json.get("next_page") != JSONObject.NULL) json.getInt("next_page") else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, errorCallback = { error: Error? ->
                    if (error?.code == 404) {
                        // A 404 drops the stored baby and deletes the current pregnancy (id 0 if
                        // none) from Realm; loadData then picks a new selection and can fetch
                        // again because loading is already false.
                        objectsLoader.loading = false
                        SharedPrefs.selectedBabyId = 0
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { transactionRealm ->
                                transactionRealm.where(Pregnancy::class.java)
                                    .equalTo("id", pregnancy?.id ?: 0L)
                                    .findFirst()?.apply {
                                        deleteFromRealm()
                                    }
                            }
                        }
                        loadData()
                    } else {
                        // Every other error, including a null one, is passed to the loader, using
                        // an empty message when none is given.
                        objectsLoader.postError(error?.message ?: "")
                    }
                    Timber.d(error?.message)
                })
            )
        }
    }
}
