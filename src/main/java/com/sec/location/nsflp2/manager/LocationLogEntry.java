package com.sec.location.nsflp2.manager;

import app.log.CodeNames;
import app.brimevia.model.StateMapper;

import java.util.Objects;

public final class LocationLogEntry implements Comparable {
    public Byte requestor;
    public String requestorId;
    public Byte responseType;


    public Byte sourceType;
    public String otherProtocolStackName;
    public Boolean inEmergencyMode;
    public Boolean isCachedLocation;
    public int protocolStack;
    public String proxyAppPackageName;
    public long timestamp;

    /**
     * The code is read unsigned: 0 maps to 1, 10 to 13 map to 2 to 5, 20 maps to 6, and 100 maps
     * to 7. Anything else, such as byte -1 read as 255, maps to 8. A null requestor throws on
     * unboxing.
     */
    public final int getRequestorIndex() {
        int code = Byte.toUnsignedInt(requestor);
        if (code != 0) {
            if (code == 20) {
                return 6;
            }
            if (code == 100) {
                return 7;
            }
            switch (code) {
                case 10: return 2;
                case 11: return 3;
                case 12: return 4;
                case 13: return 5;
            }
            return 8;
        }
        return 1;
    }

    @Override
    public int compareTo(Object obj) {
        long other = ((LocationLogEntry) obj).timestamp;
        // The other entry's timestamp is compared with this one's, so newer entries sort first.
        return Long.compare(other, timestamp);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocationLogEntry)) {
            return false;
        }
        LocationLogEntry entry = (LocationLogEntry) obj;
        // timestamp and otherProtocolStackName are not compared. A null in any compared field of this entry
        // gives false.
        return this.protocolStack == entry.protocolStack
                && this.proxyAppPackageName != null && this.proxyAppPackageName.equals(entry.proxyAppPackageName)
                && this.sourceType != null && this.sourceType.equals(entry.sourceType)
                && this.requestorId != null && this.requestorId.equals(entry.requestorId)
                && this.requestor != null && this.requestor.equals(entry.requestor)
                && this.responseType != null && this.responseType.equals(entry.responseType)
                && this.inEmergencyMode != null && this.inEmergencyMode.equals(entry.inEmergencyMode)
                && this.isCachedLocation != null && this.isCachedLocation.equals(entry.isCachedLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(StateMapper.indexOf(this.protocolStack),
                proxyAppPackageName, sourceType, requestorId,
                requestor, responseType, inEmergencyMode, isCachedLocation);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, "] ");
        sb.append(CodeNames.protocolStackNameOrNull(protocolStack))
                .append("(").append(otherProtocolStackName).append(") from ")
                .append(CodeNames.requestorNameOrNull(getRequestorIndex()))
                .append("(").append(requestorId).append("), ");
        // responseType is unboxed here, so a null responseType throws NullPointerException.
        if (responseType == 0) {
            sb.append("REJECTED");
        } else if (responseType == 1) {
            sb.append("ACCEPTED_NO_LOCATION_PROVIDED");
        } else if (responseType == 2) {
            sb.append("ACCEPTED_LOCATION_PROVIDED");
        } else {
            sb.append("Unknown");
        }
        return sb.append(" [").append(inEmergencyMode)
                .append(", ").append(isCachedLocation)
                .append(", ").append(proxyAppPackageName)
                .append("]").toString();
    }
}
