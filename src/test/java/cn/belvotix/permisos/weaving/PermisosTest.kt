/*
 * Robolectric tests for the annotation weaving, using an annotated activity, an annotated fragment
 * and an unannotated class. Permissions are granted through the shadow application, and rationales
 * are set through the shadow package manager. Requests are answered by calling
 * onRequestPermissionsResult by hand.
 */
package cn.belvotix.permisos.weaving

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cn.belvotix.permisos.weaving.api.*
import cn.belvotix.permisos.weaving.api.PermissionType.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Permisos
class GuardedActivity : FragmentActivity(), PermissionsDeniedHandler {
    /**
     * Holds guarded runs and denial callbacks in call order, so one list equality checks both.
     */
    val calls = mutableListOf<Any>()

    @RequiredPermissions(7, "a", "b")
    fun guarded() {
        calls += "ran"
    }

    override fun doOnPermissionsDenied(requestCode: Int, deniedPermissions: List<String>) {
        calls += requestCode to deniedPermissions
    }
}

@Permisos
class GuardedFragment : Fragment() {
    var runs = 0

    @RequiredPermissions(8, "a")
    fun guarded() {
        runs++
    }
}

class Plain {
    @RequiredPermissions(9, "a")
    fun guarded() {
    }
}

@RunWith(RobolectricTestRunner::class)
class PermisosTest {
    private val activity = buildActivity(GuardedActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    private fun rationale(permission: String) =
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)

    /**
     * The !! fails the test if the thrown exception has no message.
     */
    private fun failure(block: () -> Unit) = assertThrows(IllegalStateException::class.java, block).message!!

    // Answers the last request, of one permission: 0 granted, -1 refused.
    private fun answer(grantResult: Int) = shadowOf(activity).lastRequestedPermission.let {
        // Passes one grant result, so it fits only requests of a single permission.
        activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(grantResult))
    }

    @Test
    fun groupsEachPermissionByType() {
        app.grantPermissions("a")
        rationale("b")
        // "a" is granted, "b" has a rationale and counts as DENIED, and "c" has neither, giving
        // NOT_REQUESTED_YET.
        val groups = mapOf(GRANTED to listOf("a"), DENIED to listOf("b"), NOT_REQUESTED_YET to listOf("c"))
        assertEquals(groups, groupPermissions(activity, "a", "b", "c"))
        assertTrue(groupPermissions(activity).isEmpty())
    }

    @Test
    fun asksForThoseNeverAskedAndRunsOnceGranted() {
        app.grantPermissions("a")
        // Only "b" is missing, so this asks for it instead of running; granting and answering then
        // runs guarded once, and the second call runs at once.
        activity.guarded()
        app.grantPermissions("b")
        answer(0)
        activity.guarded()
        assertEquals(listOf("ran", "ran"), activity.calls)
    }

    @Test
    fun refusedOnesGoToTheHandler() {
        app.grantPermissions("a")
        activity.guarded()
        // The refusal sends code 7 with just the missing "b", and guarded never runs.
        answer(-1)
        assertEquals(listOf(7 to listOf("b")), activity.calls)
    }

    @Test
    fun fragmentAsksThroughItsActivityAndNeedsAHandlerForRationales() {
        val fragment = GuardedFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        fragment.guarded()
        // The fragment's request is read from the activity's shadow.
        answer(0)
        assertEquals(1, fragment.runs)
        rationale("a")
        assertTrue(failure { fragment.guarded() }.contains("must implement PermissionsDeniedHandler"))
    }

    @Test
    fun asPermissionsCheckerShowsARationaleWithoutAskingAndNeedsPermisos() {
        rationale("a")
        // The rationale sends ["a"] straight to the denied lambda, and no request is recorded.
        activity.asPermissionsChecker().checkPermissions(1, {}, { activity.calls.add(it) }, "a")
        assertEquals(listOf(listOf("a")), activity.calls)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(failure { Fragment().asPermissionsChecker() }.endsWith(" must be annotated with the @Permisos."))
        failure { Plain().guarded() }
    }
}
