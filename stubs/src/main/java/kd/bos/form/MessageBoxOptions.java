// Stand-in for the platform: the button sets of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
