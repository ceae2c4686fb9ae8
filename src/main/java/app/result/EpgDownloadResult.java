package app.result;

/** The result of an EPG download: the number of events read, or the error when the download failed. */
public final class EpgDownloadResult {
    public final int count;
    public final String error;

    /**
     * Both values are stored as given; neither is checked.
     */
    public EpgDownloadResult(int count, String error) {
        this.count = count;
        this.error = error;
    }

    public int getCount() {
        return count;
    }

    public String getError() {
        return error;
    }
}
