/*
 * Holds one counter of an account as flat public fields: its identity and account, type,
 * verification and shutdown data, and tariff count. Three matching triples (plain, _n and _p) hold
 * the last values, the current entries and the readings already sent. setType derives Type from
 * the server's nameType text.
 */
package ru.telrolio.mod_registers;

import java.util.Date;

import ru.telrolio.core_lib.Model.IdentityObject;

/**
 * A counter of the account, with its last readings and what the user entered.
 */
public class Register extends IdentityObject {
    public enum Types { WATER, WATER_C, WATER_H, ELECTRO, WARM, GAS }

    public String id;
    public String accountId;
    public Types Type;
    public String Name;
    public String nameType;
    public String serialNumber;
    public String counterTypeId;
    public boolean canSend;
    public String canSendDataMessage;
    public String shutdownCause;
    public Date dateVerification;
    public Date dateUntil;
    public String unit;
    public int tariffs;
    public int limit_value;
    public double counter_value;
    public double counter_value_n;
    public double counter_value_p;
    public double CurrentIndications;
    public double CurrentIndications_N;
    public double CurrentIndications_P;
    public double alredy_send;
    public double alredy_send_n;
    public double alredy_send_p;
    public Date alredy_send_date;

    /** Type from the server's nameType; a name it does not know counts as water. */
    public void setType() {
        // equals is called on the literal, so a null nameType does not throw; it falls through to
        // WATER like any other unmatched text.
        if ("Холодная вода".equals(nameType)) Type = Types.WATER_C;
        else if ("Горячая вода".equals(nameType)) Type = Types.WATER_H;
        else if ("Электроэнергия".equals(nameType)) Type = Types.ELECTRO;
        else if ("Отопление".equals(nameType)) Type = Types.WARM;
        else if ("Газ".equals(nameType)) Type = Types.GAS;
        else Type = Types.WATER;
    }
}
