/*
 * Shows the consent opt-ins as a vertical list whose first row can expand to reveal the rest, and
 * keeps each consent's accepted flag in the list items. Each constructor attaches the adapter and,
 * when a network is available, fetches consents, stores them in Realm and refreshes the adapter on
 * the UI thread. loadConsents instead fills the list from the Realm copy. Checkbox changes flow
 * through acceptConsent and declineConsent. generalTermsAccepted reports the general-terms state
 * to observers. Only the expanded flag survives a save and restore of instance state.
 */
package be.cyvarix.ucm.features.account.settings

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.SparseArray
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.models.Consent
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

import io.realm.Realm

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class ConsentsRecyclerView : RecyclerView {

    /**
     * When false, getItemCount reports at most one row, so only the first item is visible.
     */
    var expanded = false
    /**
     * Starts as false and is updated with postValue, so observers receive changes on the main
     * thread.
     */
    var generalTermsAccepted = MutableLiveData<Boolean>().also { it.value = false }

    constructor(context: Context) : super(context) {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = ConsentAdapter(context)
        if (context.isNetworkAvailable()) fetchConsents()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = ConsentAdapter(context)
        if (context.isNetworkAvailable()) fetchConsents()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = ConsentAdapter(context)
        if (context.isNetworkAvailable()) fetchConsents()
    }

    /**
     * Reads on the calling thread and works on detached copies, so the items stay usable after the
     * Realm instance closes.
     */
    fun loadConsents() {
        val consents = Realm.getDefaultInstance().use {
            it.copyFromRealm(it.where(Consent::class.java).findAll()).toMutableList()
        }
        consents.addCheckAllConsent(context)
        consents.addGeneralTerms(context)
        (this.adapter as ConsentAdapter).refreshWithObjects(consents)
    }

    /**
     * The error callback is empty, so a failed request leaves the current list unchanged.
     */
    private fun fetchConsents() {
        ApiRetriever.getConsents(ResponseCallback({
            // Each parse stage catches its own exception and yields null, so any malformed
            // response skips the storage and refresh below.
            val consents: List<Consent>? = try {
                var jsonObject = JSONObject(it)
                // Kotlin's split with a String treats "\\." literally, and "opt_ins" does not
                // contain it, so the list is just ["opt_ins"]. childsLength is 1, the loop runs
                // zero times, and the array is read from the top-level "opt_ins" key.
                val jsonArrayChildsNames = "opt_ins".split("\\.")
                val childsLength = jsonArrayChildsNames.size
                try {
                    // Walk down to the object that holds the array
                    for (i in 0 until childsLength - 1) {
                        jsonObject = jsonObject.getJSONObject(jsonArrayChildsNames[i])
                    }
                    val array = jsonObject.getJSONArray(jsonArrayChildsNames[childsLength - 1])
                    try {
                        JsonParser.mMapper.readValue<List<Consent>>(array.toString(),
                                JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, Consent::class.java))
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
            if (consents != null) {
                val cons = consents.toMutableList()
                // Deleting and inserting in one transaction replaces the stored set, so consents
                // dropped by the server do not linger.
                Realm.getDefaultInstance().use { it.executeTransaction {
                    it.delete(Consent::class.java)
                    it.copyToRealmOrUpdate(cons)
                } }
                // The extra entries are added after the Realm write, so they appear in the list
                // but are never stored.
                cons.addCheckAllConsent(context)
                cons.addGeneralTerms(context)
                // The response callback may not run on the main thread, so the adapter update is
                // posted to the view's thread.
                post {
                    (this.adapter as ConsentAdapter).refreshWithObjects(cons)
                }
            }
        }, {}))
    }

    /**
     * Only changes the model flags. The accept-all item also ticks every row and redraws them all,
     * and both it and the general-terms item set generalTermsAccepted to true.
     */
    private fun acceptConsent(consent: Consent) {
        consent.accepted = true
        if (consent.isAcceptAllItem) {
            consents.forEach {
                it.accepted = true
            }
            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0)
            generalTermsAccepted.postValue(true)
        } else if (consent.isGeneralterms) {
            generalTermsAccepted.postValue(true)
        }
    }
    /**
     * Only clears the flag. Unticking row 0 is done by the checkbox listener.
     */
    private fun declineConsent(consent: Consent) {
        consent.accepted = false
    }

    /**
     * Reflects the adapter's current items, including the added entries, or an empty list if none
     * are set.
     */
    val consents: List<Consent>
        get() = (adapter as ConsentAdapter).items ?: listOf()

    /**
     * Freezing only this view keeps the children's state out of the container, so recycled rows
     * never get each other's state restored.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * The superstate is wrapped, so onRestoreInstanceState must unwrap it under the same key
     * before passing it on.
     */
    public override fun onSaveInstanceState(): Parcelable {
        return Bundle().also {
            it.putParcelable("superstate", super.onSaveInstanceState())
            it.putBoolean("expanded", expanded)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        var state = state
        if (state is Bundle) {
            expanded = state.getBoolean("expanded")
            state = state.getParcelable("superstate")
        }
        super.onRestoreInstanceState(state)
    }

    /**
     * Reads the outer expanded flag and calls the outer accept and decline methods, which is why
     * it is an inner class.
     */
    private inner class ConsentAdapter(context: Context) : BaseRecyclerAdapter<Consent, ConsentAdapter.ConsentViewHolder>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentViewHolder {
            return ConsentViewHolder(parent)
        }

        override fun getItemCount(): Int {
            // Example: with five items the count is 1 while collapsed and 5 while expanded.
            return if (items.isNullOrEmpty()) 0 else {
                if (expanded) super.getItemCount() else 1
            }
        }

        private inner class ConsentViewHolder(container: ViewGroup) : BaseRecyclerViewHolder<Consent>(R.layout.listitem_consent, container) {
            override fun bindWithItem(item: Consent) {
                // The listener is removed first, so setting isChecked for a recycled row does not
                // fire accept or decline.
                itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).setOnCheckedChangeListener(null)
                itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).isChecked = item.accepted == true
                // The accept-all row is bold and larger, with an arrow for expanding. The other
                // rows are indented by 12dp and hide the arrow.
                if (item.isAcceptAllItem) {
                    itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).textSize = 16f
                    itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    itemView.setPadding(0, 8.dp,0, 8.dp)
                    itemView.findViewById<AppCompatImageButton>(R.id.arrowButton).also { it.show() }

                    if (expanded) {
                        itemView.findViewById<AppCompatImageButton>(R.id.arrowButton).rotation = 180f
                    } else {
                        itemView.findViewById<AppCompatImageButton>(R.id.arrowButton).rotation = 0f
                    }
                    itemView.findViewById<AppCompatImageButton>(R.id.arrowButton).setOnClickListener {
                        itemView.findViewById<AppCompatImageButton>(R.id.arrowButton).also { animateArrow(it) }
                    }
                } else {
                    itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).textSize = 14f
                    itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    itemView.setPadding(12.dp, 8.dp, 0, 8.dp)
                    itemView.findViewById<AppCompatImageButton>(R.id.arrowButton).also { it.hide() }
                }
                // Only titles containing a link are parsed as HTML with clickable links. Otherwise
                // the movement method is cleared so a recycled view does not keep link handling.
                if (item.localisedTitle != null && item.localisedTitle!!.contains("<a href=")) {
                    itemView.findViewById<TextView>(R.id.consentTextview).text = Html.fromHtml(item.localisedTitle)
                    itemView.findViewById<TextView>(R.id.consentTextview).movementMethod = LinkMovementMethod.getInstance()
                } else {
                    itemView.findViewById<TextView>(R.id.consentTextview).text = item.localisedTitle
                    itemView.findViewById<TextView>(R.id.consentTextview).movementMethod = null
                }
                // Binding the general-terms row republishes its stored state, so observers see the
                // current value each time it is shown.
                if (item.isGeneralterms) generalTermsAccepted.postValue(item.accepted)

                itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) acceptConsent(getItem(adapterPosition))
                    else {
                        // Unticking any other row also clears row 0, which the code treats as the
                        // accept-all item, and redraws it.
                        declineConsent(getItem(adapterPosition))
                        if (!item.isAcceptAllItem) {
                            getItem(0).accepted = false; notifyItemChanged(0)
                        }
                    }
                    // The general terms switch is turned back on after being unchecked
                    if (item.isGeneralterms && !isChecked) {
                        // The posted re-check fires this listener again with isChecked true.
                        // acceptConsent then runs and acceptedTerms ends as true.
                        itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).post {
                            itemView.findViewById<AppCompatCheckBox>(R.id.consentSwitch).isChecked = true
                        }
                    }
                    if (item.isGeneralterms)
                        SharedPrefs.acceptedTerms = isChecked
                }
            }

            /**
             * Flips the shared expanded flag, turns the arrow in 120ms, and tells the adapter
             * which rows changed.
             */
            private fun animateArrow(btn: AppCompatImageButton) {
                this@ConsentsRecyclerView.expanded = !expanded
                if(this@ConsentsRecyclerView.expanded) {
                    btn.animate().rotation(180f).setDuration(120).setInterpolator(DecelerateInterpolator()).start()
                    // Expanding grows the count from one, so the other rows are inserted.
                    this@ConsentAdapter.notifyItemRangeInserted(1, itemCount - 1)
                } else {
                    btn.animate().rotation(0f).setDuration(120).setInterpolator(DecelerateInterpolator()).start()
                    // Collapsing removes every row but the first, so the whole list is redrawn
                    // instead of sending a removal range.
                    this@ConsentAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Writes the parent state first and then the boolean, and the Parcel constructor reads them
     * back in the same order.
     */
    class MyState : be.cyvarix.ucm.utils.SavedState {
        var expandedAdapter = false
        constructor(superState: Parcelable?) : super(superState) {}
        constructor(source: Parcel) : super(source) {
            expandedAdapter = source.readBoolean()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeBoolean(expandedAdapter)
        }
    }
}
