package at.garlavia.tshop.scan;

/**
 * The result of a barcode scan; contents is null when the scan was cancelled.
 */
public final class IntentResult {

	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
