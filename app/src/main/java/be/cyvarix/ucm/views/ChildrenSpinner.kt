/*
 * A read-only text field that shows the names of chosen babies and lets the user change that
 * choice in a dialog. On construction it picks default babies from the current user's pregnancies
 * using the baby and pregnancy ids held in SharedPrefs, and writing `selectedbabies` shows their
 * names as comma-separated text. A touch release opens BabyChoiceDialogFragment seeded with the
 * current ids. The dialog's LiveData result replaces the selection and clears the parent layout's
 * error once text is present. `fragmentMamanger` must be set before a tap, or the tap does
 * nothing.
 */
package be.cyvarix.ucm.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.extensions.errorInParentLayout
import be.cyvarix.ucm.features.baby_and_me.BabyChoiceDialogFragment
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import com.google.android.material.textfield.TextInputEditText

class ChildrenSpinner : TextInputEditText {

    /**
     * Needed to show the dialog; while it is null, selectBabies returns at once.
     */
    var fragmentMamanger : FragmentManager? = null



    /**
     * Setting this also rewrites the text: null clears it, and an empty list gives empty text.
     */
    var selectedbabies : List<Baby>? = null
        set(value) {
            field = value
            setText(value?.map { it.name }?.joinToString())
        }

    constructor(context: Context) : super(context){
        // Not focusable, so no keyboard opens and taps reach onTouchEvent as plain touches.
        isFocusable = false
        isFocusableInTouchMode = false
        hint = this.context.getString(R.string.timeline_note_field_children_concerned)
        val babies : MutableList<Baby> = mutableListOf<Baby>()
        // For an unborn pregnancy a baby is chosen if it is the selected baby or belongs to the
        // selected pregnancy; for a born one only the selected baby id counts. Each baby's
        // `pregnancy` link is set either way. Example: selectedPregnancyId 7 with an unborn
        // pregnancy 7 holding twins picks both twins.
        User.currentUser()?.pregnancies?.forEach { p ->
            if(!p.isBorn){
                p.babies.forEach { b->
                    b.pregnancy = p
                    if( b.id == SharedPrefs.selectedBabyId || b.pregnancy?.id == SharedPrefs.selectedPregnancyId){
                        babies.add(b)
                    }
                }
            }else{
                p.babies.forEach { b->
                if( b.id == SharedPrefs.selectedBabyId){
                    babies.add(b)
                }
                    b.pregnancy = p
                }
            }

            // Assigned after each pregnancy with the list built so far, ending with all matches;
            // with no current user or no pregnancies it is never set and stays null.
            selectedbabies = babies
        }

    }

    /**
     * Same default selection as the one-argument constructor, for inflation from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isFocusable = false
        isFocusableInTouchMode = false
        hint = this.context.getString(R.string.timeline_note_field_children_concerned)
        val babies : MutableList<Baby> = mutableListOf<Baby>()
        User.currentUser()?.pregnancies?.forEach { p ->
            if(!p.isBorn){
                p.babies.forEach { b->
                    b.pregnancy = p
                    if( b.id == SharedPrefs.selectedBabyId || b.pregnancy?.id == SharedPrefs.selectedPregnancyId){
                        babies.add(b)
                    }
                }
            }else{
                p.babies.forEach { b->
                    if( b.id == SharedPrefs.selectedBabyId){
                        babies.add(b)
                    }
                    b.pregnancy = p
                }
            }

            selectedbabies = babies
        }
    }

    /**
     * Same default selection as the one-argument constructor, with a style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isFocusable = false
        isFocusableInTouchMode = false
        hint = this.context.getString(R.string.timeline_note_field_children_concerned)
        val babies : MutableList<Baby> = mutableListOf<Baby>()
        User.currentUser()?.pregnancies?.forEach { p ->
            if(!p.isBorn){
                p.babies.forEach { b->
                    b.pregnancy = p
                    if( b.id == SharedPrefs.selectedBabyId || b.pregnancy?.id == SharedPrefs.selectedPregnancyId){
                        babies.add(b)
                    }
                }
            }else{
                p.babies.forEach { b->
                    if( b.id == SharedPrefs.selectedBabyId){
                        babies.add(b)
                    }
                    b.pregnancy = p
                }
            }

            selectedbabies = babies
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every release, opening the dialog only when enabled; other actions get the
        // default handling.
        if (event?.action == MotionEvent.ACTION_UP) {
            if (isEnabled)
                selectBabies()
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun selectBabies() {
        if (fragmentMamanger == null) return
        // Ids of the current selection seed the dialog; with no selection the dialog opens without
        // preset ids.
        val selectedIds= selectedbabies?.map { it.id }?.toLongArray()
        val babyChoiceDialog = if (selectedIds != null) BabyChoiceDialogFragment.newInstance(selectedIds) else BabyChoiceDialogFragment.newInstance()
        babyChoiceDialog.apply {
            // Observed with the dialog as lifecycle owner, so updates stop when the dialog is
            // destroyed.
            selectedBabies.observe(babyChoiceDialog, Observer {
                selectedbabies = it
                this@ChildrenSpinner.setText(selectedbabies?.map { baby ->  baby.name }?.joinToString())
                if (!text.isNullOrEmpty()) {
                    this@ChildrenSpinner.errorInParentLayout(null)
                }
            })

        }.show(fragmentMamanger!!, "baby_choice_frag")
    }
}
