package com.sec.location.nsflp2.manager;

import app.log.CodeNames;
import app.brimevia.model.StateMapper;

import java.util.Objects;

public final class LocationLogEntry implements Comparable {
    public Byte priorityCode;
    public String providerName;
    public Byte status;


    public Byte sourceType;
    public String requestName;
    public Boolean flagA;
    public Boolean flagB;
    public int resultCode;
    public String tag;
    public long timestamp;

    /**
     * The code is read unsigned: 0 maps to 1, 10 to 13 map to 2 to 5, 20 maps to 6, and 100 maps
     * to 7. Anything else, such as byte -1 read as 255, maps to 8. A null priorityCode throws on
     * unboxing.
     */
    public final int getPriority() {
        int code = Byte.toUnsignedInt(priorityCode);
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
        // timestamp and requestName are not compared. A null in any compared field of this entry
        // gives false.
        return this.resultCode == entry.resultCode
                && this.tag != null && this.tag.equals(entry.tag)
                && this.sourceType != null && this.sourceType.equals(entry.sourceType)
                && this.providerName != null && this.providerName.equals(entry.providerName)
                && this.priorityCode != null && this.priorityCode.equals(entry.priorityCode)
                && this.status != null && this.status.equals(entry.status)
                && this.flagA != null && this.flagA.equals(entry.flagA)
                && this.flagB != null && this.flagB.equals(entry.flagB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(StateMapper.indexOf(this.resultCode),
                tag, sourceType, providerName,
                priorityCode, status, flagA, flagB);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, "] ");
        sb.append(CodeNames.protocolStackNameOrNull(resultCode))
                .append("(").append(requestName).append(") from ")
                .append(CodeNames.requestorNameOrNull(getPriority()))
                .append("(").append(providerName).append("), ");
        // status is unboxed here, so a null status throws NullPointerException.
        if (status == 0) {
            sb.append("REJECTED");
        } else if (status == 1) {
            sb.append("ACCEPTED_NO_LOCATION_PROVIDED");
        } else if (status == 2) {
            sb.append("ACCEPTED_LOCATION_PROVIDED");
        } else {
            sb.append("Unknown");
        }
        return sb.append(" [").append(flagA)
                .append(", ").append(flagB)
                .append(", ").append(tag)
                .append("]").toString();
    }
}
