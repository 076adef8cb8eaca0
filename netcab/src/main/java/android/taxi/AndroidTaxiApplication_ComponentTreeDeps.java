/*
 * Empty marker class with no members or behaviour of its own.
 */
package android.taxi;

public final class AndroidTaxiApplication_ComponentTreeDeps {
}
