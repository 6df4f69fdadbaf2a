/*
 * Checks GlucoseSettings. Unit and range setters persist to the config table, classifyGlucose
 * re-checks a saved in-range reading against the reporting range only when user thresholds are on,
 * and GlucoseFormat prints values in the user's unit. GlucoseSettings is an object whose init
 * reads the config table once, so a restart is simulated by loading a second copy of its class.
 * That copy is a different class from the one compiled against, so the test uses it only through
 * reflection.
 */
package com.renlalio.trident.app.glucose

import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlucoseSettingsTest {

    /** GlucoseSettings as a restarted app first loads it: its init reads the config table anew. */
    private fun freshGlucoseSettings(): Any {
        val parent = GlucoseSettings::class.java.classLoader!!
        val name = GlucoseSettings::class.java.name
        // Loads only GlucoseSettings itself from the parent's class bytes and delegates every
        // other class. The copy therefore reruns its init but shares everything else, including
        // the database. findLoadedClass stops a second request in the same loader from defining
        // the class twice.
        val loader = object : ClassLoader(parent) {
            override fun loadClass(n: String, resolve: Boolean): Class<*> =
                if (n != name) super.loadClass(n, resolve)
                else findLoadedClass(n) ?: parent.getResourceAsStream(n.replace('.', '/') + ".class")!!
                    .use { it.readBytes() }.let { defineClass(n, it, 0, it.size) }
        }
        // Reading INSTANCE initialises the copy, which runs its init against the config rows
        // present now.
        return loader.loadClass(name).getField("INSTANCE").get(null)
    }

    /**
     * Picks the first public method with the given name and argument count, so an overload with
     * the same count could be picked instead.
     */
    private fun Any.call(method: String, vararg args: Any): Any? =
        javaClass.methods.first { it.name == method && it.parameterCount == args.size }.invoke(this, *args)

    @Test
    fun unitAndRangesAreSavedAndReadBackAfterRestart() {
        GlucoseSettings.setGlucoseUnit(GlucoseUnit.MMOL_PER_LITER)
        GlucoseSettings.setMinGlucoseRangeMg(80)
        GlucoseSettings.setMaxGlucoseRangeMg(160)
        GlucoseSettings.setMinReportingRangeMg(45)
        GlucoseSettings.setMaxReportingRangeMg(450)

        val restarted = freshGlucoseSettings()
        assertEquals(GlucoseUnit.MMOL_PER_LITER, restarted.call("getGlucoseUnit"))
        assertEquals(80, restarted.call("getMinGlucoseRangeMg"))
        assertEquals(160, restarted.call("getMaxGlucoseRangeMg"))
        assertEquals(45, restarted.call("getMinReportingRangeMg"))
        assertEquals(450, restarted.call("getMaxReportingRangeMg"))
    }

    @Test
    fun classifyGlucoseRechecksInRangeReadingsOnlyWithUserThresholds() {
        // without user thresholds the saved classification stands
        assertEquals(RangeStatus.InRange, GlucoseSettings.classifyGlucose(30.0, RangeStatus.InRange.code))
        assertEquals(RangeStatus.AboveRange, GlucoseSettings.classifyGlucose(100.0, 2))

        // The row is written before the fresh copy is loaded, since that copy's init is what reads
        // it.
        AppConfigDao.setConfig(AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString(), 0, "true", ConfigScope.RUNTIME)
        GlucoseSettings.setMinReportingRangeMg(50)
        GlucoseSettings.setMaxReportingRangeMg(400)
        val withThresholds = freshGlucoseSettings()
        // With a reporting range of 50 to 400, 45 is below, 401 is above and 120 is inside.
        assertEquals(RangeStatus.BelowRange, withThresholds.call("classifyGlucose", 45.0, RangeStatus.InRange.code))
        assertEquals(RangeStatus.AboveRange, withThresholds.call("classifyGlucose", 401.0, RangeStatus.InRange.code))
        assertEquals(RangeStatus.InRange, withThresholds.call("classifyGlucose", 120.0, RangeStatus.InRange.code))
        // a reading saved below range is not re-checked
        assertEquals(RangeStatus.BelowRange, withThresholds.call("classifyGlucose", 120.0, RangeStatus.BelowRange.code))

        // The comparison stays in mg/dL after the unit changes: 48 is under 50, and 51 is not.
        withThresholds.call("setGlucoseUnit", GlucoseUnit.MMOL_PER_LITER)
        assertEquals(RangeStatus.BelowRange, withThresholds.call("classifyGlucose", 48.0, RangeStatus.InRange.code))
        assertEquals(RangeStatus.InRange, withThresholds.call("classifyGlucose", 51.0, RangeStatus.InRange.code))
    }

    @Test
    fun glucoseFormatShowsTheUsersUnit() {
        // GlucoseFormat reads the cached unit when it formats. 100 mg/dL is about 100 / 18 = 5.56
        // mmol/L, shown with one decimal as 5.6.
        GlucoseSettings.setCachedGlucoseUnit(GlucoseUnit.MMOL_PER_LITER)
        assertEquals("5.6", GlucoseFormat().format(100L))
        assertEquals(GlucoseFormat().precision, 0.1, 0.0)
        GlucoseSettings.setCachedGlucoseUnit(GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
        // The approximate mmol unit also shows one decimal, so 137 becomes 7.6.
        assertEquals("7.6", GlucoseFormat().format(137L))
        GlucoseSettings.setCachedGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
        assertEquals("100", GlucoseFormat().format(100L))
        // The delta is added before formatting: 100 + 1 gives 101.
        assertEquals("101", GlucoseFormat().formatWithDelta(100L, 1))
    }
}
