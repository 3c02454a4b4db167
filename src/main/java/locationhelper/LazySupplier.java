package locationhelper;

/**
 * Common base of the small function objects (suppliers and predicates) taking a P and giving an R.
 * It holds no state; the subclasses define the call itself.
 */
public abstract class LazySupplier<P, R> {
}
