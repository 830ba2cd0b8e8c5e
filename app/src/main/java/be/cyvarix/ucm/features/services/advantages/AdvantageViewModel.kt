/*
 * Loads one advantage in two steps. First it posts the copy found in DataManager.advantages, which
 * may be null. Then it requests the advantage from the API, and if the response parses, it saves
 * it to Realm, swaps it into the in-memory list and posts it again.
 */
package be.cyvarix.ucm.features.services.advantages

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.extensions.replace
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import io.realm.Realm

class AdvantageViewModel : ViewModel() {

    val advantageData = MutableLiveData<Advantage>()

    fun loadAdvantage(advantageId: Long) {
        val cachedAdvantage = DataManager.advantages.firstOrNull { it.id == advantageId }

        // Loads from cache
        advantageData.postValue(cachedAdvantage)

        // Loads from network
        ApiRetriever.getAdvantage(advantageId, ResponseCallback(successCallback = {
            val advantage = JsonParser.objectFromJson(it, Advantage::class.java)
            if (advantage != null) {
                // use closes the Realm instance once the write transaction finishes.
                Realm.getDefaultInstance().use {
                    it.executeTransaction {
                        it.insertOrUpdate(advantage)
                    }
                }

                // Only an advantage that was already cached is replaced in the list. A new one is
                // saved to Realm but not added to the list.
                cachedAdvantage?.apply {
                    DataManager.advantages.replace(this, advantage)
                }

                advantageData.postValue(advantage)
            }
        }))
    }
}
