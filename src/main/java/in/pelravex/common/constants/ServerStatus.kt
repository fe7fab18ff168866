/*
 * Holds a string success marker alongside the standard HTTP codes for unauthenticated, forbidden,
 * not found and rate-limited responses.
 */
package `in`.pelravex.common.constants

import androidx.annotation.Keep

@Keep
object ServerStatus {

    const val SUCCESS_OK = "OK"
    const val ERROR_CODE_NOT_AUTHENTICATED = 401
    const val ERROR_CODE_NOT_AUTHORIZED = 403
    const val ERROR_CODE_NOT_FOUND = 404
    const val ERROR_CODE_RATE_LIMIT = 429
}
