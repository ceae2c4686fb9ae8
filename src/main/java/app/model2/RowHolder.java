package app.model2;

/** Column indexes and views of one list row, kept in the row view's tag by the cursor adapters. */
public interface RowHolder {
}
