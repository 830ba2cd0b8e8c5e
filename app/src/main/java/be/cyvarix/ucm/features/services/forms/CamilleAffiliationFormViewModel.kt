/*
 * Holds the affiliation form's data and send progress: it publishes the current user once at
 * creation for prefilling, builds a form object from the fragment's values and sends it through
 * ApiRetriever, reporting progress as 0, 1 or 2 on the state LiveData.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.models.UCMFile
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import java.util.Date

class CamilleAffiliationFormViewModel : ViewModel() {

    val state = MutableLiveData<Int>()
    val userData = MutableLiveData<User>()

    init {
        // postValue delivers on the main thread, so observers attached after this still receive
        // the user.
        userData.postValue(User.currentUser())
    }

    fun sendForm(
            context: Context,
            firstname: String,
            lastname: String,
            phone: String?,
            birthdate: Date?,
            email: String?,
            file: UCMFile?,
            nationalNumber: String?,
            countryCode: String,
            postCode: String
    ) {
        // A null phone becomes an empty string; the other nullable values are passed on unchanged.
        val form = Form.CamilleAffiliationForm(firstname, lastname, phone ?: "", birthdate, email, file, nationalNumber, countryCode, postCode)

        sendForm(context, form)
    }

    // state: 0 = sending, 1 = success, 2 = failed
    private fun sendForm(context: Context, form: Form.CamilleAffiliationForm) {
        // If a callback posts before the main thread handles this value, LiveData delivers only
        // the later one, so observers may never see 0.
        state.postValue(0)

        ApiRetriever.sendForm(context, form, ResponseCallback(
            { state.postValue(1) },
            { state.postValue(2) }
        ))
    }

}
