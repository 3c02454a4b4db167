/*
 * Holds one shared content URI naming the policy provider, for callers that query it.
 */
package app.brimevia;

import android.net.Uri;

public interface PolicyUris {
    Uri POLICY_URI = Uri.parse("content://com.samsung.android.scpm.policy/");
}
