package ru.telrolio.jkh_lib.System;

public class LocalDataManager {
    /** The current account; kept in the store as the KeyValue of kind CURRENT_ACCOUNT. */
    public static String accountId;
    public static final String CURRENT_ACCOUNT = "current_account";
}
