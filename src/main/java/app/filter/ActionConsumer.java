/*
 * Runs one of two actions on its argument, chosen by kind. Kind 0 resets an NlpAccuracyEvaluator's
 * fix count and both of its sample lists. Any other kind sends message 1 on a FilteredHandler, and
 * an argument of the wrong type throws ClassCastException.
 */
package app.filter;

import app.log.FilteredHandler;

import java.util.function.Consumer;

public final class ActionConsumer implements Consumer {
    public final int kind;

    public ActionConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                NlpAccuracyEvaluator evaluator = (NlpAccuracyEvaluator) obj;
                evaluator.fixCount = 0;
                evaluator.distanceDeltas.clear();
                evaluator.accuracies.clear();
                return;
            default:
                FilteredHandler filteredHandler = (FilteredHandler) obj;
                filteredHandler.sendEmptyMessage(1);
                return;
        }
    }
}
