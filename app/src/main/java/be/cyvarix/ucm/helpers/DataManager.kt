/*
 * Loads the user's pregnancies from the API and groups their babies. fetchPregnancies runs
 * listBabies on the IO dispatcher in the given scope and stores the result in orderedBabies. Until
 * that finishes, orderedBabies keeps its previous value, which is null at first.
 */
package be.cyvarix.ucm.helpers

import android.location.Location

import androidx.lifecycle.MutableLiveData

import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DataManager
{
    val pregnancies = mutableListOf<Pregnancy>()
    val advantages = mutableListOf<Advantage>()
    var orderedBabies: List<List<Baby>>? = null
    var userLocation: MutableLiveData<Location> = MutableLiveData()

    suspend fun listBabies() = withContext(Dispatchers.Default) {

        val result = mutableListOf<List<Baby>>()

        // use closes the response after it is read. A null response or a failed request leaves the
        // result empty.
        ApiRetriever.getPregnancies()?.use { res ->

            if (res.isSuccessful) {
                val responseData = res.body?.string() ?: ""
                // Every JSON or mapping failure is printed and becomes null, so the caller gets an
                // empty list rather than an exception.
                val parsedPregnancies: List<Pregnancy>? = try {
                    var jsonObject = JSONObject(responseData)
                    // The key is split into a path of nested object names. This key has a single
                    // name, so the loop does not run and the array is read straight from the root
                    // object.
                    val jsonArrayChildsNames = "pregnancies".split("\\.")
                    val childsLength = jsonArrayChildsNames.size
                    try {
                        // Walk down the nested objects to the one holding the array
                        for (i in 0 until childsLength - 1) {
                            jsonObject = jsonObject.getJSONObject(jsonArrayChildsNames[i])
                        }
                        val array: JSONArray = jsonObject.getJSONArray(jsonArrayChildsNames[childsLength - 1])
                        try {
                            JsonParser.mMapper.readValue<List<Pregnancy>>(
                                array.toString(),
                                JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, Pregnancy::class.java)
                            )
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
                // An unborn pregnancy keeps its babies together in one group: expected twins form
                // one list of two. Each born baby becomes its own group, so born twins give two
                // lists of one.
                parsedPregnancies?.apply {
                    for (pregnancy in this) {
                        if (!pregnancy.isBorn) result.add(pregnancy.babies)
                        else pregnancy.babies.forEach{ result.add(listOf(it)) }
                    }
                }
            }
        }
        return@withContext withContext(Dispatchers.Main) { result }
    }

    fun fetchPregnancies(coroutineScope: CoroutineScope)
    {
        coroutineScope.launch(Dispatchers.IO) {
            orderedBabies = listBabies()
        }
    }
}
