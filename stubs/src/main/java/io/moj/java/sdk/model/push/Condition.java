// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.push;

/**
 * A condition of an observer on a field of the observed resource, e.g.
 * whenValue("IgnitionState").eq(true).
 */
public class Condition {
    private String Field;
    private String Operator;
    private Object Value;

    public static Condition whenValue(String field) {
        Condition condition = new Condition();
        condition.Field = field;
        return condition;
    }

    public Condition eq(Object value) {
        Operator = "eq";
        Value = value;
        return this;
    }
}
