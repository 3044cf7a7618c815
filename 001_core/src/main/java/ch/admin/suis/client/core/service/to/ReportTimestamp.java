/*
 * Bean holding only the timestamp status the service reported. The status is null until
 * setTimestampStatus is called.
 */
package ch.admin.suis.client.core.service.to;

/**
 * Timestamp details of a signature report.
 */
public class ReportTimestamp {
    private TimestampStatus timestampStatus;

    public TimestampStatus getTimestampStatus() {
        return timestampStatus;
    }

    public void setTimestampStatus(final TimestampStatus timestampStatus) {
        this.timestampStatus = timestampStatus;
    }
}
