package com.ixletec.ixletec.player.capture;

/**
 * A share target that takes every activity of its package.
 */
public class PackageShareTarget implements ShareTargetHandler {

    private final String packageName;

    public PackageShareTarget(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void prepare() {
    }

    @Override
    public String getActivityName() {
        return null;
    }
}
