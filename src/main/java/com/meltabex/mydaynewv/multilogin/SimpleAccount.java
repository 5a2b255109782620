/*
 * Immutable, Serializable pair of driver and client code built from an Account; outside code can
 * see the values only through toString.
 */
package com.meltabex.mydaynewv.multilogin;

import java.io.Serializable;

public class SimpleAccount implements Serializable{

    public SimpleAccount(String driverCode, String clientCode) {
        this.dc = driverCode;
        this.cc = clientCode;
    }

    private final String dc;
    private final String cc;

    @Override
    public String toString() {
        return "SimpleAccount{" +
                "dc='" + dc + '\'' +
                ", cc='" + cc + '\'' +
                '}';
    }
}
