package ru.telrolio.mod_registers;

import java.util.Date;

import ru.telrolio.core_lib.Model.IdentityObject;

/**
 * A row of a counter's history: a month, or one reading of a month.
 */
public class RegHistory extends IdentityObject {
    public String id;
    public String counterId;
    public Date dateUntil;
    public double difference;
    public double difference_N;
    public double difference_P;
    public double sendedValue;
    public double sendedValue_N;
    public double sendedValue_P;
    public int detailCnt;
}
