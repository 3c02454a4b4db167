/*
 * Mapping function for computeIfAbsent that builds an NlpAccuracyEvaluator. The evaluator is named
 * by the constructor's name, not by the key passed in, and both kinds build the same evaluator
 * type.
 */
package app.filter;

import java.util.function.Function;

public final class EvaluatorFactory implements Function {
    public final String name;
    public final int kind;

    public EvaluatorFactory(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public final Object apply(Object obj) {
        String provider = (String) obj;
        switch (this.kind) {
            case 0:
                Object finalLocationHolder = new NlpAccuracyEvaluator(this.name);
                return finalLocationHolder;
            default:
                Object nlpErrorUpdateBuilder = new NlpAccuracyEvaluator(this.name);
                return nlpErrorUpdateBuilder;
        }
    }
}
