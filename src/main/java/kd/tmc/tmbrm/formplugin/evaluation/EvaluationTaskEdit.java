/*
 * Drives the edit form of an evaluation task, whose grid "entryentity" holds one row per financial
 * organization, or per organization and country, with up to 50 score columns item0 to item49 that
 * map by position to the proposal's item entries. afterBindData sets finorgtype, builds the
 * columns from the proposal, stores a scene code in the page cache, restores saved scores from
 * detailscore_tag and runs automatic scoring. Later edits recompute the row's totalscore and
 * rewrite its detailscore_tag. The page cache holds state shared across events: the item count,
 * the item PK behind each column, the scene code and the last clicked cell used by the
 * not-evaluated buttons. F7 lookups and the sync button share getFinOrgFilter, so candidate
 * organizations are limited either to the schedule's targets or to banks behind accounts visible
 * to the current org.
 */
package kd.tmc.tmbrm.formplugin.evaluation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.enums.EvalWayEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;
import kd.tmc.tmbrm.common.helper.EvalTaskAutoScoreHelper;
import kd.tmc.tmbrm.common.helper.EvalTaskHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 评价任务编辑插件
 */
public class EvaluationTaskEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, CellClickListener {

    private static final Log logger = LogFactory.getLog(EvaluationTaskEdit.class);

    /**
     * Page cache key for the proposal item count, stored as a string. refreshOrgList writes it and
     * setRowDetailScore parses it with Integer.parseInt, so it must be set before any row's detail
     * tag is rebuilt.
     */
    private static final String CACHE_ITEM_SIZE = "itemSize";
    /**
     * Background colour for cells marked as not evaluated. cancelNoEva removes it by sending a
     * style with no colour.
     */
    private static final String COLOR_GRID_COLOR = "rgba(255, 245, 237, 1)";
    /**
     * Toolbar item keys for marking and unmarking the selected cell as not evaluated; both are
     * registered on fintoolbarap.
     */
    private static final String BTN_NOEVA = "tb_noeva";
    private static final String BTN_CANCEL_NOEVA = "tb_cancelnoeva";
    /**
     * Page cache key for "fieldKey:row" of the last clicked manual item cell. noEva and
     * cancelNoEva read it and always remove it afterwards.
     */
    private static final String CELL_IDX = "cellIdx";
    /**
     * Page cache key for the scene code "1" to "4" chosen in setFinOrgAndCountryEntry.
     * getCountryFilter reacts to "3" and getFinOrgFilter reacts to "2".
     */
    private static final String SCENE = "scene";

    /**
     * Wires grid cell clicks, which open the assistant panel and remember the cell, the F7 filters
     * for finorg and country, and the two not-evaluated toolbar items.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid gridControl = this.getControl("entryentity");
        gridControl.addCellClickListener(this);

        BasedataEdit finOrgControl = getControl("finorg");
        finOrgControl.addBeforeF7SelectListener(this);

        BasedataEdit countryControl = this.getControl("country");
        countryControl.addBeforeF7SelectListener(this);

        addItemClickListeners("fintoolbarap", BTN_NOEVA, BTN_CANCEL_NOEVA);
    }

    /**
     * For finorg, appends getFinOrgFilter(null) to the list form's own filters and allows
     * multi-select. For country, adds getCountryFilter. Any other property passes through
     * unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "finorg":
                // The cast relies on the finorg F7 opening a list form. Adding to its filter
                // parameter stacks these conditions on top of the ones already there.
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
                List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
                qFilters.addAll(this.getFinOrgFilter(null));
                parameter.setMultiSelect(true);
                break;
            case "country":
                evt.addCustomQFilter(this.getCountryFilter());
                break;
            default:
                break;
        }
    }

    /**
     * Starts from an always-true filter and narrows it. In scene 3 only the schedule's evalcountry
     * entries are offered. In every other scene, countries already used in any grid row are
     * excluded; for example, rows with countries 11 and 12 give "id not in [11, 12]".
     */
    private QFilter getCountryFilter() {
        QFilter filter = QFilter.of("1=1");
        if ("3".equals(this.getPageCache().get(SCENE))) {
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            // evalcountry is a multi-basedata collection, and each element wraps the referenced
            // country under fbasedataid.
            DynamicObjectCollection countrys = schedule.getDynamicObjectCollection("evalcountry");
            Set<Long> countryIds = countrys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            filter.and(new QFilter("id", "in", countryIds));
        } else {
            // Rows without a country are skipped, so the exclusion list holds only real ids.
            List<Long> hasIds = this.getModel().getEntryEntity("entryentity")
                    .stream().filter(t -> Objects.nonNull(t.getDynamicObject("country")))
                    .map(t -> t.getDynamicObject("country").getLong("id")).collect(Collectors.toList());
            filter.and(new QFilter("id", "not in", hasIds));
        }
        return filter;
    }

