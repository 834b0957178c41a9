/*
 * An AspectJ aspect that mixes a PermissionsChecker into classes annotated with the Permisos
 * annotation. It also wraps void methods annotated with RequiredPermissions so that their bodies
 * run only once the listed permissions are granted. The advice reads the annotation, calls the
 * owner's mixed-in checker, and sends refusals to the owner's PermissionsDeniedHandler. The
 * checker groups the permissions by state, reports refused ones at once, runs the method directly
 * when all are granted, and otherwise launches a system request.
 */
package cn.belvotix.permisos.weaving.internal

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import cn.belvotix.permisos.weaving.RequiredPermissions
import cn.belvotix.permisos.weaving.api.PermissionType
import cn.belvotix.permisos.weaving.api.PermissionsChecker
import cn.belvotix.permisos.weaving.api.PermissionsDeniedHandler
import cn.belvotix.permisos.weaving.api.groupPermissions
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.DeclareMixin
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature

// aspectOf()/hasAspect() and the singleton instance are added by the AspectJ weaver.
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@Aspect
class Permisos {

    @DeclareMixin("@cn.belvotix.permisos.weaving.Permisos *")
    fun checker(owner: Any): PermissionsChecker = object : PermissionsChecker {
        override fun checkPermissions(
            requestCode: Int,
            doOnAllPermissionsGranted: () -> Unit,
            shouldShowRequestPermissionRationale: (List<String>) -> Unit,
            vararg permissions: String,
        ) {
            // A fragment uses its host activity, which must be attached. Any other owner must be a
            // ComponentActivity, or the cast throws.
            val activity = (owner as? Fragment)?.requireActivity() ?: owner as ComponentActivity
            val groups = groupPermissions(activity, *permissions)
            groups[PermissionType.DENIED]?.let { return shouldShowRequestPermissionRationale(it) }
            // With no permissions left to ask for, everything is granted; this includes an empty
            // permission list.
            val asked = groups[PermissionType.NOT_REQUESTED_YET] ?: return doOnAllPermissionsGranted()
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            // This register overload has no lifecycle owner, so the callback removes its own
            // registration. Lateinit lets the callback refer to the launcher.
            launcher = activity.activityResultRegistry.register("permisos$requestCode", RequestMultiplePermissions()) {
                launcher.unregister()
                // A permission that is missing from the result or false counts as refused. For
                // example, asking for A and B with the result {A=true} gives refused [B].
                val refused = asked.filter { permission -> it[permission] != true }
                if (refused.isEmpty()) doOnAllPermissionsGranted() else shouldShowRequestPermissionRationale(refused)
            }
            launcher.launch(asked.toTypedArray())
        }
    }

    @Pointcut("execution(@cn.belvotix.permisos.weaving.RequiredPermissions void *(..))")
    fun method() {
    }

    @Around("method()")
    fun checkAndExecute(joinPoint: ProceedingJoinPoint): Any? {
        val signature = joinPoint.signature as MethodSignature
        val requiredPermissions = requireNotNull(signature.method.getAnnotation(RequiredPermissions::class.java))
        val owner = joinPoint.getThis()
        // The owner must carry the mixin, so the class needs the Permisos annotation.
        check(owner is PermissionsChecker)
        owner.checkPermissions(
            requiredPermissions.requestCode,
            doOnAllPermissionsGranted = { joinPoint.proceed() },
            shouldShowRequestPermissionRationale = { deniedPermissions ->
                (owner as? PermissionsDeniedHandler
                    ?: error(
                        "In order to receive notification of permissions denied, " +
                                "$owner must implement PermissionsDeniedHandler, "
                    ))
                    .doOnPermissionsDenied(requiredPermissions.requestCode, deniedPermissions)
            },
            permissions = requiredPermissions.permissions
        )
        // Null is returned because only void methods match. The call returns before any permission
        // result, and the body may run later.
        return null
    }
}
