// Stand-in for the platform: the view a list plug-in talks to; it records what it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormView {

    private final List<String> shown = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private ConfirmCallBackListener confirmListener;
    private FormShowParameter shownForm;

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        shown.add("visible " + visible + ": " + String.join(",", keys));
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirmListener = listener;
        shown.add("confirm [" + listener.getCallBackId() + "]: " + msg);
    }

    public void showForm(FormShowParameter p) {
        shownForm = p;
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

    public ConfirmCallBackListener getConfirmListener() {
        return confirmListener;
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }

    public List<String> getShown() {
        return shown;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }
}
