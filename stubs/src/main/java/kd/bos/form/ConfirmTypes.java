// Stand-in for the platform: the kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
