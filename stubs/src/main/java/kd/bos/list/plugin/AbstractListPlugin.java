// Stand-in for the platform: the base class of list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractListPlugin {

    protected FormView view;
    protected Map<String, Control> controls = new HashMap<>();

    public void setView(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public void addControl(Control c) {
        controls.put(c.getKey(), c);
    }

    /**
     * Controls come from the map filled by addControl, unlike the platform plug-in, which gets
     * them from its view.
     */
    public Control getControl(String key) {
        return controls.get(key);
    }

    public void addItemClickListeners(String... keys) {
        // The host sends toolbar clicks to beforeItemClick itself; nothing to record.
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }
}
