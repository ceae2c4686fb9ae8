package app.tasks;

/** Opens the store page of the app to rate or review it. */
public final class RateAppTask extends AppTask {
	public final boolean review;

	public RateAppTask(boolean review) {
		// Priority 2, like the other direct commands.
		super("Rate App", 2);
		this.review = review;
	}

	public boolean isReview() {
		return this.review;
	}

}
