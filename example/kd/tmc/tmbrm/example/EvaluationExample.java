/*
 * The start: does the host platform's part through the stand-in in stubs/. It puts sample records
 * into the store, opens an evaluation task form with EvaluationTaskEdit and prints what the user
 * sees, then fires the proposal list's viewitemlist operation and prints the form it shows.
 */
package kd.tmc.tmbrm.example;

import java.util.EventObject;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.enums.EvalWayEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;
import kd.tmc.tmbrm.formplugin.evaluation.EvaluationTaskEdit;
import kd.tmc.tmbrm.formplugin.model.EvaluationProposalList;

public class EvaluationExample {

    /**
     * Opens the sample task, prints its columns and rows as the user would see them, then drives
     * the proposal list on a separate view and prints each form it shows.
     */
    public static void main(String[] args) {
        EvaluationTaskEdit edit = openTask(loadRecords());
        FormView view = edit.getView();

        System.out.println("评价任务 columns:");
        // With the sample proposal, which has an extra add item, plusinfo prints as shown and
        // minusinfo as hidden, as the test of the opening state expects.
        for (String key : new String[]{"finorg", "country", "plusinfo", "minusinfo"}) {
            System.out.println("  " + key + (view.isVisible(key) ? "" : " (hidden)"));
        }
        // Probes item0 to item49 and prints only the visible ones, which are item0 to item2 for
        // the three proposal items. The header text comes from the view's state map under
        // column:itemN:header. A column disabled for the whole grid (row -1) belongs to an
        // automatic item.
        IntStream.range(0, 50).filter(i -> view.isVisible("item" + i))
                .forEach(i -> System.out.println("  item" + i + " " + view.states.get("column:item" + i + ":header")
                        + (view.isEnabled("item" + i, -1) ? "" : " (automatic, locked)")));
        System.out.println("Rows:");
        // Prints only the first three item cells, matching the sample proposal's three items.
        // detailscore_tag is the comma-joined list of item scores, for example 0,0,80 for the
        // second target.
        for (DynamicObject row : edit.getModel().getEntryEntity("entryentity")) {
            System.out.println("  " + row.get("finorg") + " / " + row.get("country") + ": "
                    + IntStream.range(0, 3).mapToObj(i -> String.valueOf(row.get("item" + i))).collect(Collectors.joining(" "))
                    + " total " + row.get("totalscore") + " tag " + row.get("detailscore_tag"));
        }
        // Tips and errors are the messages that the plug-in showed while opening and scoring,
        // collected by the view.
        System.out.println("Tips: " + view.tips + " Errors: " + view.errors);

        // The list plug-in gets its own view over an empty record, so nothing it shows mixes with
        // the task view's shownForms.
        FormView listView = new FormView("tmbrm_evaluateproposal_list", new DynamicObject());
        EvaluationProposalList list = new EvaluationProposalList();
        list.setView(listView);
        // The operation result passed is a success; the loop below casts every shown form to
        // ListShowParameter, so it expects the list to show only list forms.
        list.afterDoOperation(new AfterDoOperationEventArgs("viewitemlist", new OperationResult(true)));
        for (FormShowParameter shown : listView.shownForms) {
            ListShowParameter parameter = (ListShowParameter) shown;
            System.out.println("Shown: " + parameter.getFormId() + " of " + parameter.getBillFormId() + " in "
                    + parameter.getOpenStyle().getShowType() + ", multiple selection " + parameter.isMultiSelect());
        }
    }

    /**
     * Opens the task's form as the platform does and returns its plug-in.
     */
    public static EvaluationTaskEdit openTask(DynamicObject task) {
        // The view owns the task record as its model data. From here the call order follows the
        // platform: setView first, so the plug-in can reach its view and model, then
        // registerListener, then afterBindData, which places rows, sets defaults and scores an
        // unsettled task.
        FormView view = new FormView("tmbrm_evaluatetask", task);
        EvaluationTaskEdit edit = new EvaluationTaskEdit();
        edit.setView(view);
        edit.registerListener(new EventObject(view));
        edit.afterBindData(new EventObject(view));
        return edit;
    }

