/*
 * Carries the content fragment a trash deletion came from; it adds no behavior of its own.
 */
package app.tasks;

import app.ContentFragment;

public final class DeleteTrashcanTask extends AppTask {
	public final ContentFragment trashcanItem;

	public DeleteTrashcanTask(ContentFragment deletedItem) {
		super("Delete trashcan", 3);
		this.trashcanItem = deletedItem;
	}

	public ContentFragment getTrashcanItem() {
		return this.trashcanItem;
	}

}
