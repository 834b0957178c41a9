/*
 * A contract for checking permissions that runs a callback on grant or reports the refused ones.
 */
package cn.belvotix.permisos.weaving.api

interface PermissionsChecker {
    fun checkPermissions(
        requestCode: Int,
        doOnAllPermissionsGranted: () -> Unit,
        shouldShowRequestPermissionRationale: (List<String>) -> Unit,
        vararg permissions: String,
    )
}
