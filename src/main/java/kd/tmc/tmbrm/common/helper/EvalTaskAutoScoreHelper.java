/*
 * Scores the automatic items of an evaluation task. A scheme scores by condition, on a field of a
 * bill record of the organization or on a quota's value, or by a scoring plug-in class. A
 * condition row matches a value (matchvalue) or holds it in its bounds (minvalue inclusive,
 * maxvalue exclusive, an empty bound open), and gives its score.
 */
package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EvalTaskAutoScoreHelper {

    public static DynamicObject getAutoScoreScheme(long id) {
        return TmcDataServiceHelper.loadSingleFromCache(id, "tmbrm_autoscorescheme");
    }

    /**
     * The organization's record of the bill, or null.
     */
    public static DynamicObject getAutoScoreBill(String entityKey, long finOrgId, String prop) {
        Map<Object, DynamicObject> bills = TmcDataServiceHelper.loadFromCache(entityKey, "id,finorg," + prop,
                new QFilter[]{new QFilter("finorg.id", "=", finOrgId)});
        return bills.values().stream().findFirst().orElse(null);
    }

    /**
     * The score of the first condition row that the bill's value of prop meets, else zero.
     */
    public static BigDecimal getConditionValue(String entityKey, String prop, DynamicObjectCollection conditionEntry, DynamicObject bill) {
        Object value = bill.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        for (DynamicObject condition : conditionEntry) {
            String matchValue = condition.getString("matchvalue");
            if (EmptyUtil.isBlank(matchValue) ? value != null && inBounds(new BigDecimal(value.toString()), condition) : matchValue.equals(String.valueOf(value))) {
                return condition.getBigDecimal("score");
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * The score of the first condition row whose bounds hold the value; zero for a null value or
     * no match.
     */
    public static BigDecimal getQuotaValue(BigDecimal value, DynamicObjectCollection conditionEntry) {
        if (value != null) {
            for (DynamicObject condition : conditionEntry) {
                if (inBounds(value, condition)) {
                    return condition.getBigDecimal("score");
                }
            }
        }
        return BigDecimal.ZERO;
    }

    private static boolean inBounds(BigDecimal value, DynamicObject condition) {
        BigDecimal min = condition.getBigDecimal("minvalue");
        BigDecimal max = condition.getBigDecimal("maxvalue");
        return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) < 0);
    }

    /**
     * The quota's value for each organization, and each "finOrgId#countryId" pair of
     * finorgCountryMap when the schedule evaluates by country, keyed
     * "quotaNumber#finOrgId#countryId" with country 0 when not by country. The quota names the
     * bill (valuebill) that holds its figures and the field (valuefield) to add up over the
     * bill's records of the org, whose bank is the organization or, in bank category mode, of
     * that category.
     */
    public static Map<String, BigDecimal> getQuotaValue(DynamicObject quota, List<Long> finOrgs, List<Long> countrys, Map<String, String> finorgCountryMap,
                                                        String finOrgType, Long orgId, DynamicObject schedule) {
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        String idField = "bd_bankcgsetting".equals(finOrgType) ? "bank.bank_cate.id" : "bank.id";
        String valueField = quota.getString("valuefield");
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org.id", "=", orgId), new QFilter(idField, "in", finOrgs)));
        if (evalByCountry) {
            filters.add(new QFilter("bank.country.id", "in", countrys));
        }

        Map<String, BigDecimal> values = new HashMap<>();
        for (DynamicObject record : TmcDataServiceHelper.loadFromCache(quota.getString("valuebill.number"), "id,bank," + valueField,
                filters.toArray(new QFilter[0])).values()) {
            String finOrgCountry = record.getLong(idField) + "#" + (evalByCountry ? record.getLong("bank.country.id") : 0L);
            BigDecimal value = record.getBigDecimal(valueField);
            if (value != null && (!evalByCountry || finorgCountryMap.containsKey(finOrgCountry))) {
                values.merge(quota.getString("number") + "#" + finOrgCountry, value, BigDecimal::add);
            }
        }
        return values;
    }

    /**
     * Creates the scoring plug-in class that the scheme names and asks it for the score.
     */
    public static BigDecimal getAutoScoreByPlugin(String pluginClass, long finOrgId, long orgId, DynamicObject schedule, String finOrgType) {
        try {
            IAutoScorePlugin plugin = (IAutoScorePlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            return plugin.getScore(finOrgId, orgId, schedule, finOrgType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the scoring plug-in " + pluginClass, e);
        }
    }
}
