package de.dalnovan.sisframework;

/**
 * Server connection configuration.
 * 
 * <p>
 * Use {@link Builder} to create connection object:
 * <code>
 *      SISServerConnectionConfig connectionConfig = new SISServerConnectionConfig.Builder()
 *          .certificates(trustStoreCert, trustStorePass, clientCert, clientPass)
 *          .timeouts(readTimeout, connectionTimeout)
 *          .build();
 * </code>
 */

public class SISServerConnectionConfig
{
    /**
     * Arrays are kept by reference. Neither the builder nor the getters copy them, so later
     * changes to the caller's array show through.
     */
    private byte[] mTrustStoreCert;
    private String mTrustStorePass;
    private byte[] mClientCert;
    private String mClientPass;
    private Integer mReadTimeout;
    private Integer mConnectionTimeout;

    public byte[] getTrustStoreCert()
    {
        return mTrustStoreCert;
    }

    public byte[] getClientCert()
    {
        return mClientCert;
    }

    public String getTrustStorePass()
    {
        return mTrustStorePass;
    }

    public String getClientPass()
    {
        return mClientPass;
    }

    public Integer getReadTimeout()
    {
        return mReadTimeout;
    }

    public Integer getConnectionTimeout()
    {
        return mConnectionTimeout;
    }

    public boolean hasCertificates()
    {
        // Certificates count as present only when all four values are non-null, so a partial set
        // is treated like none. Empty arrays or empty passwords still count as present.
        return mTrustStoreCert != null && mClientCert != null && mTrustStorePass != null && mClientPass != null;
    }

    /**
     * Only reachable through Builder.build().
     */
    private SISServerConnectionConfig(Builder builder)
    {
        mTrustStoreCert = builder.mTrustStoreCert;
        mClientCert = builder.mClientCert;
        mTrustStorePass = builder.mTrustStorePass;
        mClientPass = builder.mClientPass;
        mReadTimeout = builder.mReadTimeout;
        mConnectionTimeout = builder.mConnectionTimeout;
    }

    /**
     * <p>
     * This class is used to create a new SIS Connection object.
     * <p>
     * Use when constructing an SISServerConnectionConfig object.
     */
    public static class Builder
    {
        private byte[] mTrustStoreCert;
        private String mTrustStorePass;
        private byte[] mClientCert;
        private String mClientPass;
        private Integer mReadTimeout;
        private Integer mConnectionTimeout;

        /**
         * Connection certificates information.
         * 
         * <p>
         * You don't need to call this method if you don't want use them.
         * @param trustStoreCert TrustStore certificate.
         * @param trustStorePass Password to TrustStore certificate.
         * @param clientCert Client certificate.
         * @param clientPass Password to client certificate.
         * @return this
         */
        public Builder certificates(byte[] trustStoreCert, String trustStorePass, byte[] clientCert, String clientPass)
        {
            // No validation here. Any null argument makes hasCertificates() return false.
            mTrustStoreCert = trustStoreCert;
            mClientCert = clientCert;
            mTrustStorePass = trustStorePass;
            mClientPass = clientPass;
            return this;
        }

        /**
         * Set timeouts for the connection.
         * 
         * <p>
         * You don't need to call this method if you don't want modify defaults.
         * 
         * @param readTimeout Read timeout.
         * @param connectionTimeout Connection timeout.
         * @return this
         * 
         */
        public Builder timeouts(Integer readTimeout, Integer connectionTimeout)
        {
            // Argument order is read timeout first, then connection timeout. Null leaves a value
            // unset.
            mReadTimeout = readTimeout;
            mConnectionTimeout = connectionTimeout;
            return this;
        }
        
        /**
         * Build SISServerConnectionConfig object with configured parameters.
         * 
         * @return SISServerConnectionConfig object.
         */
        public SISServerConnectionConfig build()
        {
            // Valid without any other call, in which case every field is null.
            return new SISServerConnectionConfig(this);
        }
    }
}
