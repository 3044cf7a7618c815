/*
 * Checks how validation statuses fold upward: from the typed ShortReports of a SignatureReport,
 * through the signatures of a FileReport, to the files of a ValidationResponseV2, plus the
 * StatusUtil and ValidStatus.sum rules underneath. The helpers fix certificate VALID, revocation
 * UNSURE and mandator VALID, so only integrity and timestamp vary between signatures. Empty or
 * null inputs are expected to fold to INVALID.
 */
package ch.admin.suis.client.core.service.to;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.admin.suis.client.core.common.StatusUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatusTest {

    private static ShortReport report(ValidationType type, ValidStatus status) {
        ShortReport report = new ShortReport(status, type.name());
        report.setType(type);
        return report;
    }

    /**
     * Each call builds its own mutable list of five reports, one per validation type.
     */
    private static SignatureReport signature(ValidStatus integrity, ValidStatus timestamp) {
        SignatureReport signature = new SignatureReport();
        signature.setReports(new ArrayList<>(Arrays.asList(report(ValidationType.INTEGRITY, integrity),
                report(ValidationType.CERTIFICATE, ValidStatus.VALID), report(ValidationType.TIMESTAMP, timestamp),
                report(ValidationType.REVOCATION, ValidStatus.UNSURE), report(ValidationType.MANDATOR, ValidStatus.VALID))));
        return signature;
    }

    /**
     * With no arguments this gives a file with no signatures, which folds to INVALID.
     */
    private static FileReport file(SignatureReport... signatures) {
        FileReport file = new FileReport();
        file.setSignatureReports(new ArrayList<>(Arrays.asList(signatures)));
        return file;
    }

    @Test
    void foldsSignatureAndFileStatuses() {
        // Integrity VALID and timestamp INFO still give UNSURE overall, because the fixed
        // revocation report is UNSURE and outranks both.
        SignatureReport good = signature(ValidStatus.VALID, ValidStatus.INFO);
        assertEquals(ValidStatus.UNSURE, good.isValid());
        assertEquals(ValidStatus.VALID, good.isValidSig());
        assertEquals(ValidStatus.INFO, good.isValidTimestamp());
        assertEquals(ValidStatus.UNSURE, good.isValidRevoc());
        SignatureReport broken = signature(ValidStatus.INVALID, ValidStatus.VALID);
        assertEquals(ValidStatus.INVALID, broken.isValid());
        // A missing MANDATOR report makes isValidMandant INVALID but leaves isValid VALID from the
        // single integrity report.
        SignatureReport noMandator = new SignatureReport();
        noMandator.setReports(new ArrayList<>(Arrays.asList(report(ValidationType.INTEGRITY, ValidStatus.VALID))));
        assertEquals(ValidStatus.INVALID, noMandator.isValidMandant());
        assertEquals(ValidStatus.VALID, noMandator.isValid());

        // VALID from noMandator and UNSURE from good give UNSURE for the file, while one signature
        // without a mandator makes the file's mandator status INVALID.
        FileReport file = file(noMandator, good);
        assertEquals(ValidStatus.UNSURE, file.isValid());
        assertEquals(ValidStatus.INVALID, file.isValidMandant());
        assertEquals(ValidStatus.INFO, file(good).isValidTimestamp());
        assertEquals(ValidStatus.INVALID, file().isValid());

        // After a change following the last signature, MODIFIED_ACCEPTABLE keeps UNSURE and
        // MODIFIED_INVALID turns the file INVALID.
        file.setDocModifiedAfterLastSignature(true);
        file.setSignatureCoverageStatus(SignatureCoverageStatus.MODIFIED_ACCEPTABLE);
        assertEquals(ValidStatus.UNSURE, file.isValid());
        file.setSignatureCoverageStatus(SignatureCoverageStatus.MODIFIED_INVALID);
        assertEquals(ValidStatus.INVALID, file.isValid());

        FileReport mandatorFailed = file(noMandator);
        // Requirements with status INVALID pull the file down; an UNSURE status leaves this VALID
        // file VALID.
        OverallMandatorStatus requirements = new OverallMandatorStatus();
        requirements.setStatus(ValidStatus.INVALID);
        mandatorFailed.setMandatorRequirements(requirements);
        assertEquals(ValidStatus.INVALID, mandatorFailed.isValid());
        requirements.setStatus(ValidStatus.UNSURE);
        assertEquals(ValidStatus.VALID, mandatorFailed.isValid());

        // Per-type getters fold across files: broken's INVALID integrity makes isValidSig and
        // isValid INVALID, while certificate stays VALID.
        ValidationResponseV2 response = new ValidationResponseV2();
        assertEquals(ValidStatus.INVALID, response.isValid());
        response.setFileReports(new ArrayList<>(Arrays.asList(file(good), file(broken))));
        assertEquals(ValidStatus.INVALID, response.isValid());
        assertEquals(ValidStatus.INVALID, response.isValidSig());
        assertEquals(ValidStatus.VALID, response.isValidCert());
        assertEquals(ValidStatus.INFO, response.isValidTimestamp());
        assertEquals(ValidStatus.UNSURE, response.isValidRevoc());
        assertEquals(ValidStatus.VALID, response.isValidMandant());
        response.setFileReports(new ArrayList<>(Arrays.asList(file(good))));
        assertEquals(ValidStatus.UNSURE, response.isValid());
    }

    @Test
    void invalidIsStickyAndValidNeverOverrides() {
        // updateStatus(current, next) keeps INVALID whatever follows, keeps UNSURE against VALID
        // and lets INFO replace VALID.
        assertEquals(ValidStatus.INVALID, StatusUtil.updateStatus(ValidStatus.INVALID, ValidStatus.INFO));
        assertEquals(ValidStatus.UNSURE, StatusUtil.updateStatus(ValidStatus.UNSURE, ValidStatus.VALID));
        // a later INFO hides no warning
        assertEquals(ValidStatus.UNSURE, StatusUtil.updateStatus(ValidStatus.UNSURE, ValidStatus.INFO));
        assertEquals(ValidStatus.INFO, StatusUtil.updateStatus(ValidStatus.VALID, ValidStatus.INFO));
        SignatureReport warned = new SignatureReport();
        warned.setReports(new ArrayList<>(Arrays.asList(report(ValidationType.REVOCATION, ValidStatus.UNSURE),
                report(ValidationType.TIMESTAMP, ValidStatus.INFO))));
        assertEquals(ValidStatus.UNSURE, warned.isValid());
        List<FileReport> none = new ArrayList<>();
        assertEquals(ValidStatus.INVALID, StatusUtil.initStatus(none));
        assertEquals(ValidStatus.INVALID, StatusUtil.initStatusSig(null));

        // Unlike updateStatus, VALID.sum(INFO) stays VALID, while UNSURE and INVALID still win.
        assertEquals(ValidStatus.VALID, ValidStatus.VALID.sum(ValidStatus.INFO));
        assertEquals(ValidStatus.UNSURE, ValidStatus.VALID.sum(ValidStatus.UNSURE));
        assertEquals(ValidStatus.INVALID, ValidStatus.INVALID.sum(ValidStatus.UNSURE));
    }
}
