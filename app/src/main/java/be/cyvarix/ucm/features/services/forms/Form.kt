/*
 * Turns four kinds of service request forms into JSON for sending. Form holds the personal fields
 * they share, and each nested subclass adds its own fields and passes a fixed numeric type id up
 * to the base constructor. toJSON wraps a localized title, that id and the array from
 * jsonArrayContent. jsonArrayContent picks and orders the fields for each subclass and appends
 * each one through the JSONArray.addElement extension. Every element pairs a localized label with
 * a stable raw key and a string value, and dates are written in the French short style.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Context
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.appContext
import be.cyvarix.ucm.models.UCMFile
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sealed base of the four form kinds, so the when blocks in toJSON and jsonArrayContent cover
 * every subclass without an else branch, and a new subclass will not compile until both handle it.
 */
sealed class Form(val formType: Int,
                  val userFirstName: String,
                  val userLastName: String,
                  val userPhone: String,
                  val userBirthdate: Date?,
                  val userEmail: String? = null,
                  val ucmFile: UCMFile? = null) {

    fun toJSON(context: Context): JSONObject {
        // Produces {"form": {"name": ..., "form_type_id": ..., "content": [...]}}, with everything
        // nested under the single "form" key.
        return JSONObject().put("form",
            JSONObject().also {
                // The name is a localized string resource, so it depends on the device language,
                // while form_type_id is the language-independent way to tell forms apart.
                it.put("name", when(this) {
                    is AllocationForm -> context.getString(R.string.services_forms_form1_title)
                    is ContactMCForm -> context.getString(R.string.services_forms_form2_title)
                    is BabyMCForm -> context.getString(R.string.services_forms_form3_title)
                    is CamilleAffiliationForm -> context.getString(R.string.services_forms_form4_title)
                })
                // For example, an AllocationForm sends 1 and a CamilleAffiliationForm sends 4,
                // from the companion constants.
                it.put("form_type_id", formType)
                it.put("content", jsonArrayContent(context))
            }
        )
    }

    /**
     * Builds the array by appending one element per field, in call order, so the order of lines in
     * each branch is the order the receiver sees. Null values such as a missing email or date
     * become empty strings inside addElement.
     */
    @Throws(JSONException::class)
    fun jsonArrayContent(context: Context) : JSONArray {
        val contentJSON = JSONArray()
        when (this) {
            is AllocationForm -> {
                // The Int becomes plain digits, so 2 children is sent as "2".
                contentJSON.addElement(context.getString(R.string.onboarding_field_number_of_children), "children_count", childrenNumber.toString())
                // Booleans are turned into localized yes/no text here, before addElement sees
                // them. So these elements carry no raw_value, because addElement adds raw_value
                // only for values that arrive as Boolean.
                contentJSON.addElement(context.getString(R.string.form_field_first_children_mother), "first_baby_for_mother", motherFirstChild.toHumanString(context))
                contentJSON.addElement(context.getString(R.string.app_firstname), FIRSTNAME_KEY, userFirstName)
                contentJSON.addElement(context.getString(R.string.app_lastname), LASTNAME_KEY, userLastName)
                contentJSON.addElement(context.getString(R.string.app_phone_number), PHONE_KEY, userPhone)
                // Country code and postcode are joined with no separator, so "BE" and "1000" are
                // sent as "BE1000".
                contentJSON.addElement(context.getString(R.string.app_zip_code), POSTCODE_KEY, countryCode + postCode)
                contentJSON.addElement(context.getString(R.string.app_email), EMAIL_KEY, userEmail)
                contentJSON.addElement(context.getString(R.string.form_field_iban), "iban", motherIBAN)
                // A null birthdate makes the safe call yield null, which addElement writes as "".
                contentJSON.addElement(context.getString(R.string.pregnancy_create_field_birthdate_placeholder), BIRTHDATE_KEY, userBirthdate?.toHumanString())
                contentJSON.addElement(context.getString(R.string.onboarding_field_estimated_childbirth_date), "child_birthdate_estimated", childrenBirthdate?.toHumanString())
                contentJSON.addElement(context.getString(R.string.form_field_first_children_father), "first_baby_for_father", fatherFirstChild.toHumanString(context))
                contentJSON.addElement(context.getString(R.string.services_forms_form1_checkbox_pregnancy_gift), "pregnancy_gift", pregnancyGift.toHumanString(context))
            }
            is ContactMCForm -> {
                // This form uses the same "child_birthdate_estimated" raw key as AllocationForm,
                // so both share one key for the expected birth date.
                contentJSON.addElement(context.getString(R.string.onboarding_field_estimated_childbirth_date), "child_birthdate_estimated", presumedBirthDate?.toHumanString())
                contentJSON.addElement(context.getString(R.string.app_firstname), FIRSTNAME_KEY, userFirstName)
                contentJSON.addElement(context.getString(R.string.app_lastname), LASTNAME_KEY, userLastName)
                contentJSON.addElement(context.getString(R.string.pregnancy_create_field_birthdate_placeholder), BIRTHDATE_KEY, userBirthdate?.toHumanString())
                contentJSON.addElement(context.getString(R.string.app_phone_number), PHONE_KEY, userPhone)
                contentJSON.addElement(context.getString(R.string.app_zip_code), POSTCODE_KEY, countryCode + postCode)
                contentJSON.addElement(context.getString(R.string.services_forms_contact_question_hint), "question", question)
                // Only this element gets the extra pair, which adds "key_type": "consent" beside
                // its standard keys.
                contentJSON.addElement(context.getString(R.string.services_forms_form2_checkbox_accept), "mc_infos_consent", infosCheckbox.toHumanString(context), listOf("key_type" to "consent"))
            }
            is BabyMCForm -> {
                contentJSON.addElement(context.getString(R.string.app_firstname), FIRSTNAME_KEY, userFirstName)
                contentJSON.addElement(context.getString(R.string.app_lastname), LASTNAME_KEY, userLastName)
                contentJSON.addElement(context.getString(R.string.form_field_mc_member), "mc_member", parentMCMember.toHumanString(context))
                contentJSON.addElement(context.getString(R.string.pregnancy_create_field_birthdate_placeholder), BIRTHDATE_KEY, userBirthdate?.toHumanString())
                contentJSON.addElement(context.getString(R.string.form_field_national_number), NISS_KEY, parentNationalNumber)
                contentJSON.addElement(context.getString(R.string.app_email), EMAIL_KEY, userEmail)
                contentJSON.addElement(context.getString(R.string.app_phone_number), PHONE_KEY, userPhone)
                contentJSON.addElement(context.getString(R.string.form3_baby_key_lastname), "child_name", babyLastname)
                contentJSON.addElement(context.getString(R.string.form3_baby_key_firstname), "child_firstname", babyFirstname)
                // The gender is sent as the text from Gender.localizedName, so its value changes
                // with the device language.
                contentJSON.addElement(context.getString(R.string.form3_baby_key_gender), "child_gender", babyGender.localizedName(context))
                // This uses "child_birthdate", which is a different key from the estimated date in
                // the other forms.
                contentJSON.addElement(context.getString(R.string.form3_baby_key_birthdate), CHILD_BIRTHDATE_KEY, babyBirthdate?.toHumanString())
            }
            is CamilleAffiliationForm -> {
                contentJSON.addElement(context.getString(R.string.app_firstname), FIRSTNAME_KEY, userFirstName)
                contentJSON.addElement(context.getString(R.string.app_lastname), LASTNAME_KEY, userLastName)
                // nationalNumber is nullable here, and a null is sent as "" under the "niss" key.
                contentJSON.addElement(context.getString(R.string.form_field_national_number), NISS_KEY, nationalNumber)
                contentJSON.addElement(context.getString(R.string.pregnancy_create_field_birthdate_placeholder), BIRTHDATE_KEY, userBirthdate?.toHumanString())
                contentJSON.addElement(context.getString(R.string.app_email), EMAIL_KEY, userEmail)
                contentJSON.addElement(context.getString(R.string.app_phone_number), PHONE_KEY, userPhone)
                contentJSON.addElement(context.getString(R.string.app_zip_code), POSTCODE_KEY, countryCode + postCode)
            }
        }
        return  contentJSON
    }


    /**
     * Contact request. It is sent with type id 2, and its own fields come after the shared ones in
     * the constructor.
     */
    class ContactMCForm(userFirstName: String,
                        userLastName: String,
                        userPhone: String,
                        userBirthdate: Date?,
                        userEmail: String? = null,
                        ucmFile: UCMFile? = null,
                        val countryCode: String,
                        val postCode: String,
                        val presumedBirthDate: Date?,
                        val question: String,
                        val infosCheckbox: Boolean
) : Form(FORM_TYPE_MC_CONTACT, userFirstName, userLastName, userPhone, userBirthdate, userEmail, ucmFile)

    /**
     * The parent's details fill the shared user fields of the base class, and the baby's details
     * are kept as fields of this subclass.
     */
    class BabyMCForm(parentFirstName: String,
                     parentLastName: String,
                     parentPhone: String,
                     parentBirthdate: Date?,
                     parentEmail: String? = null,
                     ucmFile: UCMFile? = null,
                     val parentNationalNumber: String,
                     val parentMCMember: Boolean,
                     val babyFirstname: String,
                     val babyLastname: String,
                     val babyBirthdate: Date?,
                     val babyGender: Gender
    ) : Form(FORM_TYPE_BABY_MC, parentFirstName, parentLastName, parentPhone, parentBirthdate, parentEmail, ucmFile)

    /**
     * The mother's details fill the shared user fields, and the email keeps its base name.
     */
    class AllocationForm(motherFirstName: String,
                         motherLastName: String,
                         motherPhone: String,
                         motherBirthdate: Date?,
                         userEmail: String? = null,
                         ucmFile: UCMFile? = null,
                         val motherIBAN: String,
                         val childrenNumber: Int,
                         val childrenBirthdate: Date?,
                         val motherFirstChild: Boolean,
                         val fatherFirstChild: Boolean,
                         val pregnancyGift: Boolean,
                         val countryCode: String,
                         val postCode: String
    ) : Form(FORM_TYPE_ALLOCATION, motherFirstName, motherLastName, motherPhone, motherBirthdate, userEmail, ucmFile)

    /**
     * Phone defaults to "" but birthdate after it has no default, so callers must use named
     * arguments to leave phone out.
     */
    class CamilleAffiliationForm(firstName: String,
                                 lastName: String,
                                 phone: String = "",
                                 birthdate: Date?,
                                 email: String? = null,
                                 file: UCMFile? = null,
                                 val nationalNumber: String?,
                                 val countryCode: String,
                                 val postCode: String
    ) : Form(FORM_TYPE_CAMILLE_AFFILIATION, firstName, lastName, phone, birthdate, email, file)

    companion object {

        // These ids are sent as form_type_id and are private, so only the subclasses in this class
        // can choose them.
        private const val FORM_TYPE_ALLOCATION = 1
        private const val FORM_TYPE_MC_CONTACT = 2
        private const val FORM_TYPE_BABY_MC = 3
        private const val FORM_TYPE_CAMILLE_AFFILIATION = 4

        // Raw keys are shared so the same field keeps the same raw_key in every form, whatever its
        // localized label.
        private const val FIRSTNAME_KEY = "firstname"
        private const val LASTNAME_KEY = "lastname"
        private const val PHONE_KEY = "phone"
        private const val EMAIL_KEY = "email"
        private const val BIRTHDATE_KEY = "birthdate"
        private const val CHILD_BIRTHDATE_KEY = "child_birthdate"
        private const val POSTCODE_KEY = "zip_code"
        private const val NISS_KEY = "niss"
    }
}

