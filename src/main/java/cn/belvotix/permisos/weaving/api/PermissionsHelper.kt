/*
 * Helpers that sort permissions by their current state for an activity, and that expose an
 * annotated activity or fragment as the PermissionsChecker woven into it.
 */
@file:JvmName("PermissionsHelper")

package cn.belvotix.permisos.weaving.api

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun groupPermissions(activity: Activity, vararg permissions: String): Map<PermissionType, List<String>> {
    return permissions
        .groupBy {
            when {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED -> PermissionType.GRANTED
                // A permission that is not granted but still warrants a rationale counts as
                // DENIED. Every other ungranted permission falls to NOT_REQUESTED_YET. Because
                // groupBy leaves out empty groups, a missing key means no permission had that
                // state.
                ActivityCompat.shouldShowRequestPermissionRationale(activity, it) -> PermissionType.DENIED
                else -> PermissionType.NOT_REQUESTED_YET
            }
        }
}

fun ComponentActivity.asPermissionsChecker(): PermissionsChecker {
    // The cast succeeds only when the weaver has mixed PermissionsChecker into this class;
    // otherwise it throws IllegalStateException.
    return this as? PermissionsChecker ?: error("$this must be annotated with the @Permisos.")
}

fun Fragment.asPermissionsChecker(): PermissionsChecker {
    return this as? PermissionsChecker ?: error("$this must be annotated with the @Permisos.")
}
