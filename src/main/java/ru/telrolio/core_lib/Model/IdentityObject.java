package ru.telrolio.core_lib.Model;

/**
 * Base type of everything StoreBase keeps: each public field of a subclass is a column of its table.
 */
public abstract class IdentityObject {
}
