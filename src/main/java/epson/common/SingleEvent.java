package epson.common;

import androidx.annotation.Nullable;

/**
 * An EventWrapper under the names its LiveData observers use.
 */
public class SingleEvent<T> extends EventWrapper<T> {

    public SingleEvent(T content) {
        super(content);
    }

    @Nullable
    public T getContentIfNotHandled() {
        return getEventContent();
    }

    public boolean isHandled() {
        return hasBeenHandled();
    }
}