    /**
     * Builds the filter list for candidate records of the finorgtype entity. accountFilter is an
     * extra condition on bd_accountbanks: syncFinOrg passes an account status condition and the F7
     * passes null. The result feeds both the F7 list and the bulk load in syncFinOrg.
     */
    private List<QFilter> getFinOrgFilter(QFilter accountFilter) {
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        // Ids of organizations already in the grid, used below to exclude them.
        List<Long> hasIds = this.getModel().getEntryEntity("entryentity")
                .stream().filter(t -> Objects.nonNull(t.getDynamicObject("finorg")))
                .map(t -> t.getDynamicObject("finorg").getLong("id")).collect(Collectors.toList());

        IDataModel model = this.getModel();
        DynamicObject schedule = (DynamicObject) model.getValue("schedule");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        // 不按管辖区域评价
        if (EmptyUtil.isNoEmpty(hasIds) && !evalByCountry) {
            qFilters.add(new QFilter("id", "not in", hasIds));
        }

        // finorgtype holds an entity name, bd_bankcgsetting or bd_finorginfo, set in
        // afterBindData. It picks both the schedule target field and the account field used for
        // matching.
        String finOrgType = (String) model.getValue("finorgtype");

        // 场景2：仅限指定的评价对象
        if ("2".equals(this.getPageCache().get(SCENE))) {
            // In scene 2 the candidates are exactly the schedule's designated targets: evaltarget
            // in bank category mode and evaltargetfin otherwise. No enable or account restriction
            // is added in this branch.
            String targetField = "bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin";
            DynamicObjectCollection targets = schedule.getDynamicObjectCollection(targetField);
            Set<Long> targetIds = targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            qFilters.add(new QFilter("id", "in", targetIds));
        } else {
            // Otherwise candidates must be enabled and must be referenced by a bank account
            // visible to the current org with the schedule's fin type.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilters.add(enableFilter);

            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject fintype = schedule.getDynamicObject("fintype");
            // The schedule's fintype reference is reloaded from cache to read its type value,
            // which is then matched against the account's finorgtype.
            fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
            QFilter bankFilter = new QFilter("finorgtype", "=", fintype.getString("type"));
            // For bd_finorginfo the candidate must also belong to the schedule's fin org type; no
            // such condition is added for bank categories.
            if ("bd_finorginfo".equals(finOrgType)) {
                qFilters.add(new QFilter("finorgtype.id", "=", fintype.getPkValue()));
            }

            QFilter baseDataFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
            // Accounts point to a bank. In category mode the candidate id is that bank's category,
            // otherwise the bank itself. Two accounts at different banks of the same category
            // therefore yield one category id.
            String idField = "bd_bankcgsetting".equals(finOrgType) ? "bank.bank_cate.id" : "bank.id";
            List<QFilter> accountFilters = new ArrayList<>(Arrays.asList(enableFilter, bankFilter, baseDataFilter));
            // The caller's account condition is added only when one was supplied.
            if (!EmptyUtil.isEmpty(accountFilter)) {
                accountFilters.add(accountFilter);
            }

            // Only id and the chosen field are loaded. The collected ids become an "id in"
            // condition, so an organization with no matching account is not offered.
            Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache("bd_accountbanks",
                    "id," + idField, accountFilters.toArray(new QFilter[0]));
            Set<Long> orgSet = bankMap.values().stream().map(t -> t.getLong(idField)).collect(Collectors.toSet());
            logger.info("limit account size {}", orgSet.size());
            qFilters.add(new QFilter("id", "in", orgSet));
        }
        return qFilters;
    }

