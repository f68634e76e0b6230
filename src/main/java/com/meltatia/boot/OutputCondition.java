/*
 * A check the scenario runner waits on through the returned future.
 */
package com.meltatia.boot;

import java.util.concurrent.CompletableFuture;

public interface OutputCondition {
    CompletableFuture<Void> await();
}
