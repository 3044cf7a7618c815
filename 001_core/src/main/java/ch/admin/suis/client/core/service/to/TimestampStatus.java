/*
 * The five possible outcomes of a timestamp check, VALID through MISSING.
 */
package ch.admin.suis.client.core.service.to;

public enum TimestampStatus {
	VALID, NOT_VALID, NOT_TRUSTED, UNKNOWN, MISSING
}
