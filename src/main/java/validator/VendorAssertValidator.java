/*
 * Parses GNSS assert messages in two formats chosen by mode: mode 0 is a plain comma-separated
 * line, and any other mode is a comma-separated line followed by ';' and a git_hash=value section.
 * isLoggable checks the extras count, the field counts, the git hash and that the elapsed field
 * adjusts to a positive time; createRecord splits the message the same way and fills an
 * AssertInfo. createRecord reads only indexes that isLoggable has checked, so a message accepted
 * by isLoggable has enough fields for it.
 */
package validator;

import strings.StringSplitter;

import java.util.List;

import android.support.v4.media.session.FlpLog;
import app.brimevia.ScpmPolicyClient;
import app.brimevia.model.StatusSingleton;

import assertion.AssertInfo;
import assertion.AssertRecord;
import assertion.AssertType;
import locationhelper.LocationHelper;

public final class VendorAssertValidator extends ScpmPolicyClient {
    /**
     * 0 selects the first format; every other value falls to the default branches.
     */
    public final int mode;

    public VendorAssertValidator(String tag, int mode) {
        super(tag);
        this.mode = mode;
    }

    /**
     * Returns the value only when the split gives exactly two parts: "git_hash=ab12" gives "ab12",
     * while "version=ab12" or "git_hash=a=b" give null.
     */
    public static String parseGitHash(String input) {
        List split = StringSplitter.split(input, new String[]{"="});
        if (split.size() == 2 && LocationHelper.equalsNullable(split.get(0), "git_hash")) {
            return (String) split.get(1);
        }
        return null;
    }

    @Override
    public final AssertRecord createRecord(long timestamp, String message) {
        switch (this.mode) {
            case 0: // MtkGnss
                {
                    String mtkLog = "GNSS Assert message, " + message;
                    FlpLog.info(this.tag, mtkLog);
                    // Field 0 is not read; 1 is elapsed time, 2 software version, 3 file, 4 line
                    // and 5 message, and later fields are ignored, so "X,1234,v1,gps.c,88,oops"
                    // gives file "gps.c", line "88" and message "oops".
                    List split = StringSplitter.split(message, new String[]{","});
                    String[] parts = (String[]) split.toArray(new String[0]);
                    String partInfo = "assertDetector, split msg size = " + parts.length;
                    FlpLog.debug(partInfo);

                    String elapsed = parts[1];
                    String swVer = parts[2];
                    String fileName = parts[3];
                    String fileLine = parts[4];
                    String msg = parts[5];

                    AssertInfo assertInfo = new AssertInfo();
                    assertInfo.type = AssertType.GNSS;
                    assertInfo.chipVendor = "MediaTek";
                    // The hardware version comes from the shared status, not from the message.
                    assertInfo.hwVersion = StatusSingleton.INSTANCE.chipInfo;
                    assertInfo.swVersion = swVer;
                    assertInfo.fileName = fileName;
                    assertInfo.fileLine = fileLine;
                    assertInfo.message = msg;
                    // startTime is computed by adjustElapsed from the receive timestamp and the
                    // elapsed field.
                    assertInfo.startTime = adjustElapsed(timestamp, elapsed);
                    return new AssertRecord(assertInfo);
                }
            default: // LsiGnss
                {
                    String lsiLog = "GNSS Assert message, " + message;
                    FlpLog.info(this.tag, lsiLog);

                    // Index 0 holds the comma fields and index 1 the git hash section; later ';'
                    // parts are ignored.
                    List firstSplit = StringSplitter.split(message, new String[]{";"});
                    String[] mainParts = (String[]) firstSplit.toArray(new String[0]);

                    List secondSplit = StringSplitter.split(mainParts[0], new String[]{","});
                    String[] parts = (String[]) secondSplit.toArray(new String[0]);

                    String partInfo = "assertDetector, split msg size = " + parts.length;
                    FlpLog.debug(partInfo);

                    String elapsed = parts[1];
                    // Software version "v2" with "git_hash=ab12" becomes "v2_ab12"; isLoggable
                    // rejects messages whose hash would print as null here.
                    String swVer = parts[2] + "_" + parseGitHash(mainParts[1]);
                    String fileName = parts[3];
                    String fileLine = parts[4];
                    String msg = parts[5];

                    boolean hasExtraField = false;
                    String extraField = null;
                    // An optional seventh field becomes cpName, which GnssAssertDetector prints as
                    // the extra of its log entry.
                    if (parts.length >= 7) {
                        hasExtraField = true;
                        extraField = parts[6];
                    }

                    AssertInfo assertInfo = new AssertInfo();
                    assertInfo.type = AssertType.GNSS;
                    assertInfo.chipVendor = "S.LSI";
                    assertInfo.hwVersion = StatusSingleton.INSTANCE.chipInfo;
                    assertInfo.swVersion = swVer;
                    assertInfo.fileName = fileName;
                    assertInfo.fileLine = fileLine;
                    assertInfo.message = msg;
                    assertInfo.hasExtraField = hasExtraField;
                    assertInfo.cpName = extraField;
                    assertInfo.startTime = adjustElapsed(timestamp, elapsed);
                    return new AssertRecord(assertInfo);
                }
        }
    }

