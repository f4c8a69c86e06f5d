/*
 * Drives EvaluationTaskEdit the way a user would, on the records that EvaluationExample loads.
 * Before each test the store is reloaded and the task and schedule fields are rebound. A test then
 * changes the schedule, the task's entry or stored records (read back through rec) before opening
 * the form, and checks model values, view states, tips, errors and shown forms. Tests that need a
 * second setup call loadRecords again partway through, which resets everything. Small helpers
 * flatten the grid to finOrgId#countryId pairs, compute what an F7 list would offer, and click
 * toolbar items.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import static kd.tmc.tmbrm.example.EvaluationExample.record;
import static kd.tmc.tmbrm.example.EvaluationExample.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.helper.IAutoScorePlugin;
import kd.tmc.tmbrm.example.EvaluationExample;

/**
 * Opens the example's task (two bank categories by head, 中国银行 21 with banks in countries 11 and
 * 12, 汇丰银行 22 with a bank in 11; items 服务质量 60%, 额外加分 10%, 信用评级 30% scored on the
 * archives' rating) after changing its records, and acts as the user.
 */
public class EvaluationTaskEditTest {
    /**
     * The background that a cell gets in the view state under color:itemN:row while it is marked
     * not evaluated; cancelling the mark removes the entry.
     */
    private static final String NO_EVA_COLOR = "rgba(255, 245, 237, 1)";

    /**
     * Both fields are replaced on every loadRecords call, so they always point at the freshly
     * loaded task and its schedule.
     */
    private DynamicObject task;
    private DynamicObject schedule;

    /**
     * Runs before each test, and also directly inside tests that need a clean store partway
     * through.
     */
    @BeforeEach
    void loadRecords() {
        task = EvaluationExample.loadRecords();
        schedule = task.getDynamicObject("schedule");
    }

