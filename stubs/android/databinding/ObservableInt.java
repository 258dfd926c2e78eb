/*
 * Stand-in for the data binding runtime's ObservableInt (android.databinding, not served here):
 * only the members the app calls.
 */
package android.databinding;

public class ObservableInt {

    public ObservableInt() {
    }
}
