// Stand-in for Google Play in-app billing, which can't be had here: the outcome of a billing call.
package it.talbelor.tsutag.utility.vending;

public class IabResult {
    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() { return success; }
    public boolean isFailure() { return !success; }
    public String toString() { return "IabResult: " + message; }
}
