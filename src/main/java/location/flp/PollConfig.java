/*
 * Creates a BoundedDeque whose size depends on variant: 100 for variant 1, and 10 for any other
 * value.
 */
package location.flp;

import app.collections.BoundedDeque;

public final class PollConfig {
    public final BoundedDeque defaults;

    public PollConfig(int variant){
        switch (variant){
            case 1:
                defaults = new BoundedDeque(100);
                break;
            default:
                defaults = new BoundedDeque(10);
                break;
        }
    }
}
