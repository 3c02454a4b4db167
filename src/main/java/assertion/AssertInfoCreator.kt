/*
 * Builds an AssertRecord from an assert message plus file details, filling chip vendor and CP name
 * from StatusSingleton and the app name from AppConfig. The what field picks the record kind.
 * Caught records use safe casts and return null on a wrong type, while NSFLP records use hard
 * casts and rely on the ClassCastException handler. Both paths return null for a null token or
 * fewer than three extras.
 */
package assertion

import android.support.v4.media.session.FlpLog

import app.brimevia.model.StateMapper
import app.brimevia.model.StatusSingleton
import config.AppConfig

class AssertInfoCreator : AssertDetector {
    // 0 builds caught-assert records, any other value builds NSFLP records
    @JvmField
    val what: Int

    constructor(type: AssertType, handler: AssertEventListener, what: Int) : super(type, handler) {
        this.what = what
    }

    override fun validate(token: Any?, bugInfo: Long, vararg extras: Any?): AssertRecord? {
        // Only 0 has a branch, and every path inside it returns, so any other value falls through
        // to the NSFLP code below.
        when(what) {
            0 -> {
                if (token == null) {
                    return null
                }
                try {
                    if (extras.size < 3) {
                        return null
                    }

                    // Each safe cast turns a wrong type into a null result instead of an
                    // exception.
                    val message = token as? String ?: return null
                    val fileName = extras[0] as? String ?: return null
                    val fileLine = extras[1] as? String ?: return null
                    extras[2] as? Boolean ?: return null
                    val assertInfo = AssertInfo()
                    assertInfo.type = AssertType.CAUGHT
                    val info = StatusSingleton.INSTANCE
                    assertInfo.chipVendor = StateMapper.vendorName(info.chipVendor)
                    assertInfo.cpName = info.chipInfo
                    assertInfo.appName = AppConfig.appName
                    assertInfo.fileName = fileName
                    assertInfo.fileLine = fileLine
                    assertInfo.message = message
                    assertInfo.startTime = bugInfo
                    return AssertRecord(assertInfo)
                } catch (e: ClassCastException) {
                    val msg = "Class Cast Exception while createAssertInfo $e"
                    FlpLog.debug(tag, msg)
                    return null
                }
            }
        }
        token ?: return null
        try {
            if (extras.size < 3) {
                return null
            }

            // The token must be a String; its value becomes the record message.
            token as String
            val fileName = extras[0] as String
            // The line text and number join into one field, so "foo" and 42 become "foo(42)".
            val fileLine = (extras[1] as String) + "(" + (extras[2] as Int) + ")"
            val newToken = AssertInfo()
            newToken.type = AssertType.NSFLP
            val info = StatusSingleton.INSTANCE
            newToken.chipVendor = StateMapper.vendorName(info.chipVendor)
            newToken.cpName = info.chipInfo
            newToken.appName = AppConfig.appName
            newToken.fileName = fileName
            newToken.fileLine = fileLine
            newToken.message = token
            newToken.startTime = bugInfo
            return AssertRecord(newToken)
        } catch (e: ClassCastException) {
            FlpLog.debug(tag, "UncaughtAssertDetector class cast exception occurred: $e")
            return null
        }
    }
}
