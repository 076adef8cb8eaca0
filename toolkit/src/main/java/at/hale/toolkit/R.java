package at.hale.toolkit;

public final class R
{
    private R()
    {
    }
}
