package app.log;

import java.util.function.ToIntFunction;

/**
 * Reads usedSv when preferUsedSv is set, otherwise value, from a SatSnapshot.
 */
public final class FieldSelector implements ToIntFunction {
    public final boolean preferUsedSv;
    public int applyAsInt(Object o)
    {
        SatSnapshot s=(SatSnapshot)o;
        return preferUsedSv ? s.usedSv :s.value;
    }
    public FieldSelector(boolean preferUsedSv) {
        this.preferUsedSv = preferUsedSv;
    }
}
