/*
 * Stand-in for the base library's list plug-in: bound to a view, it hears the platform's
 * operation events.
 */
package kd.tmc.fbp.formplugin.list;

import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;

public abstract class AbstractTmcDataBaseList {
    private FormView view;

    public void setView(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