    /**
     * Runs form setup in a fixed order. finorgtype is set first because later steps read it.
     * refreshOrgList caches the item count and the item PKs before viewDetailScore and autoScore
     * need them. Rows are placed by EvalTaskHelper before saved scores are restored.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject schedule = (DynamicObject) model.getValue("schedule");
        // Bank category mode applies only when the schedule's fin type number is the bank type and
        // its evaluation way is head. Every other combination evaluates individual financial
        // organizations.
        String finOrgType = FinOrgTypeEnum.BANK.getNumber().equals(schedule.getDynamicObject("fintype").get("number")) && EvalWayEnum.HEAD.getValue().equals(schedule.getString("evalway")) ? "bd_bankcgsetting" : "bd_finorginfo";
        // The value is filled only when it is empty, so a saved task keeps the mode it was created
        // with.
        if (EmptyUtil.isEmpty(model.getValue("finorgtype"))) {
            TmcViewInputHelper.setValWithoutDataChanged(model, "finorgtype", finOrgType);
        }

        // 1. 根据方案刷新评价项目列
        DynamicObject proposal = schedule.getDynamicObject("evalproposal");
        // The same proposal id drives column setup, score restore, column locking and automatic
        // scoring. Columns must be configured before any scores are written.
        refreshOrgList(proposal.getLong("id"), schedule);

        // 2. 查询明细数据
        setFinOrgAndCountryEntry(schedule, finOrgType);
        // When no row has saved detail, viewDetailScore runs autoScore itself.
        viewDetailScore(proposal.getLong("id"));

        // 3. 可自动评价的项目禁用输入
        this.setItemEnable(proposal.getLong("id"));

        // 4. 如果单据状态为未结算，则进行评价
        String evalStatus = (String) model.getValue("evaluatestatus");
        // An unsettled task is scored automatically again, so automatic items are refreshed even
        // when saved detail exists.
        if (EvaluationTaskStatusEnum.UNSETTLE.getValue().equals(evalStatus)) {
            this.autoScore(proposal.getLong("id"), true);
        }

        // 5. 隐藏右侧辅助面板
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        // The assistant panel stays hidden until an item cell is clicked.
        splitContainer.hidePanel(SplitDirection.right, true);

        // The evaluator defaults to the current user only when the field is empty.
        if (EmptyUtil.isEmpty(model.getValue("evaluator"))) {
            TmcViewInputHelper.setValWithoutDataChanged(model, "evaluator", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * After a successful autoscore operation the grid is redrawn so the calculated scores appear.
     * Failed results and other operations leave the view as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        if (Objects.nonNull(result) && result.isSuccess() && "autoscore".equals(operateKey)) {
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Blocks removal of the last grid row of an organization that is a designated target on the
     * schedule. For example, if target bank 5 is on rows 0 and 3, deleting row 0 finds a count of
     * 2 and proceeds; deleting the only remaining row finds 1 and is cancelled with an error
     * naming the bank.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        if ("entryentity".equals(entryName)) {
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            String finOrgType = (String) this.getModel().getValue("finorgtype");
            String targetField = "bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin";

            DynamicObjectCollection targets = schedule.getDynamicObjectCollection(targetField);
            if (EmptyUtil.isNoEmpty(targets)) {
                Set<Long> finOrgIds = targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                // Each selected row is counted against the grid as it stands, including the rows
                // being deleted.
                for (int i : rowIndexs) {
                    DynamicObject entry = entryentity.get(i);

                    DynamicObject finorg = entry.getDynamicObject("finorg");
                    if (null != finorg) {
                        long count = entryentity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")))
                                .filter(v -> finOrgIds.contains(v.getDynamicObject("finorg").getLong("id")))
                                .filter(v -> finorg.getLong("id") == v.getDynamicObject("finorg").getLong("id"))
                                .count();
                        // A count of one or less means this row is the only one left for that
                        // target organization.
                        if (count <= 1) {
                            this.getView().showErrorNotification(ResManager.loadKDString("删行失败，“%s”为指定评价对象，须至少保留一行该金融机构的记录。", "TMBRM-E-085176",
                                    "tmc-tmbrm-formplugin", finorg.getString("name")));
                            // Cancelling stops the whole deletion. The loop keeps checking the
                            // other selected rows and may show further notifications.
                            e.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the country column only when the schedule evaluates by country. It derives the scene
     * code from the specify flag, the by-country flag and the evalcountry list, then hands row
     * population to EvalTaskHelper with the whole data entity.
     */
    private void setFinOrgAndCountryEntry(DynamicObject schedule, String finOrgType) {
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"country"}, evalByCountry);

        // 1. 评估范围的模式判断
        boolean specify = schedule.getBoolean("specify");
        DynamicObjectCollection countrysDC = schedule.getDynamicObjectCollection("evalcountry");
        // Scene 1: specified targets with listed countries. The rows are fixed, so finorg and
        // country are locked on all rows (-1) and the sync, new and delete buttons are disabled.
        if (specify && EmptyUtil.isNoEmpty(countrysDC)) {
            this.getPageCache().put(SCENE, "1");
            BasedataEdit finOrgBd = this.getControl("finorg");
            finOrgBd.setEnable("", false, -1);

            BasedataEdit countryBd = this.getControl("country");
            countryBd.setEnable("", false, -1);
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"tb_syncfinorg", "tb_new", "tb_del"});
        } else if (specify && evalByCountry && EmptyUtil.isEmpty(countrysDC)) {
            // Scene 2: specified targets, by country, no country list. Only sync is disabled, and
            // the finorg F7 is limited to the targets.
            this.getPageCache().put(SCENE, "2");
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"tb_syncfinorg"});
        } else if (!specify && EmptyUtil.isNoEmpty(countrysDC)) {
            // Scene 3: no specified targets, with countries listed. The country F7 is limited to
            // those countries.
            this.getPageCache().put(SCENE, "3");
        } else if (!specify && evalByCountry && EmptyUtil.isEmpty(countrysDC)) {
            // Scene 4: no specified targets, by country, no country list. Other combinations write
            // no scene value.
            this.getPageCache().put(SCENE, "4");
        }

        DynamicObject evaluteTask = this.getModel().getDataEntity(true);
        EvalTaskHelper.setFinOrgAndCountryEntry(evaluteTask, finOrgType);
    }

    /**
     * Thin wrapper that passes the current data entity to the helper. syncFinOrg parses the
     * returned map keys as "finOrgId#countryId".
     */
    private Map<String, DynamicObject> getCountrys(DynamicObjectCollection targets, Set<Long> bankIds, String finOrgType) {
        return EvalTaskHelper.getCountrys(targets, bankIds, finOrgType, this.getModel().getDataEntity());
    }

    /**
     * Restores each row's item columns from detailscore_tag, the comma-joined list written by
     * setRowDetailScore in column order. A blank tag fills the row with 50 zeros. The literal
     * "null" marks a not-evaluated item, whose cell is disabled and coloured. For example,
     * "80,null,5" sets item0 to 80, leaves item1 null and locked, and sets item2 to 5.
     */
    private void viewDetailScore(Long proposalId) {

        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        boolean hasDetail = false;
        List<CellStyle> cellStyles = new ArrayList<>(10);
        int rowIndex = 0;
        for (DynamicObject row : entryEntity) {
            String detail = row.getString("detailscore_tag");
            if (EmptyUtil.isBlank(detail)) {
                // 50 is the fixed number of item columns in the grid; refreshOrgList hides columns
                // and new rows are filled up to the same bound.
                for (int i = 0; i < 50; i++) {
                    row.set("item" + i, BigDecimal.ZERO);
                }
            } else {
                hasDetail = true;

                String[] items = detail.split(",");
                for (int i = 0; i < items.length; i++) {
                    // Position i in the tag always belongs to column item i. Numeric entries are
                    // parsed with the BigDecimal string constructor.
                    row.set("item" + i, "null".equals(items[i]) ? null : new BigDecimal(items[i]));
                    if ("null".equals(items[i])) {
                        TextEdit textEdit = this.getControl("item" + i);
                        // Only this row's cell is disabled, unlike setItemEnable, which locks the
                        // whole column.
                        textEdit.setEnable("", false, rowIndex);
                        cellStyles.add(this.buildEntryCellStyle("item" + i, rowIndex));
                    }
                }
            }
            ++rowIndex;
        }
        // All collected styles are sent to the grid in a single call after the loop.
        if (!cellStyles.isEmpty()) {
            EntryGrid entryGrid = this.getControl("entryentity");
            entryGrid.setCellStyle(cellStyles);
        }
        // When saved detail was loaded, restoring it must not count as a user edit, so the
        // data-changed flag is reset. Otherwise nothing was saved yet and the automatic items are
        // scored now.
        if (hasDetail) {
            logger.info("已经有填写数据");
            this.getModel().setDataChanged(false);
        } else {
            this.autoScore(proposalId, false);
        }

        // The grid is redrawn once, after every row has been updated.
        this.getView().updateView("entryentity");
    }

    /**
     * Only the first change in the change set is used. Editing an item column recalculates that
     * row's total and rewrites its detail tag. Changing finorg reruns automatic scoring on every
     * row and then fills default countries for the changed row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (name.startsWith("item")) {
            this.calculateScore(rowIndex);
            this.setRowDetailScore(rowIndex);
        } else if ("finorg".equals(name)) {
            // 1. 重新匹配自动评分
            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            DynamicObject proposal = schedule.getDynamicObject("evalproposal");
            // All rows are rescored, not only the changed one, because quota values are fetched in
            // bulk for the whole set of organizations in the grid.
            this.autoScore(proposal.getLong("id"), false);

            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorg", rowIndex);
            // Clearing finorg skips the country defaults.
            if (EmptyUtil.isNoEmpty(finOrg)) {
                // 2. 重新取默认值
                this.defaultCountry(schedule, finOrg, rowIndex);
            }
        }
    }

    /**
     * Finds the countries of the banks behind the chosen organization through the current org's
     * visible accounts of the schedule's fin type. The changed row takes one country, and each
     * further country gets a new row with zero scores. Any finorg and country pair already in the
     * grid is skipped. For example, countries {A, B} with no existing rows give the changed row
     * one country and a new row the other.
     */
    private void defaultCountry(DynamicObject schedule, DynamicObject finOrg, int rowIndex) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter baseDataFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));

        DynamicObject fintype = schedule.getDynamicObject("fintype");
        fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
        QFilter bankFilter = new QFilter("finorgtype", "=", fintype.getString("type"));

        String finOrgType = (String) this.getModel().getValue("finorgtype");

        Set<DynamicObject> countrys = null;
        if ("bd_bankcgsetting".equals(finOrgType)) {
            Long bankCateId = finOrg.getLong("id");
            // In category mode the lookup matches accounts whose bank belongs to the category;
            // otherwise it matches accounts of that bank.
            Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id,bank.country",
                    new QFilter[]{baseDataFilter, bankFilter, new QFilter("bank.bank_cate.id", "=", bankCateId)});
            // The set collapses a country shared by several accounts into one entry. Its iteration
            // order decides which country becomes the row default.
            countrys = bankMap.values().stream().map(v -> v.getDynamicObject("bank").getDynamicObject("country")).collect(Collectors.toSet());
        } else {
            Long finOrgId = finOrg.getLong("id");
            Map<Object, DynamicObject> bankMap = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id,bank.country",
                    new QFilter[]{baseDataFilter, bankFilter, new QFilter("bank.id", "in", finOrgId)});
            countrys = bankMap.values().stream().map(v -> v.getDynamicObject("bank").getDynamicObject("country")).collect(Collectors.toSet());
        }

        if (EmptyUtil.isNoEmpty(countrys)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> countryList = new ArrayList<>(countrys);

            // 默认选中一个
            DynamicObject country = countryList.remove(0);
            // If the chosen pair already exists on another row, the changed row keeps its current
            // country.
            if (EmptyUtil.isNoEmpty(country)) {
                if (entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg"))
                        && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                        .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrg.getLong("id")
                                && v.getDynamicObject("country").getLong("id") == country.getLong("id"))) {
                    this.getModel().setValue("country", country, rowIndex);
                }
            }

            if (countryList.size() > 0) {
                for (int i = 0; i < countryList.size(); i++) {
                    DynamicObject newCountry = countryList.get(i);
                    if (entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg"))
                            && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                            .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrg.getLong("id")
                                    && v.getDynamicObject("country").getLong("id") == newCountry.getLong("id"))) {
                        // New rows are appended directly to the collection, and the item columns
                        // are zeroed to match rows created elsewhere.
                        DynamicObject row = entryEntity.addNew();
                        row.set("finorg", finOrg);
                        row.set("country", newCountry);
                        for (int j = 0; j < 50; j++) {
                            row.set("item" + j, BigDecimal.ZERO);
                        }
                    }
                }
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Serializes item0 to item(itemSize-1) of the row into detailscore_tag, writing "null" for
     * not-evaluated items so viewDetailScore can restore and relock them. For example, scores 80,
     * null and 5 with an item size of 3 give "80,null,5". It requires CACHE_ITEM_SIZE to be in the
     * page cache.
     */
    private void setRowDetailScore(int idx) {
        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryEntity("entryentity").get(idx);

        int itemSize = Integer.parseInt(this.getPageCache().get(CACHE_ITEM_SIZE));
        List<String> scoreList = new ArrayList<>(itemSize);
        for (int i = 0; i < itemSize; i++) {
            BigDecimal score = row.getBigDecimal("item" + i);
            scoreList.add(score == null ? "null" : score.toString());
        }

        // detailscore_tag does not start with "item", so this write does not re-enter the item
        // branch of propertyChanged.
        this.getModel().setValue("detailscore_tag", StringUtils.join(scoreList, ","), idx);
    }

    /**
     * Locks the entire column (row -1) of every item whose evaluation method is automatic. The
     * column index is the item's position in the proposal entry.
     */
    private void setItemEnable(Long proposalId) {
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposalId);
        int len = itemList.size();
        for (int i = 0; i < len; i++) {
            DynamicObject item = itemList.get(i);
            if (EvalMethodEnum.AUTO.getValue().equals(item.getDynamicObject("item").getString("evamethod"))) {
                TextEdit textEdit = getControl("item" + i);
                textEdit.setEnable("", false, -1);
            }
        }
    }

    /**
     * Returns early when no proposal item is automatic. Otherwise it collects the grid's
     * organizations, plus their countries and finorg#country keys when evaluating by country. For
     * each automatic item it loads the scoring scheme, fetches quota values once for all rows when
     * needed, and writes every row's score into column item i, recomputing that row's total and
     * detail tag.
     */
    private void autoScore(Long proposalId, boolean needCheck) {
        // 检查是否需要自动评分
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposalId);
        List<DynamicObject> autoItemList = itemList.stream().filter(e -> EvalMethodEnum.AUTO.getValue().equals(e.getDynamicObject("item").getString("evamethod"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(autoItemList)) {
            return;
        }

        int len = itemList.size();
        Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (needCheck) {
            this.checkCanAutoScore(entryEntity);
        }
        // Ids of all non-empty organizations in the grid, passed once to the quota lookup.
        List<Long> finOrgs = entryEntity.stream().map(t -> t.getDynamicObject("finorg")).filter(t -> !EmptyUtil.isEmpty(t))
                .map(t -> t.getLong("id")).collect(Collectors.toList());

        DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        Map<String, String> finorgCountryMap = new HashMap<>();
        List<Long> countrys = new ArrayList<>(10);
        if (evalByCountry) {
            countrys = entryEntity.stream().map(t -> t.getDynamicObject("country")).filter(t -> !EmptyUtil.isEmpty(t))
                    .map(t -> t.getLong("id")).collect(Collectors.toList());
            for (DynamicObject entry : entryEntity) {
                DynamicObject finOrg = entry.getDynamicObject("finorg");
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(finOrg) && EmptyUtil.isNoEmpty(country)) {
                    // Maps "finOrgId#countryId" to the country id for the quota helper.
                    String key = finOrg.getString("id") + "#" + country.getString("id");
                    finorgCountryMap.put(key, country.getString("id"));
                }
            }
        }

        String finOrgType = (String) this.getModel().getValue("finorgtype");
        Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        for (int i = 0; i < len; i++) {
            DynamicObject item = itemList.get(i).getDynamicObject("item");
            if (EvalMethodEnum.AUTO.getValue().equals(item.getString("evamethod"))) {
                // The proposal entry holds only a reference; the full item, including
                // autoscorescheme, comes from itemMap.
                item = itemMap.get(item.getPkValue());
                DynamicObject autoScoreScheme = EvalTaskAutoScoreHelper.getAutoScoreScheme(item.getDynamicObject("autoscorescheme").getLong("id"));

                String scoreWay = autoScoreScheme.getString("scoreway");
                Map<String, BigDecimal> quotaValueMap = new HashMap<>(); // 指标的值
                // Quota values are loaded in bulk only for condition scoring with a quota source.
                // Bill-sourced and plugin scoring work row by row in getAutoScore and receive an
                // empty map.
                if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {
                    String valueSource = autoScoreScheme.getString("valuesource");
                    if (AutoScoreValueSourceEnum.QUOTA.getValue().equals(valueSource)) {
                        DynamicObject quota = autoScoreScheme.getDynamicObject("quota");
                        quotaValueMap = EvalTaskAutoScoreHelper.getQuotaValue(quota, finOrgs, countrys, finorgCountryMap, finOrgType, orgId, schedule);
                    }
                }

                logger.info("autoscore quotaValueMap : {}", quotaValueMap);

                int idx = 0;
                for (DynamicObject entry : entryEntity) {
                    // Every row is written, including rows without an organization, which get 0.0
                    // from getAutoScore.
                    BigDecimal score = this.getAutoScore(autoScoreScheme, entry, quotaValueMap);
                    this.getModel().setValue("item" + i, score, idx);
                    this.calculateScore(idx);
                    this.setRowDetailScore(idx);
                    idx++;
                }
            }
        }
    }

    /**
     * Stops at the first row without an organization. For each earlier row it shows a tip when no
     * tmbrm_finorg_archives record is found for the organization.
     */
    private void checkCanAutoScore(DynamicObjectCollection entryEntity) {
        for (DynamicObject entry : entryEntity) {
            DynamicObject finOrg = entry.getDynamicObject("finorg");
            if (EmptyUtil.isEmpty(finOrg)) {
                return;
            }

            DynamicObject archiveBill = EvalTaskAutoScoreHelper.getAutoScoreBill("tmbrm_finorg_archives", finOrg.getLong("id"), "id");
            if (EmptyUtil.isEmpty(archiveBill)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("未找到%s的金融机构档案，无法计算得分。", "EvaluationTaskEdit_0", "tmc-tmbrm-formplugin", new Object[0]), finOrg.getString("name")));
            }
        }
    }

    /**
     * A row without an organization scores 0.0. Bill-sourced condition scoring reads the
     * configured field of the organization's record in the value bill entity and matches it
     * against conditionentry. Quota-sourced condition scoring looks up the prefetched value. Any
     * other score way calls the scheme's plugin with the organization, the current org, the
     * schedule and finorgtype.
     */
    private BigDecimal getAutoScore(DynamicObject autoScoreScheme, DynamicObject entry, Map<String, BigDecimal> quotaValueMap) {
        DynamicObject finOrg = entry.getDynamicObject("finorg");
        BigDecimal score = new BigDecimal("0.0");
        if (EmptyUtil.isEmpty(finOrg)) {
            return score;
        }

        String scoreWay = autoScoreScheme.getString("scoreway");
        if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {
            String valueSource = autoScoreScheme.getString("valuesource");
            if (AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource)) { // 业务单据
                DynamicObject valueBill = autoScoreScheme.getDynamicObject("valuebill");
                String entityKey = valueBill.getString("number");

                String prop = autoScoreScheme.getString("valuefield");
                // 获取档案
                DynamicObject archiveBill = EvalTaskAutoScoreHelper.getAutoScoreBill(entityKey, finOrg.getLong("id"), prop);
                if (EmptyUtil.isNoEmpty(archiveBill)) {
                    DynamicObjectCollection conditionEntry = autoScoreScheme.getDynamicObjectCollection("conditionentry");
                    score = EvalTaskAutoScoreHelper.getConditionValue(entityKey, prop, conditionEntry, archiveBill);
                }
            } else { // 剩下的都是指标
                DynamicObject quota = autoScoreScheme.getDynamicObject("quota");

                long finOrgId = finOrg.getLong("id");
                // Rows without a country use 0, so the key for such a row looks like "Q01#100#0"
                // and must match the keys produced by the quota lookup.
                long countryId = 0;
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(country)) {
                    countryId = country.getLong("id");
                }
                String quotaNumber = quota.getString("number");

                String key = quotaNumber + "#" + finOrgId + "#" + countryId;
                // A missing key yields null, which is passed to the helper as it is.
                BigDecimal value = quotaValueMap.get(key);
                DynamicObjectCollection conditionEntry = autoScoreScheme.getDynamicObjectCollection("conditionentry");
                score = EvalTaskAutoScoreHelper.getQuotaValue(value, conditionEntry);
            }
        } else {
            String autoScorePlugin = autoScoreScheme.getString("plugin");
            score = EvalTaskAutoScoreHelper.getAutoScoreByPlugin(autoScorePlugin, finOrg.getLong("id"),
                    ((DynamicObject) this.getModel().getValue("org")).getLong("id"), (DynamicObject) this.getModel().getValue("schedule"), (String) this.getModel().getValue("finorgtype"));
        }
        return score;
    }

    /**
     * Configures the grid columns from the proposal items. It caches the item count and each
     * column's item PK for processItemClick, and sets each header plus a numeric editor bounded by
     * 0 and the item's maxscore with scale 2. It fixes the org and country columns, hides unused
     * columns up to 50, and hides plusinfo or minusinfo when no extra add or sub item exists. A
     * proposal with no items changes nothing.
     */
    private void refreshOrgList(Long proposalId, DynamicObject schedule) {
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposalId);
        if (EmptyUtil.isEmpty(itemList)) {
            return;
        }

        this.getPageCache().put(CACHE_ITEM_SIZE, String.valueOf(itemList.size()));

        EntryGrid control = this.getControl("entryentity");
        int len = itemList.size();
        Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);

        boolean hasAddItem = false, hasSubItem = false;
        for (int i = 0; i < len; i++) {
            String key = "item" + i;
            DynamicObject item = itemList.get(i).getDynamicObject("item");
            item = itemMap.get(item.getPkValue());
            // The page cache key is the column key, such as "item3", and the value is the item's
            // PK as a string.
            this.getPageCache().put(key, item.getPkValue().toString());
            BigDecimal maxScore = item.getBigDecimal("maxscore");

            control.setColumnProperty(key, "header", new LocaleString(item.getString("name")));
            Map<String, Object> editMap = new HashMap<>(16);

            editMap.put("min", BigDecimal.ZERO);
            editMap.put("minm", "[");
            editMap.put("max", maxScore);
            editMap.put("maxm", "]");

            editMap.put("mi", false);
            editMap.put("nt", "D");
            editMap.put("pc", 23);
            editMap.put("roundMethod", "1");
            editMap.put("sc", 2);
            editMap.put("type", "number");
            editMap.put("vas", "underline");
            editMap.put("zs", true);
            editMap.put("lockedemptytip", "-");
            control.setColumnProperty(key, "editor", editMap);

            // The flags accumulate across items: once set to true they stay true.
            hasAddItem = "extraadd".equals(item.getString("extraaddorsub")) || hasAddItem;
            hasSubItem = "extrasub".equals(item.getString("extraaddorsub")) || hasSubItem;
        }
        control.setColumnProperty("finorg", "isFixed", Boolean.TRUE);

        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        if (evalByCountry) {
            control.setColumnProperty("country", "isFixed", Boolean.TRUE);
        }
        // For example, with 7 items, columns item7 to item49 are hidden.
        this.getView().setVisible(Boolean.FALSE, IntStream.range(len, 50).boxed().map(t -> "item" + t).toArray(String[]::new));

        // 没有额外加分/额外扣分项目时隐藏对应列
        if (!hasAddItem) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"plusinfo"});
        }
        if (!hasSubItem) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"minusinfo"});
        }
    }

    /**
     * The total is the sum over proposal items of sign × score × weight, divided by 100 and
     * rounded half-up to 2 decimals. Deduct items count negative, and a null (not-evaluated) score
     * counts as zero. For example, 80 at weight 60 plus a deduct item of 50 at weight 40 gives
     * (4800 − 2000) / 100 = 28.00. Item order must match column order.
     */
    private void calculateScore(int idx) {
        DynamicObject row = this.getModel().getEntryEntity("entryentity").get(idx);
        DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(schedule.getDynamicObject("evalproposal").getLong("id"), "tmbrm_evaluateproposal");
        DynamicObjectCollection itemList = proposal.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(itemList)) {
            return;
        }

        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject item = itemList.get(i);
            boolean isdeduct = item.getDynamicObject("item").getBoolean("isdeduct");
            BigDecimal sign = isdeduct ? BigDecimal.valueOf(-1) : BigDecimal.ONE;

            BigDecimal itemVal = row.getBigDecimal("item" + i);
            total = total.add(sign.multiply(itemVal == null ? BigDecimal.ZERO : itemVal).multiply(item.getBigDecimal("weight")));
        }
        total = total.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        this.getModel().setValue("totalscore", total, idx);
    }

    /**
     * Single and double clicks are handled the same way.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        this.processItemClick(event);
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
        this.processItemClick(event);
    }

    /**
     * Clears the previous remembered cell first. For an item column, it looks up the item PK
     * cached for that column, opens the assistant panel for the item and row, and remembers
     * "fieldKey:row" only for manual, non-extra items. This lets noEva and cancelNoEva refuse
     * automatic and extra items.
     */
    private void processItemClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        this.getPageCache().remove(CELL_IDX);

        if (fieldKey.startsWith("item")) {
            String pk = this.getPageCache().get(fieldKey);
            DynamicObject item = TmcDataServiceHelper.loadSingleFromCache(Long.parseLong(pk), "tmbrm_evaluationitem");
            if (EmptyUtil.isEmpty(item)) {
                return;
            }

            this.refreshAssistant(item.getLong("id"), event.getRow());
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, false);

            if (!"extraadd".equals(item.getString("extraaddorsub"))
                    && !"extrasub".equals(item.getString("extraaddorsub"))
                    && !EvalMethodEnum.AUTO.getValue().equals(item.getString("evamethod"))) {
                this.getPageCache().put(CELL_IDX, fieldKey + ":" + event.getRow());
            }
        }
    }


    /**
     * Opens tmbrm_evaluate_assistance inside assistantpanelap with the context it needs. The
     * parameters are the comma-separated organization ids, the country ids and finorg#country map
     * when evaluating by country, and the org, schedule, finorgtype, item id and clicked row.
     */
    private void refreshAssistant(Long itemId, int row) {
        IDataModel model = this.getModel();
        DynamicObjectCollection finOrgList = model.getEntryEntity("entryentity");
        String finOrgs = finOrgList.stream().map(t -> t.getDynamicObject("finorg")).filter(t -> !EmptyUtil.isEmpty(t))
                .map(t -> String.valueOf(t.getLong("id"))).collect(Collectors.joining(","));

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setFormId("tmbrm_evaluate_assistance");
        parameter.getOpenStyle().setTargetKey("assistantpanelap");

        DynamicObject schedule = (DynamicObject) model.getValue("schedule");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        if (evalByCountry) {
            String countrys = finOrgList.stream().map(t -> t.getDynamicObject("country")).filter(t -> !EmptyUtil.isEmpty(t))
                    .map(t -> String.valueOf(t.getLong("id"))).collect(Collectors.joining(","));

            parameter.setCustomParam("country", countrys);
            Map<String, String> finorgCountryMap = new HashMap<>();
            for (DynamicObject entry : finOrgList) {
                DynamicObject finOrg = entry.getDynamicObject("finorg");
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(finOrg) && EmptyUtil.isNoEmpty(country)) {
                    String key = finOrg.getString("id") + "#" + country.getString("id");
                    finorgCountryMap.put(key, country.getString("id"));
                }
            }
            parameter.setCustomParam("finorg_country", finorgCountryMap);
        }

        parameter.setCustomParam("org", ((DynamicObject) model.getValue("org")).getPkValue());
        parameter.setCustomParam("schedule", schedule.getPkValue());
        parameter.setCustomParam("finorgtype", model.getValue("finorgtype"));
        parameter.setCustomParam("finorg", finOrgs);
        parameter.setCustomParam("evaluateitem", itemId);
        parameter.setCustomParam("row", String.valueOf(row));
        this.getView().showForm(parameter);
    }

    /**
     * A null posted for an item cell is rejected and the cell is redrawn from the model, so
     * clearing a cell by hand cannot make an item null. Null stays reserved for the not-evaluated
     * mark, which noEva sets through the model.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        if (key.startsWith("item") && value == null) {
            e.setCancel(true);
            this.getView().updateView(key, e.getRowIndex());
        }
    }

    /**
     * Routes the sync button and the two not-evaluated buttons after the base handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("tb_syncfinorg".equals(itemKey)) {
            this.syncFinOrg();
        } else if (BTN_NOEVA.equals(itemKey)) {
            this.noEva();
        } else if (BTN_CANCEL_NOEVA.equals(itemKey)) {
            this.cancelNoEva();
        }
    }

    /**
     * Loads every candidate of the finorgtype entity through getFinOrgFilter, limited to accounts
     * that are not closed. It drops a trailing row with neither organization nor country, then
     * appends rows for missing organizations or organization and country pairs, each with 50 zero
     * item columns. Nothing changes when no candidate is found.
     */
    private void syncFinOrg() {
        List<QFilter> finOrgFilter = this.getFinOrgFilter(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
        String finOrgType = (String) this.getModel().getValue("finorgtype");
        Map<Object, DynamicObject> resMap = TmcDataServiceHelper.loadFromCache(finOrgType, finOrgFilter.toArray(new QFilter[0]));
        logger.info("syncFinOrg resMap: {}", resMap);
        if (null != resMap && !EmptyUtil.isEmpty(resMap.values())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            if (EmptyUtil.isNoEmpty(entryEntity)) {
                // Only a blank last row is removed; blank rows elsewhere remain.
                DynamicObject lastObj = entryEntity.get(entryEntity.size() - 1);
                if (EmptyUtil.isEmpty(lastObj.getDynamicObject("finorg")) && EmptyUtil.isEmpty(lastObj.getDynamicObject("country"))) {
                    entryEntity.remove(entryEntity.size() - 1);
                }
            }

            DynamicObject schedule = (DynamicObject) this.getModel().getValue("schedule");
            boolean evalByCountry = schedule.getBoolean("evalbycountry");
            DynamicObjectCollection countrys = schedule.getDynamicObjectCollection("evalcountry");
            Set<Long> finOrgIds = resMap.values().stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // Countries per organization across its accounts, keyed "finOrgId#countryId".
            Map<String, DynamicObject> finOrgCountrys = this.getCountrys(new DynamicObjectCollection(), finOrgIds, finOrgType);

            // 按银行类别评价且指定了评价国家时，只同步指定国家的记录
            if ("bd_bankcgsetting".equals(finOrgType) && EmptyUtil.isNoEmpty(countrys)) {
                // Only pairs whose country is in the schedule list and not yet in the grid are
                // added. For example, category 7 with banks in countries 1 and 2, and a schedule
                // listing only country 2, adds just the pair (7, 2).
                Set<Long> countryIds = countrys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                for (DynamicObject finOrg : resMap.values()) {
                    for (Map.Entry<String, DynamicObject> entry : finOrgCountrys.entrySet()) {
                        String[] key = entry.getKey().split("#");
                        long countryId = Long.parseLong(key[1]), finOrgId = Long.parseLong(key[0]);
                        if (finOrg.getLong("id") == finOrgId && countryIds.contains(countryId) && entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg"))
                                && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                                .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrgId
                                        && v.getDynamicObject("country").getLong("id") == countryId)) {
                            DynamicObject row = entryEntity.addNew();
                            row.set("finorg", finOrg);
                            for (int i = 0; i < 50; i++) {
                                row.set("item" + i, BigDecimal.ZERO);
                            }
                            row.set("country", entry.getValue());
                        }
                    }
                }
            } else {
                // When evaluating by country without a country list, every found pair that is
                // missing from the grid is added.
                if (evalByCountry) {
                    for (DynamicObject finOrg : resMap.values()) {
                        for (Map.Entry<String, DynamicObject> entry : finOrgCountrys.entrySet()) {
                            String[] key = entry.getKey().split("#");
                            long finOrgId = Long.parseLong(key[0]), countryId = Long.parseLong(key[1]);
                            if (finOrg.getLong("id") == finOrgId && entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg"))
                                    && EmptyUtil.isNoEmpty(v.getDynamicObject("country")))
                                    .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrgId
                                            && v.getDynamicObject("country").getLong("id") == countryId)) {
                                DynamicObject row = entryEntity.addNew();
                                row.set("finorg", finOrg);
                                for (int i = 0; i < 50; i++) {
                                    row.set("item" + i, BigDecimal.ZERO);
                                }
                                row.set("country", entry.getValue());
                            }
                        }
                    }
                } else {
                    // When not evaluating by country, each organization not yet in the grid gets
                    // one row with an empty country.
                    for (DynamicObject finOrg : resMap.values()) {
                        if (entryEntity.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("finorg")))
                                .noneMatch(v -> v.getDynamicObject("finorg").getLong("id") == finOrg.getLong("id"))) {
                            DynamicObject row = entryEntity.addNew();
                            row.set("finorg", finOrg);
                            for (int i = 0; i < 50; i++) {
                                row.set("item" + i, BigDecimal.ZERO);
                            }
                        }
                    }
                }
            }

            // The grid is redrawn once, after all rows have been added.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Requires a remembered manual item cell and exactly one selected grid row. If the cell is
     * already null while the row has a detail tag, it is already marked. Otherwise the cell is
     * locked, coloured and set to null. That item change makes propertyChanged recompute the
     * total, with null counting as zero, and write "null" into the tag. The remembered cell is
     * always cleared, so the next action needs a fresh click.
     */
    private void noEva() {
        String cellIdx = this.getPageCache().get(CELL_IDX);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (EmptyUtil.isNoEmpty(cellIdx) && cellIdx.contains(":") && entryGrid.getSelectRows().length == 1) {
            String[] arr = cellIdx.split(":");
            String fieldKey = arr[0];
            int rowIndex = Integer.parseInt(arr[1]);

            // 判断该项目是否已标识为不评价，已标识则提示无需重复操作
            String detail = (String) this.getModel().getValue("detailscore_tag", rowIndex);
            // A null value alone is not enough; the detail tag must also be non-blank, matching
            // how viewDetailScore marks not-evaluated cells.
            if (this.getModel().getValue(fieldKey, rowIndex) == null && !EmptyUtil.isBlank(detail)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选金融机构的评价项目已经标识为“不评价”，无需重复操作。", "EvaluationTaskEdit_4", "tmc-tmbrm-formplugin", new Object[0]));
            } else {
                TextEdit textEdit = this.getControl(fieldKey);
                textEdit.setEnable("", false, rowIndex);

                entryGrid.setCellStyle(Collections.singletonList(this.buildEntryCellStyle(fieldKey, rowIndex)));
                entryGrid.updateCellFmt(fieldKey, rowIndex);

                this.getModel().setValue(fieldKey, null, rowIndex);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中某一个金融机构的某一个手工评价的、非“额外加减分项目”的评价项目，再点击“不评价”。",
                    "EvaluationTaskEdit_1", "tmc-tmbrm-formplugin", new Object[0]));
        }


        this.getPageCache().remove(CELL_IDX);
    }

    /**
     * Reverses noEva, but only for a cell currently marked. It re-enables the cell, sends a style
     * without a back colour to clear the highlight and sets the value to zero. That item change
     * recomputes the total and the detail tag. The remembered cell is always cleared afterwards.
     */
    private void cancelNoEva() {
        String cellIdx = this.getPageCache().get(CELL_IDX);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (EmptyUtil.isNoEmpty(cellIdx) && cellIdx.contains(":") && entryGrid.getSelectRows().length == 1) {
            String[] arr = cellIdx.split(":");
            String fieldKey = arr[0];
            int rowIndex = Integer.parseInt(arr[1]);

            String detail = (String) this.getModel().getValue("detailscore_tag", rowIndex);
            // 只有已标识为不评价的项目才能取消
            if (this.getModel().getValue(fieldKey, rowIndex) == null && !EmptyUtil.isBlank(detail)) {
                TextEdit textEdit = this.getControl(fieldKey);
                textEdit.setEnable("", true, rowIndex);

                CellStyle style = new CellStyle();
                style.setFieldKey(fieldKey);
                style.setRow(rowIndex);

                entryGrid.setCellStyle(Collections.singletonList(style));
                entryGrid.updateCellFmt(fieldKey, rowIndex);
                this.getModel().setValue(fieldKey, BigDecimal.ZERO, rowIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选金融机构的评价项目没有标识为“不评价”（显示为橙色底色的即标识为“不评价”），无需取消。",
                        "EvaluationTaskEdit_3", "tmc-tmbrm-formplugin", new Object[0]));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中已经标识为“不评价”的金融机构评价项目（显示为橙色底色的即标识为“不评价”），再点击“取消‘不评价’”。",
                    "EvaluationTaskEdit_2", "tmc-tmbrm-formplugin", new Object[0]));
        }

        this.getPageCache().remove(CELL_IDX);
    }

    /**
     * Builds a single-cell style with the not-evaluated colour; used by viewDetailScore and noEva.
     */
    private CellStyle buildEntryCellStyle(String propertyName, int index) {
        CellStyle style = new CellStyle();
        style.setFieldKey(propertyName);
        style.setRow(index);
        style.setBackColor(COLOR_GRID_COLOR);
        return style;
    }

}
