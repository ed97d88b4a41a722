package me.twig.form;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a form's fields, by field name.
 */
public class FormModel {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Returns null for a field that has no value yet.
     */
    public Object getValue(String name) {
        return values.get(name);
    }

    /**
     * A null value clears the field.
     */
    public void setValue(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }
}
