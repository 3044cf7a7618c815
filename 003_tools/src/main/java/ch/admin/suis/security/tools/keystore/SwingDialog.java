/*
 * Shows a Swing frame asking for a PIN and blocks the calling thread until the user answers,
 * acting as a CallbackHandler that fills each PasswordCallback with the entered PIN. The
 * constructor builds the frame but leaves it hidden, and getPIN shows it and waits on the inner
 * PINListener's monitor. Enter, Escape, the OK and Cancel buttons and closing the window all run
 * accept or reject. These record the outcome, hide and dispose the frame and wake the waiting
 * thread. A cancel makes getPIN return null and handle throw an IOException.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.pkcs11.PKCS11WrapperConstants;
import ch.admin.suis.security.tools.util.Localization;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Locale;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.log4j.Logger;

/**
 * Extends JPanel so that the instance itself becomes the frame's content pane.
 */
public class SwingDialog extends JPanel implements CallbackHandler, PKCS11WrapperConstants {
    private static final long serialVersionUID = 7129520741935859072L;
    private static final Logger LOGGER = Logger.getLogger(SwingDialog.class);

    /**
     * The listener is created in the constructor together with the frame, and getPIN delegates the
     * waiting to it.
     */
    private PINListener listener;
    /**
     * The field is shared between the panel and the listener, which reads it and then clears it on
     * accept or reject.
     */
    private JPasswordField pinField;

    /**
     * The listener's fields are guarded by its own monitor. accept and reject run on the Swing
     * event thread and waitForUser runs on the caller's thread, and the flags carry the result
     * between them.
     */
    private class PINListener implements KeyListener, ActionListener, WindowListener {
        // note: accepted means the PIN was confirmed by the user.
        private boolean accepted = false;
        // note: interacted means the user responded and the waiting thread can be woken up.
        private boolean interacted = false;
        private Frame frame;
        /**
         * Holds the last accepted PIN, or null after a rejection.
         */
        private char[] pin;

        PINListener(JFrame frame) {
            this.frame = frame;
        }

        public char[] getPin() {
            return pin;
        }

        /**
         * The PIN is copied before the field is cleared, so the characters leave the text
         * component but stay in pin. The flags are set before notifyAll so that the woken waiter
         * sees the outcome.
         */
        private synchronized void accept() {
            LOGGER.debug("accept");
            pin = pinField.getPassword();
            pinField.setText("");
            frame.setVisible(false);
            frame.dispose();
            accepted = true;
            interacted = true;
            notifyAll();
        }

        /**
         * Mirrors accept but drops any earlier PIN, so getPin cannot hand back a previous entry
         * after a cancel.
         */
        private synchronized void reject() {
            LOGGER.debug("reject");
            pin = null;
            pinField.setText("");
            frame.setVisible(false);
            frame.dispose();
            accepted = false;
            interacted = true;
            notifyAll();
        }

        /*
         * KeyListener methods
         */
        @Override
        public void keyTyped(KeyEvent ke) {
            // Enter and Escape arrive here as typed characters, so Enter in the PIN field confirms
            // and Escape cancels. The switch ignores all other characters.
            switch (ke.getKeyChar()) {
                case KeyEvent.VK_ENTER:
                    LOGGER.debug("enter pressed");
                    accept();
                    break;
                case KeyEvent.VK_ESCAPE:
                    LOGGER.debug("escape pressed");
                    reject();
                    break;
            }
        }

        @Override
        public void keyPressed(KeyEvent ke) {
        }

        @Override
        public void keyReleased(KeyEvent ke) {
        }

