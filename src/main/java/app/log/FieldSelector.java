package app.log;

import java.util.function.ToIntFunction;

/**
 * Reads detectedCount when selectDetected is set, otherwise totalCount, from a SatSnapshot.
 */
public final class FieldSelector implements ToIntFunction {
    public final boolean selectDetected;
    public int applyAsInt(Object o)
    {
        SatSnapshot s=(SatSnapshot)o;
        return selectDetected ? s.detectedCount :s.totalCount;
    }
    public FieldSelector(boolean selectDetected) {
        this.selectDetected = selectDetected;
    }
}