    @Override
    public final boolean isLoggable(String message, long timestamp, Object ... extras) {
        switch (this.mode) {
            case 0: // MtkGnss
                {
                    // Only the count of extras is checked here; fewer than four rejects the
                    // message.
                    LocationHelper.checkNonNullParameter(extras, "extras");
                    int numExtras = extras.length;
                    if (numExtras < 4) {
                        FlpLog.warn(this.tag, "Invalid extra infos");
                        return false;
                    }
                    List split = StringSplitter.split(message, new String[]{","});
                    String[] parts = (String[]) split.toArray(new String[0]);
                    // Six fields are needed because createRecord reads up to index 5.
                    if (parts.length < 6) {
                        String sizeMsg = "assertDetector, split msg size = " + parts.length;
                        FlpLog.warn(this.tag, sizeMsg);
                        return false;
                    }
                    String elapsed = parts[1];
                    long adjusted = adjustElapsed(timestamp, elapsed);
                    // An adjusted time of zero or less rejects the message.
                    if (adjusted > 0) {
                        return true;
                    }
                    FlpLog.warn(this.tag, "Invalid Elapsed Assert Time");
                    return false;
                }
            default: // LsiGnss
                {
                    LocationHelper.checkNonNullParameter(extras, "extras");
                    if (extras.length < 4) {
                        FlpLog.warn(this.tag, "Invalid extra infos");
                        return false;
                    }
                    List firstSplit = StringSplitter.split(message, new String[]{";"});
                    String[] mainParts = (String[]) firstSplit.toArray(new String[0]);
                    // A message without ';' has one part and is rejected, since createRecord reads
                    // the git hash section.
                    if (mainParts.length < 2) {
                        FlpLog.warn(this.tag, "Invalid gnss message, currently only support S.LSI assert format");
                        return false;
                    }
                    List secondSplit = StringSplitter.split(mainParts[0], new String[]{","});
                    String[] parts = (String[]) secondSplit.toArray(new String[0]);
                    // Same six-field minimum as mode 0, checked on the part before ';'.
                    if (parts.length < 6) {
                        String sizeMsg = "assertDetector, split msg size = " + parts.length;
                        FlpLog.warn(this.tag, sizeMsg);
                        return false;
                    }
                    String gitHash = parseGitHash(mainParts[1]);
                    // A hash section that is not exactly git_hash=value rejects the message.
                    if (gitHash == null) {
                        String gitMsg = "Invalid git_hash data, " + mainParts[1];
                        FlpLog.warn(this.tag, gitMsg);
                        return false;
                    }
                    String elapsed = parts[1];
                    long adjusted = adjustElapsed(timestamp, elapsed);
                    if (adjusted > 0) {
                        return true;
                    }
                    FlpLog.warn(this.tag, "Invalid Elapsed Assert Time");
                    return false;
                }
        }
    }
}
