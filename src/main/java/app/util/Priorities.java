package app.util;

/**
 * The queueing priorities of the tasks (an enum whose values the build turned into ints 1..8, as the task constructors
 * pass them): how {@code TaskManager.addTask} runs a task.
 */
public final class Priorities {
    public static final int REALTIME = 1;
    public static final int HIGH = 2;
    public static final int FIRST = 3;
    public static final int NORMAL = 4;
    public static final int LAST = 5;
    public static final int BACKGROUND_MOVE = 6;
    public static final int BACKGROUND_CUSTOM = 7;
    public static final int PARALLEL = 8;

    /**
     * The index is priority minus 1, so keep this array in the order of the constants above.
     */
    private static final String[] NAMES = {"REALTIME", "HIGH", "FIRST", "NORMAL", "LAST", "BACKGROUND_MOVE", "BACKGROUND_CUSTOM", "PARALLEL"};

    public static boolean matches(int priority, int taskPriority) {
        return priority == taskPriority;
    }

    public static String name(int priority) {
        // A value out of range gives its number: name(3) is "FIRST", name(9) is "9".
        return priority >= 1 && priority <= NAMES.length ? NAMES[priority - 1] : String.valueOf(priority);
    }
}
