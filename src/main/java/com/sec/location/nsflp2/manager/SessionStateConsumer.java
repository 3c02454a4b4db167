/*
 * A consumer that, given a FilteredHandler, sends it a SESSION_STATE_UPDATE message built by
 * FusedRequestManager.createMessage from the captured event type and category. One instance can be
 * applied to many handlers, and each gets its own message.
 */
package com.sec.location.nsflp2.manager;

import app.log.FilteredHandler;
import app.brimevia.model.SessionEvent;
import app.state.EventCategory;
import app.state.EventType;

import java.util.function.Consumer;

public final class SessionStateConsumer implements Consumer {
    public final FusedRequestManager manager;
    public final EventType eventType;
    public final EventCategory eventCategory;

    public SessionStateConsumer(FusedRequestManager fusedRequestManager, EventType eventType, EventCategory eventCategory) {
        this.manager = fusedRequestManager;
        this.eventType = eventType;
        this.eventCategory = eventCategory;
    }

    @Override
    public final void accept(Object obj) {
        EventType eventType = this.eventType;
        EventCategory eventCategory = this.eventCategory;
        FilteredHandler filteredHandler = (FilteredHandler) obj;
        // The category goes out as its ordinal boxed in an Integer, so reordering EventCategory
        // changes the value sent.
        filteredHandler.sendMessage(FusedRequestManager.createMessage(SessionEvent.SESSION_STATE_UPDATE, eventType, Integer.valueOf(eventCategory.ordinal())));
    }
}
