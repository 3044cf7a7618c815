/*
 * Coverage states; FileReport.isValid fails a modified file only on MODIFIED_INVALID.
 */
package ch.admin.suis.client.core.service.to;

public enum SignatureCoverageStatus {
	UNSIGNED, COVERED, MODIFIED_ACCEPTABLE, MODIFIED_INVALID;
}
