/*
 * Holds a pair of licence key and user key as a plain value object.
 */
package de.dalnovan.siscommand.helpers;

public class EncryptionHelper {

    public class AuthResult {
        public String licenceKey;
        public String userKey;
        public AuthResult(String licenceKey, String userKey) {
            this.licenceKey = licenceKey;
            this.userKey = userKey;
        }
    }

}
