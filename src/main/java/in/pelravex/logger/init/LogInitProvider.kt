package `in`.pelravex.logger.init

import android.content.Context
import androidx.annotation.Keep

@Keep
object LogInitProvider {

    /**
     * Application context.
     */
    lateinit var mContext: Context

    /**
     * Initialize the data required for this lib.
     *
     * @param context [Context]
     *
     */
    @JvmStatic
    fun initLibrary(context: Context) {
        // Must run before mContext is read, since reading it earlier throws
        // UninitializedPropertyAccessException.
        mContext = context
    }
}
