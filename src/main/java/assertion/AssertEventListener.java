package assertion;

/**
 * Receiver of detected asserts (AssertManager), which the assert detectors cast back.
 */
public interface AssertEventListener {
}
