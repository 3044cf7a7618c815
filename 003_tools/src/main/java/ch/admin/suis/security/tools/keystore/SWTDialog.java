/*
 * Shows a modal SWT PIN prompt and serves as a JAAS CallbackHandler that fills each
 * PasswordCallback with what the user typed. handle calls open once per callback. open builds the
 * shell and wires listeners that copy the text field into the shared password field, or set it to
 * a cancel marker, then runs the event loop until the shell is disposed. handle turns the marker
 * into an IOException carrying CKR_FUNCTION_CANCELED.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.pkcs11.PKCS11WrapperConstants;
import ch.admin.suis.security.tools.util.Localization;

import java.io.IOException;
import java.util.Locale;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SWTDialog extends Dialog implements CallbackHandler, PKCS11WrapperConstants {

  /**
   * Marker written into password on cancel, which handle compares the returned PIN against.
   */
  private static final String PIN_CANCEL_IDENTIFIER = "PIN_CANCEL_IDENTIFIER";
  /**
   * Shared between the listeners and the return of open, holding either the last typed text or the
   * cancel marker.
   */
  private String password;
  private Locale locale;
  private String tokenName;

  private static final Logger LOGGER = Logger.getLogger(SWTDialog.class);

  private static final int SPACING = 15;

  /**
   * Constructs a SWT dialog with the provided locale showing the name of the token.
   * 
   * @param parent the parent shell
   * @param locale the locale for the dialog
   * @param tokenName name of the token
   */
  public SWTDialog(Shell parent, Locale locale, String tokenName) {
    super(parent);
    this.locale = locale;
    this.tokenName = tokenName;
  }

  /**
   * Opens the SWT dialog and collects the user's input.
   * 
   * @return the user's input.
   */
  public char[] open() {
    LOGGER.debug("Open SWT PIN dialog for " + tokenName);

    Shell parent = getParent();
    final Shell shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);

    Localization loc = new Localization(locale);
    shell.setText(loc.get("pinTitle"));
    GridLayout layout = new GridLayout(2, false);
    layout.horizontalSpacing = SPACING;
    layout.verticalSpacing = SPACING;
    shell.setLayout(layout);

    Label label = new Label(shell, SWT.NONE);
    label.setText(loc.get("pinText"));
    // A horizontal span of 2 makes the label fill both columns of the two-column grid, as do the
    // token label and the text field, so only OK and Cancel share a row.
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    if (tokenName != null) {
      Label token = new Label(shell, SWT.NONE);
      token.setText(tokenName);
      token.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    }

    final Text text = new Text(shell, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
    final Button buttonOK = new Button(shell, SWT.PUSH);
    buttonOK.setText(loc.get("ok"));
    buttonOK.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
    final Button buttonCancel = new Button(shell, SWT.PUSH);
    buttonCancel.setText(loc.get("cancel"));
    buttonCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

    text.addListener(SWT.Modify, new Listener() {
      @Override
      public void handleEvent(Event event) {
        try {
          // Every edit refreshes password, so open returns the text as it stood when the shell
          // closed.
          password = text.getText();
          buttonOK.setEnabled(true);
        } catch (Exception e) {
          buttonOK.setEnabled(false);
        }
      }
    });

    buttonOK.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // OK only disposes the shell, because password already holds the typed text from the
        // Modify listener.
        shell.dispose();
      }
    });

    buttonCancel.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        password = PIN_CANCEL_IDENTIFIER;
        shell.dispose();
      }
    });

    text.addKeyListener(new KeyListener() {

      @Override
      public void keyReleased(KeyEvent keyEvent) {
        // will not be used...
      }

      @Override
      public void keyPressed(KeyEvent keyEvent) {
        // Enter (CR or LF) confirms with the current text.
        if (keyEvent.character == SWT.CR || keyEvent.character == SWT.LF) {
          shell.dispose();
        }
        // Escape is handled as a cancel in the same way as the Cancel button.
        if (keyEvent.character == SWT.ESC) {
          password = PIN_CANCEL_IDENTIFIER;
          shell.dispose();
        }
      }
    });

    shell.addListener(SWT.Traverse, new Listener() {
      @Override
      public void handleEvent(Event event) {
        if (event.detail == SWT.TRAVERSE_ESCAPE) {
          // Turns off the default Escape traversal, which would close the shell without setting
          // the cancel marker, so Escape goes through the key listener instead.
          event.doit = false;
        }
      }
    });

    text.setText("");
    text.setFocus();

    shell.setDefaultButton(buttonOK);
    shell.pack();

    Rectangle bounds = parent.getDisplay().getPrimaryMonitor().getBounds();
    int w = shell.getBounds().width;
    int h = shell.getBounds().height;
    // Centres the shell relative to the primary monitor's origin; for example, a 1920x1080 screen
    // and a 300x150 shell give position (810, 465).
    shell.setBounds(((bounds.width - w) / 2), (bounds.height - h) / 2, w, h);

    shell.open();

    Display display = parent.getDisplay();
    // Blocks the caller in a nested event loop until a listener disposes the shell, so open has to
    // run on the display thread.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }

    // Converts the shared field to chars, so a cancel yields the characters of the marker.
    return password.toCharArray();
  }

  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    // Each PasswordCallback gets its own dialog, and a non-password callback stops processing with
    // UnsupportedCallbackException while earlier callbacks stay filled.
    for (Callback callback : callbacks) {
      if (!(callback instanceof PasswordCallback)) {
        throw new UnsupportedCallbackException(callback, "Only PasswordCallback is supported.");
      }
      PasswordCallback pwCb = (PasswordCallback) callback;
      char[] pin = open();
      if (new String(pin).equals(PIN_CANCEL_IDENTIFIER)) {
        // A cancel aborts the whole handle call, so later callbacks are never prompted.
        throw new IOException(CKR_FUNCTION_CANCELED);
      }
      pwCb.setPassword(pin);
    }
  }
}
