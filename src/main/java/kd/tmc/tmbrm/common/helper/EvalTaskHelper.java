/*
 * Reads an evaluation task's proposal items and places its grid rows. The countries of a financial
 * organization are those of the banks behind the bank accounts that the task's org may use with
 * the schedule's fin type; in bank category mode (bd_bankcgsetting) the organization is the bank's
 * category, otherwise the bank itself.
 */
package kd.tmc.tmbrm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class EvalTaskHelper {

    /**
     * The item rows of the proposal in order, each with its item and weight.
     */
    public static DynamicObjectCollection getProposalItemEntry(Long proposalId) {
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(proposalId, "tmbrm_evaluateproposal");
        return proposal.getDynamicObjectCollection("entryentity");
    }

    /**
     * The full evaluation items behind the item rows, loaded at once and keyed by pk.
     */
    public static Map<Object, DynamicObject> getEvalItemsByIds(DynamicObjectCollection itemRows) {
        Set<Object> itemIds = itemRows.stream().map(v -> v.getDynamicObject("item").getPkValue()).collect(Collectors.toSet());
        return TmcDataServiceHelper.loadFromCache("tmbrm_evaluationitem", new QFilter[]{new QFilter("id", "in", itemIds)});
    }

    /**
     * Maps "finOrgId#countryId" to the country for the organizations in bankIds and in targets, a
     * multi-basedata collection.
     */
    public static Map<String, DynamicObject> getCountrys(DynamicObjectCollection targets, Set<Long> bankIds, String finOrgType, DynamicObject task) {
        Set<Long> finOrgIds = new HashSet<>(bankIds);
        targets.forEach(v -> finOrgIds.add(v.getLong("fbasedataid.id")));

        DynamicObject fintype = task.getDynamicObject("schedule").getDynamicObject("fintype");
        fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
        String idField = "bd_bankcgsetting".equals(finOrgType) ? "bank.bank_cate.id" : "bank.id";
        QFilter[] filters = new QFilter[]{TmcAccountHelper.getAccountBankFilterByOrg(task.getLong("org.id")),
                new QFilter("finorgtype", "=", fintype.getString("type")), new QFilter(idField, "in", finOrgIds)};

        Map<String, DynamicObject> countrys = new LinkedHashMap<>();
        for (DynamicObject account : TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id," + idField + ",bank.country", filters).values()) {
            DynamicObject country = account.getDynamicObject("bank").getDynamicObject("country");
            if (country != null) {
                countrys.put(account.getLong(idField) + "#" + country.getLong("id"), country);
            }
        }
        return countrys;
    }

    /**
     * Places the rows of a task that has none yet: one per designated target of the schedule, or,
     * when it evaluates by country or lists countries, one per target and country found, kept to
     * the listed countries. A target with no country found still gets one row. Without designated
     * targets no row is placed.
     */
    public static void setFinOrgAndCountryEntry(DynamicObject task, String finOrgType) {
        DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("entryentity");
        DynamicObject schedule = task.getDynamicObject("schedule");
        if (!entryEntity.isEmpty() || !schedule.getBoolean("specify")) {
            return;
        }

        DynamicObjectCollection targets = schedule.getDynamicObjectCollection("bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin");
        Set<Long> countryIds = schedule.getDynamicObjectCollection("evalcountry").stream().map(v -> v.getLong("fbasedataid.id")).collect(Collectors.toSet());
        boolean byCountry = schedule.getBoolean("evalbycountry") || !countryIds.isEmpty();
        Map<String, DynamicObject> countrys = byCountry ? getCountrys(targets, new HashSet<>(), finOrgType, task) : new LinkedHashMap<>();
        for (DynamicObject target : targets) {
            DynamicObject finOrg = target.getDynamicObject("fbasedataid");
            List<DynamicObject> finOrgCountrys = new ArrayList<>();
            countrys.forEach((key, country) -> {
                if (key.startsWith(finOrg.getLong("id") + "#") && (countryIds.isEmpty() || countryIds.contains(country.getLong("id")))) {
                    finOrgCountrys.add(country);
                }
            });
            if (finOrgCountrys.isEmpty()) {
                finOrgCountrys.add(null);
            }
            for (DynamicObject country : finOrgCountrys) {
                DynamicObject row = entryEntity.addNew();
                row.set("finorg", finOrg);
                row.set("country", country);
            }
        }
    }
}
