// Stand-in for Play Services App Indexing's Action: a type, the Thing it is about, a status.
package com.google.android.gms.appindexing;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    final String type;
    Thing object;
    String actionStatus;

    Action(String type) {
        this.type = type;
    }

    public static final class Builder {
        private final Action action;

        public Builder(String type) {
            action = new Action(type);
        }

        public Builder setObject(Thing object) { action.object = object; return this; }
        public Builder setActionStatus(String status) { action.actionStatus = status; return this; }
        public Action build() { return action; }
    }
}
