/*
 * Checks PermissionHelper's answers against the Robolectric context, and its glucose-unit check
 * against the config table.
 */
package com.renlalio.trident.app.util

import android.content.Context
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.glucose.ConfigScope
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun permissionsAndBatteryOptimisationAnswerFromTheContext() {
        // Robolectric grants no permission by default; the shadow grants camera, and the answer
        // flips to true.
        assertFalse(PermissionHelper.hasPermission("android.permission.CAMERA"))
        shadowOf(app).grantPermissions("android.permission.CAMERA")
        assertTrue(PermissionHelper.hasPermission("android.permission.CAMERA"))

        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Battery optimisation starts as not ignored for the app until the shadow PowerManager is
        // told otherwise.
        assertFalse(PermissionHelper.isIgnoringBatteryOptimizations())
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(PermissionHelper.isIgnoringBatteryOptimizations())
        // The intent's data is the app's package URI, "package:" followed by the package name.
        assertEquals("package:${app.packageName}", PermissionHelper.createBatteryOptimizationIntent().dataString)
    }

    @Test
    fun glucoseUnitMustBeOneTheConfigAllows() {
        val unitKey = AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.name
        // With no unit configured, the check is false.
        assertFalse(PermissionHelper.isGlucoseUnitMatchingConfig())
        AppConfigDao.setConfig(unitKey, 0, GlucoseUnit.MMOL_PER_LITER.rawValue.toString(), ConfigScope.RUNTIME)
        AppConfigDao.setConfig("UnitOfMeasure", 0, "mg", ConfigScope.BUILD)
        // A user unit of mmol/L does not match a build-scope "mg".
        assertFalse(PermissionHelper.isGlucoseUnitMatchingConfig())
        AppConfigDao.setConfig("UnitOfMeasure", 0, "mmol", ConfigScope.BUILD)
        // It matches "mmol".
        assertTrue(PermissionHelper.isGlucoseUnitMatchingConfig())
        AppConfigDao.setConfig("UnitOfMeasure", 0, "both", ConfigScope.BUILD)
        // It also matches "both".
        assertTrue(PermissionHelper.isGlucoseUnitMatchingConfig())
    }
}
