package ch.admin.suis.client.core.common;

import ch.admin.suis.client.core.service.to.FileReport;
import ch.admin.suis.client.core.service.to.SignatureReport;
import ch.admin.suis.client.core.service.to.ValidStatus;

import java.util.List;

public final class StatusUtil {

    private StatusUtil() {
    }

    /**
     * INVALID is sticky; VALID never overrides an existing status; any other new status replaces
     * VALID, and otherwise the more severe of the two stays.
     */
    public static ValidStatus updateStatus(ValidStatus currentStatus, ValidStatus newStatus) {
        if (currentStatus == ValidStatus.INVALID) {
            return currentStatus;
        }
        if (newStatus == ValidStatus.VALID) {
            return currentStatus;
        }
        return currentStatus == ValidStatus.VALID ? newStatus : currentStatus.sum(newStatus);
    }

    public static ValidStatus initStatus(List<FileReport> reports) {
        // An empty or null report list counts as INVALID.
        if (reports == null || reports.isEmpty())
            return ValidStatus.INVALID;
        return ValidStatus.VALID;
    }

    public static ValidStatus initStatusSig(List<SignatureReport> reports) {
        if (reports == null || reports.isEmpty())
            return ValidStatus.INVALID;
        return ValidStatus.VALID;
    }
}
