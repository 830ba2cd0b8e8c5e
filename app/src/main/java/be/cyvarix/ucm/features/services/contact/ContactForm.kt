/*
 * Holds the fields of a contact message as immutable strings, with value equality.
 */
package be.cyvarix.ucm.features.services.contact

data class ContactForm(
        val subject: String,
        val firstname: String,
        val lastname: String,
        val countryCode: String,
        val zipcode: String,
        val email: String,
        val phoneNumber: String,
        val message: String)
