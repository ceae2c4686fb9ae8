package app.dialog;

/**
 * What a dialog's show and dismiss listeners ({@link ShowListener}, {@link DismissListener}) belong to.
 */
public interface DialogOwner {
}
