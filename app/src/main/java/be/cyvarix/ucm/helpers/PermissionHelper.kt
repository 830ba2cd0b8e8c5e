package be.cyvarix.ucm.helpers

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Gère les autorisations et permet de les récupérer
 */
open class PermissionHelper {

    /**
     * Properties
     */
    private var mActivity: FragmentActivity? = null
    private var mFragment: Fragment? = null
    private var mRequestCode: Int = 0
    private lateinit var mDialogTitle: String
    private lateinit var mPermissions: HashMap<String, String>
    private lateinit var mListener: PermissionHelper.OnPermissionAskingListener

    /**
     * Constructor in case of an activity
     */
    constructor(activity: AppCompatActivity, requestCode: Int, dialogTitle: String,
                     permissions: HashMap<String, String>, listener: PermissionHelper.OnPermissionAskingListener) {
        mActivity = activity
        mRequestCode = requestCode
        mDialogTitle = dialogTitle
        mPermissions = HashMap(permissions)
        mListener = listener
    }

    /**
     * Constructor in case of an fragment
     */
    constructor(activity: FragmentActivity?, fragment: Fragment, requestCode: Int, dialogTitle: String,
                     permissions: HashMap<String, String>, listener: PermissionHelper.OnPermissionAskingListener) {
        mActivity = activity
        mFragment = fragment
        mRequestCode = requestCode
        mDialogTitle = dialogTitle
        mPermissions = HashMap(permissions)
        mListener = listener
    }


    /**
     * Si les autorisations diminue celles dont l'utilisateur dispose chaque autorisation et demande qu'elles lui soient accordées.
     * Dans le cas contraire renvoi un autorisation granted.
     */
    fun aksForPermissions() {
        // Nothing happens without an activity, because both the check and the request need one.
        this.mActivity?.let {
            // This removes permissions that are already granted from this helper's copy of the
            // map given to the constructor.
            val iter = mPermissions.entries.iterator()
            while (iter.hasNext()) {
                if (hasPermission(mActivity!!, iter.next().key)) {
                    iter.remove()
                }
            }
        // The listener is called right away only when nothing is left to ask for. Otherwise the
        // outcome arrives through the platform's permission result callback.
        if (mPermissions.isEmpty()) {
                mListener.onPermissionGranted()
            }
            else {
                requestPermissions()
            }
        }
    }

    /**
     * FR : Demande les autorisations
     * NL : Vraagt de autorisaties aan
     */
    private fun requestPermissions() {
        // A fragment request delivers the result to the fragment's callback. Without a fragment,
        // it goes to the activity.
        if(mFragment == null) {
            mActivity?.let {
                ActivityCompat.requestPermissions(mActivity!!, mPermissions.keys.toTypedArray(), mRequestCode)
            }
        }
        else {
            mFragment?.requestPermissions(mPermissions.keys.toTypedArray(), mRequestCode)
        }
    }



    /**
     * FR : Renvoi vers onPermissionGranted ou onPermissionNotGranted en fonction de l'autorisation
     * NL : Gaat terug naar onPermissionGranted of onPermissionNotGranted, afhankelijk van de toestemming
     */
    fun checkPermission(grantResults: IntArray) {
        // Empty results, such as when the request is interrupted, call neither listener method.
        if (grantResults.isEmpty()) return
        // All entries must be granted. A single denial reports onPermissionNotGranted.
        var granted = true
        for (grantResult in grantResults) {
            if(grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }
        if(granted) {
            mListener.onPermissionGranted()
        }
        else {
            mListener.onPermissionNotGranted()
        }
    }

    interface OnPermissionAskingListener {
        fun onPermissionGranted()

        fun onPermissionNotGranted()
    }

    companion object {

        /**
         * FR : Vérifie si l'utilisateur dispose de toutes les permissions
         * NL : Controleert of de gebruiker alle machtigingen heeft
         */
        fun hasPermissions(activity: FragmentActivity?, map: HashMap<String, String>) : Boolean{

            // Only the keys are checked and the values are ignored. An empty map returns true.
            for((k, v) in map) {
                if(!hasPermission(activity, k)) {
                    return false
                }
            }
            return true
        }

        /**
         * A null activity counts as not granted.
         */
        fun hasPermission(activity: FragmentActivity?, permission: String) : Boolean {
            return if(activity != null) {
                ContextCompat.checkSelfPermission(activity,
                        permission) == PackageManager.PERMISSION_GRANTED
            }
            else {
                false
            }
        }
    }
}
