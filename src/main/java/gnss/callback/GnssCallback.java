/*
 * Callback contract: receive timed status strings, and test a value against a filter.
 */
package gnss.callback;

public interface GnssCallback {
   void onUpdate(long elapsedTree, String[] status);

   boolean matches(String filter, String value);
}
