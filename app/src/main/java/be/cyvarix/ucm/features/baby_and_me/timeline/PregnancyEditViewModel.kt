/*
 * Holds the state for editing a pregnancy and its babies. Each action calls `ApiRetriever` with a
 * `ResponseCallback`, parses the JSON reply, mirrors the change into Realm, and reports through a
 * LiveData field. `loadOriginalpregnancy` has to deliver a value before `createOrUpdatePregnancy`
 * or `deletePregnancy` run, because both read the non-null `pregnancy` getter. `deleteBaby` needs
 * `babyData` set by `showBaby`. `updateBaby` links the baby to whatever `newPregnancy` holds when
 * its reply arrives.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import io.realm.Realm
import timber.log.Timber

class PregnancyEditViewModel : ViewModel() {
    var isEditingPregnancy = false
    var isEditingBaby = false
    val originalPregnancy: MutableLiveData<Pregnancy> = MutableLiveData()
    /**
     * Throws if read before `originalPregnancy` has received a value.
     */
    val pregnancy get() = originalPregnancy.value!!
    val newPregnancy: MutableLiveData<Pregnancy> = MutableLiveData()
    val deletedPregnancy: MutableLiveData<Pregnancy> = MutableLiveData()
    val deletedBaby: MutableLiveData<Baby> = MutableLiveData()
    val editedBaby: MutableLiveData<Baby> = MutableLiveData()
    val babyData: MutableLiveData<Baby> = MutableLiveData()
    val errorData: MutableLiveData<String> = MutableLiveData()

    fun showBaby(baby: Baby) {
        isEditingBaby = true
        // Copies the baby out of Realm so the posted object outlives the closed instance. The post
        // is null when no baby has that id.
        babyData.postValue(Realm.getDefaultInstance().use { realm ->
            return@use realm.where(Baby::class.java).equalTo("id", baby.id).findFirst()?.let { realm.copyFromRealm(it) }
        })
    }

    fun loadOriginalpregnancy(context: Context, pregnancy: Pregnancy) {
        // An id of 0 marks a pregnancy not yet stored on the server, so the screen is creating
        // rather than editing.
        isEditingPregnancy = pregnancy.id != 0L
        ApiRetriever.getPregnancy(pregnancy, ResponseCallback({ result ->
            Timber.i(result)
            // On failure the passed-in pregnancy is posted instead, so observers still get a
            // value.
            originalPregnancy.postValue(
                JsonParser.objectFromJson<Pregnancy>(
                    result,
                    Pregnancy::class.java
                )
            )
        }, { _ ->
            originalPregnancy.postValue(pregnancy)
        }
        ))
    }

    fun createOrUpdatePregnancy() {
        ApiRetriever.createOrUpdatePregnancy(pregnancy, ResponseCallback(
            { result ->
                Timber.d(result)
                val pregnancy =
                    JsonParser.objectFromJson<Pregnancy>(result, Pregnancy::class.java)
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { r ->
                        r.copyToRealmOrUpdate(pregnancy)
                        val user = User.currentUser()
                        if (user != null) {
                            // Adds the saved pregnancy to the user's list only when no entry has
                            // the same id, so repeated saves don't duplicate it.
                            if (user.pregnancies.firstOrNull {
                                    pregnancy != null && it.id == pregnancy.id
                                } == null) {
                                user.pregnancies.add(pregnancy!!)
                            }
                            // Writes the modified user back in the same transaction as the
                            // pregnancy.
                            r.copyToRealmOrUpdate(user)
                        }
                    }
                    newPregnancy.postValue(pregnancy)
                }
            },
            { error ->
                errorData.postValue(error?.message ?: "")
            }
        ))
    }

    fun updateBaby(baby: Baby) {
        ApiRetriever.updateBaby(baby, ResponseCallback(
            { result ->
                Timber.i(result)
                val baby: Baby? = JsonParser.objectFromJson(result, Baby::class.java)
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        // `newPregnancy.value` is null unless a `postValue` from
                        // `createOrUpdatePregnancy` has already reached the main thread. In that
                        // case the baby is stored without a pregnancy link.
                        baby?.pregnancy = newPregnancy.value
                        it.insertOrUpdate(baby)
                        // Replies for babies not opened through `showBaby` update Realm but post
                        // nothing.
                        if (isEditingBaby) {
                            editedBaby.postValue(baby)
                        }
                    }
                }
            }
        ))
    }

    fun deletePregnancy() {
        ApiRetriever.deletePregnancy(pregnancy, ResponseCallback({ result ->
            SharedPrefs.selectedBabyId = 0
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // `copyToRealmOrUpdate` returns the managed object. Only a managed object can
                    // be removed with `deleteFromRealm`.
                    val deletedPregnancy = it.copyToRealmOrUpdate(pregnancy)
                    deletedPregnancy.deleteFromRealm()
                    // Posts the detached pregnancy rather than the deleted managed object.
                    this.deletedPregnancy.postValue(pregnancy)
                }
            }
        }))
    }

    fun deleteBaby() {
        ApiRetriever.deleteBaby(babyData.value!!, ResponseCallback(
            { result ->
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        val deletedBaby = realm.copyToRealmOrUpdate(babyData.value)
                        // The pregnancy goes too when this was its last baby
                        if (deletedBaby?.pregnancy?.let { pregnancy -> pregnancy.babies.size <= 1 } == true) {
                            // The pregnancy is looked up again by id and deleted inside the same
                            // transaction, before the baby.
                            val deletedPregnancy = deletedBaby?.pregnancy
                            deletedPregnancy?.let { pregnancy ->
                                realm.where(Pregnancy::class.java)
                                    .equalTo("id", pregnancy.id)
                                    .findFirst()?.deleteFromRealm()
                            }
                        }
                        // Removing the baby after its pregnancy keeps `deletedBaby.pregnancy`
                        // readable for the check above.
                        deletedBaby?.deleteFromRealm()
                        // The detached `babyData` value is posted because the managed
                        // `deletedBaby` is no longer valid after deletion.
                        this.deletedBaby.postValue(babyData.value)
                    }
                }
            }, { error -> errorData.postValue(error?.message ?: "") }))
    }
}
