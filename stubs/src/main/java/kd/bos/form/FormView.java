/*
 * Stand-in for the host platform's form view: builds the controls of the form's layout metadata,
 * holds the data model and page cache, and keeps what it is told so that the host's part reads
 * back what a user would see.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class FormView {
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final DataModel model;

    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    /** Keys redrawn by updateView, "key" or "key:row". */
    public final List<String> updated = new ArrayList<>();
    /**
     * UI states by "kind:key", e.g. "visible:country", "enable:item0:-1" (-1 for the whole
     * column), "color:item0:2", "column:item0:header", "hide:splitcontainerap:right".
     */
    public final Map<String, Object> states = new HashMap<>();

    public FormView(String formId, DynamicObject dataEntity) {
        String entryKey = null;
        for (Map.Entry<Object, Object> entry : FormMetadataCache.getFormMetadata(formId).entrySet()) {
            try {
                Control control = (Control) Class.forName((String) entry.getValue()).getConstructor().newInstance();
                control.bind(this, (String) entry.getKey());
                controls.put(control.getKey(), control);
                entryKey = control instanceof EntryGrid ? control.getKey() : entryKey;
            } catch (ReflectiveOperationException e) {
                // Not a control, such as a list form id.
            }
        }
        model = new DataModel(dataEntity, entryKey);
    }

    public DataModel getModel() {
        return model;
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void showTipNotification(String message) {
        tips.add(message);
    }

    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public void updateView(String key) {
        updated.add(key);
    }

    public void updateView(String key, int row) {
        updated.add(key + ":" + row);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            states.put("visible:" + key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put("enable:" + key + ":-1", enable);
        }
    }

    public boolean isVisible(String key) {
        return (Boolean) states.getOrDefault("visible:" + key, true);
    }

    /**
     * A row's own state comes before the whole column's.
     */
    public boolean isEnabled(String key, int row) {
        return (Boolean) states.getOrDefault("enable:" + key + ":" + row, states.getOrDefault("enable:" + key + ":-1", true));
    }
}
