// Stand-in for the Cordova host (compile time only, left out of the built jar): takes a plugin's
// answer to one call and keeps it for the host's part to read. Like the host's, it takes the first
// answer and ignores later ones.
package org.apache.cordova;

public class CallbackContext {

    /** "OK" or "ERROR" once answered, null before. */
    public String status;
    /** The answer's message, null when it has none. */
    public String message;

    public void success() {
        answer("OK", null);
    }

    public void success(String message) {
        answer("OK", message);
    }

    public void error(String message) {
        answer("ERROR", message);
    }

    private synchronized void answer(String status, String message) {
        if (this.status == null) {
            this.status = status;
            this.message = message;
        }
    }
}
