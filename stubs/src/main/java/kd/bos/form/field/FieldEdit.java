/*
 * Stand-in for the host platform's field control: its enabled state per row (-1 for all rows),
 * kept on the view.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setEnable(String sign, boolean enable, int row) {
        view.states.put("enable:" + getKey() + ":" + row, enable);
    }
}
