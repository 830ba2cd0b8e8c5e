/*
 * Lists the professional statuses a user can pick, each tied to a string resource that
 * name(context) resolves into localized display text.
 */
package be.cyvarix.ucm.features.account

import android.content.Context
import be.cyvarix.ucm.R

enum class ProfessionalStatus(private val nameResId: Int) {
    INDEPENDENT(R.string.app_professional_status_independant),
    EMPLOYEE(R.string.app_professional_status_employee),
    JOB_SEEKER(R.string.app_professional_status_job_seeker),
    STUDENT(R.string.app_professional_status_student),
    OTHER(R.string.app_professional_status_other);

    fun name(context: Context) = context.getString(nameResId)
}
