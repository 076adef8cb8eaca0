package android.taxi.preferences;

/**
 * Fixed int codes: 0 to 3 for the four actions, and -1 for NotSet.
 */
public enum MessageActionPreference {
    DoNothing(0), DisplayIfForeground(1), BringToFront(2), BringToFrontAndDisplay(3), NotSet(-1);

    private final int value;

    MessageActionPreference(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
