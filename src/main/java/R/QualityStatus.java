/*
 * Groups three SampleTracker instances, each created unset, with a reset counter that starts at
 * -1, and maps status codes to text labels.
 */
package R;

public final class QualityStatus {
    public final SampleTracker latest;
    public final SampleTracker estimated;
    public final SampleTracker daily;
    public int resetCount;

    public QualityStatus(){
        this.latest = new SampleTracker();
        this.estimated = new SampleTracker();
        this.daily = new SampleTracker();
        this.resetCount = -1;
    }

    /**
     * Only 0 and 1 have labels; any other code, including -1, gives UNKNOWN.
     */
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
