/*
 * Answers password callbacks with the PIN given at construction, for code that asks for a PIN
 * through a CallbackHandler.
 */
package ch.admin.suis.security.tools.keystore;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * CallbackHandler that answers each PasswordCallback with a PIN known in advance.
 */
public class TextPINEntry implements CallbackHandler {

    private final String pin;

    public TextPINEntry(String pin) {
        this.pin = pin;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are handled in order, so an unsupported one aborts after earlier ones were
        // filled. A null PIN sets a null password; otherwise each callback gets its own new char
        // array.
        for (Callback callback : callbacks) {
            if (!(callback instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callback, "Only PasswordCallback is supported.");
            }
            ((PasswordCallback) callback).setPassword(pin == null ? null : pin.toCharArray());
        }
    }
}
