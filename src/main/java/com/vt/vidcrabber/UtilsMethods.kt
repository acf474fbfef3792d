/*
 * Groups static helpers on a companion object: form validators, toasts, connectivity checks,
 * keyboard hiding, sharing, and small formatting routines. Validators return a Boolean, and
 * several also raise a short toast through initToast. internetCheck wraps verifiyConnection with
 * such a toast, and errorToast builds on internetCheck. The companion holds no fields, so no state
 * is kept between calls.
 */
package com.vt.vidcrabber

import android.annotation.SuppressLint
import android.app.Activity
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.regex.Pattern
import kotlin.math.roundToInt

class UtilsMethods {
    companion object {
        fun inflateLayout(context: Context, viewGroup: ViewGroup, resource: Int) {
            // With a null root the inflated view's layout_ attributes are not applied, so addView
            // gives it the group's default layout parameters.
            viewGroup.addView(LayoutInflater.from(context).inflate(resource, null, false))
        }

        fun fromHtml(source: String): Spanned {
            val result: Spanned
            // API 24 and later use the flags overload, while older releases fall back to the
            // one-argument form; both use legacy HTML handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                result = Html.fromHtml(source)
            }
            return result
        }


        fun emailValidation(email: String): Boolean {
            if (email.length == 0) {
                return false
            } else if (!isValidEmail(email)) {
                return false
            } else {
                return true
            }
        }

        fun isValidEmail(target: CharSequence?): Boolean {
            return (target != null && Patterns.EMAIL_ADDRESS.matcher(target)
                .matches())
        }


        fun emptyFieldValidation(field: String, displayName: String, context: Context?): Boolean {
            // Only an empty string fails, so a field of spaces passes. The failure toast is built
            // from displayName, e.g. "Name should not be Empty".
            return if (field.length == 0) {
                initToast("$displayName should not be Empty")
                false
            } else {
                true
            }
        }


        fun phoneValidation(phone: String): Boolean {
            // Checks length only: any string of ten or more characters passes, whatever those
            // characters are.
            if (phone.length < 10) {

                return false
            } else
                return true
        }

        fun panValidation(panNo: String): Boolean {

            if (!isValidPan(panNo)) {
                initToast("Pan Number not valid")
                return false

            } else

                return true
        }

        fun voterValidation(voternNo: String): Boolean {
            if (!isValidVoter(voternNo)) {
                initToast("Voter Id should not be Empty")
                return false
            } else
                return true

        }

        fun passrValidation(passNo: String): Boolean {
            if (!isValidPass(passNo)) {
                initToast("Pass port Number Not Valid")
                return false
            } else
                return true

        }

        private fun isValidPass(passId: String?): Boolean {

            passId?.let {
                // One letter then seven digits, e.g. "A1234567" passes; a null argument falls
                // through to false.
                val regex = "^[a-zA-Z][0-9]{7}\$"
                if (passId.matches(regex.toRegex()))
                    return true
            }


            return false
        }

        private fun isValidVoter(voterId: String?): Boolean {
            voterId?.let {
                // Three letters then seven digits, e.g. "ABC1234567"; letters may be either case.
                val regex = "^[a-zA-Z]{3}[0-9]{7}\$"
                if (it.matches(regex.toRegex()))
                    return true

            }


            return false
        }

        private fun isValidPan(panno: String?): Boolean {
            panno?.let {
                // Five letters, four digits, then one letter, e.g. "ABCDE1234F" passes and
                // "ABCD12345F" fails.
                val regex = "^[a-zA-Z]{5}[0-9]{4}[a-zA-Z]\$"
                if (it.matches(regex.toRegex()))
                    return true


            }
            return false
        }


        fun getTodayDate(): String {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between threads. It formats in the device's default time zone as zero-padded
            // year-month-day.
            @SuppressLint("SimpleDateFormat") val simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd")
            return simpleDateFormat.format(java.util.Date())
        }

        fun isValidMobile(phone: String): Boolean {
            // Patterns.PHONE is a loose pattern that accepts digits mixed with separators such as
            // spaces, dashes and parentheses.
            return android.util.Patterns.PHONE.matcher(phone).matches()
        }


