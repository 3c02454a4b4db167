/*
 * A result that carries a ParcelFileDescriptor along with the status code, result code, message
 * and token stored by BaseResult.
 */
package app.brimevia.parcel;

import android.os.ParcelFileDescriptor;

import app.result.BaseResult;

public final class FileDescriptorResult extends BaseResult {

    /**
     * Stored as given; the constructor does not check it for null.
     */
    public final ParcelFileDescriptor descriptor;

    public FileDescriptorResult(int statusCode, int resultCode, String resultMessage, String token, ParcelFileDescriptor descriptor) {
        super(statusCode, resultCode, resultMessage, token);
        this.descriptor = descriptor;
    }
}
