// Stands in for the Facebook SDK's FacebookSdk (com.facebook.android), a sign-in service that can't
// be had here: it only hands out the application context.
package com.facebook

import android.content.Context

/**
 * Before sdkInitialize, getApplicationContext falls back to the running application, whereas the
 * SDK throws.
 */
object FacebookSdk {

    private var context: Context? = null

    @JvmStatic
    fun sdkInitialize(applicationContext: Context) {
        context = applicationContext.applicationContext
    }

    /** The context given to sdkInitialize, else the running application. */
    @JvmStatic
    fun getApplicationContext(): Context = context
            ?: Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
