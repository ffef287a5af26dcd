// Stand-in (see Answers): the attributes of one analytics event, kept in the order they were put.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    @SuppressWarnings("unchecked")
    protected T put(String key, String value) {
        attributes.put(key, value);
        return (T) this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
