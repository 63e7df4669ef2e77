/*
 * Mutable user and password pair, both null until filled in, stored per uri in
 * DisplayActivity.credentialsByUri.
 */
package app.media;

public final class Credentials {
    public String user;
    public String password;

    public Credentials() {
        this.user = null;
        this.password = null;
    }
}
