/*
 * One result line: a validity status, a message and an optional validation type.
 */
package ch.admin.suis.client.core.service.to;

public class ShortReport {

    private ValidStatus valid;
    private String message;

    private ValidationType type;

    public String getMessage() {
        return message;
    }

    public ShortReport(final ValidStatus valid, final String message) {
        this.valid = valid;
        this.message = message;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public ShortReport() {
    }

    /**
     * Maps true to VALID and false to INVALID, so this constructor never yields any other
     * ValidStatus value.
     */
    public ShortReport(final boolean valid, final String message) {
        if (valid)
        {
            this.valid = ValidStatus.VALID;
        }
        else
        {
            this.valid = ValidStatus.INVALID;
        }
        this.message = message;
    }

    public ValidStatus getValid() {
        return valid;
    }

    public void setValid(final ValidStatus valid) {
        this.valid = valid;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setType(final ValidationType type) {
        this.type = type;
    }

    public ValidationType getType() {
        return type;
    }
}
