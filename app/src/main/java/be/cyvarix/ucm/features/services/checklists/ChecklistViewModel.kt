/*
 * Keeps one checklist in sync between the API and the local Realm store. loadChecklist fetches the
 * checklist, carries over each element's locally saved checked state, stores it and publishes it
 * in checklistData. Adding an item takes two steps. First, addNewElement posts a blank draft in
 * addedElement. Then persistElement sends its text to the API and, on success, stores the server's
 * version and posts it in persistedElement. Deleting only touches the local store.
 */
package be.cyvarix.ucm.features.services.checklists

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import be.cyvarix.ucm.extensions.decrementId
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.ChecklistElement
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

import io.realm.Realm

class ChecklistViewModel : ViewModel() {

    /**
     * True from addNewElement until the next persistElement call, and again when that save fails.
     */
    var isAddingElement = false
    val realm = Realm.getDefaultInstance()
    val checklistData = MutableLiveData<Checklist>()
    /**
     * The unsaved draft row, or null once it has been saved.
     */
    var addedElement = MutableLiveData<ChecklistElement?>()
    var persistedElement = MutableLiveData<ChecklistElement?>()

    fun loadChecklist(checklistId: Long) {
        ApiRetriever.getCheckList(checklistId, ResponseCallback({ successString ->
            val checklist = JsonParser.objectFromJson(successString, Checklist::class.java)
            if (checklist != null) {
                // use closes this separate Realm instance when the block ends, so the callback
                // never holds it open; the realm field stays for the other methods.
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        // Keep the checked state already stored locally
                        checklist.elements.forEach { element ->
                            realm.where(ChecklistElement::class.java)
                                .equalTo("id", element.id)
                                .findFirst()
                                ?.let { existingElement ->
                                    element.checked = realm.copyFromRealm(existingElement).checked
                                }
                        }

                        realm.insertOrUpdate(checklist)
                        // postValue accepts calls from any thread, so this works wherever the API
                        // callback runs.
                        checklistData.postValue(checklist)
                    }
                }
            }
        }))
    }

    fun addNewElement() {
        isAddingElement = true
        // postValue delivers later, and persistElement reads addedElement.value, so it sees this
        // draft only after the post has been dispatched.
        addedElement.postValue(
            ChecklistElement().apply {
                this.id = this.decrementId(realm = this@ChecklistViewModel.realm)
                // Falls back to 0 when no checklist has been loaded yet.
                this.checklistId = checklistData.value?.id ?: 0
            }
        )
    }

    fun persistElement(content: String) {
        isAddingElement = false
        // Without both a draft and a loaded checklist, nothing is sent and isAddingElement stays
        // false.
        addedElement.value?.let { element ->
            checklistData.value?.let {
                ApiRetriever.createCheckListElement(
                    checkListId = it.id,
                    checked = element.checked,
                    body = content,
                    callback = ResponseCallback({ successString ->
                        val persistedElement = JsonParser.objectFromJson(successString, ChecklistElement::class.java)
                        persistedElement?.let { parsedElement ->
                            this.addedElement.postValue(null)
                            // The draft keeps its object and checked state but takes the server id
                            // and personal flag, so the stored row matches the server's copy.
                            element.apply {
                                this.id = parsedElement.id
                                this.personal = parsedElement.personal
                                this.content = content
                            }

                            Realm.getDefaultInstance().use {
                                it.executeTransaction { realm ->
                                    realm.insertOrUpdate(element)
                                    this.persistedElement.postValue(element)
                                }
                            }
                        }
                    }, errorCallback = {
                        // The row stays open with its text, so the next tap sends it again.
                        isAddingElement = true
                    }))
            }
        }
    }

    fun deleteElement(element: ChecklistElement) {
        // Deletion is local only: no API call is made here, and an id that is not found in Realm
        // is ignored.
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                realm.where(ChecklistElement::class.java)
                    .equalTo("id", element.id)
                    .findFirst()?.deleteFromRealm()
            }
        }

    }

    override fun onCleared() {
        // Closes the instance used by addNewElement; the instances opened inside callbacks close
        // themselves through use.
        realm.close()
        super.onCleared()
    }
}
