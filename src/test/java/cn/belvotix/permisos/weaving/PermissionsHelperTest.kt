package cn.belvotix.permisos.weaving

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import androidx.activity.ComponentActivity
import cn.belvotix.permisos.weaving.api.PermissionType
import cn.belvotix.permisos.weaving.api.groupPermissions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsHelperTest {

    @Test
    fun groupsEachPermissionByType() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(CAMERA)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CALL_PHONE, true)
        assertEquals(
            mapOf(
                PermissionType.GRANTED to listOf(CAMERA),
                PermissionType.DENIED to listOf(CALL_PHONE),
                PermissionType.NOT_REQUESTED_YET to listOf(READ_CONTACTS),
            ),
            groupPermissions(activity, CAMERA, CALL_PHONE, READ_CONTACTS)
        )
        assertEquals(emptyMap<PermissionType, List<String>>(), groupPermissions(activity))
    }
}
