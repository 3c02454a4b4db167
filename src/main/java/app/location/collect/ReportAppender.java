/*
 * Appends one line per consumed item to a shared StringBuilder, formatting it by kind. Kind 0
 * prefixes an NLP accuracy evaluator's text with "- Source", kind 1 prefixes a connection state
 * with " - ", and any other kind appends the item as a string.
 */
package app.location.collect;

import app.filter.ConnectionState;

import app.filter.NlpAccuracyEvaluator;

import locationhelper.LocationHelper;

import java.util.function.Consumer;

public final class ReportAppender implements Consumer {
    public final int kind;
    public final StringBuilder builder;

    public ReportAppender(StringBuilder sb, int kind) {
        this.kind = kind;
        this.builder = sb;
    }

    @Override
    public final void accept(Object obj) {
        // Every branch ends with a newline, so successive calls leave one item per line; kinds 2
        // and up require String items, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                NlpAccuracyEvaluator nlpAccuracyEvaluator = (NlpAccuracyEvaluator) obj;
                this.builder.append("- Source").append(nlpAccuracyEvaluator.toString()).append("\n");
                return;
            case 1:
                ConnectionState connectionState = (ConnectionState) obj;
                StringBuilder s = this.builder;
                // Only this branch checks for nulls; elsewhere a null evaluator fails on toString
                // and a null string appends "null".
                LocationHelper.checkNonNullParameter(s, "$s");
                LocationHelper.checkNonNullParameter(connectionState, "record");
                s.append(" - ").append(connectionState.toString()).append("\n");
                return;
            case 2:
                String line = (String) obj;
                this.builder.append(line).append("\n");
                return;
            case 3:
                String line2 = (String) obj;
                this.builder.append(line2).append("\n");
                return;
            case 4:
                String line3 = (String) obj;
                this.builder.append(line3).append("\n");
                return;
            case 5:
                String line4 = (String) obj;
                this.builder.append(line4).append("\n");
                return;
            default:
                String line5 = (String) obj;
                this.builder.append(line5).append("\n");
                return;
        }
    }
}
