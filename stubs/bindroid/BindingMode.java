// Stand-in for the bindroid library's binding mode (not served).
package bindroid;

public enum BindingMode {
    ONE_WAY
}