        fun confirmPwdValidation(password: String, confirm: String, context: Context): Boolean {

            // Checks run in order and the first failure picks the toast: "abc" fails as too short,
            // while "abcde" with an identical confirm passes.
            if (password.length == 0) {
                initToast("Password should not be Empty")

                return false
            } else if (password.length < 5) {
                initToast("Password is too short")


                return false
            } else if (!TextUtils.equals(password, confirm)) {
                initToast("Passwords are not matching")

                return false

            }
            return true
        }


        //Share Method
        fun share(activity: Activity, text: String) {
            // No chooser is built. Any exception from startActivity, such as when no app handles
            // text/plain, is printed and swallowed.
            try {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                shareIntent.type = "text/plain"
                activity.startActivity(shareIntent)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        fun RateApp(activity: Activity){
            // The running app's package name fills the store URL's id parameter.
            val url =
                "https://play.google.com/store/apps/details?id=" + activity.packageName
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            activity.startActivity(i)
        }


        //****************************** Check Internet Connection ********************************//
        fun verifiyConnection(context: Context?): Boolean {
            var conneted = false
            // A null context throws at the !! before any network query is made.
            val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns true only when an active network exists and reports itself both available
            // and connected; with no active network the result is false.
            if (cm.activeNetworkInfo != null && cm.activeNetworkInfo!!
                    .isAvailable && cm.activeNetworkInfo!!.isConnected
            ) {
                conneted = true
            }
            return conneted
        }


        fun internetCheck(context: Context?): Boolean {
            if (!verifiyConnection(context)) {
                initToast("Please check the internet connection")

                return false
            }
            return true
        }

        // Show Toast
        fun initToast(message: String) {
            // Uses AppApplication.context instead of a passed-in context, which is why the
            // validators can raise toasts without receiving one.
            Toast.makeText(AppApplication.context, message, Toast.LENGTH_SHORT).show()
        }

        fun initToastLong(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        //Check Internet Connection
        fun errorToast(context: Context) {
            // When online, the generic error toast appears. When offline, internetCheck has
            // already shown its connection toast, so either way exactly one message is shown.
            if (internetCheck(context)) {
                Toast.makeText(context, "Sometings went wrong", Toast.LENGTH_SHORT)
                    .show()
            }


        }

        //Close Keyboard
        fun CloseKeyboard(activity: Activity) {
            try {
                // Returns quietly when nothing has focus, and any exception is ignored.
                val view = activity.currentFocus
                // now assign the system
                // service to InputMethodManager
                if (view != null) {
                    val manager = activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager
                        .hideSoftInputFromWindow(
                            view.windowToken, 0
                        )
                }
            } catch (ignored: Exception) {
            }
        }

        //PopBackStack Method
        fun ClearPopStack(supportfragment: FragmentManager): FragmentManager {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. popBackStack is
            // asynchronous, so the stack is emptied later rather than before this returns. The
            // same manager is returned for chaining.
            supportfragment.popBackStack(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )

            return supportfragment

        }

        //Hide Keyboard
        fun keyboardClose(activity: Activity) {
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Unlike CloseKeyboard, this passes a null token when nothing is focused and does not
            // catch exceptions.
            inputMethodManager.hideSoftInputFromWindow(
                activity.currentFocus?.windowToken,
                0
            )
        }

        fun isNameValide(name: String): Boolean {

            val pattern = Pattern.compile(
                "^[a-zA-Z\\s]+$",
                Pattern.CASE_INSENSITIVE
            )
            val matcher = pattern.matcher(name)
            // The anchors make find() test the whole string: it must be letters and whitespace
            // only, with at least one character. So "Ann Lee" passes and "Ann2" fails.
            return matcher.find()
        }


        fun roundDecimal(pure: Double): Double {
            // Scales to hundredths, rounds to the nearest integer, then scales back: 3.14159
            // becomes 314.159, then 314, then 3.14.
            return (pure * 100.0).roundToInt() / 100.0
        }

    }
}
