package ru.telrolio.mod_registers;

import java.util.Date;

import ru.telrolio.core_lib.Model.IdentityObject;

/**
 * The last showing of a counter's verification notice.
 */
public class RegisterShowDate extends IdentityObject {
    public String serialNumber;
    public String status;
    public Date showDate;
    public Date verificationDate;
}
