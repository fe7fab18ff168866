package `in`.pelravex.common.network

/**
 * Outcome of a request sent through ApiHelper: onSuccess for an "OK" status, onFail for another
 * status, onError for an HTTP error, a transport failure or exhausted retries.
 */
abstract class BaseResponseCallback {

    abstract fun onSuccess()

    open fun onFail() {}

    open fun onError() {}
}
