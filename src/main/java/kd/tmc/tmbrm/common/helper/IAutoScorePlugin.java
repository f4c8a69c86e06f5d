/*
 * A scoring plug-in that an automatic scoring scheme names by class: it scores one financial
 * organization of an evaluation task.
 */
package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAutoScorePlugin {
    BigDecimal getScore(long finOrgId, long orgId, DynamicObject schedule, String finOrgType);
}
