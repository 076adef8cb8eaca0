package android.taxi.dialog;

public interface LastOrdersInterface {
    void onTabChanged(String tab);
}
