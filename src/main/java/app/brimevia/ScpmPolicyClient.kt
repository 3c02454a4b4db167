/*
 * Turns raw assert details into logged AssertRecord objects and talks to a policy content
 * provider. validate lets the subclass decide through isLoggable and build the base record through
 * createRecord, then attaches device-state extras and writes one log line. The two constructors
 * store different objects in holder, so callProvider and openPolicyFile need the Context
 * constructor while adjustElapsed needs the tag-only one. Provider failures are caught and turned
 * into empty or error results rather than thrown.
 */
package app.brimevia

import android.support.v4.media.session.FlpLog

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.brimevia.model.TimeFormat
import app.brimevia.parcel.FileDescriptorResult
import assertion.AssertRecord
import validator.AssertValidator
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

abstract class ScpmPolicyClient : AssertValidator {
    // Application context, or the date parser when created with a tag only
    @JvmField
    val holder: Any
    @JvmField
    val tag: String

    constructor(context: Context, tag: String) {
        this.holder = context.applicationContext
        this.tag = tag
    }

    constructor(tag: String) {
        this.tag = tag
        this.holder = SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT))
    }


    /**
     * Extras must arrive in this order: screen flag Boolean, temperature Float, battery Int, event
     * Long, request time Long. A missing slot or a different type throws, since the casts are
     * unchecked.
     */
    override fun validate(token: String?, bugInfo: Long, vararg extras: Any?): AssertRecord? {
        if(!isLoggable(token, bugInfo, *extras)){
            return null
        }

        val assertInfo2 = createRecord(bugInfo, token)
        val isRenewal = extras[0] as Boolean
        val temp = extras[1] as Float
        val level = extras[2] as Int
        val event = extras[3] as Long
        val requestTime = extras[4] as Long

        assertInfo2.putExtra("APTEMP", temp.toString())
        assertInfo2.putExtra("BATT", level.toString())
        assertInfo2.putExtra("GENAB", event.toString())
        assertInfo2.putExtra("LCDS", if(isRenewal) "Y" else "N")

        val dump = "AP_TEMP=$temp/BATT=$level/Screen=$isRenewal/Navigate=$event/CpCrash="
        // When the record already has an extra field, its CP name fills CPCRT and ends the log
        // line instead of a time.
        val message = if(assertInfo2.hasExtraField) {
            val cpname = assertInfo2.cpName
            assertInfo2.putExtra("CPCRT", cpname)
            dump + cpname
        } else {
            // The request time is kept only within five minutes of bugInfo. For example, bugInfo
            // 1,000,000 and requestTime 800,000 differ by 200,000, under the 300,000 limit, so the
            // time is stored. A zero request time always stores null.
            if(requestTime != 0L && bugInfo - requestTime <= 5 * 60 * 1000) {
                assertInfo2.putExtra("CPCRT", TimeFormat.format(requestTime, "MM-dd.HH:mm:ss.SSS"))
            } else {
                assertInfo2.putExtra("CPCRT", null)
            }
            // The log line gets the formatted request time even when CPCRT was set to null.
            dump + TimeFormat.format(requestTime, "MM-dd.HH:mm:ss.SSS")
        }
        FlpLog.info(tag, message)

        return assertInfo2
    }

    /**
     * Needs holder to be a Context; with the tag-only constructor the cast throws and, like any
     * other throw here, ends in an empty Bundle.
     */
    fun callProvider(methodName: String, arg: String?, extras: Bundle?): Bundle? {
        try {
            ScpmLog.logInfo(this.tag, "Method : $methodName, Argument : $arg")

            return (holder as Context).contentResolver.call(PolicyUris.POLICY_URI, methodName, arg, extras)
        } catch (th: Throwable) {
            ScpmLog.logError(tag, "Unknown exception")
            return Bundle()
        }
    }

    abstract fun createRecord(elapsedTimeMillis: Long, name: String?): AssertRecord
    abstract fun isLoggable(name: String?, bugTime: Long, vararg context: Any?): Boolean

    /**
     * Shifts an elapsed value back by how long ago assertDate was: now 10,000, parsed 7,000 and
     * elapsed 50,000 give 47,000. A date that is not in the past leaves the elapsed value
     * unchanged, and a null or unparsable date gives -1. Only ParseException is caught, so holder
     * must be the date parser.
     */
    fun adjustElapsed(elapsedTimeMillis: Long, assertDate: String): Long {
        return try {
            val parse = (holder as SimpleDateFormat).parse(assertDate) ?: return -1L
            val currentTimeMillis = System.currentTimeMillis()
            val time = parse.time
            var adjustedElapsedTimeMillis = elapsedTimeMillis
            val gap = currentTimeMillis - time
            adjustedElapsedTimeMillis = if (gap > 0L) {
                elapsedTimeMillis - gap
            } else {
                FlpLog.debug(
                    tag,
                    "Gap is negative. CurrentTime-Millis(${TimeFormat.formatTime(currentTimeMillis)}-$currentTimeMillis)," +
                            " ElapsedRealTime-Millis($elapsedTimeMillis-${TimeFormat.format(elapsedTimeMillis, "MM-dd.HH:mm:ss.SSS")})," +
                            " ParsedDate-Millis($parse-${time})")
                elapsedTimeMillis
            }
            adjustedElapsedTimeMillis
        } catch (e: ParseException) {
            e.printStackTrace()
            -1L
        }
    }

    fun openPolicyFile(token: String?): FileDescriptorResult {
        ScpmLog.logInfo(this.tag, "openFile : NSFLP_DEFAULT")
        // The token is masked, so only whether it is present shows in debug output.
        val message = "token : " + (if (token == null) null else "****")
        if (ScpmLog.IS_ENG_BUILD) {
            Log.d("[SCPMLIB_1.0.0]" + this.tag, message)
        }
        return try {
            // A null token is written into the path as the text null.
            val parse = Uri.parse("content://com.samsung.android.scpm.policy/${token}/NSFLP_DEFAULT")
            // Result code 1 once the provider answered; the descriptor itself may still be null.
            FileDescriptorResult(0, 1, null, null, (this.holder as Context).contentResolver.openFileDescriptor(parse, "r"))
        } catch (th: Throwable) {
            // Any throw, including holder not being a Context, yields result -1 with the exception
            // message and no descriptor.
            ScpmLog.logError(this.tag, "Unknown exception : ${th.message}")
            FileDescriptorResult(-1, 0, th.message, null, null)
        }
    }

}
