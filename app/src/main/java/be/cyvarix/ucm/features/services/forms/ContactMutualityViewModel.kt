/*
 * Holds the send state for the contact form: 0 while sending, then 1 or 2 from the API callbacks.
 * postValue lets callbacks on any thread update it.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback

class ContactMutualityViewModel : ViewModel() {
    // 0 = sending, 1 = sent, 2 = failed
    val state = MutableLiveData<Int>()

    fun sendForm(context: Context, form: Form) {
        state.postValue(0)
        ApiRetriever.sendForm(context, form, ResponseCallback(successCallback = {  state.postValue(1) },
                                                              errorCallback = {  state.postValue(2) }))
    }
}
