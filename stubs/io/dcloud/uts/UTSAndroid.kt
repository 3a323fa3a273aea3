/*
 * Stand-in for the uni-app x runtime's UTSAndroid, not the real one: the page Activity, the app
 * Context and the activity-result hooks, plus the host's side (setUniActivity, dispatchActivityResult).
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var page: Activity? = null
    private val resultHooks = ArrayList<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = page

    fun getAppContext(): Context? = page?.applicationContext

    fun onAppActivityResult(hook: (Int, Int, Intent?) -> Unit) {
        resultHooks.add(hook)
    }

    /** Without a hook, every registered hook is removed. */
    fun offAppActivityResult(hook: ((Int, Int, Intent?) -> Unit)? = null) {
        if (hook == null) resultHooks.clear() else resultHooks.remove(hook)
    }

    /** Host side: the page Activity that the plug-in is called from. */
    fun setUniActivity(activity: Activity?) {
        page = activity
    }

    /** Host side: the page's onActivityResult, handed to the registered hooks. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (hook in ArrayList(resultHooks)) hook(requestCode, resultCode, data)
    }
}
