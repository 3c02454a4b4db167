package R;

public final class QualityStatus {
    public final SampleTracker primary;
    public final SampleTracker secondary;
    public final SampleTracker tertiary;
    public int status;

    public QualityStatus(){
        this.primary = new SampleTracker();
        this.secondary = new SampleTracker();
        this.tertiary = new SampleTracker();
        // Starts at -1, which label reports as UNKNOWN, as it does any value other than 0 or 1.
        this.status = -1;
    }

    public static String label(int status){
        switch (status){
            case 0:
                return "BAD";
            case 1:
                return "GOOD";
            default:
                return "UNKNOWN";
        }
    }
}
