/*
 * Stand-in for the host platform's control metadata, as a plugin builds it in code. createControl
 * gives it as a map of the form's metadata (id, key, control type, name), which a plugin hands
 * to the view in loadCustomControlMetas; buildRuntimeControl makes the control itself, to add to
 * an open view. The layout settings are kept for the client, which the stand-in has not.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private LocaleString width;
    private LocaleString height;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id == null ? key : id);
        control.put("key", key);
        control.put("type", newControl().getClass().getSimpleName());
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        return control;
    }

    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key);
        return control;
    }

    /** A new control of this metadata's type. */
    protected abstract Control newControl();
}
