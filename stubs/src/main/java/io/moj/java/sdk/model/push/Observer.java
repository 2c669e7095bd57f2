// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Asks the push server to send changes of a resource (Type) to the transports. Fields limits the
 * pushed fields (all when empty); Throttle is the least time between pushes, as "d.hh:mm:ss".
 */
public class Observer {
    private String Key;
    private Type Type;
    private Timing Timing;
    private String Throttle;
    private List<String> Fields = new ArrayList<>();
    private List<Condition> Conditions = new ArrayList<>();
    private List<Transport> Transports = new ArrayList<>();

    public enum Type {
        VEHICLE,
        ACTIVITY
    }

    public static class Builder {
        private final Observer observer = new Observer();

        public Builder(String key) {
            observer.Key = key;
        }

        public Builder type(Type type) {
            observer.Type = type;
            return this;
        }

        public Builder timing(Timing timing) {
            observer.Timing = timing;
            return this;
        }

        public Builder throttle(int days, int hours, int minutes, int seconds) {
            observer.Throttle = String.format(Locale.US, "%d.%02d:%02d:%02d",
                    days, hours, minutes, seconds);
            return this;
        }

        public Builder field(String field) {
            observer.Fields.add(field);
            return this;
        }

        public Builder conditions(Condition... conditions) {
            observer.Conditions.addAll(Arrays.asList(conditions));
            return this;
        }

        public Builder transport(Transport transport) {
            observer.Transports.add(transport);
            return this;
        }

        public Observer build() {
            return observer;
        }
    }
}
