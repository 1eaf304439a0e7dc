/*
 * A per-account flag, one row per accountId, stored as "1" or "0".
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class AccountOtherInfo extends IdentityObject {
    public String accountId;
    public boolean is_mosoblerc;
}
