/*
 * Decides which host an update request should try next: up to maxAttempts on the main domain,
 * then, if enabled, up to maxAttempts on the backup. Callers call next() in a loop until it
 * returns null.
 */
package com.ym.stats;

/**
 * 更新请求尝试计划：正式域名尝试 N 次后才切换备用域名。
 */
public final class UpdateAttemptPlan {

    public enum Target {
        DOMAIN,
        BACKUP
    }

    private final int maxAttempts;
    private final boolean backupEnabled;
    private Target target = Target.DOMAIN;
    private int usedAttempts = 0;
    private boolean finished = false;

    public UpdateAttemptPlan(int maxAttempts, boolean backupEnabled) {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts 必须大于 0");
        }
        this.maxAttempts = maxAttempts;
        this.backupEnabled = backupEnabled;
    }

    /**
     * Trace with maxAttempts 3 and backup enabled: DOMAIN 1, 2, 3, then BACKUP 1, 2, 3, then null
     * for every later call. With backup disabled it gives DOMAIN 1, 2, 3, then null.
     */
    public Attempt next() {
        if (finished) {
            return null;
        }
        if (usedAttempts < maxAttempts) {
            usedAttempts++;
            return new Attempt(target, usedAttempts);
        }
        if (target == Target.DOMAIN && backupEnabled) {
            target = Target.BACKUP;
            usedAttempts = 1;
            return new Attempt(target, usedAttempts);
        }
        finished = true;
        return null;
    }

    public static final class Attempt {
        public final Target target;
        public final int index;

        Attempt(Target target, int index) {
            this.target = target;
            this.index = index;
        }
    }
}
