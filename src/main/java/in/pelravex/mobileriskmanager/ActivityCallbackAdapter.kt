/*
 * Implements every ActivityLifecycleCallbacks method with an empty body, so a subclass registered
 * with an Application overrides only the lifecycle events it needs and every other event is
 * silently ignored.
 */
package `in`.pelravex.mobileriskmanager

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** No-op base for activity lifecycle callbacks. */
abstract class ActivityCallbackAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
