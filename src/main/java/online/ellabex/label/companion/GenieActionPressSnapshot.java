/*
 * Records one button press together with the task it belonged to, so later events can confirm the
 * press still applies. create validates its input and returns null instead of throwing. The other
 * methods compare a stored press against the current task, the current button count and the
 * currently active press.
 */
package online.ellabex.label.companion;

final class GenieActionPressSnapshot {
    final int buttonIndex;
    final int action;
    private final String taskId;
    private final String taskVersion;

    private GenieActionPressSnapshot(
        int buttonIndex,
        int action,
        String taskId,
        String taskVersion
    ) {
        this.buttonIndex = buttonIndex;
        this.action = action;
        this.taskId = taskId;
        this.taskVersion = taskVersion;
    }

    /**
     * Returns null when the index is outside 0..buttonCount-1, the action is outside 1..7, or
     * either task field is null or blank, so a non-null snapshot always holds non-blank task
     * fields and matchesTask cannot hit a null receiver.
     */
    static GenieActionPressSnapshot create(
        int buttonIndex,
        int action,
        int buttonCount,
        String taskId,
        String taskVersion
    ) {
        if (
            buttonIndex < 0
                || buttonIndex >= buttonCount
                || action < 1
                || action > 7
                || taskId == null
                || taskId.isBlank()
                || taskVersion == null
                || taskVersion.isBlank()
        ) {
            return null;
        }
        return new GenieActionPressSnapshot(
            buttonIndex,
            action,
            taskId,
            taskVersion
        );
    }

    boolean matchesTask(String activeTaskId, String activeTaskVersion) {
        return taskId.equals(activeTaskId) &&
            taskVersion.equals(activeTaskVersion);
    }

    /**
     * Identity, not equality: two snapshots with identical fields still differ unless they are the
     * same object.
     */
    boolean isActiveInstance(GenieActionPressSnapshot activePress) {
        return this == activePress;
    }

    /**
     * buttonCount is the current count, which may differ from the one given to create, so a stored
     * index that no longer fits fails here even if everything else matches.
     */
    boolean matches(
        int visualIndex,
        int buttonCount,
        int expectedAction,
        String activeTaskId,
        String activeTaskVersion
    ) {
        return visualIndex == buttonIndex &&
            visualIndex >= 0 &&
            visualIndex < buttonCount &&
            action == expectedAction &&
            matchesTask(activeTaskId, activeTaskVersion);
    }
}
