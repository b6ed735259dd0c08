package com.evvivo.common.startup;

/**
 * Base of the configurations a view is started with. The origin names the platform the SDK is
 * used from, one of the ORIGIN_* constants of the subclass.
 */
public abstract class StartupConfiguration {

    protected String mOrigin;

    public StartupConfiguration() {
        this.mOrigin = getDefaultOrigin();
    }

    public void setOrigin(final String origin) {
        this.mOrigin = origin;
    }

    public abstract boolean isValidOrigin();

    public abstract String getDefaultOrigin();
}
