/*
 * Drives the PIN dialogs as a user would and checks what they return. The Swing dialog blocks its
 * caller, so it opens on a worker thread while this thread polls for its frame and answers on the
 * Swing event thread. The SWT dialog opens on this thread, which owns the display, and is answered
 * from display timers that fire while it waits. Confirming returns the PIN, and cancelling by
 * button, Escape or closing the window ends in CKR_FUNCTION_CANCELED. The text entry answers
 * password callbacks only.
 */
package ch.admin.suis.security.tools.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.admin.suis.security.tools.pkcs11.PKCS11Token;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The PIN dialogs on a display (Xvfb in CI), answered as a user would.
 */
class PinDialogTest {

    /**
     * Passes a single non-echoing PasswordCallback and returns what the handler stored in it.
     */
    private static char[] ask(CallbackHandler handler) throws Exception {
        PasswordCallback pin = new PasswordCallback("PIN", false);
        handler.handle(new Callback[] { pin });
        return pin.getPassword();
    }

    /**
     * Searches the component tree depth first; when text is given, the match is cast to JButton,
     * so text applies only to buttons.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Asks through a new SwingDialog and answers in its frame once it shows. */
    private static Callable<char[]> swing(Consumer<Frame> answer) throws Exception {
        CallbackHandler dialog = PKCS11Token.getSwingPinCallback(Locale.ENGLISH, "Test Token");
        // handle blocks until the dialog closes, so it runs on a worker thread.
        ExecutorService user = Executors.newSingleThreadExecutor();
        Future<char[]> pin = user.submit(() -> ask(dialog));
        Frame frame = null;
        // Polls every 50 ms for a showing frame with the dialog's title, and loops forever if the
        // dialog never appears.
        while (frame == null) {
            Thread.sleep(50);
            for (Frame candidate : Frame.getFrames()) {
                if (candidate.isShowing() && "PIN entry".equals(candidate.getTitle())) {
                    frame = candidate;
                }
            }
        }
        // Copied into a final local because the lambda cannot capture the reassigned frame.
        Frame shown = frame;
        // The answer touches Swing components, so it runs on the event thread, and this thread
        // waits until it is done.
        SwingUtilities.invokeAndWait(() -> answer.accept(shown));
        // shutdown still lets the pending ask finish; the returned callable waits for its result
        // and rethrows a failure as ExecutionException.
        user.shutdown();
        return () -> pin.get();
    }

    private static void type(Frame frame, char key) {
        JPasswordField field = find(frame, JPasswordField.class, null);
        // A KEY_TYPED event carries the character; the tests send a newline to confirm and the
        // escape character to cancel.
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, key));
    }

    @Test
    void swingDialogReturnsTheTypedPinOrCancels() throws Exception {
        assertArrayEquals("1234".toCharArray(), swing(frame -> {
            find(frame, JPasswordField.class, null).setText("1234");
            find(frame, JButton.class, "OK").doClick();
        }).call());
        assertArrayEquals("5678".toCharArray(), swing(frame -> {
            find(frame, JPasswordField.class, null).setText("5678");
            type(frame, '\n');
        }).call());
        // Three ways to cancel, the Cancel button, the escape key and a window close request, and
        // each must end the same way.
        for (Consumer<Frame> cancel : java.util.Arrays.<Consumer<Frame>>asList(
                frame -> find(frame, JButton.class, "Cancel").doClick(), frame -> type(frame, (char) 27),
                frame -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)))) {
            Callable<char[]> cancelled = swing(cancel);
            Exception e = assertThrows(java.util.concurrent.ExecutionException.class, cancelled::call);
            // The future wraps the handler's failure, so the message is on the cause.
            assertEquals("CKR_FUNCTION_CANCELED", e.getCause().getMessage());
        }
    }

    /** Asks through an SWTDialog on this thread and answers once its shell is open. */
    private static char[] swt(Display display, Consumer<Shell> answer) throws Exception {
        // The dialog opens as a child of this shell; the poll searches the shell's children, and
        // the finally block disposes it.
        Shell parent = new Shell(display);
        CallbackHandler dialog = PKCS11Token.getSwtPinCallback(Locale.ENGLISH, "Test Token", parent);
        // A one-element array lets the lambda re-schedule itself every 50 ms until a visible child
        // shell appears.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : parent.getShells()) {
                if (shell.isVisible()) {
                    answer.accept(shell);
                    return;
                }
            }
            display.timerExec(50, poll[0]);
        };
        display.timerExec(50, poll[0]);
        try {
            // Runs on the display's thread, so the timers can fire only while this call is
            // handling events.
            return ask(dialog);
        } finally {
            parent.dispose();
        }
    }

    private static <T> T child(Shell shell, Class<T> type, String text) {
        for (org.eclipse.swt.widgets.Control control : shell.getChildren()) {
            // Only direct children are searched, and as in find, text is matched only on buttons.
            if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
                return type.cast(control);
            }
        }
        throw new AssertionError(type + " " + text);
    }

    @Test
    void swtDialogReturnsTheTypedPinOrCancels() throws Exception {
        // One Display for the whole test, created and disposed on this thread, since SWT ties
        // widgets to the thread of their display.
        Display display = new Display();
        try {
            assertArrayEquals("1234".toCharArray(), swt(display, shell -> {
                child(shell, Text.class, null).setText("1234");
                child(shell, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
            }));
            assertArrayEquals("4321".toCharArray(), swt(display, shell -> {
                child(shell, Text.class, null).setText("4321");
                Event enter = new Event();
                enter.character = SWT.CR;
                // A key-down event carrying a carriage return confirms the same way OK does.
                child(shell, Text.class, null).notifyListeners(SWT.KeyDown, enter);
            }));
            // Here the failure comes straight from handle on this thread, so the IOException
            // itself is thrown, not a wrapped one.
            IOException cancelled = assertThrows(IOException.class, () -> swt(display,
                    shell -> child(shell, Button.class, "Cancel").notifyListeners(SWT.Selection, new Event())));
            assertEquals("CKR_FUNCTION_CANCELED", cancelled.getMessage());
            IOException escaped = assertThrows(IOException.class, () -> swt(display, shell -> {
                Event escape = new Event();
                escape.character = SWT.ESC;
                child(shell, Text.class, null).notifyListeners(SWT.KeyDown, escape);
            }));
            assertEquals("CKR_FUNCTION_CANCELED", escaped.getMessage());
        } finally {
            display.dispose();
        }
    }

    @Test
    void textPinEntryAnswersPasswordCallbacksOnly() throws Exception {
        // The text callback returns the PIN it was built with.
        assertArrayEquals("1234".toCharArray(), ask(PKCS11Token.getTextPinCallback("1234")));
        // Any callback other than a password callback is refused.
        assertThrows(UnsupportedCallbackException.class,
                () -> new TextPINEntry("1234").handle(new Callback[] { new NameCallback("name") }));
    }
}
