package be.cyvarix.ucm.features.near_me

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.models.Partner
import be.cyvarix.ucm.models.PartnerCategory
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * The NearMe view model
 *
 * @constructor
 *
 * @param application
 */
class NearMeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Last postcode searched, set only when a postcode request succeeds. It is null after
     * loadPartners or a coordinate search, so a repeat postcode search then fetches again.
     */
    var mPostCodeSearch: String? = null
    private var mLatSearch: Double? = null
    private var mLongSearch: Double? = null

    val partnersLoader: ObjectsLoader<Partner> = ObjectsLoader()
    /**
     * Full list from the latest successful response. mPartnersData holds the shown subset, and
     * category filters restore entries from here.
     */
    var partners: ArrayList<Partner> = ArrayList()
    val mPartnersData: MutableLiveData<MutableList<Partner>> = MutableLiveData()
    val partnerCategoriesData: MutableLiveData<List<PartnerCategory>> = MutableLiveData()
    val isLocationPermissionGranted: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Parse the "partners" array of a response into a partners list
     *
     * @param successString the response body
     * @return the parsed partners, or null if parsing failed
     */
    private fun parsePartnersResponse(successString: String): List<Partner>? {
        // Stays null when the "partners" array is missing or malformed, or when Jackson mapping
        // fails. Callers then keep their previous data. An empty array yields an empty list, which
        // does replace it.
        var list: List<Partner>? = null
        try {
            // The array is turned back into a string so the Jackson mapper can read it as a typed
            // List<Partner>.
            val jsonArray = JSONObject(successString).getJSONArray("partners")
            try {
                list = JsonParser.mMapper.readValue(jsonArray.toString(),
                    JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, Partner::class.java))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Load the partners without any specific order
     */
    fun loadPartners() {
        mPostCodeSearch = null
        // Each response replaces the list rather than appending to it.
        ApiRetriever.getPartners(partnersLoader.page, ResponseCallback({ successString ->
            parsePartnersResponse(successString)?.let {
                this@NearMeViewModel.partners.clear()
                this@NearMeViewModel.partners.addAll(it)
                // Posts a copy so observers never share the list that later calls clear and
                // refill.
                mPartnersData.postValue(partners.toMutableList())
                parsePartnersCategories(it)
            }
        }, { error ->
            error?.message
        }))
    }

    /**
     * Load nearest partners from postcode
     *
     * @param context the app context
     * @param postCode the postcode provided by the user
     */
    fun loadNearestPartnersFromPostcode(context: Context, postCode: String){
        // Same postcode with data already present: reposts the current value so observers fire
        // again without a request.
        if(mPostCodeSearch == postCode && mPartnersData.value != null) {
            mPartnersData.postValue(mPartnersData.value)
        } else {
            ApiRetriever.getNearestPartners(postCode, ResponseCallback({ successString ->
                mPostCodeSearch = postCode
                parsePartnersResponse(successString)?.let {
                    partners.clear()
                    partners.addAll(it)
                    mPartnersData.postValue(it.toMutableList())
                    parsePartnersCategories(it)
                }
            }, {
            }))
        }
    }

    /**
     * Load nearest partners from me
     *
     * @param lat latitude of the user coordinates
     * @param lon longitude of the user coordinates
     */
    fun loadNearestPartnersFromMe(lat: Double, lon: Double){
        // Both coordinates are stored before the response arrives, so the next call is compared
        // against them even if this request fails.
        if(mLatSearch != lat || mLongSearch != lon) {
            mPostCodeSearch = null
            mLatSearch = lat
            mLongSearch = lon
            ApiRetriever.getNearestPartners(lat, lon, ResponseCallback({ successString ->
                parsePartnersResponse(successString)?.let {
                    partners.clear()
                    partners.addAll(it)
                    mPartnersData.postValue(it.toMutableList())
                    parsePartnersCategories(it)
                }
            }))
        }
    }

    /**
     * Parse all the different partners categories from partners list
     *
     * @param partners the current result partners list
     * Set the [partnerCategoriesData] MutableLiveData object.
     */
    fun parsePartnersCategories(partners: List<Partner>) {
        // Keeps first-seen order. Duplicates are detected through PartnerCategory equality, and
        // partners without a category are skipped.
        var categories = mutableListOf<PartnerCategory>()
        partners.forEach {
            it.category.let {category ->
                category?.let {mCategory ->
                    if(!categories.contains(mCategory)) {
                        categories.add(mCategory)
                    }
                }
            }
        }
        // postValue allows calling this from the network callback thread.
        partnerCategoriesData.postValue(categories)
    }

    /**
     * Sort a partners list by distance
     *
     * @param partners
     * @param location location of the user
     */
    fun sortPartners(partners: List<Partner>, location: Location): List<Partner> {
        // Partners missing a coordinate get Float.MAX_VALUE so they sort after every located one.
        // Distances are in km, as the server gives them, and are written onto the passed partners.
        // The returned list is a new stable-sorted copy.
        partners.forEach {
            if(it.lat == null || it.lon == null) {
                it.distance = Float.MAX_VALUE
            }
            if(it.lat != null && it.lon != null) {
                val partnerLocation = Location("")
                partnerLocation.setLatitude(it.lat!!)
                partnerLocation.setLongitude(it.lon!!)
                it.distance = location.distanceTo(partnerLocation) / 1000
            }
        }
        return partners.sortedBy { it.distance }
    }

    /**
     * Remove partners by category
     *
     * @param categoryId
     */
    fun removePartnersByCategory(categoryId: String) {
        var currentPartnersList = mutableListOf<Partner>()
        // Filters the shown list, not partners, so successive removals accumulate. Partners
        // without a category are always kept, and a null value posts an empty list.
        currentPartnersList.addAll(mPartnersData.value?.filter {
            it.category?.id != categoryId
        } ?: listOf())
        mPartnersData.postValue(currentPartnersList)
    }

    /**
     * Add partners by category
     *
     * @param categoryId
     */
    fun addPartnersByCategory(categoryId: String) {
        // Nothing checks whether these are already shown, so calling this twice for a category
        // appends its partners twice.
        var partnersToAdd = partners.toMutableList().filter {
            it.category?.id == categoryId
        }
        val currentPartnersList = mPartnersData.value
        // Changes the LiveData's own list in place. If nothing is loaded yet, null is posted.
        currentPartnersList?.addAll(partnersToAdd)
        mPartnersData.postValue(currentPartnersList)
    }

    /**
     * Set the location permission granted
     *
     * @param granted
     */
    fun setLocationPermissionGranted(granted: Boolean) {
        isLocationPermissionGranted.postValue(granted)
    }

}