    /**
     * Reads a stored record by id. The tests change records through it before opening the task,
     * for example clearing an archive's finorg.
     */
    private static DynamicObject rec(String entity, long id) {
        return TmcDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /**
     * Compares with compareTo, so scale is ignored and "80" matches 80.00. Empty cells are checked
     * with assertNull instead.
     */
    private static void assertScore(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    /** The grid's rows as "finOrgId#countryId", 0 for none. */
    private static List<String> pairs(EvaluationTaskEdit edit) {
        // getLong on a missing finorg or country yields 0, so a row with no country prints as, for
        // example, 21#0.
        return edit.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("finorg.id") + "#" + r.getLong("country.id")).collect(Collectors.toList());
    }

    /** The ids that the F7 list offers: its records that pass all its filters. */
    private static Set<Long> offered(String entity, BeforeF7SelectEvent evt) {
        // Copies the list's own filters before adding the event's custom ones, so the event's
        // filter list is not changed. A record counts as offered only when it passes both sets.
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.addAll(evt.getCustomQFilters());
        return TmcDataServiceHelper.loadFromCache(entity, filters.toArray(new QFilter[0])).values().stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Gives a set, so offered ids compare without regard to order.
     */
    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Raises the before-F7 event on the basedata field and returns it, so its show parameter and
     * custom filters can be inspected.
     */
    private static BeforeF7SelectEvent showF7(EvaluationTaskEdit edit, String key) {
        return ((BasedataEdit) edit.getControl(key)).showF7();
    }

    private static void click(EvaluationTaskEdit edit, String itemKey) {
        ((Toolbar) edit.getControl("fintoolbarap")).click(itemKey);
    }

    /**
     * Rows added before opening leave the entry non-empty, so the rows are not placed again on
     * open.
     */
    private DynamicObject addRow(DynamicObject finOrg, DynamicObject country) {
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("finorg", finOrg);
        row.set("country", country);
        return row;
    }

    /**
     * Category mode comes from the bank fin type with by-head evaluation. Item columns past item2
     * are hidden. item2's editor carries max 100 from the item's maxscore, and sc 2. The finorg
     * column is fixed, and the country column is not when the task is not by country. The right
     * panel stays hidden until the assistant opens.
     */
    @Test
    void openSetsModeColumnsAndDefaults() {
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        FormView view = edit.getView();
        assertEquals("bd_bankcgsetting", edit.getModel().getValue("finorgtype"));
        assertEquals("服务质量", view.states.get("column:item0:header").toString());
        Map<?, ?> editor = (Map<?, ?>) view.states.get("column:item2:editor");
        assertEquals(new BigDecimal(100), editor.get("max"));
        assertEquals(2, editor.get("sc"));
        assertTrue(view.isVisible("item2"));
        assertFalse(view.isVisible("item3"));
        assertFalse(view.isVisible("item49"));
        assertTrue(view.isVisible("plusinfo"));
        assertFalse(view.isVisible("minusinfo"));
        assertEquals(true, view.states.get("column:finorg:isFixed"));
        assertNull(view.states.get("column:country:isFixed"));
        assertEquals(1001L, edit.getModel().getValue("evaluator"));
        assertEquals(true, view.states.get("hide:splitcontainerap:right"));
    }

    /**
     * An evalway other than head gives finorginfo mode. A finorgtype already saved on the task is
     * kept, even though by head would otherwise give category mode.
     */
    @Test
    void finOrgModeUnlessBankTypeByHeadAndSavedModeStays() {
        schedule.set("evalway", "branch");
        assertEquals("bd_finorginfo", EvaluationExample.openTask(task).getModel().getValue("finorgtype"));

        loadRecords();
        task.set("finorgtype", "bd_finorginfo");
        assertEquals("bd_finorginfo", EvaluationExample.openTask(task).getModel().getValue("finorgtype"));
    }

    /**
     * The page cache records the scene: 1 is designated targets with listed countries, 2 is
     * designated by country, 3 is not designated with listed countries, and 4 is not designated by
     * country.
     */
    @Test
    void scenesOnOpen() {
        // 1: designated targets with listed countries; rows only for the listed country
        schedule.set("evalcountry", rows("fbasedataid", rec("bd_country", 11L)));
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        FormView view = edit.getView();
        assertEquals("1", edit.getPageCache().get("scene"));
        assertEquals(Arrays.asList("21#11", "22#11"), pairs(edit));
        // In scene 1 the placed rows are locked and the sync, new and delete buttons are disabled.
        // The country column stays hidden even though the rows carry a country.
        assertFalse(view.isEnabled("finorg", 0));
        assertFalse(view.isEnabled("country", 1));
        assertFalse(view.isEnabled("tb_syncfinorg", -1));
        assertFalse(view.isEnabled("tb_new", -1));
        assertFalse(view.isEnabled("tb_del", -1));
        assertFalse(view.isVisible("country"));

        // 2: designated targets by country; a row per target and country
        loadRecords();
        schedule.set("evalbycountry", true);
        edit = EvaluationExample.openTask(task);
        view = edit.getView();
        assertEquals("2", edit.getPageCache().get("scene"));
        // Rows follow the target order, then the order of the countries found: category 21 gets
        // countries 11 and 12, and category 22 gets 11.
        assertEquals(Arrays.asList("21#11", "21#12", "22#11"), pairs(edit));
        assertFalse(view.isEnabled("tb_syncfinorg", -1));
        assertTrue(view.isEnabled("tb_new", -1));
        assertTrue(view.isEnabled("finorg", 0));
        assertTrue(view.isVisible("country"));
        assertEquals(true, view.states.get("column:country:isFixed"));

        // 3 and 4: no designated targets, so no rows
        loadRecords();
        // Without designated targets, rows are never placed on open, whatever the country
        // settings.
        schedule.set("specify", false);
        schedule.set("evalcountry", rows("fbasedataid", rec("bd_country", 12L)));
        edit = EvaluationExample.openTask(task);
        assertEquals("3", edit.getPageCache().get("scene"));
        assertTrue(pairs(edit).isEmpty());

        loadRecords();
        schedule.set("specify", false);
        schedule.set("evalbycountry", true);
        assertEquals("4", EvaluationExample.openTask(task).getPageCache().get("scene"));
    }

    /**
     * Settled, so the saved tag is restored and no rescoring happens: item2 keeps 5 from the tag
     * instead of the archive's 100. The "null" in the tag marks item1 as not evaluated; that cell
     * is locked and coloured. A row without a tag reads 0. The form is marked changed beforehand,
     * to show that restoring ends with the changed flag cleared.
     */
    @Test
    void restoresSavedScoresAndLocksNotEvaluatedCells() {
        task.set("evaluatestatus", "settled");
        addRow(rec("bd_bankcgsetting", 21L), null).set("detailscore_tag", "80,null,5");
        addRow(rec("bd_bankcgsetting", 22L), null);
        FormView view = new FormView("tmbrm_evaluatetask", task);
        EvaluationTaskEdit edit = new EvaluationTaskEdit();
        edit.setView(view);
        view.getModel().setDataChanged(true);
        edit.registerListener(new EventObject(view));
        edit.afterBindData(new EventObject(view));

        IDataModel model = edit.getModel();
        assertScore("80", model.getValue("item0", 0));
        assertNull(model.getValue("item1", 0));
        assertScore("5", model.getValue("item2", 0));
        assertFalse(view.isEnabled("item1", 0));
        assertTrue(view.isEnabled("item1", 1));
        assertEquals(NO_EVA_COLOR, view.states.get("color:item1:0"));
        assertScore("0", model.getValue("item49", 1));
        assertFalse(view.getModel().isDataChanged());
    }

    /**
     * Category 21 rates AAA, giving 100, and category 22 rates AA, giving 80. Row 0's total is 100
     * × 30 / 100 = 30.00. Manual items start at 0, so row 1's tag is 0,0,80.
     */
    @Test
    void scoresAutomaticItemFromArchivesOnOpen() {
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        IDataModel model = edit.getModel();
        assertFalse(edit.getView().isEnabled("item2", -1));
        assertTrue(edit.getView().isEnabled("item0", -1));
        assertScore("100", model.getValue("item2", 0));
        assertScore("80", model.getValue("item2", 1));
        assertEquals(new BigDecimal("30.00"), model.getValue("totalscore", 0));
        assertEquals("0,0,80", model.getValue("detailscore_tag", 1));
        assertTrue(edit.getView().tips.isEmpty());
    }

    /**
     * With the archive no longer linked to category 22, no bill is found: the tip names that
     * category and the cell scores 0. A settled task is not rescored, so no tip appears.
     */
    @Test
    void warnsOfMissingArchiveOnlyWhenUnsettled() {
        rec("tmbrm_finorg_archives", 72L).set("finorg", null);
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        assertEquals(Collections.singletonList("未找到汇丰银行的金融机构档案，无法计算得分。"), edit.getView().tips);
        assertScore("0", edit.getModel().getValue("item2", 1));

        loadRecords();
        rec("tmbrm_finorg_archives", 72L).set("finorg", null);
        task.set("evaluatestatus", "settled");
        assertTrue(EvaluationExample.openTask(task).getView().tips.isEmpty());
    }

    /**
     * Switches the scheme to quota Q01, which adds up the amount of deposit records. The rows
     * score 50 for [0, 1000) and 90 for 1000 and up; the second row has no maxvalue, so its upper
     * bound is open. The 5000 deposit belongs to org 200 and is filtered out.
     */
    private void useDepositQuota() {
        DynamicObject scheme = rec("tmbrm_autoscorescheme", 61L);
        scheme.set("valuesource", AutoScoreValueSourceEnum.QUOTA.getValue());
        scheme.set("quota", record("tmbrm_quota", 62L, "number", "Q01", "valuefield", "amount",
                "valuebill", record("bos_entityobject", 63L, "number", "tmbrm_deposit")));
        scheme.set("conditionentry", rows("minvalue", 0, "maxvalue", 1000, "score", 50, "minvalue", 1000, "score", 90));
        DynamicObject org = rec("bos_org", 100L);
        record("tmbrm_deposit", 201L, "org", org, "bank", rec("bd_finorginfo", 31L), "amount", 600);
        record("tmbrm_deposit", 202L, "org", org, "bank", rec("bd_finorginfo", 32L), "amount", 1200);
        record("tmbrm_deposit", 203L, "org", record("bos_org", 200L), "bank", rec("bd_finorginfo", 33L), "amount", 5000);
    }

    /**
     * A rating of B matches neither AAA nor AA, so the score falls back to 0.
     */
    @Test
    void scoresByConditionOnBillOrQuotaAndByPlugin() {
        // a rating that no condition row matches
        rec("tmbrm_finorg_archives", 72L).set("rating", "B");
        assertScore("0", EvaluationExample.openTask(task).getModel().getValue("item2", 1));

        // the quota adds up the category's deposits of the org; 汇丰银行 has none of this org
        loadRecords();
        // Not by country, category 21 sums 600 + 1200 = 1800, giving 90. Category 22 has no
        // deposit of org 100, so its value is null and scores 0.
        useDepositQuota();
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        assertScore("90", edit.getModel().getValue("item2", 0));
        assertScore("0", edit.getModel().getValue("item2", 1));

        // by country, per category and country
        loadRecords();
        useDepositQuota();
        // By country, the pair 21#11 sums 600, giving 50, and 21#12 sums 1200, giving 90.
        schedule.set("evalbycountry", true);
        edit = EvaluationExample.openTask(task);
        assertEquals(Arrays.asList("21#11", "21#12", "22#11"), pairs(edit));
        assertScore("50", edit.getModel().getValue("item2", 0));
        assertScore("90", edit.getModel().getValue("item2", 1));

        loadRecords();
        // Any scoreway other than condition makes the scheme call the plug-in class it names.
        rec("tmbrm_autoscorescheme", 61L).set("scoreway", "plugin");
        rec("tmbrm_autoscorescheme", 61L).set("plugin", FinOrgIdScorePlugin.class.getName());
        edit = EvaluationExample.openTask(task);
        assertScore("21", edit.getModel().getValue("item2", 0));
        assertScore("22", edit.getModel().getValue("item2", 1));
    }

    /** A customer's scoring plug-in: scores the organization by its id in category mode. */
    public static class FinOrgIdScorePlugin implements IAutoScorePlugin {
        @Override
        public BigDecimal getScore(long finOrgId, long orgId, DynamicObject schedule, String finOrgType) {
            return orgId == 100L && "bd_bankcgsetting".equals(finOrgType) ? BigDecimal.valueOf(finOrgId) : BigDecimal.ONE;
        }
    }

    /**
     * Rounding goes to two places, 78.005 becoming 78.01. Once item 52 is a deduction, its 10
     * subtracts: (4800 − 100 + 3000) / 100 = 77.00. A cleared cell adds nothing, (4800 + 3000) /
     * 100 = 78.00, and shows as null in the tag.
     */
    @Test
    void manualEditRecomputesTotalAndTag() {
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        IDataModel model = edit.getModel();
        model.setValue("item0", new BigDecimal("80"), 0);
        model.setValue("item1", new BigDecimal("0.05"), 0);
        // (80 x 60 + 0.05 x 10 + 100 x 30) / 100 = 78.005
        assertEquals(new BigDecimal("78.01"), model.getValue("totalscore", 0));
        assertEquals("80,0.05,100", model.getValue("detailscore_tag", 0));

        rec("tmbrm_evaluationitem", 52L).set("isdeduct", true);
        model.setValue("item1", new BigDecimal("10"), 0);
        assertEquals(new BigDecimal("77.00"), model.getValue("totalscore", 0));
        model.setValue("item1", null, 0);
        assertEquals(new BigDecimal("78.00"), model.getValue("totalscore", 0));
        assertEquals("80,null,100", model.getValue("detailscore_tag", 0));

        // Posting back an empty manual cell is cancelled and the cell is redrawn; a non-empty
        // value goes through.
        BeforeFieldPostBackEvent post = new BeforeFieldPostBackEvent(edit.getControl("item0"), null, 0);
        edit.beforeFieldPostBack(post);
        assertTrue(post.isCancel());
        assertTrue(edit.getView().updated.contains("item0:0"));
        post = new BeforeFieldPostBackEvent(edit.getControl("item0"), new BigDecimal("1"), 0);
        edit.beforeFieldPostBack(post);
        assertFalse(post.isCancel());
    }

    /**
     * Row 1 starts blank. Choosing category 21 for it adds rows for 21's other countries without
     * repeating 21#12, leaves every row under 21, redraws the grid and scores row 1's automatic
     * item at AAA's 100.
     */
    @Test
    void choosingFinOrgRescoresAndAddsRowsForItsCountries() {
        schedule.set("specify", false);
        schedule.set("evalbycountry", true);
        DynamicObject boc = rec("bd_bankcgsetting", 21L);
        addRow(boc, rec("bd_country", 12L));
        addRow(null, null);
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        edit.getView().updated.clear();
        edit.getModel().setValue("finorg", boc, 1);
        assertTrue(edit.getView().updated.contains("entryentity"));

        List<String> pairs = pairs(edit);
        assertEquals(1, Collections.frequency(pairs, "21#11"));
        assertEquals(1, Collections.frequency(pairs, "21#12"));
        assertTrue(pairs.stream().allMatch(p -> p.startsWith("21#")));
        assertScore("100", edit.getModel().getValue("item2", 1));
    }

    /**
     * Category 23 has no account of org 100, and category 24 is disabled, so neither is offered.
     * Not by country, a category already in the grid is left out; by country it is offered again.
     */
    @Test
    void finOrgF7OffersCandidatesByMode() {
        schedule.set("specify", false);
        record("bd_bankcgsetting", 23L, "name", "花旗银行", "enable", "1");
        record("bd_bankcgsetting", 24L, "name", "停用银行", "enable", "0");
        record("bd_accountbanks", 44L, "org", rec("bos_org", 100L), "finorgtype", "0", "enable", "1",
                "bank", record("bd_finorginfo", 34L, "bank_cate", rec("bd_bankcgsetting", 24L), "enable", "1"));
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        BeforeF7SelectEvent evt = showF7(edit, "finorg");
        assertTrue(((ListShowParameter) evt.getFormShowParameter()).isMultiSelect());
        assertEquals(ids(21L, 22L), offered("bd_bankcgsetting", evt));
        addRow(rec("bd_bankcgsetting", 21L), null);
        assertEquals(ids(22L), offered("bd_bankcgsetting", showF7(edit, "finorg")));
        schedule.set("evalbycountry", true);
        assertEquals(ids(21L, 22L), offered("bd_bankcgsetting", showF7(edit, "finorg")));

        // banks of the schedule's fin type behind the org's accounts
        loadRecords();
        // Moving bank 33 to a fin type whose type is "1" leaves only banks 31 and 32, which match
        // the schedule's type "0".
        schedule.set("evalway", "branch");
        rec("bd_finorginfo", 33L).set("finorgtype", record("bd_finorgtype", 2L, "type", "1"));
        assertEquals(ids(31L, 32L), offered("bd_finorginfo", showF7(EvaluationExample.openTask(task), "finorg")));

        // scene 2: only the designated targets
        loadRecords();
        // In scene 2, only the designated targets are offered.
        schedule.set("evalbycountry", true);
        schedule.set("evaltarget", rows("fbasedataid", rec("bd_bankcgsetting", 22L)));
        assertEquals(ids(22L), offered("bd_bankcgsetting", showF7(EvaluationExample.openTask(task), "finorg")));
    }

    /**
     * In scene 3, the schedule's listed countries are offered. In scene 4, country 11 is already
     * in the grid, so only 12 is offered.
     */
    @Test
    void countryF7OffersScheduleCountriesInScene3ElseUnusedOnes() {
        schedule.set("specify", false);
        schedule.set("evalcountry", rows("fbasedataid", rec("bd_country", 11L)));
        assertEquals(ids(11L), offered("bd_country", showF7(EvaluationExample.openTask(task), "country")));

        loadRecords();
        schedule.set("specify", false);
        schedule.set("evalbycountry", true);
        addRow(rec("bd_bankcgsetting", 21L), rec("bd_country", 11L));
        assertEquals(ids(12L), offered("bd_country", showF7(EvaluationExample.openTask(task), "country")));
    }

    /**
     * Closing account 43, the account of category 22's bank, leaves only category 21. The blank
     * row is dropped and the new row's manual item starts at 0.
     */
    @Test
    void syncAddsMissingOrganizationsPerBranch() {
        // not by country: one row per organization whose account is not closed; the blank last row goes
        schedule.set("specify", false);
        addRow(null, null);
        rec("bd_accountbanks", 43L).set("acctstatus", "closed");
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        click(edit, "tb_syncfinorg");
        assertEquals(Collections.singletonList("21#0"), pairs(edit));
        assertScore("0", edit.getModel().getValue("item0", 0));
        assertTrue(edit.getView().updated.contains("entryentity"));

        // by country: every missing pair
        loadRecords();
        // Sync keeps the existing 21#11 and appends the missing pairs after it, in order.
        schedule.set("specify", false);
        schedule.set("evalbycountry", true);
        addRow(rec("bd_bankcgsetting", 21L), rec("bd_country", 11L));
        edit = EvaluationExample.openTask(task);
        click(edit, "tb_syncfinorg");
        assertEquals(Arrays.asList("21#11", "21#12", "22#11"), pairs(edit));

        // bank categories with listed countries: only pairs of those countries
        loadRecords();
        // Category 22 has no bank in country 12, so the only pair is 21#12.
        schedule.set("specify", false);
        schedule.set("evalcountry", rows("fbasedataid", rec("bd_country", 12L)));
        edit = EvaluationExample.openTask(task);
        click(edit, "tb_syncfinorg");
        assertEquals(Collections.singletonList("21#12"), pairs(edit));
    }

    /**
     * Marking clears the cell, locks it and colours it. The tag then shows null, and the total
     * counts only item2: 100 × 30 / 100 = 30.00. Marking twice, or cancelling an unmarked cell,
     * only adds a tip.
     */
    @Test
    void notEvaluatedMarksAndCancels() {
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        FormView view = edit.getView();
        IDataModel model = edit.getModel();
        EntryGrid grid = edit.getControl("entryentity");
        grid.click("item0", 0);
        click(edit, "tb_noeva");
        assertNull(model.getValue("item0", 0));
        assertFalse(view.isEnabled("item0", 0));
        assertEquals(NO_EVA_COLOR, view.states.get("color:item0:0"));
        assertEquals("null,0,100", model.getValue("detailscore_tag", 0));
        assertEquals(new BigDecimal("30.00"), model.getValue("totalscore", 0));

        grid.click("item0", 0);
        click(edit, "tb_noeva");
        assertTrue(view.tips.get(view.tips.size() - 1).contains("已经标识为“不评价”"));

        grid.click("item0", 0);
        click(edit, "tb_cancelnoeva");
        assertScore("0", model.getValue("item0", 0));
        assertTrue(view.isEnabled("item0", 0));
        assertNull(view.states.get("color:item0:0"));
        assertEquals("0,0,100", model.getValue("detailscore_tag", 0));

        grid.click("item0", 0);
        click(edit, "tb_cancelnoeva");
        assertTrue(view.tips.get(view.tips.size() - 1).contains("没有标识为“不评价”"));

        // an automatic item's cell, or two selected rows, is no cell to mark
        grid.click("item2", 0);
        click(edit, "tb_noeva");
        assertTrue(view.tips.get(view.tips.size() - 1).startsWith("请先选中"));
        grid.click("item0", 0);
        grid.selectRows(0, 1);
        click(edit, "tb_noeva");
        assertTrue(view.tips.get(view.tips.size() - 1).startsWith("请先选中"));
        assertScore("0", model.getValue("item0", 0));
    }

    /**
     * By country, the rows are 21#11, 21#12 and 22#11. Clicking item0 of row 1 opens the assistant
     * inside the right panel. It receives every row's finorg and country in grid order, item 51
     * behind item0, and the row as the string "1".
     */
    @Test
    void clickingItemCellOpensAssistant() {
        schedule.set("evalbycountry", true);
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        ((EntryGrid) edit.getControl("entryentity")).click("item0", 1);

        FormShowParameter shown = edit.getView().shownForms.get(0);
        assertEquals("tmbrm_evaluate_assistance", shown.getFormId());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("assistantpanelap", shown.getOpenStyle().getTargetKey());
        Map<String, Object> params = shown.getCustomParams();
        assertEquals(100L, params.get("org"));
        assertEquals(91L, params.get("schedule"));
        assertEquals("bd_bankcgsetting", params.get("finorgtype"));
        assertEquals("21,21,22", params.get("finorg"));
        assertEquals("11,12,11", params.get("country"));
        assertEquals(3, ((Map<?, ?>) params.get("finorg_country")).size());
        assertEquals(51L, params.get("evaluateitem"));
        assertEquals("1", params.get("row"));
        assertEquals(false, edit.getView().states.get("hide:splitcontainerap:right"));
    }

    /**
     * Deleting the only row of designated target 21 is refused with an error and the rows stay.
     * Once a second 21 row exists, deleting row 0 succeeds and leaves 22, then the new 21 row.
     */
    @Test
    void lastRowOfDesignatedTargetIsKept() {
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        DataModel model = edit.getView().getModel();
        model.deleteEntryRows("entryentity", 0);
        assertEquals(Arrays.asList("21#0", "22#0"), pairs(edit));
        assertEquals(Collections.singletonList("删行失败，“中国银行”为指定评价对象，须至少保留一行该金融机构的记录。"), edit.getView().errors);

        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        rows.addNew().set("finorg", rec("bd_bankcgsetting", 21L));
        model.deleteEntryRows("entryentity", 0);
        assertEquals(Arrays.asList("22#0", "21#0"), pairs(edit));
    }

    /**
     * A failed autoscore redraws nothing. A successful one redraws the entry grid exactly once.
     */
    @Test
    void successfulAutoScoreRedrawsGrid() {
        EvaluationTaskEdit edit = EvaluationExample.openTask(task);
        edit.getView().updated.clear();
        edit.afterDoOperation(new AfterDoOperationEventArgs("autoscore", new OperationResult(false)));
        assertTrue(edit.getView().updated.isEmpty());
        edit.afterDoOperation(new AfterDoOperationEventArgs("autoscore", new OperationResult(true)));
        assertEquals(Collections.singletonList("entryentity"), edit.getView().updated);
    }
}
