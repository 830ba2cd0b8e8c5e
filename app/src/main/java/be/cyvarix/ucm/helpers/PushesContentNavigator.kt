package be.cyvarix.ucm.helpers

import android.os.Bundle
import androidx.fragment.app.Fragment
import be.cyvarix.ucm.features.baby_and_me.timeline.EntryDetailsFragment
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.features.near_me.PartnerDetailsFragment
import be.cyvarix.ucm.features.services.checklists.ChecklistDetailsFragment
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.Consent
import be.cyvarix.ucm.models.Partner
import kotlin.reflect.KClass

/**
 * Classe qui permet de gérer les paramètres qui permettent d'accueillir les notifications
 */
object PushesContentNavigator {
    /**
     * This is process-wide state. It stays set until clear() is called.
     */
    var objectId: Long? = null
    var objectClass: KClass<*>? = null
    var menuEntry: MainActivity.MenuEntry? = null
    var parsedObject: Any? = null
    var servicesPage: Int? = null

    fun clear() {
        objectId = null
        objectClass = null
        menuEntry = null
        parsedObject = null
        servicesPage = null
    }

    /**
     * Returns null when no objectId is set, or for opt-ins, which have no details screen. If
     * objectId is set, objectClass must be non-null, or the assertion throws.
     */
    fun instantiateDetails(): Fragment? {
        if (objectId != null && objectClass != Consent::class) {
            val fragment = when (objectClass!!) {
                // newInstance needs a public no-argument constructor. Any class other than
                // Checklist or Partner opens EntryDetailsFragment, which receives the class as
                // "clazz".
                Checklist::class -> ChecklistDetailsFragment::class.java.newInstance()
                Partner::class -> PartnerDetailsFragment::class.java.newInstance()
                else -> EntryDetailsFragment::class.java.newInstance()
            }
            val bundle = Bundle()
            bundle.putLong("id", objectId!!)
            objectClass?.let { bundle.putSerializable("clazz", objectClass!!.java) }
            fragment.arguments = bundle
            return fragment
        }
        return null
    }
}
