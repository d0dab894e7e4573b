/*
 * Holds the tracking service settings as fields bound to JSON keys through Jackson annotations.
 * Most fields both read from and write to JSON, but the tariff, expiry date and balance are only
 * read in and never written out. Only the enabled flag, period, server URL and token have setters,
 * so the login and password change only through deserialization.
 */
package ru.ixverix.gnssme.ui.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TrackingSettings {

    @JsonProperty("enabled")
    private boolean enabled;

    /**
     * Strings start as empty rather than null, so the getters return "" until JSON supplies a
     * value.
     */
    @JsonProperty("user_name")
    private String login = "";

    @JsonProperty("user_pass")
    private String password = "";

    @JsonProperty("server_name")
    private String serverURL = "";

    @JsonProperty("token_val")
    private String token = "";

    @JsonProperty("period")
    private int period;

    /**
     * WRITE_ONLY means Jackson sets this field when reading JSON but leaves it out when writing,
     * so a saved object never sends it back.
     */
    @JsonProperty(value = "tariff_name", access = JsonProperty.Access.WRITE_ONLY)
    private String tariff = "";

    @JsonProperty(value = "valid_till", access = JsonProperty.Access.WRITE_ONLY)
    private String validTill = "";

    @JsonProperty(value = "balance", access = JsonProperty.Access.WRITE_ONLY)
    private float balance;

    /**
     * Bound to the JSON key "is_local".
     */
    @JsonProperty(value = "is_local")
    private boolean ownServer;

    public final float getBalance() {
        return balance;
    }

    public final String getLogin() {
        return login;
    }

    public final String getPassword() {
        return password;
    }

    public final int getPeriod() {
        return period;
    }

    public final String getServerURL() {
        return serverURL;
    }

    public final String getTariff() {
        return tariff;
    }

    public final String getToken() {
        return token;
    }

    public final String getValidTill() {
        return validTill;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isOwnServer() {
        return ownServer;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final void setPeriod(final int period) {
        this.period = period;
    }

    public final void setServerURL(final String url) {
        this.serverURL = url;
    }

    public final void setToken(final String token) {
        this.token = token;
    }
}
