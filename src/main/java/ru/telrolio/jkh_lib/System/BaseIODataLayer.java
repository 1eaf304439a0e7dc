package ru.telrolio.jkh_lib.System;

/**
 * The screen's data: the store and the server.
 */
public class BaseIODataLayer {
    public ActivitySubjectArea ctx;

    public BaseIODataLayer(ActivitySubjectArea ctx) {
        this.ctx = ctx;
    }
}
