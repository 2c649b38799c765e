package com.telbetix.kokos.dsl.scpset.model;

/**
 * A loa38 script as its gateway line gives it.
 */
public class ScpLoa38 {

    private final Gateway gateway;

    public ScpLoa38(Gateway gateway) {
        this.gateway = gateway;
    }

    /**
     * The gateway, or null when the script has none.
     */
    public Gateway getGateway() {
        return gateway;
    }

    /**
     * Whether the gateway is active and the address requests are posted to.
     */
    public static class Gateway {

        private final boolean active;
        private final String address;

        public Gateway(boolean active, String address) {
            this.active = active;
            this.address = address;
        }

        public boolean isActive() {
            return active;
        }

        public String getAddress() {
            return address;
        }
    }
}
