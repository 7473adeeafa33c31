// Stand-in for the platform: the marker for click listeners.
package kd.bos.form.control.events;

public interface ClickListener {
}
