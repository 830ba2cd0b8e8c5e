/*
 * Fetches one page of advantages through ApiRetriever and publishes the outcome through an
 * ObjectsLoader that observers read. loadAdvantages first marks the loader as loading. The success
 * callback then pulls the "advantages" array out of the response and maps it to Advantage objects
 * with the shared JsonParser mapper, while a network error posts its message instead. The Realm
 * instance opened at construction is closed in onCleared.
 */
package be.cyvarix.ucm.features.services.advantages

import androidx.lifecycle.ViewModel

import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

import io.realm.Realm

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class AdvantagesListViewModel : ViewModel() {

    val realm: Realm = Realm.getDefaultInstance()
    val advantagesLoader = ObjectsLoader<List<Advantage>>()

    fun loadAdvantages() {
        advantagesLoader.postLoading()
        ApiRetriever.getAdvantages(advantagesLoader.page, ResponseCallback({ successString ->
            var advantagesList: List<Advantage>? = null
            try {
                var jsonObject = JSONObject(successString)
                // The path is split into object names, and "advantages" yields a single name, so
                // the loop below runs zero times and the array is read straight from the root
                // object.
                val jsonArrayChildsNames = "advantages".split("\\.")
                val childsLength = jsonArrayChildsNames.size
                try {
                    // Walk down the nested objects until the one holding the array
                    for (i in 0 until childsLength - 1) {
                        jsonObject = jsonObject.getJSONObject(jsonArrayChildsNames[i])
                    }
                    val jsonArray = jsonObject.getJSONArray(jsonArrayChildsNames[childsLength - 1])
                    try {
                        advantagesList = JsonParser.mMapper.readValue(
                                jsonArray.toString(),
                                JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, Advantage::class.java)
                        )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Any JSON or mapping failure above leaves the list null, so for that response nothing
            // is posted after the loading state.
            advantagesList?.let {
                advantagesLoader.postSuccessResult(it)
            }
        }, { error ->
            advantagesLoader.postError(error?.message)
        }))
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }
}
