/*
 * Receives a configuration task's final status as success, failure or retry.
 */
package epson.epsonconnectregistration;

public interface ECListener {
    public void onSuccess(ECStatus status);
    public void onFailure(ECStatus status);
    public void onRetry(ECStatus status);
}
