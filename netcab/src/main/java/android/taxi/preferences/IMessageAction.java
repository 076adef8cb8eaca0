package android.taxi.preferences;

/**
 * determinePreference settles the action to take; isPreferenceSet answers for one given value.
 */
public interface IMessageAction {
    void determinePreference();

    boolean isPreferenceSet(MessageActionPreference prefValues);
}
