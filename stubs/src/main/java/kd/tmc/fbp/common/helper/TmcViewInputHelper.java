/*
 * Stand-in for the base library's view input helper.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;

public class TmcViewInputHelper {
    /**
     * Sets a header value without a change event or the data-changed flag.
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        model.getDataEntity().set(key, value);
    }

    public static void registerVisibleStatus(FormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    public static void registerDisableStatus(FormView view, String[] keys) {
        view.setEnable(false, keys);
    }
}
