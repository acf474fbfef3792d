/*
 * Checks the helper objects on their own. It covers UtilsMethods' format validators and the toasts
 * some of them show, password confirmation and two-place rounding. It also covers
 * DynamicPermission asking only for missing permissions, keyboardClose with no focused view, and
 * AppPreference values read back through new instances. IntroScreen is built only to have an
 * Activity to pass in.
 */
package com.vt.vidcrabber

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Returns the latest toast text, or null when none has been shown since the last reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun identityRulesAcceptOnlyTheirFormatsAndSayWhy() {
        assertFalse(UtilsMethods.emailValidation(""))
        assertFalse(UtilsMethods.emailValidation("a@b"))
        assertTrue(UtilsMethods.emailValidation("a@mail.example"))
        // Nine digits fail and ten pass.
        assertFalse(UtilsMethods.phoneValidation("123456789"))
        assertTrue(UtilsMethods.phoneValidation("1234567890"))

        // Five letters, four digits and a letter pass, lower case included. Four letters and five
        // digits fail and show a toast.
        assertTrue(UtilsMethods.panValidation("abcde1234F"))
        assertFalse(UtilsMethods.panValidation("ABCD12345F"))
        assertEquals("Pan Number not valid", toast())
        // Three letters and seven digits pass; two letters and eight digits fail.
        assertTrue(UtilsMethods.voterValidation("ABC1234567"))
        assertFalse(UtilsMethods.voterValidation("AB12345678"))
        assertEquals("Voter Id should not be Empty", toast())
        // One letter and seven digits pass; one letter and six digits fail.
        assertTrue(UtilsMethods.passrValidation("A1234567"))
        assertFalse(UtilsMethods.passrValidation("A123456"))
        assertEquals("Pass port Number Not Valid", toast())

        assertTrue(UtilsMethods.isNameValide("Ann Lee"))
        assertFalse(UtilsMethods.isNameValide("Ann2"))
    }

    @Test
    fun passwordConfirmationStopsAtTheFirstFailingRule() {
        fun check(password: String, confirm: String): String? {
            // Cleared before each call, so a passing check returns null rather than an earlier
            // toast.
            ShadowToast.reset()
            return if (UtilsMethods.confirmPwdValidation(password, confirm, app)) null else toast()
        }
        assertEquals("Password should not be Empty", check("", ""))
        // Four characters are too short, while five get as far as the match check.
        assertEquals("Password is too short", check("abcd", "abcd"))
        assertEquals("Passwords are not matching", check("abcde", "abcdf"))
        assertNull(check("abcde", "abcde"))
    }

    @Test
    fun roundDecimalKeepsTwoPlaces() {
        // A delta of 0.0 demands exact double equality; -1.499 rounds to -1.5 at two places.
        assertEquals(3.14, UtilsMethods.roundDecimal(3.14159), 0.0)
        assertEquals(-1.5, UtilsMethods.roundDecimal(-1.499), 0.0)
    }

    @Test
    fun dynamicPermissionAsksOnlyForWhatIsMissing() {
        val activity = Robolectric.buildActivity(IntroScreen::class.java).setup().get()
        // An empty list has nothing missing, so the check passes without asking.
        assertTrue(DynamicPermission.checkDynamicPermission(activity, arrayOf(), 7))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With read access already granted, the check fails and requests only write access.
        assertFalse(DynamicPermission.checkDynamicPermission(activity, DynamicPermission.PERMISSIONS_STORAGE, DynamicPermission.REQUEST_EXTERNAL_STORAGE))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(DynamicPermission.REQUEST_EXTERNAL_STORAGE, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        grantStorage()
        // Once both permissions are granted, the check passes.
        assertTrue(DynamicPermission.checkDynamicPermission(activity, DynamicPermission.PERMISSIONS_STORAGE, DynamicPermission.REQUEST_EXTERNAL_STORAGE))
        assertTrue(DynamicPermission.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, app))
        assertFalse(DynamicPermission.hasPermission(Manifest.permission.CALL_PHONE, app))
    }

    @Test
    fun keyboardCloseWithNothingFocusedDoesNothing() {
        val activity = Robolectric.buildActivity(IntroScreen::class.java).setup().get()
        assertNull(activity.currentFocus)
        // Passes as long as the call returns without throwing.
        UtilsMethods.keyboardClose(activity)
    }

    @Test
    fun appPreferenceReadsDefaultsWritesAndClears() {
        val preference = AppPreference(app)
        // Missing keys give null for strings, and false or the given default for booleans.
        assertNull(preference.readString("name"))
        assertFalse(preference.readBoolean("flag"))
        assertTrue(preference.readBoolean("flag", true))
        preference.writeString("name", "clip")
        preference.writeBoolean("flag", true)
        // New instances read the values back, so the writes are stored rather than held by one
        // instance.
        assertEquals("clip", AppPreference(app).readString("name"))
        assertTrue(AppPreference(app).readBoolean("flag", false))
        preference.clear("name")
        assertNull(preference.readString("name"))
    }
}
