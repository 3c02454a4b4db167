/*
 * Detects GNSS assertions in string input by delegating to a chip-specific validator picked lazily
 * from chipVendor. Each record the validator returns is also kept as an AssertLogEntry in a deque
 * of the 100 most recent, then returned to reportAssert for logging.
 */
package assertion;

import java.util.Arrays;

import app.collections.BoundedDeque;
import validator.AssertValidator;
import validator.QcAssertValidator;
import validator.VendorAssertValidator;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.StatusSingleton;
import locationhelper.LocationHelper;

public final class GnssAssertDetector extends AssertDetector {
    public AssertValidator validator;
    /**
     * Holds at most 100 entries; adding the 101st drops the oldest.
     */
    public final BoundedDeque recentRecords = new BoundedDeque(100);

    public GnssAssertDetector(AssertEventListener callback) {
        super(AssertType.GNSS, callback);
        LocationHelper.checkNonNullParameter(callback, "callback");
    }

    @Override
    public final AssertRecord validate(Object input, long receivedTime, Object ... extras) {
        LocationHelper.checkNonNullParameter(extras, "extras");
        // Non-String input, including null, returns null before any validator is chosen.
        String str = input instanceof String ? (String) input : null;
        if (str == null) {
            return null;
        }
        // The validator is chosen once, from chipVendor at the first string input, and reused
        // afterwards even if chipVendor changes.
        if (this.validator == null) {
            DeviceStatus status = StatusSingleton.INSTANCE;
            int mode = status.chipVendor;
            AssertValidator newValidator = null;

            if (2 == mode) {
                newValidator = new QcAssertValidator();
            } else if (4 == mode) {
                newValidator = new VendorAssertValidator("LsiGnssAssertValidator_FLP", 1);
            } else if (5 == mode) {
                newValidator = new VendorAssertValidator("MtkGnssAssertValidator_FLP", 0);
            } else {
                // An unsupported vendor leaves validator null, so chipVendor is read again on the
                // next string input.
                return null;
            }
            this.validator = newValidator;
        }

        AssertValidator v = this.validator;
        if (v != null) {
            AssertRecord info = v.validate(str, receivedTime, Arrays.copyOf(extras, extras.length));
            if (info != null) {
                String fileName = info.fileName;
                // fileName, fileLine and message are required to be non-null here, while cpName
                // may be null and then prints no extra field.
                LocationHelper.requireNonNull(fileName, "getFileName(...)");
                String fileLine = info.fileLine;
                LocationHelper.requireNonNull(fileLine, "getFileLine(...)");
                String message = info.message;
                LocationHelper.requireNonNull(message, "getMessage(...)");
                long startTime = info.startTime;
                String cpName = info.cpName;
                // The entry stores fileName as its category, fileLine as module, message as detail
                // and cpName as extra.
                AssertLogEntry entry = new AssertLogEntry(startTime, fileName, fileLine, message, cpName);
                this.recentRecords.add(entry);
                return info;
            }
        }
        return null;
    }
}
