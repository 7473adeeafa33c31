// Stand-in for the platform: the answers of a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
