/*
 * Wraps a non-null value so it is delivered once: the first getEventContent call returns it and
 * marks it handled, later calls return null, and hasBeenHandled reports whether that happened.
 */
package epson.common;

import androidx.annotation.Nullable;

public class EventWrapper<T> {
    private T mContent;
    private boolean handled = false;

    public EventWrapper(T mContent) {
        if(mContent == null){
            throw new IllegalArgumentException("null values in Event are not allowed.");
        }
        this.mContent = mContent;
    }

    @Nullable
    public T getEventContent(){
        if(handled){
            return null;
        }else {
            handled = true;
            return mContent;
        }
    }

    public boolean hasBeenHandled(){
        return handled;
    }
}
