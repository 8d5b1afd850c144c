// Stand-in for the data-binding runtime interface android.databinding.DataBindingComponent (not
// served by any registry here). It would hand out binding adapters that need an instance; this
// app's layouts use none, so it declares nothing.
package android.databinding;

public interface DataBindingComponent {
}