        /*
         * ActionListener methods
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            LOGGER.debug("button click event");
            String cmd = e.getActionCommand();
            // Only the command ok confirms, and cancel or any other command rejects.
            if ("ok".equals(cmd)) {
                accept();
            } else {
                reject();
            }
        }

        /**
         * Returns true only when accept ran. On interrupt the flags are read as they stand, so an
         * interrupted wait counts as rejected unless accept already ran, and the thread keeps its
         * interrupt status.
         */
        public synchronized boolean waitForUser() {
            try {
                // The frame is shown while this monitor is held, and wait releases the monitor so
                // that accept or reject can enter. The check skips waiting only when an answer was
                // recorded before this call began.
                frame.setVisible(true);
                if (interacted == false) {
                    wait();
                }
            } catch (InterruptedException e) {
                LOGGER.debug("thread has been interrupted", e);
                Thread.currentThread().interrupt();
            }
            boolean ret = accepted;
            // Both flags are reset after being read, so the next call waits for a new answer.
            interacted = false;
            accepted = false;
            return ret;
        }

        /*
         * WindowListener methods
         */
        @Override
        public void windowClosing(WindowEvent we) {
            LOGGER.debug("window closed event");
            reject();
        }

        @Override
        public void windowOpened(WindowEvent event) {
        }

        @Override
        public void windowClosed(WindowEvent we) {
        }

        @Override
        public void windowIconified(WindowEvent event) {
        }

        @Override
        public void windowDeiconified(WindowEvent event) {
        }

        @Override
        public void windowActivated(WindowEvent event) {
        }

        @Override
        public void windowDeactivated(WindowEvent event) {
        }
    }

    public SwingDialog(Locale locale, String tokenName) {
        Localization loc = new Localization(locale);
        JFrame frame = new JFrame(loc.get("pinTitle"));
        // For the window's close button, JFrame runs windowClosing, and so reject, which hides and
        // disposes the frame.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        listener = new PINListener(frame);

        // A GridLayout with zero rows and one column stacks each added component in its own row.
        JPanel panel = new JPanel(new GridLayout(0, 1));

        panel.add(new JLabel(loc.get("pinText")));
        // The token name line appears only when a name is given.
        if (tokenName != null) {
            panel.add(new JLabel(tokenName));
        }
        pinField = new JPasswordField(10);
        pinField.setActionCommand("ok");
        // Enter and Escape typed in the field reach the listener through keyTyped.
        pinField.addKeyListener(listener);
        panel.add(pinField);

        JButton okButton = new JButton(loc.get("ok"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(listener);
        JButton cancelButton = new JButton(loc.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(listener);
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        panel.add(buttons);

        add(panel);
        frame.setContentPane(this);
        frame.pack();
        // The window listener is added before waitForUser first shows the frame, so closing the
        // window always runs reject.
        frame.addWindowListener(listener);

        // The frame's own screen bounds are used, and these may start away from the origin when
        // there are several screens, which is why r.x and r.y are added.
        GraphicsConfiguration gc = frame.getGraphicsConfiguration();
        Rectangle r = gc.getBounds();
        // Centres the frame on its screen. For example, a 1920x1080 screen at the origin and a
        // 300x150 frame give (810, 465).
        Point p = new Point(r.x + (r.width - frame.getWidth()) / 2,
                r.y + (r.height - frame.getHeight()) / 2);
        frame.setLocation(p);
    }

    /**
     * Blocks until the user answers. Returns the entered characters on confirm, which is an empty
     * array if the field was empty. Returns null on cancel, Escape, window close or interrupt.
     */
    public char[] getPIN() throws IOException {
        if (listener.waitForUser() == false) {
            // reject, let the token functions fail.
            return null;
        }
        return listener.getPin();
    }

    /*
     * Callback methods
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are handled in order, and each PasswordCallback opens its own prompt. A
        // callback of any other kind throws, leaving the earlier callbacks already filled and the
        // later ones untouched.
        for (Callback callback : callbacks) {
            if (!(callback instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callback,
                        "Only PasswordCallback is supported.");
            }
            PasswordCallback pwCb = (PasswordCallback) callback;
            char[] pin = getPIN();
            if (pin == null) {
                // The cancellation reaches the caller as an IOException whose message is the
                // CKR_FUNCTION_CANCELED constant.
                throw new IOException(CKR_FUNCTION_CANCELED);
            }
            pwCb.setPassword(pin);
        }
    }
}
