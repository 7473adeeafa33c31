// Stand-in for the platform: the view a list plug-in talks to; it records what it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormView {

    private final List<String> shown = new ArrayList<>();

    public void setVisible(Boolean visible, String... keys) {
        shown.add("visible " + visible + ": " + String.join(",", keys));
    }

    /**
     * This stub ignores the options and type, while the platform's confirm box uses them for its
     * buttons.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        shown.add("confirm [" + listener.getCallBackId() + "]: " + msg);
    }

    public void showForm(FormShowParameter p) {
        shown.add("form " + p.getFormId() + " " + p.getOpenStyle().getShowType() + " params " + p.getCustomParams()
                + " callback " + (p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId()));
    }

    public void showMessage(String msg) {
        shown.add("message: " + msg);
    }

    public void showSuccessNotification(String msg) {
        shown.add("success: " + msg);
    }

    public void showTipNotification(String msg) {
        shown.add("tip: " + msg);
    }

    public List<String> getShown() {
        return shown;
    }
}
