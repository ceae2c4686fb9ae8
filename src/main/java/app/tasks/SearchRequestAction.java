package app.tasks;

/**
 * Fixed-name task with status 4 and no execute override.
 */
public final class SearchRequestAction extends AppTask {

    public SearchRequestAction() {
        super("SearchRequest", 4);
    }

}
