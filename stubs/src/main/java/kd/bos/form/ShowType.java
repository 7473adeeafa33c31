// Stand-in for the platform: the ways a form can be shown.
package kd.bos.form;

public enum ShowType {
    Modal
}
