/*
 * After a successful viewitemlist operation, opens the tmbrm_evaluationitem list in a new main tab
 * with multiple selection allowed.
 */
package kd.tmc.tmbrm.formplugin.model;

import java.util.Objects;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

public class EvaluationProposalList extends AbstractTmcDataBaseList {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A null or failed operation result opens nothing.
        if(Objects.nonNull(args.getOperationResult()) && args.getOperationResult().isSuccess()){
            String key = args.getOperateKey();

            if("viewitemlist".equals(key)){
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("tmbrm_evaluationitem");
                // The list form id is read from the cached list config of the same bill, so the
                // list shown matches that bill.
                FormConfig formConfig = FormMetadataCache.getListFormConfig("tmbrm_evaluationitem");
                parameter.setFormId(formConfig.getListFormId());
                parameter.setMultiSelect(true);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            }
        }
    }
}
