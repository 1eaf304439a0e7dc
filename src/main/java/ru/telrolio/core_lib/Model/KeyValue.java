package ru.telrolio.core_lib.Model;

/**
 * A stored setting: Name and Value under the kind KeyType.
 */
public class KeyValue extends IdentityObject {
    public String Name;
    public String Value;
    public String KeyType;

    public KeyValue() {
    }

    public KeyValue(String name, String value, String keyType) {
        Name = name;
        Value = value;
        KeyType = keyType;
    }
}