//region Allocation Form
fun Boolean.toHumanString(context: Context): String = context.getString(if (this) R.string.app_yes else R.string.app_no)

/**
 * A new formatter is built on each call, with the French locale and the SHORT style, so the day
 * comes before the month whatever the device language.
 */
fun Date.toHumanString(): String = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRENCH).format(this)

/**
 * Appends one object holding "key" (the label), "raw_key", "value" and, when given, extra pairs.
 */
fun JSONArray.addElement(key: String, rawKey: String, value: Any?, extraKeysValues: List<Pair<String, String>>? = null) {
    // A null value becomes "", and any other value uses its toString.
    var stringValue = value?.toString() ?: ""
    // A Boolean passed directly is localized through appContext instead of a caller's context.
    stringValue = if (value is Boolean) {
        value.toHumanString(appContext)
    } else {
        stringValue
    }

    this.put(JSONObject()
            .put("key", key)
            .put("raw_key", rawKey)
            .put("value", stringValue)
            .apply {
                // The original true/false is kept as text beside the localized value, but only
                // when the value arrived as a Boolean.
                if (value is Boolean) {
                    this.put("raw_value", value.toString())
                }
            }
            .apply {
                // Extra pairs are written after the standard keys, so a pair named "key",
                // "raw_key" or "value" would replace that entry.
                extraKeysValues?.forEach { pair ->
                    this.put(pair.first, pair.second)
                }
            })
}
//endregion
