/*
 * A plain holder whose fields start as null, false or 0. AssertRecord's constructor copies every
 * field except bugInfo.
 */
package assertion;

/**
 * Mutable fields of an assert, filled by the validators and detectors and then frozen into an
 * AssertRecord.
 */
public final class AssertInfo {
    public AssertType type;
    public String chipVendor;
    public String swVersion;
    public String hwVersion;
    public String fileName;
    public String fileLine;
    public String message;
    public boolean hasExtraField;
    public String cpName;
    public long startTime;
    public String appName;
    public long bugInfo;
}
