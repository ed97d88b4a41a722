package me.twig.zxing.integration.android;

/**
 * The result of a scan: the code's text and its barcode format, both null when nothing was
 * scanned.
 */
public final class IntentResult {

    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    @Override
    public String toString() {
        return "Format: " + formatName + "\nContents: " + contents;
    }
}
