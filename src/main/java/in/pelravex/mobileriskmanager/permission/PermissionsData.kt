/*
 * Reports this app's requested permissions and their grant state to the server, sending only
 * entries that differ from the set saved after the last successful upload. run checks the
 * permissions flow flag. syncPermissions then fills the list from PackageManager, adds a
 * "Permission Listener" entry and strips entries already stored by DeviceMatchApi. If any entries
 * remain, it sends a batch through ApiHelper, and the success callback saves that same list back.
 */
package `in`.pelravex.mobileriskmanager.permission

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import `in`.pelravex.common.model.request.BatchRequest
import `in`.pelravex.common.network.BaseResponseCallback
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.pref.FlowDataPref
import `in`.pelravex.common.pref.SyncPref
import `in`.pelravex.logger.Logger
import `in`.pelravex.mobileriskmanager.ApiCodes
import `in`.pelravex.mobileriskmanager.DeviceMatchApi
import `in`.pelravex.mobileriskmanager.PermissionEntity
import `in`.pelravex.mobileriskmanager.PermissionUtils
import `in`.pelravex.mobileriskmanager.common.network.ApiHelper
import java.util.UUID

internal class PermissionsData(private val context: Context) : Runnable {

    private val logger: Logger = Logger.getLogger(TAG, 15)
    /**
     * collectPermissions and syncPermissions fill this list, then logChangedPermissions filters it
     * in place; the batch and the saved copy both use this same list.
     */
    private val permissions: MutableList<PermissionEntity> = ArrayList()
    private val permissionStore = DeviceMatchApi(context)
    private val accountPref = AccountPref(context)
    private val syncPref = SyncPref(context)
    private val flowDataPref = FlowDataPref(context)

    private fun logChangedPermissions() {
        val storedPermissions = permissionStore.loadPermissions()
        // Removal relies on PermissionEntity equality: with stored {CAMERA granted} and current
        // {CAMERA granted, LOCATION denied}, only LOCATION denied is left to send.
        permissions.removeAll(storedPermissions.toSet())
        logger.debug("Permission Changed", permissions.map { it.name })
    }

    private fun saveSentPermissions() {
        // Stores the list as filtered, which is exactly the set of entries that were sent in the
        // batch.
        permissionStore.savePermissions(permissions)

    }

    private fun sendBatch(batch: BatchRequest<PermissionEntity>) {
        val responseCallback = object : BaseResponseCallback() {
            override fun onSuccess() {
                logger.debug("Batch Id", batch.id)
                saveSentPermissions()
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
        ApiHelper.getInstance().sendBatchRequest(
            ApiCodes.code(15),
            batch,
            "Permission Data",
            responseCallback
        )
    }

    private fun buildBatchRequest(): BatchRequest<PermissionEntity> {
        val batch = BatchRequest(permissions)
        batch.id = UUID.randomUUID().toString()
        batch.username = accountPref.getUsername()
        batch.userHash = accountPref.getUserHash()
        batch.sdkVersionName = "6.9.0"
        batch.syncId = syncPref.syncId
        batch.syncMechanism = syncPref.syncMechanism
        batch.realTime = syncPref.isRealTime
        return batch
    }

    private fun collectPermissions() {
        try {
            // Get requested permission for this package
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // The two arrays are read in step, so flags[i] describes requestedPermissions[i]. If
            // either array is null, nothing is added.
            val requestedPermissions = info.requestedPermissions
            val requestedPermissionsFlags = info.requestedPermissionsFlags

            // Add them to the list
            if (requestedPermissions != null && requestedPermissionsFlags != null) {
                val count = requestedPermissions.size
                for (i in 0 until count) {
                    // Bitwise test of the grant flag: a flags value with
                    // REQUESTED_PERMISSION_GRANTED set gives true, and other bits alone give
                    // false.
                    val granted = requestedPermissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
                    val permission = PermissionEntity(requestedPermissions[i], granted)
                    permissions.add(permission)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // When the lookup fails the list stays as it was, so only the listener entry is added
            // afterwards.
            logger.error("Permissions Exception Cause", e.cause.toString())
            logger.error("Permissions Exception Message", e.message)
        }
    }

    private fun syncPermissions() {
        collectPermissions()
        val permissionListener = "Permission Listener"
        // The entry counts as granted when this package's name appears in the collection that
        // PermissionUtils.getGranted returns.
        val permissionState = PermissionUtils.getGranted(context).contains(context.packageName)
        // Add this package name permission as a extra permission
        permissions.add(PermissionEntity(permissionListener, permissionState))
        logChangedPermissions()
        // An empty list after filtering means nothing changed since the last save, so no request
        // is made.
        if (permissions.isNotEmpty()) {
            sendBatch(buildBatchRequest())
        }
    }

    override fun run() {
        logger.info("Sync Permission Data")
        if(flowDataPref.isFlowPermissions()) {
            syncPermissions()
        }
    }

    companion object {
        private val TAG = PermissionsData::class.java.simpleName
    }
}
