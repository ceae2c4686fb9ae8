package app.decor;

/** Column indexes of a cursor, read once per query by a RecyclerView event adapter ({@link BaseEventAdapter2}). */
public interface ColumnInfo {
}
