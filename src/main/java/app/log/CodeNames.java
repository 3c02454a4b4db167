/*
 * Static helpers that turn integer codes into fixed label strings and do small string-building
 * steps when log text is assembled. Lookups whose names end in OrNull, alertName and triggerName
 * return the literal text "null" for an unmapped code, and every other lookup throws
 * NullPointerException. The remaining helpers append to a caller's StringBuilder or compute a
 * length, and none of them hold state.
 */
package app.log;

import app.brimevia.model.TimeFormat;

import java.util.HashMap;

public abstract class CodeNames {


	public static String protocolStackName(int code){
		switch(code){
			case 1:return "EMERGENCY_CTRL_PLANE";
			case 2:return "EMERGENCY_SUPL";
			case 3:return "CTRL_PLANE";
			case 4:return "SUPL";
			case 5:return "IMS";
			case 6:return "SIM";
			case 7:return "OTHER_PROTOCOL_STACK";
			case 8:return "UNDEFINED";
			default:throw new NullPointerException();
		}
	}

	public static String requestorName(int code){
		switch(code){
			case 1:return "CARRIER";
			case 2:return "OEM";
			case 3:return "MODEM_CHIPSET_VENDOR";
			case 4:return "GNSS_CHIPSET_VENDOR";
			case 5:return "OTHER_CHIPSET_VENDOR";
			case 6:return "AUTOMOBILE_CLIENT";
			case 7:return "OTHER_REQUESTOR";
			case 8:return "UNDEFINED";
			default:throw new NullPointerException();
		}
	}

	public static String tristateName(int code){
		switch(code){
			case 1:return "TRUE";
			case 2:return "FALSE";
			case 3:return "UNKNOWN";
			default:throw new NullPointerException();
		}
	}

	/**
	 * Code 1 gives "0" and code 2 gives "1", so the bit is the code minus one; any other code
	 * throws.
	 */
	public static String toBit(int code){
		switch(code){
			case 1:return "0";
			case 2:return "1";
			default:throw new NullPointerException();
		}
	}

	/**
	 * String.valueOf turns a null str into "null", so null adds 4 instead of failing; e.g. "abc"
	 * with base 10 gives 13.
	 */
	public static int addLength(String str, int base){
		return base + String.valueOf(str).length();
	}

	/**
	 * Appends prefix and then suffix to sb, and returns the map value for key so a caller can
	 * append it right after both strings in one expression; a missing key returns null.
	 */
	public static Object appendAndGet(StringBuilder sb, String prefix, String suffix, HashMap map, String key){
		sb.append(prefix); sb.append(suffix); return map.get(key);
	}

	/**
	 * capacity only sizes the builder's first buffer; the result is head followed by value in
	 * decimal, e.g. "n=" and 5 give "n=5".
	 */
	public static String buildString(int capacity, int value, String head){
		return (new StringBuilder(capacity)).append(head).append(value).toString();
	}

	/**
	 * Any non-null argument throws ClassCastException, and null returns quietly.
	 */
	public static void requireNull(Object obj){
		if(obj!=null) throw new ClassCastException();
	}

	public static void appendTime(String pattern, long time, StringBuilder sb, String suffix){
		sb.append(TimeFormat.format(time, pattern)); sb.append(suffix);
	}


    /**
     * Covers codes 1 to 10 with the arms out of numeric order, so check every arm before adding a
     * code.
     */
    public static String eventName(int code)
    {return switch(code) {case 2 -> "CONFIG_UPDATE";case 6 -> "ERROR";case 5 -> "ENGINE";
        case 4 -> "RESTART";case 8 -> "AVAILABLE";case 7 -> "SETTING_OFF";case 3 -> "INTERVAL";
        case 10 -> "FRAMEWORK";case 1 -> "TERMINATE";case 9 -> "TRACKING_APP";default -> throw new NullPointerException();};}

    /**
     * NoiseDetector passes its report modes 1 and 2 here; any other code yields "null".
     */
    public static String alertName(int code)
    {return switch(code) {case 2 -> "POSTION_LOST_IN_OPENSKY";case 1 -> "GNSS_DEGRADATION";
        default -> "null";};}

    public static String triggerName(int code)
    {return switch(code) {case 1 -> "BOOT_TIME";case 4 -> "MISMATCH";case 5 -> "USER_SWITCHED";
        case 2 -> "ASSISTED_GPS_CHANGED";case 3 -> "SET_LOCATION_ENABLED";default -> "null";};}

    /**
     * Same labels as protocolStackName, but codes outside 1 to 8 yield "null" instead of throwing.
     */
    public static String protocolStackNameOrNull(int code)
    {return switch(code) {case 2 -> "EMERGENCY_SUPL";case 7 -> "OTHER_PROTOCOL_STACK";
        case 6 -> "SIM";case 5 -> "IMS";case 3 -> "CTRL_PLANE";case 8 -> "UNDEFINED";case 1 ->
                "EMERGENCY_CTRL_PLANE";case 4 -> "SUPL";default -> "null";};}

    public static String requestorNameOrNull(int code)
    {return switch(code) {case 5 -> "OTHER_CHIPSET_VENDOR";case 1 -> "CARRIER";case 8 ->
            "UNDEFINED";case 7 -> "OTHER_REQUESTOR";case 3 -> "MODEM_CHIPSET_VENDOR";case 2 ->
                    "OEM";case 6 -> "AUTOMOBILE_CLIENT";case 4 -> "GNSS_CHIPSET_VENDOR";
        default -> "null";};}

    public static String tristateNameOrNull(int code)
    {return switch(code) {case 3 -> "UNKNOWN";case 2 -> "FALSE";case 1 -> "TRUE";default ->
            "null";};}

    public static String qualityName(int code)
    {return switch(code) {case 1 -> "GOOD";case 2 -> "BAD";default -> throw new NullPointerException();};}

    public static String dataStatusName(int code)
    {return switch(code) {case 3 -> "SUCCESS";case 1 -> "DATA_EXIST";case 2 -> "INVALID";case 4 ->
            "FAILED";default -> throw new NullPointerException();};}

}
