/*
 * Public String fields make each value a GenericDao column. Serializable lets the item travel in
 * extras.
 */
package com.dralario.pwdcheck.model;

import java.io.Serializable;

/**
 * A saved hotspot: its name, password and security type (WPA, WEP or nopass).
 */
public class PasswordItem implements Serializable {
    public String ssid;
    public String password;
    public String security;
}
