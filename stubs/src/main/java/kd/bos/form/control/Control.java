/*
 * Stand-in for the host platform's control: a key on a view.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Control {
    protected FormView view;
    private String key;

    public void bind(FormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
