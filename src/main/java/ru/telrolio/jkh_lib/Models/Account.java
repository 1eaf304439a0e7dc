/*
 * A stored account: one StoreBase row per accountId, each field a column.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Account extends IdentityObject {
    public String accountId;
    public String PersonalAccount;
    public String Description;
}
