package de.dalnovan.sisframework.gpl.authenticationmanager;

/**
 * Base32 encoding of licence keys: dnsjava's codec under the name the authentication manager uses.
 */
class Base32 extends org.xbill.DNS.utils.base32 {

    Base32(String alphabet, boolean padding, boolean lowercase) {
        super(alphabet, padding, lowercase);
    }
}