    /**
     * Fills the store anew and returns the unsettled task: the org's bank accounts at three banks
     * of two categories in two countries, and a schedule that evaluates both categories by head on
     * a proposal with a manual item, an extra add item and an item scored on the archives' rating.
     */
    public static DynamicObject loadRecords() {
        // Empties the store so that each call starts from the same records. Every test's
        // @BeforeEach relies on this, because the tests change stored records in place.
        TmcDataServiceHelper.clear();
        // Becomes the task's default evaluator; the tests expect 1001 in the evaluator field.
        RequestContext.get().setCurrUserId(1001L);
        // Accounts below carry finorgtype "0", the same as this fin type's type. Account lookups
        // filter on the schedule fin type's type, so changing either value drops the accounts.
        DynamicObject fintype = record("bd_finorgtype", 1L, "number", FinOrgTypeEnum.BANK.getNumber(), "type", "0");
        DynamicObject china = record("bd_country", 11L, "name", "中国");
        DynamicObject singapore = record("bd_country", 12L, "name", "新加坡");
        // Both categories are enabled; a category with enable "0" is not offered in the finorg F7.
        DynamicObject boc = record("bd_bankcgsetting", 21L, "name", "中国银行", "enable", "1");
        DynamicObject hsbc = record("bd_bankcgsetting", 22L, "name", "汇丰银行", "enable", "1");
        DynamicObject org = record("bos_org", 100L, "name", "总部");
        // Category 21 has banks in countries 11 and 12, and category 22 has a bank in country 11.
        // By country, this gives the pairs 21#11, 21#12 and 22#11.
        DynamicObject[] banks = {
                record("bd_finorginfo", 31L, "name", "中国银行北京分行", "bank_cate", boc, "country", china, "enable", "1", "finorgtype", fintype),
                record("bd_finorginfo", 32L, "name", "中国银行新加坡分行", "bank_cate", boc, "country", singapore, "enable", "1", "finorgtype", fintype),
                record("bd_finorginfo", 33L, "name", "汇丰银行上海分行", "bank_cate", hsbc, "country", china, "enable", "1", "finorgtype", fintype)};
        // Account ids are 10 plus the bank id, that is 41, 42 and 43. All three belong to org 100
        // and are in normal status.
        for (DynamicObject bank : banks) {
            record("bd_accountbanks", 10L + bank.getLong("id"), "org", org, "bank", bank, "finorgtype", "0", "enable", "1", "acctstatus", "normal");
        }

        // The scheme names its bill through this entity object's number, and reads the rating
        // field of the bill's records.
        DynamicObject archives = record("bos_entityobject", 60L, "number", "tmbrm_finorg_archives");
        // Archives link to the bank category, not to a bank, because the task runs in category
        // mode. Category 21 rates AAA and category 22 rates AA.
        record("tmbrm_finorg_archives", 71L, "finorg", boc, "rating", "AAA");
        record("tmbrm_finorg_archives", 72L, "finorg", hsbc, "rating", "AA");
        // rows() splits the condition pairs into two rows because matchvalue comes again: AAA
        // scores 100 and AA scores 80.
        DynamicObject scheme = record("tmbrm_autoscorescheme", 61L, "scoreway", ScoreWayEnum.CONDITION.getValue(),
                "valuesource", AutoScoreValueSourceEnum.BILL.getValue(), "valuebill", archives, "valuefield", "rating",
                "conditionentry", rows("matchvalue", "AAA", "score", 100, "matchvalue", "AA", "score", 80));
        // The manual item is capped at 100. The extra add item below is capped at 10, and the
        // automatic rating item at 100.
        DynamicObject service = record("tmbrm_evaluationitem", 51L, "name", "服务质量", "evamethod", "manual", "maxscore", 100);
        DynamicObject extra = record("tmbrm_evaluationitem", 52L, "name", "额外加分", "evamethod", "manual", "maxscore", 10, "extraaddorsub", "extraadd");
        DynamicObject rating = record("tmbrm_evaluationitem", 53L, "name", "信用评级", "evamethod", EvalMethodEnum.AUTO.getValue(),
                "maxscore", 100, "autoscorescheme", scheme);
        // The weights 60, 10 and 30 add up to 100. The total is the sum of score times weight
        // divided by 100.
        DynamicObject proposal = record("tmbrm_evaluateproposal", 81L, "name", "银行评价方案",
                "entryentity", rows("item", service, "weight", 60, "item", extra, "weight", 10, "item", rating, "weight", 30));

        // By head with a bank fin type, the task opens in bank category mode. specify with targets
        // 21 and 22 and no country settings gives one row per target with no country.
        DynamicObject schedule = record("tmbrm_evaluateschedule", 91L, "fintype", fintype, "evalway", EvalWayEnum.HEAD.getValue(),
                "evalproposal", proposal, "specify", true, "evaltarget", rows("fbasedataid", boc, "fbasedataid", hsbc));
        // Unsettled, so the automatic item is scored again when the form opens.
        return record("tmbrm_evaluatetask", 101L, "org", org, "schedule", schedule,
                "evaluatestatus", EvaluationTaskStatusEnum.UNSETTLE.getValue());
    }

    /**
     * Saves a record of the entity with its id and key, value pairs.
     */
    public static DynamicObject record(String entity, long id, Object... keyValues) {
        // keyValues must come in pairs with a String in each even position; an odd count fails on
        // the last key. The id is set first, so a pair keyed "id" would override it.
        DynamicObject record = new DynamicObject();
        record.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        TmcDataServiceHelper.save(entity, record);
        return record;
    }

    /**
     * Entry rows from key, value pairs; a row ends when its first key comes again.
     */
    public static DynamicObjectCollection rows(Object... keyValues) {
        // A key equal to the very first key starts a new row, so that key must lead each row and
        // appear once per row. For example, (item, A, weight, 60, item, B, weight, 10) gives two
        // rows. The first pair always adds a row, so rows.get is never called on an empty
        // collection; no arguments give an empty collection.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < keyValues.length; i += 2) {
            DynamicObject row = keyValues[i].equals(keyValues[0]) ? rows.addNew() : rows.get(rows.size() - 1);
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return rows;
    }
}
