package app.supl;

import app.state.EventType;

// Common interface for SUPL event types
public interface SuplEventKind extends EventType {}
