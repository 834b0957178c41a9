/*
 * A callback that receives the permissions a user refused, with the request code.
 */
package cn.belvotix.permisos.weaving.api

interface PermissionsDeniedHandler {
    fun doOnPermissionsDenied(requestCode: Int, deniedPermissions: List<String>)
}
