// Stand-in for androidx.window (not served here): a feature of the display, used as a type only.
package androidx.window.layout;

public interface DisplayFeature {
}
