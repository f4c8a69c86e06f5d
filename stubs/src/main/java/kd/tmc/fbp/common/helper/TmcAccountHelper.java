/*
 * Stand-in for the base library's account helper.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {
    /**
     * The bank accounts (bd_accountbanks) that the org may use: its own.
     */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("org.id", "=", orgId);
    }
}
