/*
 * Uploads stored log entries to the server in batches and deletes them locally once the upload
 * succeeds. run takes the scheduled path: if the logger flow is enabled, it asks Logger for old
 * logs and uploads only when more than five come back. syncData with a time range is the on-demand
 * path and uploads any non-empty result. Both paths end in prepareLoggerLogs, which puts account
 * and sync metadata on a BatchRequest, and then sendBatchLogs, which posts it through ApiHelper.
 */
package `in`.pelravex.mobileriskmanager.logs

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import `in`.pelravex.common.model.request.BatchRequest
import `in`.pelravex.common.network.BaseResponseCallback
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.pref.FlowDataPref
import `in`.pelravex.common.pref.SyncPref
import `in`.pelravex.common.utils.CommonUtil
import `in`.pelravex.logger.Logger
import `in`.pelravex.logger.entities.Logs
import `in`.pelravex.mobileriskmanager.ApiCodes
import `in`.pelravex.mobileriskmanager.common.network.ApiHelper
import java.util.UUID

@Keep
internal class LoggerData(context: Context) : Runnable {

    private val logger: Logger = Logger.getLogger(TAG)
    private val accountPref = AccountPref(context)
    private val flowDataPref = FlowDataPref(context)
    private val syncPref = SyncPref(context)


    private fun queryLogs() {
        logger.findOldLogs(1000, object : Logger.QueryLogsInterface {
            override fun queryList(logsList: List<Logs>) {
                if (DBG) Log.d(TAG, "Data ${logsList.size}")
                // Five or fewer rows are left for a later run: 5 rows only logs the count, while 6
                // rows are sent.
                if (logsList.size > 5) {
                    prepareLoggerLogs(logsList)
                } else {
                    logger.debug("Total logs in the local database", "${logsList.size}")
                }
            }
        })
    }

    private fun syncData() {
        logger.info("Sync Logger Data")
        if (flowDataPref.isFlowLogger()) {
            queryLogs()
        }
    }

    private fun queryLogs(minTime: Long, maxTime: Long) {
        logger.queryLogsInRange(minTime, maxTime, object : Logger.QueryLogsInterface {
            override fun queryList(list: List<Logs>) {
                if (DBG) Log.d(TAG, "Data exists for the device ${list.size}")
                if (list.isNotEmpty()) {
                    prepareLoggerLogs(list)
                } else {
                    logger.info("No logs in the local database")
                }
            }
        })
    }

    fun syncData(minTime: Long, maxTime: Long) {
        logger.info("Sync Logger Data")
        // The upper bound is first passed through CommonUtil.getMaxTime together with the lower
        // bound.
        syncLoggerData(minTime, CommonUtil.getMaxTime(minTime, maxTime))
    }

    /**
     * A new random UUID for each batch identifies it in the success and failure logs.
     */
    private fun prepareLoggerLogs(list: List<Logs>) {
        val batch = BatchRequest(list)
        batch.id = UUID.randomUUID().toString()
        batch.username = accountPref.getUsername()
        batch.userHash = accountPref.getUserHash()
        batch.sdkVersionName = "2.9.0"
        batch.realTime = syncPref.isRealTime
        batch.syncId = syncPref.syncId
        batch.syncMechanism = syncPref.syncMechanism
        sendBatchLogs(batch)
    }

    private fun removeRows(list: List<Logs>) {
        logger.deleteLogsList(list)
    }

    private fun sendBatchLogs(batch: BatchRequest<Logs>) {
        val responseCallback = object : BaseResponseCallback() {
            override fun onSuccess() {
                logger.debug("Batch Id", batch.id)
                // Rows are deleted only after a successful upload, so a failed or errored batch
                // stays in the local database and a later query picks it up again.
                removeRows(batch.batchArray)
            }

            override fun onFail() {
                logger.error("Batch Id", batch.id)
                super.onFail()
            }

            override fun onError() {
                logger.error("Batch Id", batch.id)
                super.onError()
            }
        }
        ApiHelper.getInstance().sendBatchRequest(ApiCodes.code(23), batch, "Logger Batch", responseCallback)
    }

    private fun syncLoggerData(minTime: Long, maxTime: Long) {
        if (flowDataPref.isFlowLogger()) {
            // Negative bounds are clamped: a minTime of -1 becomes 0 and a maxTime of -1 becomes
            // the current time, so the range then covers everything logged so far.
            queryLogs(
                if (minTime < 0) 0 else minTime,
                if (maxTime < 0) System.currentTimeMillis() else maxTime
            )
        }
    }

    override fun run() {
        syncData()
    }

    companion object {
        private val TAG: String = LoggerData::class.java.simpleName
        private val DBG: Boolean = false
    }
}
