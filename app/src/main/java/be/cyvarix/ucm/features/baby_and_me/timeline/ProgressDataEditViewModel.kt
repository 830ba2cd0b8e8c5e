/*
 * Loads one user progress record into LiveData for an edit screen and sends the edits back. The
 * record id is read from the saved state handle each time it is used, so the load in init and
 * every save both use whatever "id" the handle holds at that moment. Saving sends the four
 * measurements first, and only when that request answers does it upload an attached image and then
 * run the completion.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.UCMFile
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

class ProgressDataEditViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * A getter rather than a stored value, so it is null while no "id" entry exists, and that null
     * is passed straight on to the API calls.
     */
    private val progressDataId get() = savedStateHandle.get<Long>("id")
    val progressData = MutableLiveData<ProgressData.UserProgressData>()

    init {
        loadDetails()
    }

    private fun loadDetails() {
        ApiRetriever.getProgressData(progressDataId, ResponseCallback({ result ->
            JsonParser.objectFromJson(result, ProgressData::class.java)?.userProgressData?.let { progressData.postValue(it) }
        }))
        // A cached "progressdata" entry fills progressData at once; the fetched one replaces it.
        val cachedProgressData = savedStateHandle.get<ProgressData>("progressdata")?.userProgressData
        if (cachedProgressData != null) {
            progressData.postValue(cachedProgressData)
        }
    }

    fun save(babyWeight: String?,
             babySize: String?,
             momWeight: String?,
             dadWeigth: String?,
             file: UCMFile?,
             completion: () -> Unit) {
        // The response body is not used; this callback only chains the optional image upload after
        // the measurements request.
        ApiRetriever.customizeProgressData(progressDataId, babyWeight, babySize, momWeight, dadWeigth, ResponseCallback({ response ->
            if (file != null && file.media != null) {
                file.media?.let { media ->
                    ApiRetriever.addProgressDataImage(progressDataId, media, ResponseCallback({
                        completion()
                    }))
                }
            } else {
                completion()
            }
        }))
    }
}
