package ch.admin.suis.client.core.service.to;

public enum ValidStatus {
	INFO(-1), VALID(0), UNSURE(1), INVALID(2);

	private final int value;

	/**
	 * Order of severity follows value: INFO (-1) < VALID (0) < UNSURE (1) < INVALID (2).
	 */
	private ValidStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Sum <code>this</code> with <code>otherStatus</code>, maximum of values represent the status
	 */
	public ValidStatus sum(ValidStatus otherStatus) {
		// Strictly greater, so on a tie this is returned; e.g. VALID.sum(INFO) gives VALID.
		if (otherStatus.value > this.value)
			return otherStatus;
		return this;
	}
}
