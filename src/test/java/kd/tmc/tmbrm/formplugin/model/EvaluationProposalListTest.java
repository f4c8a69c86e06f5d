/*
 * Checks that the evaluation proposal list plug-in opens a form only when the viewitemlist
 * operation succeeds, and that the form it opens is the list of evaluation items in a new main tab
 * with multiple selection.
 */
package kd.tmc.tmbrm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;

class EvaluationProposalListTest {

    @Test
    void viewItemListOpensItemListOnlyAfterSuccess() {
        FormView view = new FormView("tmbrm_evaluateproposal_list", new DynamicObject());
        EvaluationProposalList list = new EvaluationProposalList();
        list.setView(view);
        list.afterDoOperation(new AfterDoOperationEventArgs("viewitemlist", new OperationResult(false)));
        // The view records every form it is asked to show, so an empty shownForms proves the
        // failed result opened nothing.
        assertTrue(view.shownForms.isEmpty());

        list.afterDoOperation(new AfterDoOperationEventArgs("viewitemlist", new OperationResult(true)));
        // The failed call added nothing, so the form opened by the successful call sits at index
        // 0.
        ListShowParameter shown = (ListShowParameter) view.shownForms.get(0);
        assertEquals("tmbrm_evaluationitem", shown.getBillFormId());
        assertEquals("bos_list", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertTrue(shown.isMultiSelect());
    }
}
