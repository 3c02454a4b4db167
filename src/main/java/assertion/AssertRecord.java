/*
 * Snapshot of an AssertInfo plus a map of string extras. GNSS records get equality by value and a
 * cached hash over type, file, line, message and the "BT" extra, while records of other types keep
 * identity semantics. toString renders every field and extra as comma-separated key=value text.
 */
package assertion;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.Map;

import locationhelper.LocationHelper;

/**
 * Fields are fixed at construction; only extraInfo, through putExtra, and the cached hash change
 * afterwards.
 */
public final class AssertRecord {
    public final AssertType type;
    public final String chipVendor;
    public final String swVersion;
    public final String hwVersion;
    public final String fileName;
    public final String fileLine;
    public final String message;
    public final boolean hasExtraField;
    public final String cpName;
    public final long startTime;
    public final String nsflpVersion;
    public final String appName;
    /**
     * Keys and values are Strings: putExtra only accepts Strings, and both toString and hashCode
     * cast them back.
     */
    public final HashMap extraInfo = new HashMap();
    public int cachedHash = 0;

    public AssertRecord(AssertInfo info) {
        this.type = info.type;
        this.chipVendor = info.chipVendor;
        this.swVersion = info.swVersion;
        this.hwVersion = info.hwVersion;
        this.fileName = info.fileName;
        this.fileLine = info.fileLine;
        this.message = info.message;
        this.hasExtraField = info.hasExtraField;
        this.cpName = info.cpName;
        this.startTime = info.startTime;
        // nsflpVersion is the version in force when this object is built, not taken from info.
        this.nsflpVersion = LocationHelper.version;
        this.appName = info.appName;
    }

    public final void putExtra(String key, String value) {
        this.extraInfo.put(key, value);
    }

    @Override
    public final boolean equals(Object obj) {
        // A null obj also fails this instanceof check, so equals(null) is false.
        if (!(obj instanceof AssertRecord)) {
            return false;
        }
        AssertRecord other = (AssertRecord) obj;
        // GNSS equality compares type, file, line, message and the BT extra; every other type
        // falls back to identity.
        if (AssertType.GNSS.equals(this.type)) {
            AssertType oType = other.type;
            // other must be GNSS as well; a null type on other fails the match.
            if (oType != null && oType.equals(this.type)) {
                String oFileName = other.fileName;
                // Each field is taken from other and must be non-null, so two records that both
                // have a null fileName, fileLine or message never match.
                if (oFileName != null && oFileName.equals(this.fileName)) {
                    String oFileLine = other.fileLine;
                    if (oFileLine != null && oFileLine.equals(this.fileLine)) {
                        String oMessage = other.message;
                        if (oMessage != null && oMessage.equals(this.message)) {
                            HashMap extraInfoMap = other.extraInfo;
                            // A GNSS match also requires other to carry a BT extra; without one
                            // the result is false.
                            if (extraInfoMap.get("BT") != null) {
                                Object val1 = extraInfoMap.get("BT");
                                Object val2 = this.extraInfo.get("BT");
                                // val1 is non-null here, so a this without "BT" makes the result
                                // false.
                                return Objects.equals(val1, val2);
                            }
                        }
                    }
                }
            }
            return false;
        }
        // For other types this is Object.equals, which is true only for the same instance.
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        // Zero marks "not yet computed", so a hash that really is 0 is recomputed on every call.
        int cached = this.cachedHash;
        if (cached == 0) {
            if (AssertType.GNSS.equals(this.type)) {
                // GNSS hashing needs non-null fileName, fileLine and message, otherwise it throws
                // NullPointerException.
                cached = (((((cached * 31) + Integer.hashCode(this.type.ordinal())) * 31
                        + this.fileName.hashCode()) * 31
                        + this.fileLine.hashCode()) * 31
                        + this.message.hashCode()) * 31;
                String btVal = (String) this.extraInfo.get("BT");
                // A missing "BT" adds 0, which does not conflict with equals, since such records
                // never match under it.
                cached += (btVal == null ? 0 : btVal.hashCode());
            } else {
                // Identity hash, matching the identity equals used for types other than GNSS.
                cached = super.hashCode();
            }
            // The cache is never refreshed, so BT must be set through putExtra before the first
            // hashCode call.
            this.cachedHash = cached;
        }
        return cached;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("type=");
        // A null type throws NullPointerException here.
        sb.append(this.type.name());
        sb.append(",chipVendor=").append(this.chipVendor);
        sb.append(",swVer=").append(this.swVersion);
        sb.append(",hwVer=").append(this.hwVersion);
        sb.append(",fileName=").append(this.fileName);
        sb.append(",fileLine=").append(this.fileLine);
        sb.append(",msg=").append(this.message);
        sb.append(",cp=").append(this.cpName);
        sb.append(",app=").append(this.appName);
        sb.append(",nsflp=").append(this.nsflpVersion);
        sb.append(",");
        // Extras follow the trailing comma, e.g. "...,nsflp=x,/ExtraInfo : BT=1,"; a non-String
        // key or value throws ClassCastException.
        if (this.extraInfo.size() > 0) {
            sb.append("/ExtraInfo : ");
            // Extras appear in HashMap iteration order, not in the order they were put.
            for (Map.Entry entry : (Set<Map.Entry>) this.extraInfo.entrySet()) {
                sb.append((String) entry.getKey());
                sb.append("=");
                sb.append((String) entry.getValue());
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
